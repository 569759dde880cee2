/*
 * Hosts a PreferenceFragment built from pref_settings, whose onCreate calls back into setUp to
 * wire each row: blocking, unknown numbers, schedules, the recording folder, passcode and
 * fingerprint, backup and restore, and the Google Drive link. Permission requests go through
 * askPermissions, and onRequestPermissionsResult resumes the blocked action by its request code.
 * Linking Drive runs on a worker thread and then writes the account and folder into the cloud
 * file, which the getConfigCloud and setConfigCloud overloads and haveCloud read and write. The
 * remaining static helpers serve other parts of the app: the purchase flag, the network check,
 * passcode hashing, sharing and rating, the sign-in notification and the sync alarm.
 */
package com.dorsabex.callmanager.setting;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.dorsabex.callmanager.FingerprintAuth;
import com.dorsabex.callmanager.GoogleDrive;
import com.dorsabex.callmanager.GoogleDriveService;
import com.dorsabex.callmanager.History;
import com.dorsabex.callmanager.ListScheduleSetting;
import com.dorsabex.callmanager.MainActivity;
import com.dorsabex.callmanager.MyApplication;
import com.dorsabex.callmanager.NetworkReceiver;
import com.dorsabex.callmanager.PreferenceSchedule;
import com.dorsabex.callmanager.R;
import com.dorsabex.callmanager.Recorder;
import com.dorsabex.callmanager.SQLite;
import com.dorsabex.callmanager.ServiceDownloadGD;
import com.dorsabex.callmanager.ServiceUploadGD;
import com.dorsabex.callmanager.preference.CheckBoxPreference;
import com.dorsabex.callmanager.preference.ChooseFolderPreference;
import com.dorsabex.callmanager.preference.ChooseFolderRestorePreference;
import com.dorsabex.callmanager.preference.PreferenceCategory;
import com.dorsabex.callmanager.preference.PreferenceException;
import com.dorsabex.callmanager.preference.SwitchPreference;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings screen, a framework preferences XML, and the static helpers the rest of the app
 * calls. The cloud config is its own preferences file of Strings, so it needs no open database
 * and restore, which clears the default preferences, leaves it alone.
 */
public class SettingsActivity extends AppCompatActivity {
    private static final String TAG = "SettingsActivity";
    /**
     * With the drive.file scope, the list query in linkCloud sees only files this app created or
     * was given.
     */
    public static final String[] GGSCOPES = {DriveScopes.DRIVE_FILE};
    /**
     * unlinkCloud clears this whole file. The getConfigCloud overloads parse its Strings back into
     * booleans, ints and longs.
     */
    public static final String CLOUD_CONFIG = "cloud";
    /**
     * Cloud-config key holding, as a decimal String, the wall-clock milliseconds at which
     * auto-upload was switched on.
     */
    private static final String KEY_TIME_AUTO_UPLOAD = "timeAutoUpload";
    /**
     * Serves as both the notification id and the PendingIntent request code, so a new sign-in
     * notification replaces the previous one.
     */
    private static final int NOTIFICATION_AUTH = 104;
    /**
     * The smaller codes are matched in onRequestPermissionsResult. REQUEST_ACCOUNT_PICKER and
     * REQUEST_AUTHORIZATION are activity-result codes for onActivityResult.
     */
    private static final int REQUEST_RECORD = 1, REQUEST_RECEIVE_SMS = 12, REQUEST_READ_CONTACTS = 20,
            REQUEST_UNKNOWN_NUMBER = 21, REQUEST_RESTORE = 22, REQUEST_GET_ACCOUNTS = 23, REQUEST_SEND_SMS = 24,
            REQUEST_ACCOUNT_PICKER = 1000, REQUEST_AUTHORIZATION = 1001;

