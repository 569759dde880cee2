/*
 * Edits one ExceptionCall record, stored as its toString() text under this preference's key in the
 * default SharedPreferences, through a row switch and an options dialog. onBindView loads the
 * record and wires the switch. Turning the switch on when no schedule is active also clears keys
 * containing "-e" and resets the "exceptions" field of JSON values under keys containing "-c". A
 * click builds an AlertDialog; its views are found in the show listener, filled from the record,
 * and written back on Save with a normalized "contentFiltering" string. The Save button's touch is
 * cancelled while vaildate fails. On API 23 and later the SMS and contacts checkboxes request
 * permissions through the activity given to setActivity. checkActiveSchedule matches the current
 * weekday and time against PreferenceSchedule entries.
 */
package com.dorsabex.callmanager.preference;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.dorsabex.callmanager.ExceptionCall;
import com.dorsabex.callmanager.MyApplication;
import com.dorsabex.callmanager.PreferenceSchedule;
import com.dorsabex.callmanager.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class PreferenceException extends Preference {
    /**
     * A new dialog is built on every click of the preference.
     */
    public AlertDialog alertDialog = null;
    ExceptionCall exceptionCall;
    /**
     * Loaded in onBindView and shown by vaildate on each empty required field.
     */
    String error;
    Context context;
    /**
     * These dialog fields are assigned only in the dialog's show listener and stay null until the
     * dialog is first shown.
     */
    public EditText edText0;
    public EditText edText1;
    public EditText edText2_1;
    public EditText edText2_2;
    public CheckBox chx0, chx1, chx2, chxOnly, chxOnlyContacts;
    public CheckBox filtering;
    public EditText contentFiltering;
    /**
     * Raw WeakReference, so its referent is cast to Activity when used in the touch handlers.
     */
    private WeakReference activityWeakReference;

    public PreferenceException(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void setActivity(Activity activity) {
        activityWeakReference = new WeakReference(activity);
    }

    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();

    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        error = context.getResources().getString(R.string.error_cannot_be_empty);

        SwitchCompat switchCompat = (SwitchCompat) view.findViewById(R.id.switchException);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // One editor is shared by the switch and dialog listeners, and each listener commits its
        // staged edits with apply.
        final SharedPreferences.Editor editor = prefs.edit();
        // An empty string is passed when nothing is stored under the key yet.
        exceptionCall = new ExceptionCall(prefs.getString(getKey(), ""));
        switchCompat.setChecked(exceptionCall.isEnabled());

        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                exceptionCall.setEnabled(isChecked);
                // The updated record is staged first and committed together with any cleanup in
                // the apply below.
                editor.putString(getKey(), exceptionCall.toString());
                if (isChecked) {
                    // A schedule only counts when the "schedule" preference is true and
                    // checkActiveSchedule finds an active one.
                    boolean activeSchedule = prefs.getBoolean("schedule", false) && checkActiveSchedule();
                    if (!activeSchedule) {
                        Map<String, ?> keys = prefs.getAll();
                        for (Map.Entry<String, ?> entry : keys.entrySet()) {

                            // contains matches anywhere in the key, e.g. "x-ey" is removed too.
                            // Keys matching "-e" are never checked for "-c".
                            if (entry.getKey().contains("-e")) {
                                editor.remove(entry.getKey());
                            } else if (entry.getKey().contains("-c")) {
                                try {
                                    // Values that fail to parse as JSON throw and are skipped by
                                    // the empty catch.
                                    JSONObject contact = new JSONObject(entry.getValue().toString());
                                    if (contact.has("exceptions")) {
                                        // Only contacts that already have an "exceptions" field
                                        // are rewritten, to this fixed value.
                                        contact.put("exceptions", "0;0;0,0");
                                        editor.putString(entry.getKey(), contact.toString());
                                    }
                                } catch (Exception ex) {
                                }
                            }
                        }
                    }
                }
                editor.apply();
            }
        });


        setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogSettingTheme);
                builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty field is stored as -1, and the dialog shows values of 0 or less
                        // as blank when it reopens.
                        String strTimeSMS = edText0.getText().toString();
                        exceptionCall.setTimeSMS(
                                strTimeSMS.length() > 0 ? Integer.parseInt(strTimeSMS) : -1);
                        exceptionCall.setFilteringSMS(filtering.isChecked());

                        String strTimeReceivedCall = edText1.getText().toString();
                        exceptionCall.setTimeReceivedCall(
                                strTimeReceivedCall.length() > 0 ? Integer.parseInt(strTimeReceivedCall) : -1);

                        String strTimeBlockedCall = edText2_1.getText().toString();
                        exceptionCall.setTimeBlocked(
                                strTimeBlockedCall.length() > 0 ? Integer.parseInt(strTimeBlockedCall) : -1);

                        String strTimesBlockedCall = edText2_2.getText().toString();
                        exceptionCall.setTimesBlocked(
                                strTimesBlockedCall.length() > 0 ? Integer.parseInt(strTimesBlockedCall) : -1);
                        exceptionCall.setSms(chx0.isChecked());
                        exceptionCall.setReceivedCall(chx1.isChecked());
                        exceptionCall.setBlocked(chx2.isChecked());
                        exceptionCall.setOnlyContacts(chxOnlyContacts.isChecked());
                        exceptionCall.setOnlySavedApp(chxOnly.isChecked());

                        // With the "only" option checked, every key containing "-e" is removed in
                        // the same apply as the record.
                        if (chxOnly.isChecked()) {
                            Map<String, ?> keys = prefs.getAll();
                            for (Map.Entry<String, ?> entry : keys.entrySet()) {
                                if (entry.getKey().contains("-e")) {
                                    editor.remove(entry.getKey());
                                }
                            }
                        }

                        editor.putString(getKey(), exceptionCall.toString());

                        // Whitespace is trimmed and collapsed and the text lowercased, e.g. "
                        // Hello   World " becomes "hello world".
                        editor.putString(
                                "contentFiltering",
                                contentFiltering.getText().toString()
                                        .trim()
                                        .replaceAll("\\s+", " ")
                                        .toLowerCase(Locale.getDefault())
                        );
                        editor.apply();

                    }
                });
                builder.setNegativeButton(R.string.cancel, null);

                builder.setIcon(R.drawable.ic_alert_warning);
                builder.setTitle(R.string.title_exception);

                // The dialog is inflated from a layout id, so its child views exist only once it
                // is shown, hence the lookups in onShow.
                builder.setView(R.layout.preference_exception);

                alertDialog = builder.create();

                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // Let the dialog's text fields take focus and show the soft keyboard
                        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                        edText0 = (EditText) alertDialog.findViewById(R.id.timeSMS);
                        edText1 = (EditText) alertDialog.findViewById(R.id.timeMadeCall);
                        edText2_1 = (EditText) alertDialog.findViewById(R.id.timeBlockCall);
                        edText2_2 = (EditText) alertDialog.findViewById(R.id.countBlockCall);
                        contentFiltering = (EditText) alertDialog.findViewById(R.id.contentFiltering);
                        chx0 = (CheckBox) alertDialog.findViewById(R.id.chxSMS);
                        filtering = (CheckBox) alertDialog.findViewById(R.id.filtering);
                        chx1 = (CheckBox) alertDialog.findViewById(R.id.chxMadeCall);
                        chx2 = (CheckBox) alertDialog.findViewById(R.id.chxBlockCall);
                        chxOnly = (CheckBox) alertDialog.findViewById(R.id.chxOnly);
                        chxOnlyContacts = (CheckBox) alertDialog.findViewById(R.id.chxOnlyContacts);


                        // Permission hooks are installed only on API 23 and later, where runtime
                        // permission requests apply.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                            chx0.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent pEvent) {
                                    // The permission check happens when the finger lifts.
                                    if (pEvent.getAction() == MotionEvent.ACTION_UP) {

                                        // Relies on setActivity having been called, since the
                                        // reference is dereferenced directly.
                                        Activity activity = (Activity) activityWeakReference.get();

                                        //Check permission
                                        if (ContextCompat.checkSelfPermission(context,
                                                Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
                                            ((MyApplication) activity.getApplication()).requestPermission = true;
                                            ActivityCompat.requestPermissions(activity,
                                                    new String[]{Manifest.permission.RECEIVE_SMS},
                                                    12);
                                            // Turning the finger-up into a cancel and
                                            // re-dispatching it makes the checkbox drop the press
                                            // without toggling, and returning true consumes the
                                            // original event.
                                            pEvent.setAction(MotionEvent.ACTION_CANCEL);
                                            chx0.dispatchTouchEvent(pEvent);
                                            return true;
                                        }
                                    }

                                    return false;
                                }
                            });

                            chxOnlyContacts.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent pEvent) {
                                    if (pEvent.getAction() == MotionEvent.ACTION_UP) {

                                        Activity activity = (Activity) activityWeakReference.get();


                                        // Same pattern as the SMS box: no READ_CONTACTS grant
                                        // means a request (code 20) and a cancelled tap.
                                        if (ContextCompat.checkSelfPermission(getContext(),
                                                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                                            ((MyApplication) activity.getApplication()).requestPermission = true;
                                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, 20);

                                            pEvent.setAction(MotionEvent.ACTION_CANCEL);
                                            chxOnlyContacts.dispatchTouchEvent(pEvent);
                                            return true;
                                        }


                                    }

                                    return false;
                                }
                            });
                        }

                        // Values of 0 or less, including the -1 stored for an empty field, show as
                        // blank, e.g. -1 gives "".
                        int value = exceptionCall.getTimeSMS();
                        edText0.setText(value > 0 ? value + "" : "");

                        value = exceptionCall.getTimeReceivedCall();
                        edText1.setText(value > 0 ? value + "" : "");

                        value = exceptionCall.getTimeBlocked();
                        edText2_1.setText(value > 0 ? value + "" : "");

                        value = exceptionCall.getTimesBlocked();
                        edText2_2.setText(value > 0 ? value + "" : "");

                        chx0.setChecked(exceptionCall.isSms());
                        chx1.setChecked(exceptionCall.isReceivedCall());
                        chx2.setChecked(exceptionCall.isBlocked());
                        chxOnly.setChecked(exceptionCall.isOnlySavedApp());
                        chxOnlyContacts.setChecked(exceptionCall.isOnlyContacts());
                        contentFiltering.setText(prefs.getString("contentFiltering", ""));
                        // A touch listener that consumes every event keeps the text field from
                        // being edited until filtering is on.
                        contentFiltering.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return true;
                            }
                        });
                        // Installed before filtering.setChecked below, so loading true fires it.
                        // When the loaded value is false nothing fires, and the blocking listener
                        // above stays.
                        filtering.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                                // The field is dimmed to half opacity while filtering is off.
                                contentFiltering.setAlpha(isChecked ? 1 : 0.5f);

                                if (contentFiltering.isFocused()) {
                                    contentFiltering.clearFocus();
                                }
                                if (isChecked) {
                                    // Removing the listener lets touches reach the field again, so
                                    // it can be edited.
                                    contentFiltering.setOnTouchListener(null);
                                } else {
                                    contentFiltering.setOnTouchListener(new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View v, MotionEvent event) {
                                            return true;
                                        }
                                    });
                                }
                            }
                        });
                        filtering.setChecked(exceptionCall.isFilteringSMS());


                        // getButton only returns the button after the dialog is shown, which is
                        // why this runs in onShow.
                        Button buttonPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        buttonPositive.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    // A failed check cancels the tap, so the dialog's positive
                                    // click, which saves and dismisses, never runs.
                                    if (!vaildate()) {
                                        event.setAction(MotionEvent.ACTION_CANCEL);
                                        v.dispatchTouchEvent(event);
                                        return true;
                                    }
                                }
                                return false;
                            }
                        });
                    }
                });
                alertDialog.show();
                // Returning false leaves the click unhandled for other handlers.
                return false;
            }
        });

    }

    /**
     * Every checked option needs its fields filled, and the blocked-call option needs both of its
     * fields. All checks run, so every error shows at once.
     */
    private boolean vaildate() {
        boolean check = true;
        if (chx0.isChecked() && edText0.length() == 0) {
            edText0.setError(error);
            check = false;
        }
        if (chx1.isChecked() && edText1.length() == 0) {
            edText1.setError(error);
            check = false;
        }
        if (chx2.isChecked() && edText2_1.length() == 0) {
            edText2_1.setError(error);
            check = false;
        }
        if (chx2.isChecked() && edText2_2.length() == 0) {
            edText2_2.setError(error);
            check = false;
        }
        return check;
    }

    boolean checkActiveSchedule() {


        // get calendar object to find the current time and weekday
        Calendar cal = Calendar.getInstance();

        // get hour in 24hr format


        int Hr24 = cal.get(Calendar.HOUR_OF_DAY);
        int Min = cal.get(Calendar.MINUTE);

        int day = cal.get(Calendar.DAY_OF_WEEK);
        // Maps Calendar's Sunday=1..Saturday=7 to Monday=1..Sunday=7, e.g. Sunday becomes "7" and
        // Monday (2) becomes "1".
        String dDay = Integer.toString(day == 1 ? 7 : --day);

        // Builds the time as an hour-then-minute integer, e.g. 9:05 gives "905" and 14:30 gives
        // 1430, for comparison with schedule bounds.
        int cTime = Integer.parseInt((Hr24) + ((Min < 10) ? "0" + Min : "" + Min));


        ArrayList<PreferenceSchedule> list = PreferenceSchedule.getPreferenceSchedules();

        boolean active = false;


        for (PreferenceSchedule schedule : list) {
            // A weekday string containing "0" matches every day. Start and end bounds are both
            // inclusive.
            if ((schedule.getWeekDays().contains(dDay) || schedule.getWeekDays().contains("0"))
                    &&
                    (cTime >= schedule.getStart() && cTime <= schedule.getEnd())

            ) {

                // Stops at the first active schedule that matches, while matching inactive ones
                // are passed over.
                if (schedule.isActive()) {
                    active = true;
                    break;
                }

            }
        }

        return active;
    }


}
