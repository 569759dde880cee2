/*
 * Implements the lock screen that must be passed before the app can be used, either by typing the
 * passcode or by fingerprint. A typed entry is hashed with SettingsActivity.generateMD5 and
 * compared with the stored hash in the "security" preferences. If "forgot passcode" is enabled,
 * the user can start a reset countdown: GetTimeRunnable reads the current time from an HTTP Date
 * header, the start is saved as "resting", and UpdateRunnable re-renders the remaining time once
 * per second through the main-thread Handler. When the delay has passed, a new six-digit passcode
 * is sent by SMS to the configured phone and its hash replaces the stored one.
 */
package com.dorsabex.callmanager;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsabex.callmanager.setting.SettingsActivity;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class LockActivity extends AppCompatActivity {
  private FingerprintAuth fingerprintAuth = null;
  private static final int UPDATE_TIME_MINUTE = 3 * 1000;
  /**
   * Interval of the countdown ticker in milliseconds, and also the divisor used to show the
   * remaining time in seconds.
   */
  private static final int UPDATE_TIME_SECOND = 1000;
  private static final String TAG = "LockActivity";
  private SharedPreferences sharedPreferences;
  private ImageView icon;
  private TextView forgotPasscode;
  private RelativeLayout resetLayout;
  private EditText input;
  private static final int REQUEST_PERMISSION = 10;
  private Handler handler;
  private UpdateRunnable updateRunnable;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.lock_activity);
    input = (EditText) findViewById(R.id.passcode);
    // This private preferences file holds the passcode hash, the fingerprint flag, the reset
    // settings and the "resting" countdown start that the callbacks below read and write.
    sharedPreferences = getSharedPreferences("security", MODE_PRIVATE);
    //Fingerprint
    icon = (ImageView) findViewById(R.id.fingerprint_icon);
    forgotPasscode = (TextView) findViewById(R.id.forgotPasscode);
    resetLayout = (RelativeLayout) findViewById(R.id.resetLayout);
    handler = new Handler();
    updateRunnable = new UpdateRunnable();
  }

  @Override
  protected void onResume() {
    super.onResume();

    final String passcodeStr = sharedPreferences.getString("passcode", "");
    //Check exist Passcode
    if (passcodeStr.length() > 0) {
      //Show/hide button open with fingerprint
      if (sharedPreferences.getBoolean("fingerprint", false)) {
        // Created once per activity and reused on later resumes; onPause stops its listening, so
        // it is restarted on every resume.
        if (fingerprintAuth == null) {
          fingerprintAuth = new FingerprintAuth(this);
        }

        // Without fingerprint hardware or an enrolled fingerprint, the option is switched off in
        // preferences so later resumes skip this branch.
        if (fingerprintAuth.isHardwareDetected() && fingerprintAuth.haveFingerprint()) {
          icon.setVisibility(View.VISIBLE);
          fingerprintAuth.startListening(icon, new FingerprintAuth.OnFingerprintAuthenticateListener() {
            @Override
            public void onSucceeded() {
              fingerprintAuth.stopListening();
              // Unlocking by fingerprint also abandons any pending reset countdown, stopping the
              // ticker and deleting its saved start time.
              if (sharedPreferences.getLong("resting", -1) != -1) {
                pauseUpdate(true);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove("resting");
                editor.apply();
              }
              hideSoftKeyboard(input);
              LockActivity.this.finish();
            }

            @Override
            public void onError() {
              fingerprintAuth.stopListening();
              icon.setVisibility(View.GONE);
            }
          });
        } else {
          SharedPreferences.Editor editor = sharedPreferences.edit();
          editor.putBoolean("fingerprint", false);
          editor.apply();
        }
      } else {
        icon.setVisibility(View.GONE);
      }
      // OnClick on EditText
      input.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Keeps the caret at the end of the entered digits when the field is tapped.
          input.setSelection(input.length());
        }
      });
      //OnKey Enter on EditText
      input.setOnKeyListener(new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
          // Enter is consumed for both key down and key up, so the field never receives it, but
          // the passcode is checked only on ACTION_DOWN so one press checks once.
          if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
              // A wrong entry only shows an error on the field; the lock screen stays open.
              if (SettingsActivity.generateMD5(input.getText().toString()).equals(sharedPreferences.getString("passcode", ""))) {
                hideSoftKeyboard(input);
                if (sharedPreferences.getLong("resting", -1) != -1) {
                  pauseUpdate(true);
                  SharedPreferences.Editor editor = sharedPreferences.edit();
                  editor.remove("resting");
                  editor.apply();
                }
                finish();
              } else {
                input.setError(getString(R.string.error_passcode));
              }
            }
            return true;
          }
          return false;
        }
      });
      //Check show or hide textView forgot Passcode
      if (sharedPreferences.getBoolean("resetPasscode", false)) {

        // While paused, updateRunnable.time holds the estimated network time at the moment of
        // pausing, so adding the wall-clock time since onPause gives a current estimate without a
        // new request. Example: time 1,000,000 and a resume 30,000 ms later gives 1,030,000.
        if (updateRunnable.time > 0) {
          long newTime = updateRunnable.time + (System.currentTimeMillis() - timePaused);
          setTitleResetPasscode(newTime);
        } else {
          // With no estimate, -1 shows the plain "forgot passcode" link, or, if a countdown was
          // already started, makes setTitleResetPasscode fetch a fresh time.
          setTitleResetPasscode(-1);
        }
        //Handler for click textView forgot Passcode
        forgotPasscode.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            forgotPasscode();
          }
        });

        resetLayout.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(LockActivity.this, R.style.AlertDialogSettingTheme);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Confirmed cancel stops the ticker, removes the countdown start and redraws the
                // plain link.
                pauseUpdate(true);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove("resting");
                editor.apply();
                setTitleResetPasscode(-1);
              }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.setMessage(R.string.confirm_cancel_operation);
            final AlertDialog alertDialog = builder.create();
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
              @Override
              public void onShow(DialogInterface dialog) {
                // The message text size comes from a dimension resource; the null check covers a
                // dialog that has no standard message view.
                TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
                if (textView != null) {
                  textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.message_alertDialog_textSize));
                }
              }
            });
            alertDialog.show();
          }
        });
      } else {
        forgotPasscode.setVisibility(View.GONE);
        resetLayout.setVisibility(View.GONE);
      }
    } else {
      finish();
    }
  }

  /**
   * A positive delay (in minutes) starts or resumes a countdown based on network time; a delay of
   * 0 goes straight to the reset confirmation.
   */
  private void forgotPasscode() {
    if (sharedPreferences.getInt("resetPasscode_delay", 0) > 0) {
      //Check network
      if (!SettingsActivity.checkNetwork(getApplicationContext(), false)) {
        Toast.makeText(LockActivity.this, R.string.error_network, Toast.LENGTH_SHORT).show();
        ((TextView) resetLayout.findViewById(R.id.resetTitle)).setText(R.string.error);
        ((TextView) resetLayout.findViewById(R.id.resetTitle)).setTextColor(ContextCompat.getColor(this, R.color.colorRed));
        return;
      }
      final ProgressDialog mProgress = new ProgressDialog(LockActivity.this);
      mProgress.setMessage(getResources().getString(R.string.progressing));
      mProgress.setCancelable(false); // disable dismiss by tapping outside of the dialog
      mProgress.show();
      // The runnable receives weak references to the dialog and the activity; it dismisses the
      // dialog and posts results to the UI thread only if these are still present.
      WeakReference<ProgressDialog> progressDialogWeakReference = new WeakReference<>(mProgress);
      WeakReference<Activity> activityWeakReference = new WeakReference<Activity>(this);
      Thread thread = new Thread(new GetTimeRunnable(progressDialogWeakReference, activityWeakReference, new GetTimeRunnable.OnGetTimeListener() {
        @Override
        public void onComplete(long timeAt) {
          // Only the first successful fetch records the start; later fetches, such as the one
          // after a resume, keep it, so the delay is not restarted.
          if (sharedPreferences.getLong("resting", -1) == -1) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("resting", timeAt);
            editor.apply();
          }
          setTitleResetPasscode(timeAt);


        }

        @Override
        public void onError() {
          Toast.makeText(LockActivity.this, R.string.error_get_current_time, Toast.LENGTH_LONG).show();
          ((TextView) resetLayout.findViewById(R.id.resetTitle)).setText(R.string.error);
          ((TextView) resetLayout.findViewById(R.id.resetTitle)).setTextColor(ContextCompat.getColor(LockActivity.this, R.color.colorRed));
        }
      }));
      thread.start();
    } else {
      resetPasscode(true);
    }
  }

  /**
   * timeAt is the current time in epoch milliseconds, taken from the network or advanced by the
   * ticker, or -1 when it is unknown; the countdown start is read from "resting".
   */
  private void setTitleResetPasscode(long timeAt) {
    long timeCreateResetPasscode = sharedPreferences.getLong("resting", -1);
    if (timeCreateResetPasscode == -1) {
      //Title before click reset passcode
      resetLayout.setVisibility(View.GONE);
      forgotPasscode.setVisibility(View.VISIBLE);
      forgotPasscode.setText(R.string.forgot_passcode);
    } else {
      TextView resetTitle = (TextView) resetLayout.findViewById(R.id.resetTitle);

      //Display layout reset passcode
      resetLayout.setVisibility(View.VISIBLE);
      forgotPasscode.setVisibility(View.GONE);
      // An unknown time triggers a fetch, whose onComplete calls back here with a real time.
      if (timeAt == -1) {
        forgotPasscode();
      }
      // Converts the delay from minutes to milliseconds: 5 gives 300,000.
      int resetDelay = sharedPreferences.getInt("resetPasscode_delay", 0) * 60000;
      // Example: start 1,000,000, delay 300,000 and timeAt 1,150,000 leave 150,000 ms. With timeAt
      // -1 the result is always positive, so that case never takes the expired branch.
      long remainTime = timeCreateResetPasscode + resetDelay - timeAt;
      // Anything at or below 100 ms counts as expired, so a last tick landing just short of zero
      // does not show "0 seconds" remaining.
      if (remainTime > 100) {
        //Check time remain greater than 0
        resetLayout.findViewById(R.id.cancel).setVisibility(View.VISIBLE);
        // For -1 the cancel button is shown, but the title text waits for the fetched time.
        if (timeAt != -1) {
          // Each render schedules the next tick, and UpdateRunnable.run calls back here, forming a
          // one-second loop that ends with pauseUpdate or the expired branch.
          callUpdate(timeAt);
          if (remainTime > 60000) {
            // Case remain TIME > 1 minute
            remainTime = Math.round((float) (remainTime) / 60000);
            resetTitle.setText(getString(R.string.remain_time_reset_passcode, remainTime, getString(R.string.minutes)));
          } else {
            // Case remain TIME < 1 minute
            remainTime = Math.round((float) (remainTime) / UPDATE_TIME_SECOND);
            resetTitle.setText(getString(R.string.remain_time_reset_passcode, remainTime, getString(R.string.seconds).toLowerCase(Locale.getDefault())));
          }
          resetTitle.setTextColor(ContextCompat.getColor(this, R.color.colorBlack));
          // Removes the click handler that the expired branch may have set on the title.
          resetTitle.setOnClickListener(null);
        }
      } else {
        // Case remain TIME <= 0
        pauseUpdate(true);
        resetLayout.findViewById(R.id.cancel).setVisibility(View.GONE);
        resetTitle.setTextColor(ContextCompat.getColor(this, R.color.colorBlue));
        resetTitle.setText(R.string.reset_passcode);
        resetTitle.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {

            //Check network
            if (!SettingsActivity.checkNetwork(getApplicationContext(), false)) {
              Toast.makeText(LockActivity.this, R.string.error_network, Toast.LENGTH_SHORT).show();
              return;
            }
            final ProgressDialog mProgress = new ProgressDialog(LockActivity.this);
            mProgress.setMessage(getResources().getString(R.string.progressing));
            mProgress.setCancelable(false); // disable dismiss by tapping outside of the dialog
            mProgress.show();
            WeakReference<ProgressDialog> progressDialogWeakReference = new WeakReference<>(mProgress);
            WeakReference<Activity> activityWeakReference = new WeakReference<Activity>(LockActivity.this);
            Thread thread = new Thread(new GetTimeRunnable(progressDialogWeakReference, activityWeakReference, new GetTimeRunnable.OnGetTimeListener() {
              @Override
              public void onComplete(long timeAt) {
                // Re-checks with a freshly fetched time before offering the reset, because the
                // countdown only estimated time from the ticker and the wall clock.
                long timeCreateResetPasscode = sharedPreferences.getLong("resting", -1);
                int resetDelay = sharedPreferences.getInt("resetPasscode_delay", 0) * 60000;
                if (timeCreateResetPasscode != -1 && timeCreateResetPasscode + resetDelay >= timeAt) {
                  // Delay not yet over, keep counting down
                  setTitleResetPasscode(timeAt);
                } else {
                  // Delay is over, ask to reset the passcode
                  AlertDialog.Builder builder = new AlertDialog.Builder(LockActivity.this, R.style.AlertDialogSettingTheme);
                  builder.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      // Sends the new passcode directly, because this dialog already served as the
                      // confirmation.
                      resetPasscode(false);
                    }
                  });
                  builder.setNegativeButton(R.string.cancel, null);
                  builder.setNeutralButton(R.string.discard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      // Discard deletes the countdown start, so another reset needs a new full
                      // delay.
                      SharedPreferences.Editor editor = sharedPreferences.edit();
                      editor.remove("resting");
                      editor.apply();
                      setTitleResetPasscode(-1);
                    }
                  });
                  builder.setMessage(R.string.confirm_reset_passcode);
                  final AlertDialog alertDialog = builder.create();
                  alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                      // Dialog shows
                      TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
                      if (textView != null) {
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.message_alertDialog_textSize));
                      }
                    }
                  });
                  alertDialog.show();
                }
              }

              @Override
              public void onError() {
                Toast.makeText(LockActivity.this, R.string.error_get_current_time, Toast.LENGTH_SHORT).show();
              }
            }));
            thread.start();
          }
        });
      }
    }
  }


  @Override
  protected void onPause() {
    super.onPause();
    // Stops fingerprint scanning while the screen is not in front; onResume starts it again.
    if (fingerprintAuth != null) {
      fingerprintAuth.stopListening();
    }
    // pauseUpdate(false) adds the elapsed part of the current tick to the ticker time, and
    // timePaused is then recorded so onResume can add the time spent away.
    pauseUpdate(false);
    timePaused = System.currentTimeMillis();
  }

  public void hideSoftKeyboard(View view) {
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  private boolean checkPermission() {
    // Before API 23 the permission is granted at install. Otherwise false is returned after the
    // request, and onRequestPermissionsResult continues the reset.
    if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, REQUEST_PERMISSION);
      return false;
    } else {
      return true;
    }
  }

  private void resetPasscode(boolean confirm) {
    //show dialog if user do reset passcode
    if (!confirm) {
      //Check permission
      if (checkPermission()) {
        //Reset passcode
        String passcode = "";
        // Six independent digits from 0 to 9 are joined as text, so leading zeros are kept and the
        // code always has six characters.
        Random ran = new SecureRandom();
        for (int i = 0; i < 6; i++) {
          int x = ran.nextInt(10);
          passcode += x;
        }
        // The message is built before hashing so the SMS carries the plain code, while only the
        // hash is stored.
        String content = getString(R.string.app_name) + " Passcode: " + passcode;
        passcode = SettingsActivity.generateMD5(passcode);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        try {
          // The destination number comes from the "resetPasscode_phone" setting.
          String ph = sharedPreferences.getString("resetPasscode_phone", "");
          SmsManager smsManager = SmsManager.getDefault();
          smsManager.sendTextMessage(ph, null, content, null, null);
          //Save Passcode once the message has gone out, so a failed send keeps the old one
          editor.putString("passcode", passcode);
          editor.apply();
          Toast.makeText(this, R.string.message_sent, Toast.LENGTH_SHORT).show();
          // A completed reset also ends any countdown and returns the title to the plain link.
          if (sharedPreferences.getLong("resting", -1) != -1) {
            pauseUpdate(true);
            editor.remove("resting");
            editor.apply();
          }
          setTitleResetPasscode(-1);
        } catch (Exception e1) {
          // Any exception from sending leaves the old passcode in place and only shows a toast, so
          // the user can try again.
          Toast.makeText(this, R.string.message_send_fail, Toast.LENGTH_SHORT).show();
        }
      }
    } else {
      // The confirm path only asks first; the positive button repeats the call with false to do
      // the work.
      AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogSettingTheme);
      builder.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          resetPasscode(false);
        }
      });
      builder.setNegativeButton(R.string.cancel, null);
      builder.setMessage(R.string.confirm_reset_passcode);
      final AlertDialog alertDialog = builder.create();
      alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
          // Dialog shows
          TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
          if (textView != null) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.message_alertDialog_textSize));
          }
        }
      });
      alertDialog.show();
    }
  }

  @Override
  public void onBackPressed() {
    //To nothing and disable button back hardware
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    // A grant of the first requested permission reruns the reset; a denial or an empty result does
    // nothing.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      resetPasscode(false);
    }
  }

  /**
   * Wall-clock time of the last onPause, used by onResume to advance the paused countdown.
   */
  long timePaused = 0;


  private void callUpdate(long time) {
    callUpdate(time, UPDATE_TIME_SECOND);
  }

  /**
   * setTimeAt records when this tick was scheduled, so pauseUpdate can tell how much of the
   * interval had already passed.
   */
  private void callUpdate(long time, int interval) {
    updateRunnable.time = time;
    updateRunnable.stop = false;
    updateRunnable.interval = interval;
    updateRunnable.setTimeAt = System.currentTimeMillis();
    handler.postDelayed(updateRunnable, interval);
  }

  /**
   * With false, the ticker time is advanced by the part of the interval that has passed and kept
   * for resuming; with true, it is reset to 0. In both cases the pending tick is removed.
   */
  private void pauseUpdate(boolean stop) {
    updateRunnable.stop = true;
    if (!stop) {
      // Example: a tick scheduled at setTimeAt and paused 400 ms later adds 400 to time.
      updateRunnable.time += System.currentTimeMillis() - updateRunnable.setTimeAt;
    } else {
      updateRunnable.time = 0;
    }
    handler.removeCallbacks(updateRunnable);
  }

  @Override
  protected void onDestroy() {
    // Removes any pending tick so the handler does not call into the views of a destroyed
    // activity.
    pauseUpdate(true);
    super.onDestroy();
  }

  /**
   * Shares its fields with callUpdate and pauseUpdate and runs on the main thread through the
   * handler, so the UI can be updated directly.
   */
  private class UpdateRunnable implements Runnable {

    long time = 0;
    int interval = 0;
    long setTimeAt = 0;
    boolean stop = false;

    @Override
    public void run() {
      // A tick that still fires after pauseUpdate set stop is ignored.
      if (!stop) {
        // Time is advanced by the nominal interval instead of reading the clock, so the shown
        // remaining time stays tied to the fetched network time.
        time += interval;
        setTitleResetPasscode(time);
      }
    }
  }

  /**
   * Runs on a worker thread, takes the current time from a server's HTTP Date header and returns
   * it, or an error, through the listener on the activity's UI thread.
   */
  static class GetTimeRunnable implements Runnable {
    interface OnGetTimeListener {
      public void onComplete(long timeAt);

      public void onError();
    }

    ProgressDialog progressDialog;
    Activity activity;
    OnGetTimeListener onGetTimeListener;

    /**
     * Both weak references are resolved only here, so either field may already be null; every use
     * below checks for that.
     */
    public GetTimeRunnable(WeakReference<ProgressDialog> weakReference, WeakReference<Activity> activityWeakReference, OnGetTimeListener onGetTimeListener) {
      this.progressDialog = weakReference.get();
      this.activity = activityWeakReference.get();
      this.onGetTimeListener = onGetTimeListener;
    }

    @Override
    public void run() {
      try {
        // The URL comes from the "time_url" default preference, with a built-in fallback when that
        // is not set.
        URL url = new URL(PreferenceManager.getDefaultSharedPreferences(activity).getString("time_url", "https://www.google.com/en"));
        URLConnection conn = url.openConnection();
        // Only connecting is limited to 7 seconds; reading the response headers uses the
        // connection's default timeout.
        conn.setConnectTimeout(7000);
        // Matches the HTTP Date header format, parsed with English day and month names in GMT.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = conn.getHeaderField("Date");
        // A response without a Date header is reported as an error, and the progress dialog is
        // dismissed first.
        if (date == null) {
          if (progressDialog != null) {
            progressDialog.dismiss();
          }
          if (activity != null) {
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                onGetTimeListener.onError();
              }
            });
          }
          return;
        }
        // Converts the header to epoch milliseconds, the same scale as the stored "resting" start.
        final long time = dateFormat.parse(date).getTime();
        if (progressDialog != null) {
          progressDialog.dismiss();
        }
        if (activity != null) {
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              onGetTimeListener.onComplete(time);
            }
          });
        }
      } catch (Exception e) {
        // Bad URLs, connection failures and unparsable dates all end here and are reported through
        // onError.
        Log.v(TAG, "GetTimeRunnable error: " + e.getMessage());
        if (progressDialog != null) {
          progressDialog.dismiss();
        }
        if (activity != null) {
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              onGetTimeListener.onError();
            }
          });
        }
      }
    }
  }
}