    /**
     * Set in setUp, so find works only after the fragment's onCreate has run.
     */
    private PreferenceFragment fragment;
    private SharedPreferences prefs;
    private SharedPreferences security;
    /**
     * The recording folder when the screen opened, so several changes still move from it.
     */
    private String recordingPath;
    /**
     * Shared by restore and the Drive link. Each creates a new dialog before starting its worker
     * thread, and the callbacks dismiss it.
     */
    private ProgressDialog progressDialog;
    /**
     * Set by the restore listener when the restored recording folder lacks a .nomedia file.
     * startRestore resets it to null.
     */
    private File noMediaFile = null;
    /**
     * Created in chooseAccount and kept across the account picker and the authorization screen. It
     * stays null until then, which onActivityResult checks.
     */
    private GoogleAccountCredential credential;

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The rows must exist before setUp looks them up by key, so the XML is loaded first.
            addPreferencesFromResource(R.xml.pref_settings);
            ((SettingsActivity) getActivity()).setUp(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Backup, restore and the exceptions read through SQLite.link. Closed in onDestroy.
        new SQLite(getApplicationContext());
        // Replacing android.R.id.content puts the fragment over the whole window, with no layout
        // of its own.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    @Override
    protected void onDestroy() {
        // Closes the database opened in onCreate.
        SQLite.close();
        super.onDestroy();
    }

    private Preference find(String key) {
        return fragment.findPreference(key);
    }

    private void setUp(PreferenceFragment fragment) {
        this.fragment = fragment;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The passcode hash, the fingerprint flag and the reset-passcode data live in this
        // separate file, which updateSecurity reads.
        security = getSharedPreferences("security", MODE_PRIVATE);

        // The default rejection SMS is used by block method 4 only.
        final Preference rejectionSMS = find("rejection_sms");
        // block_method is a String list value compared with "4". The default "0" leaves the row
        // disabled.
        rejectionSMS.setEnabled(prefs.getString("block_method", "0").equals("4"));
        updateRejectionSMSSummary();
        rejectionSMS.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showRejectionSMSDialog();
                return true;
            }
        });
        find("block_method").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is the new String before it is saved, so the row follows the choice
                // immediately.
                rejectionSMS.setEnabled(newValue.equals("4"));
                return true;
            }
        });

        // Unknown numbers: the switch needs READ_CONTACTS, the row picks the method (an int).
        final String[] methods = {getString(R.string.hang_up), getString(R.string.silent), getString(R.string.vibrate)};
        // The stored method is 1-based (1 hang up, 2 silent, 3 vibrate) and indexes methods after
        // subtracting one. With nothing stored, the default 1 shows hang up.
        final SwitchPreference unknown = (SwitchPreference) find("block_unknown_number");
        unknown.setDisableClick(true);
        unknown.setSummary(methods[prefs.getInt("block_unknown_method", 1) - 1]);
        unknown.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While the switch is off and contacts can't be read, every touch is consumed so
                // the switch can't turn on. The permission is asked on release, and a grant checks
                // the switch in onRequestPermissionsResult.
                if (!unknown.isChecked() && !hasPermission(Manifest.permission.READ_CONTACTS)) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        askPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_UNKNOWN_NUMBER);
                    }
                    return true;
                }
                return false;
            }
        });
        unknown.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new AlertDialog.Builder(SettingsActivity.this, R.style.AlertDialogSettingTheme)
                        .setSingleChoiceItems(methods, prefs.getInt("block_unknown_method", 1) - 1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Saved 1-based: the first item (which = 0) is stored as 1.
                                prefs.edit().putInt("block_unknown_method", which + 1).apply();
                                unknown.setSummary(methods[which]);
                                dialog.dismiss();
                            }
                        }).show();
                return true;
            }
        });
        ((PreferenceException) find("allow_exception")).setActivity(this);
        SwitchPreference schedule = (SwitchPreference) find("schedule");
        schedule.setDisableClick(true);
        // Clicking the row opens the schedule list, while the switch itself turns schedules on or
        // off.
        schedule.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(SettingsActivity.this, ListScheduleSetting.class));
                return true;
            }
        });

        // Recording and its folder. MainActivity moves the recordings from "oldPath".
        ((PreferenceCategory) find("re")).setPermissionString(REQUEST_RECORD, Manifest.permission.RECORD_AUDIO, new WeakReference<Activity>(this));
        // The default argument is computed first, which also makes the default folder if it can. A
        // null result from it is caught by the check below.
        recordingPath = prefs.getString("recording_path", MySetting.createDefaultPath(getString(R.string.app_name)));
        // Keeps recordingPath non-null for the equals calls in the folder click listener.
        if (recordingPath == null) {
            recordingPath = "";
        }
        // Static fields shared with ChooseFolderPreference: choosePath starts at the current
        // folder, and oldPath is cleared for this opening of the screen.
        ChooseFolderPreference.choosePath = recordingPath;
        ChooseFolderPreference.oldPath = null;
        ChooseFolderPreference folder = (ChooseFolderPreference) find("recording_path");
        // "privatePath" marks app-private storage and is shown by its label instead of as a path.
        folder.setSummary(recordingPath.equals("privatePath") ? getString(R.string.private_folder) : recordingPath);
        folder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPath = null;
                // recordingPath stays at the value it had when the screen opened. Any change, even
                // several in a row, therefore moves from that original folder. The marker is
                // turned into getFilesDir so MainActivity gets a real path.
                if (!ChooseFolderPreference.choosePath.equals(recordingPath)) {
                    oldPath = recordingPath.equals("privatePath") ? getFilesDir().getPath() : recordingPath;
                }
                // Set on every click, so the last choice before leaving decides. A null oldPath
                // tells MainActivity there is nothing to move.
                setResult(RESULT_OK, new Intent().putExtra("oldPath", oldPath));
            }
        });

        // Security
        find("passcode").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showPasscodeDialog();
                return true;
            }
        });
        find("fingerprint").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                FingerprintAuth fingerprintAuth = new FingerprintAuth(SettingsActivity.this);
                // Turning the option on is refused, and the box stays off, when there is no sensor
                // or no enrolled fingerprint. Turning it off is accepted in every case.
                if ((Boolean) newValue && !(fingerprintAuth.isHardwareDetected() && fingerprintAuth.haveFingerprint())) {
                    Toast.makeText(SettingsActivity.this, R.string.settings_no_fingerprint, Toast.LENGTH_SHORT).show();
                    return false;
                }
                // Mirrored into the security file, which updateSecurity reads. Returning true also
                // lets the framework save the default preference.
                security.edit().putBoolean("fingerprint", (Boolean) newValue).apply();
                return true;
            }
        });
        final CheckBoxPreference reset = (CheckBoxPreference) find("resetPasscode");
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A checked box is cleared at once. An unchecked one becomes checked only after
                // the dialog saves a phone number.
                if (reset.isChecked()) {
                    reset.setChecked(false);
                    security.edit().putBoolean("resetPasscode", false).apply();
                } else {
                    showResetPasscodeDialog(reset);
                }
            }
        });
        updateSecurity();

        // Backup and restore
        String lastBackup = getSharedPreferences("lastbackup", MODE_PRIVATE).getString("lastbackup", null);
        // lastbackup stores epoch milliseconds as a String. It is shown with the locale's date
        // pattern plus 24-hour time, such as a pattern like M/d/yy HH:mm.
        if (lastBackup != null) {
            String pattern = ((SimpleDateFormat) DateFormat.getDateFormat(this)).toLocalizedPattern() + " HH:mm";
            find("backup").setSummary(getString(R.string.last_backup_at, new SimpleDateFormat(pattern).format(new Date(Long.parseLong(lastBackup)))));
        }
        final ChooseFolderRestorePreference restore = (ChooseFolderRestorePreference) find("restore");
        restore.setOnRestoreListener(new ChooseFolderRestorePreference.OnRestoreListener() {
            @Override
            public void onCreateNoMedia(File nomediaFile) {
                // Kept for onComplete, which offers to create this file.
                noMediaFile = nomediaFile;
            }

            @Override
            public void onComplete() {
                progressDialog.dismiss();
                // With no .nomedia file to create, MainActivity is restarted at once.
                if (noMediaFile == null) {
                    restartMain(restore);
                    return;
                }
                // The restored recording folder has no .nomedia: ask before the restart.
                new AlertDialog.Builder(SettingsActivity.this, R.style.AlertDialogSettingTheme)
                        .setMessage(R.string.message_disable_media_scanning)
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // A failure is only logged. The restart goes ahead in either
                                    // case.
                                    noMediaFile.createNewFile();
                                } catch (IOException e) {
                                    Log.v(TAG, "nomedia error: " + e.getMessage());
                                }
                                restartMain(restore);
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                restartMain(restore);
                            }
                        }).show();
            }

            @Override
            public void onError() {
                // The check covers an error arriving before any restore dialog was created.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Toast.makeText(SettingsActivity.this, R.string.error_read_file, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onChooseFile(File file) {
                // Closes the chooser once a backup file is picked.
                restore.getDialog().dismiss();
            }

            @Override
            public void requestPermission(String[] permissions) {
                // An empty array means every needed permission is held, so the restore starts
                // without asking.
                if (permissions.length == 0) {
                    startRestore();
                } else {
                    askPermissions(permissions, REQUEST_RESTORE);
                }
            }
        });
        find("clear_history").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new AlertDialog.Builder(SettingsActivity.this, R.style.AlertDialogSettingTheme)
                        .setMessage(R.string.settings_clear_history_confirm)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                History.clearHistories(getApplicationContext(), "", "");
                            }
                        }).show();
                return true;
            }
        });

        // Google Drive
        find("cloud_account").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                chooseAccount();
                return true;
            }
        });
        find("only_wifi").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Stored as "true" or "false" in the cloud file, which the boolean getConfigCloud
                // parses back.
                setConfigCloud(SettingsActivity.this, "only_wifi", "" + newValue);
                return true;
            }
        });
        find("autoUpload").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The second write stores the current time when auto-upload is turned on. Turning
                // it off removes the key, so getLastTimeAutoUpload then returns 0.
                setConfigCloud(SettingsActivity.this, "autoUpload", "" + newValue);
                // Only recordings made after auto-upload was turned on are uploaded by it.
                setConfigCloud(SettingsActivity.this, KEY_TIME_AUTO_UPLOAD, (Boolean) newValue ? "" + System.currentTimeMillis() : null);
                return true;
            }
        });
        find("unlink").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new AlertDialog.Builder(SettingsActivity.this, R.style.AlertDialogSettingTheme)
                        .setMessage(R.string.settings_unlink_confirm)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the Yes button unlinks. Cancel just closes the dialog.
                                unlinkCloud();
                            }
                        }).show();
                return true;
            }
        });
        // The Drive rows are enabled only while haveCloud finds a linked account.
        updateCloud();
        // Opened from the sign-in notification
        if ("gd".equals(getIntent().getStringExtra("auth"))) {
            // The sign-in notification adds this extra, so the account picker opens straight away.
            chooseAccount();
        }
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void askPermissions(String[] permissions, int requestCode) {
        ((MyApplication) getApplication()).requestPermission = true;
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked. Every request except restore asks for one permission,
        // and restore does not look at granted.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        PreferenceException exception = (PreferenceException) find("allow_exception");
        // The exception checkboxes are checked only while their dialog is still on screen.
        boolean exceptionDialog = exception.alertDialog != null && exception.alertDialog.isShowing();
        // Restore is started whether or not the permissions were granted.
        if (requestCode == REQUEST_RESTORE) {
            // Restore turns off what was not granted.
            startRestore();
        } else if (!granted) {
            // A denial leaves each switch and dialog as it was.
            return;
        } else if (requestCode == REQUEST_RECORD) {
            ((PreferenceCategory) find("re")).checkSwitch();
        } else if (requestCode == REQUEST_UNKNOWN_NUMBER) {
            ((SwitchPreference) find("block_unknown_number")).getSwitchCompat().setChecked(true);
        } else if (requestCode == REQUEST_RECEIVE_SMS && exceptionDialog) {
            // The SMS exception box is checked after RECEIVE_SMS is granted.
            exception.chx0.setChecked(true);
        } else if (requestCode == REQUEST_READ_CONTACTS && exceptionDialog) {
            // The contacts-only box is checked after READ_CONTACTS is granted.
            exception.chxOnlyContacts.setChecked(true);
        } else if (requestCode == REQUEST_SEND_SMS) {
            // After SEND_SMS is granted, the dialog that asked for it is opened again.
            showRejectionSMSDialog();
        } else if (requestCode == REQUEST_GET_ACCOUNTS) {
            // After GET_ACCOUNTS is granted, the account picker is opened.
            chooseAccount();
        }
    }

    private void updateRejectionSMSSummary() {
        // A stored value is the serialised RejectionSMS, parsed here to show its text. Without
        // one, the touch prompt is shown.
        String content = getSharedPreferences("rejection_sms", MODE_PRIVATE).getString("default", null);
        find("rejection_sms").setSummary(content == null ? getString(R.string.pref_touch_summary) : new PreferenceSchedule.RejectionSMS(content).getContent());
    }

    /**
     * Edits rejection_sms/default, the text sent by block method 4 when a schedule has none.
     */
    private void showRejectionSMSDialog() {
        // A grant reopens this dialog through REQUEST_SEND_SMS.
        if (!hasPermission(Manifest.permission.SEND_SMS)) {
            askPermissions(new String[]{Manifest.permission.SEND_SMS}, REQUEST_SEND_SMS);
            return;
        }
        final SharedPreferences rejectionSMSPreferences = getSharedPreferences("rejection_sms", MODE_PRIVATE);
        String stored = rejectionSMSPreferences.getString("default", null);
        // Starts from a blank RejectionSMS when no default has been saved yet.
        final PreferenceSchedule.RejectionSMS sms = stored == null ? new PreferenceSchedule.RejectionSMS() : new PreferenceSchedule.RejectionSMS(stored);
        final View view = getLayoutInflater().inflate(R.layout.rejection_sms_schedule_dialog, null);
        final EditText input = (EditText) view.findViewById(R.id.input);
        final CheckBox chxOnlyWhitelist = (CheckBox) view.findViewById(R.id.chxOnlyWhitelist);
        final CheckBox chxNotForBlacklist = (CheckBox) view.findViewById(R.id.chxNotForBlacklist);
        final CheckBox chxOnlyContacts = (CheckBox) view.findViewById(R.id.chxOnlyContacts);
        // This is the default itself, so there is nothing to fall back to.
        view.findViewById(R.id.chxDefault).setVisibility(View.GONE);
        // The note is hidden along with the default checkbox above.
        view.findViewById(R.id.note).setVisibility(View.GONE);
        view.findViewById(R.id.btnClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input.setText("");
            }
        });
        boolean readContacts = hasPermission(Manifest.permission.READ_CONTACTS);
        // Without READ_CONTACTS, the contacts-only box is disabled and shown unchecked. The stored
        // flag is then overwritten with false on Save.
        chxOnlyContacts.setEnabled(readContacts);
        input.setText(sms.getContent());
        chxOnlyWhitelist.setChecked(sms.isOnlyForWhiteList());
        chxNotForBlacklist.setChecked(sms.isNotForBlacklist());
        chxOnlyContacts.setChecked(sms.isOnlyForContacts() && readContacts);
        final AlertDialog dialog = saveDialog(R.string.pref_title_rejection_sms, view);
        show(dialog, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // useDefault is false because this is the default itself. The toString form is
                // what updateRejectionSMSSummary parses back.
                sms.setUseDefault(false);
                sms.setContent(input.getText().toString());
                sms.setOnlyForWhiteList(chxOnlyWhitelist.isChecked());
                sms.setNotForBlacklist(chxNotForBlacklist.isChecked());
                sms.setOnlyForContacts(chxOnlyContacts.isChecked());
                rejectionSMSPreferences.edit().putString("default", sms.toString()).apply();
                updateRejectionSMSSummary();
                dialog.dismiss();
            }
        });
    }

    /** A Save/Cancel dialog of these settings. */
    private AlertDialog saveDialog(int title, View view) {
        // The Save button gets a null listener here, so show can attach its own once the dialog
        // exists.
        return new AlertDialog.Builder(this, R.style.AlertDialogSettingTheme)
                .setTitle(title)
                .setView(view)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.save, null)
                .create();
    }

    /** Shows the dialog with onSave on its Save button, which closes it only once the input is good. */
    private void show(final AlertDialog dialog, final View.OnClickListener onSave) {
        // The buttons exist only after show, hence the OnShowListener. A listener set on the
        // button view bypasses AlertDialog's automatic dismiss.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(onSave);
            }
        });
        dialog.show();
    }

    private void updateSecurity() {
        // Any stored non-empty hash counts as a passcode. Without one, the fingerprint and reset
        // rows are disabled.
        boolean passcode = security.getString("passcode", "").length() > 0;
        find("passcode").setSummary(passcode ? R.string.settings_passcode_on : R.string.settings_passcode_off);
        CheckBoxPreference fingerprint = (CheckBoxPreference) find("fingerprint");
        fingerprint.setEnabled(passcode);
        fingerprint.setChecked(security.getBoolean("fingerprint", false));
        CheckBoxPreference reset = (CheckBoxPreference) find("resetPasscode");
        reset.setEnabled(passcode);
        reset.setChecked(security.getBoolean("resetPasscode", false));
    }

    /**
     * Sets, changes or (with an empty new passcode) removes the passcode. A set passcode must be
     * entered first. MyApplication starts or stops locking on the "changePasscode" broadcast.
     */
    private void showPasscodeDialog() {
        // Read once when the dialog opens. It decides whether the current field is shown and
        // required.
        final boolean hasPasscode = security.getString("passcode", "").length() > 0;
        final View view = getLayoutInflater().inflate(R.layout.settings_passcode, null);
        final EditText current = (EditText) view.findViewById(R.id.settings_current_passcode);
        final EditText passcode = (EditText) view.findViewById(R.id.settings_new_passcode);
        final EditText confirm = (EditText) view.findViewById(R.id.settings_confirm_passcode);
        current.setVisibility(hasPasscode ? View.VISIBLE : View.GONE);
        final AlertDialog dialog = saveDialog(R.string.settings_passcode, view);
        show(dialog, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = passcode.getText().toString();
                // Compares hashes: the typed current code is hashed and matched against the stored
                // hex.
                if (hasPasscode && !generateMD5(current.getText().toString()).equals(security.getString("passcode", ""))) {
                    current.setError(getString(R.string.error_passcode));
                } else if (code.length() == 0 && !hasPasscode) {
                    // An empty new code is refused only when there is no passcode to remove.
                    passcode.setError(getString(R.string.error_cannot_be_empty));
                } else if (!code.equals(confirm.getText().toString())) {
                    // Checked last. An empty new code and an empty confirmation, with a correct
                    // current code, remove the passcode.
                    confirm.setError(getString(R.string.settings_passcode_not_match));
                } else {
                    SharedPreferences.Editor editor = security.edit();
                    if (code.length() == 0) {
                        // Removing the key, rather than storing a hash, is what makes hasPasscode
                        // false next time.
                        editor.remove("passcode");
                    } else {
                        // Only the MD5 hex is stored, never the typed code.
                        editor.putString("passcode", generateMD5(code));
                    }
                    editor.apply();
                    // The type matches what was just stored: "remove" for an empty code, otherwise
                    // "set".
                    LocalBroadcastManager.getInstance(getApplicationContext())
                            .sendBroadcast(new Intent("changePasscode").putExtra("type", code.length() == 0 ? "remove" : "set"));
                    updateSecurity();
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * The lock screen sends a new passcode to this number after the delay (minutes, an int), so a
     * number is required.
     */
    private void showResetPasscodeDialog(final CheckBoxPreference reset) {
        final View view = getLayoutInflater().inflate(R.layout.settings_reset_passcode, null);
        final EditText phone = (EditText) view.findViewById(R.id.settings_reset_phone);
        final EditText delay = (EditText) view.findViewById(R.id.settings_reset_delay);
        phone.setText(security.getString("resetPasscode_phone", ""));
        // Shows 0 when no delay has been stored.
        delay.setText("" + security.getInt("resetPasscode_delay", 0));
        final AlertDialog dialog = saveDialog(R.string.settings_reset_passcode, view);
        show(dialog, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the phone number is validated, and it is stored trimmed.
                if (phone.getText().toString().trim().length() == 0) {
                    phone.setError(getString(R.string.error_cannot_be_empty));
                    return;
                }
                // All three values go in one apply. An empty delay field is saved as 0.
                security.edit().putBoolean("resetPasscode", true)
                        .putString("resetPasscode_phone", phone.getText().toString().trim())
                        .putInt("resetPasscode_delay", delay.length() == 0 ? 0 : Integer.parseInt(delay.getText().toString()))
                        .apply();
                // The box is checked only after the values have been saved.
                reset.setChecked(true);
                dialog.dismiss();
            }
        });
    }

    private void startRestore() {
        final ChooseFolderRestorePreference restore = (ChooseFolderRestorePreference) find("restore");
        // Cleared so onComplete sees only a .nomedia reported by this restore.
        noMediaFile = null;
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progressing));
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Restore runs off the main thread, with the progress dialog blocking input until a
        // listener callback dismisses it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                restore.restore(SettingsActivity.this);
            }
        }).start();
    }

    /**
     * MainActivity loads the groups and contacts in onCreate only, so it is started anew.
     */
    private void restartMain(ChooseFolderRestorePreference restore) {
        Intent intent = new Intent(this, MainActivity.class);
        // MainActivity receives the restore flag and the collected errors. CLEAR_TOP closes the
        // activities above an existing MainActivity, and finish closes this screen.
        intent.putExtra("restore", true);
        intent.putStringArrayListExtra("errors", restore.getErrors());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void updateCloud() {
        // Linked means haveCloud found a non-zero cloud type, an account and a folder.
        boolean linked = haveCloud(this) != null;
        find("cloud_account").setSummary(linked ? getConfigCloud(this, "accountName", "") : getString(R.string.settings_cloud_link));
        CheckBoxPreference onlyWifi = (CheckBoxPreference) find("only_wifi");
        // Without a stored value, only_wifi reads as true and autoUpload as false.
        onlyWifi.setChecked(getConfigCloud(this, "only_wifi", true));
        onlyWifi.setEnabled(linked);
        CheckBoxPreference autoUpload = (CheckBoxPreference) find("autoUpload");
        autoUpload.setChecked(getConfigCloud(this, "autoUpload", false));
        autoUpload.setEnabled(linked);
        find("unlink").setEnabled(linked);
    }

    private void chooseAccount() {
        // A grant calls chooseAccount again through REQUEST_GET_ACCOUNTS.
        if (!hasPermission(Manifest.permission.GET_ACCOUNTS)) {
            askPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_GET_ACCOUNTS);
            return;
        }
        // A new credential on each pick. The chosen account is set on it in onActivityResult.
        credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(GGSCOPES))
                .setBackOff(new ExponentialBackOff());
        startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both results need the credential from chooseAccount. A cancelled pick or a refused
        // authorization does nothing.
        if (requestCode == REQUEST_ACCOUNT_PICKER && resultCode == RESULT_OK && data != null && credential != null) {
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (accountName != null) {
                credential.setSelectedAccountName(accountName);
                linkCloud();
            }
        } else if (requestCode == REQUEST_AUTHORIZATION && resultCode == RESULT_OK && credential != null) {
            // After consent, the same credential runs the whole folder lookup again.
            linkCloud();
        }
    }

    /**
     * Finds the app folder on Drive, or creates it, then stores the account and the folder.
     */
    private void linkCloud() {
        // Guards against a credential that never had an account set.
        if (credential.getSelectedAccountName() == null) {
            Toast.makeText(this, R.string.alert_error, Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progressing));
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String folderID = null;
                try {
                    String appName = getString(R.string.app_name);
                    HttpTransport transport = AndroidHttp.newCompatibleTransport();
                    JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
                    // The root URL comes from GoogleDrive.getRootUrl instead of the library
                    // default.
                    Drive mService = new Drive.Builder(transport, jsonFactory, credential)
                            .setRootUrl(GoogleDrive.getRootUrl(SettingsActivity.this))
                            .setApplicationName(getResources().getString(R.string.app_name))
                            .build();
                    // Looks for a folder that is not trashed and is tagged in appProperties with
                    // key app equal to the app name. When several match, only the first is used.
                    List<com.google.api.services.drive.model.File> files = mService.files().list()
                            .setQ("appProperties has { key='app' and value='" + appName + "' } and mimeType = '" + GoogleDrive.MIME_FLDR + "' and trashed = false")
                            .setFields("files(id)")
                            .execute().getFiles();
                    if (files != null && files.size() > 0) {
                        folderID = files.get(0).getId();
                    } else {
                        // The new folder gets the GoogleDrive.AppProperty.appKey property set to
                        // the app name, and only its id is requested back.
                        com.google.api.services.drive.model.File folder = new com.google.api.services.drive.model.File();
                        folder.setName(appName);
                        folder.setMimeType(GoogleDrive.MIME_FLDR);
                        Map<String, String> appProperties = new HashMap<>();
                        appProperties.put(GoogleDrive.AppProperty.appKey, appName);
                        folder.setAppProperties(appProperties);
                        folderID = mService.files().create(folder).setFields("id").execute().getId();
                    }
                } catch (final UserRecoverableAuthIOException e) {
                    // Drive needs the user's consent. The dialog closes and the consent screen
                    // opens, and REQUEST_AUTHORIZATION leads back to linkCloud.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
                        }
                    });
                    return;
                } catch (Exception e) {
                    // Any other failure leaves folderID null, which is reported as an error below.
                    Log.v(TAG, "link error: " + e.getMessage());
                }
                final String appFolder = folderID;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // Nothing is stored on failure, so the account stays unlinked.
                        if (appFolder == null) {
                            Toast.makeText(SettingsActivity.this, R.string.alert_error, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String accountName = credential.getSelectedAccountName();
                        // accountName, cloudType and appFolder are the three keys haveCloud needs.
                        // The per-account key also records the folder for that account.
                        setConfigCloud(SettingsActivity.this, "accountName", accountName);
                        setConfigCloud(SettingsActivity.this, "cloudType", "" + Recorder.STORAGE_CLOUD_GG);
                        setConfigCloud(SettingsActivity.this, "appFolder", appFolder);
                        setConfigCloud(SettingsActivity.this, GoogleDrive.getKeyPrefAppFolder(accountName), appFolder);
                        updateCloud();
                    }
                });
            }
        }).start();
    }

    private void unlinkCloud() {
        // The alarm is cancelled and its type forgotten before the file is cleared.
        cancelAlarmSyncCloud(this, true);
        // Clears every cloud key, including only_wifi, autoUpload and the auto-upload time.
        getSharedPreferences(CLOUD_CONFIG, MODE_PRIVATE).edit().clear().apply();
        // Each transfer service is sent its stop action.
        startService(new Intent(this, ServiceUploadGD.class).setAction(ServiceUploadGD.ACTION.STOP_SERVICE));
        startService(new Intent(this, ServiceDownloadGD.class).setAction(ServiceDownloadGD.ACTION.STOP_SERVICE));
        startService(new Intent(this, GoogleDriveService.class).setAction(GoogleDriveService.STOP));
        // A global broadcast tells any listening component that the cloud link is gone.
        sendBroadcast(new Intent("removeCloud"));
        updateCloud();
    }

    /**
     * Kept apart from the default preferences, which restore clears. Only a purchase writes it.
     */
    public static boolean isFullVersion(Context context) {
        // False until savePaid has run.
        return context.getSharedPreferences("purchase", Context.MODE_PRIVATE).getBoolean("paid", false);
    }

    public static void savePaid(Context context) {
        context.getSharedPreferences("purchase", Context.MODE_PRIVATE).edit().putBoolean("paid", true).apply();
    }

    public static boolean checkNetwork(Context context, boolean wifiOnly) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // False with no active or connected network. With wifiOnly set, any non-Wi-Fi connection
        // also gives false.
        return networkInfo != null && networkInfo.isConnected() && (!wifiOnly || networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Lowercase hex MD5 of the UTF-8 text; the passcode is stored and checked in this form.
     */
    public static String generateMD5(String text) {
        try {
            // MD5 yields 16 bytes, so the result is always 32 hex characters.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps leading zeros, so byte 0x0a becomes "0a". A negative byte is printed
                // as its unsigned value, so -1 becomes "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure returns an empty string.
            return "";
        }
    }

    public static void shareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        // A chooser lets the user pick the share target each time.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
    }

    /**
     * Called with the application context, hence the new task.
     */
    public static void rateApp(Context context) {
        // Tries the store app's market: uri first and falls back to the web page when no app
        // handles it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
            context.startActivity(intent);
        }
    }

    public static class MySetting {
        /**
         * The recordings folder used while none is chosen; null when it cannot be made.
         */
        public static String createDefaultPath(String appName) {
            // Spaces are removed from the name: "My App" gives the folder MyAppRecording at the
            // top of external storage.
            File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/" + appName.replace(" ", "") + "Recording");
            // An existing folder is reused. Otherwise mkdirs creates it along with any missing
            // parents.
            if (folder.isDirectory() || folder.mkdirs()) {
                return folder.getPath();
            }
            return null;
        }
    }

    public static String getConfigCloud(Context context, String key, String def) {
        // Every cloud value is read as a String. The typed overloads below parse it.
        return context.getSharedPreferences(CLOUD_CONFIG, Context.MODE_PRIVATE).getString(key, def);
    }

    public static boolean getConfigCloud(Context context, String key, boolean def) {
        String value = getConfigCloud(context, key, null);
        // A missing key gives def. Any String other than "true" (ignoring case) reads as false.
        return value == null ? def : Boolean.parseBoolean(value);
    }

    public static int getConfigCloud(Context context, String key, int def) {
        String value = getConfigCloud(context, key, null);
        // Values are stored as decimal Strings: "2" reads as 2.
        return value == null ? def : Integer.parseInt(value);
    }

    public static long getConfigCloud(Context context, String key, long def) {
        String value = getConfigCloud(context, key, null);
        // Used for the auto-upload time, stored as milliseconds in a String.
        return value == null ? def : Long.parseLong(value);
    }

    /**
     * A null value removes the key.
     */
    public static void setConfigCloud(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(CLOUD_CONFIG, Context.MODE_PRIVATE).edit();
        if (value == null) {
            editor.remove(key);
        } else {
            // Every value is written as a String, which the typed readers parse back.
            editor.putString(key, value);
        }
        editor.apply();
    }

    /**
     * Null when no cloud account is linked.
     */
    public static Map<String, String> haveCloud(Context context) {
        String accountName = getConfigCloud(context, "accountName", null);
        String appFolder = getConfigCloud(context, "appFolder", null);
        // A cloud type of 0 (also the value when the key is missing), or a missing account or
        // folder, counts as not linked.
        if (getConfigCloud(context, "cloudType", 0) == 0 || accountName == null || appFolder == null) {
            return null;
        }
        Map<String, String> result = new HashMap<>();
        // The cloud type is returned as a String, like the other two entries.
        result.put("cloudType", "" + getConfigCloud(context, "cloudType", 0));
        result.put("accountName", accountName);
        result.put("appFolder", appFolder);
        return result;
    }

    /**
     * When auto-upload was turned on; 0 while it is off.
     */
    public static long getLastTimeAutoUpload(Context context) {
        // The 0L literal selects the long overload.
        return getConfigCloud(context, KEY_TIME_AUTO_UPLOAD, 0L);
    }

    public static void notifyAuthentication(Context context) {
        // folderDeleted false selects the account message, using the stored account name.
        notifyAuthentication(context, false, getConfigCloud(context, "accountName", ""), Recorder.STORAGE_CLOUD_GG);
    }

    /**
     * Asks to sign in to Google Drive again; the notification opens this screen with auth=gd. Only
     * Google Drive (storage 2) exists.
     */
    public static void notifyAuthentication(Context context, boolean folderDeleted, String accountName, int storage) {
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra("auth", "gd");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT puts this intent's extras into any matching PendingIntent that
        // already exists.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_AUTH, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // A null account name is shown as empty text.
        String text = context.getString(folderDeleted ? R.string.settings_auth_folder_deleted : R.string.settings_auth_account, accountName == null ? "" : accountName);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(context.getString(R.string.google_drive))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_AUTH, builder.build());
    }

    private static PendingIntent getAlarmSyncIntent(Context context) {
        // The same component, action and request code are used every time, so set replaces the
        // pending alarm and cancel finds it. The alarm extra does not take part in PendingIntent
        // matching.
        Intent intent = new Intent(context, NetworkReceiver.class);
        intent.setAction(NetworkReceiver.ACTION_CONNECTIVITY_CHANGE);
        intent.putExtra("alarm", true);
        return PendingIntent.getBroadcast(context, 536, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Arms the next sync check: 40 minutes after a sync, 100 seconds after an error. A null type
     * keeps the stored one. Each run of NetworkReceiver arms it again.
     */
    public static void setAlarmSyncCloud(Context context, String type) {
        if (type != null) {
            setConfigCloud(context, "alarmSync", type);
        } else {
            // With no stored type, the schedule type is assumed.
            type = getConfigCloud(context, "alarmSync", "alarmSchedule");
        }
        // alarmSchedule waits 40 minutes (2,400,000 ms). Any other type waits 100 seconds (100,000
        // ms).
        long interval = type.equals("alarmSchedule") ? 40 * 60 * 1000 : 100 * 1000;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An RTC_WAKEUP alarm uses wall-clock time and wakes the device. set replaces an earlier
        // alarm with the same PendingIntent.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, getAlarmSyncIntent(context));
    }

    /**
     * With remove, the stored alarm type is forgotten too.
     */
    public static void cancelAlarmSyncCloud(Context context, boolean remove) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancels the alarm matching the PendingIntent that setAlarmSyncCloud armed.
        am.cancel(getAlarmSyncIntent(context));
        if (remove) {
            setConfigCloud(context, "alarmSync", null);
        }
    }
}
