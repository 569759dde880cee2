/*
 * Creates or edits one call-blocking schedule: weekday buttons, start and end time fields, and a
 * list of five preference rows (block mode, block method, rejection SMS, unknown-number blocking,
 * allow exception) shown through AdapterPreference. onCreate opens SQLite and calls init, which
 * reads the intent extras (existing times and, in edit mode, a serialized PreferenceSchedule with
 * its id) and wires the toolbar and form; onCreate then builds the rows from preferenceSchedule.
 * Listeners, the save handler and onRequestPermissionsResult all address rows by fixed index 0 to
 * 4, so the order in which rows are added must not change. Saving validates the form, copies the
 * values into preferenceSchedule, persists it, clears related SharedPreferences entries when
 * needed, may notify CallService, and returns the schedule to the caller. Runtime permission
 * requests carry request codes that onRequestPermissionsResult uses to resume the dialog or row
 * that asked.
 */
package com.dorsabex.callmanager;

import android.Manifest;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dorsabex.callmanager.preference.Time;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class CreateScheduleSetting extends AppCompatActivity implements View.OnClickListener {
    /**
     * Index 0 is the "all days" button and indexes 1 to 7 are Monday to Sunday; getWeekDays and
     * fillForm rely on a day's index being its digit in the weekdays string.
     */
    private ArrayList<Button> buttonWeekDays = new ArrayList<>();
    private ListView listView;
    private EditText startTime;
    private EditText endTime;
    private AlertDialog alertDialogException = null;
    /**
     * Times of the other schedules, taken from the "times" extra; checkExist rejects a new time
     * that Time.checkSubTime matches against any of them. May be null.
     */
    private ArrayList<Time> times = null;
    private Toolbar toolbar;
    private TextView actionSave;
    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult switches on them to
     * decide which UI to update once the user answers.
     */
    private final static int PERMISSIONS_REQUEST_SMS = 100;
    private final  static int PERMISSIONS_REQUEST_READ_CONTACTS = 101;
    private final  static int BLOCK_UNKNOWN_NUMBER = 102;
    private final  static int REQUEST_PERMISSION_SEND_REJECTION_SMS = 103;
    private final  static int REQUEST_PERMISSION_READ_CONTACTS_REJECTION_SMS = 104;
    /**
     * Marker stored in place of the message text when a schedule uses the default rejection SMS.
     * The save handler compares old and new content, so a switch between default and custom counts
     * as a change.
     */
    private final static String DEFAULT_REJECTION_SMS_CONTENT = "101)(default)(101";
    /**
     * Rejection SMS content when editing began, or the marker for default mode; null for a new
     * schedule or one without an SMS. The save handler compares it with the current content to
     * decide whether to clear the schedule's "s-<id>-" keys.
     */
    private String prevContentRejectionSMS = null;
    private PreferenceSchedule preferenceSchedule = null;
    private ArrayList<AdapterPreference.MyPreference> preferences;
    private AdapterPreference adapterPreference;
    private AlertDialog rejectionSMSAlertDialog;
    /**
     * Default rejection SMS parsed from the "default" key of the "rejection_sms" preferences; null
     * when none is stored, which locks and dims the "use default" checkbox in the SMS dialog.
     */
    private PreferenceSchedule.RejectionSMS rejectionSMSDefault = null;
    /**
     * True when the activity was recreated from saved state; the save handler then returns
     * RESULT_CANCELED instead of the schedule.
     */
    boolean reloadActivity = false;
    /**
     * Whether READ_CONTACTS is usable in the rejection SMS dialog; recomputed each time the dialog
     * shows and set to true when the permission is granted while the dialog is open.
     */
    private boolean grantReadContacts = false;

    @Override
    protected void onDestroy() {
        // Pairs with the SQLite construction in onCreate.
        SQLite.close();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // A non-null bundle means the system recreated this activity rather than the caller
            // starting it fresh.
            this.reloadActivity = true;
        }

        // The instance is not kept; only the static SQLite.close() in onDestroy refers to it
        // again.
        new SQLite(getBaseContext());
        setContentView(R.layout.create_schedule_setting);

        init();
        // init finishes the activity when edit extras are invalid, and preferenceSchedule may then
        // be null, so no rows are built.
        if (isFinishing()) return;

        Resources res = getResources();
        // The default rejection SMS is shared by all schedules and stored as a string under
        // "default".
        String rejectionSMSDefaultStr = getSharedPreferences("rejection_sms", MODE_PRIVATE).getString("default", null);

        if (rejectionSMSDefaultStr != null) {
            this.rejectionSMSDefault = new PreferenceSchedule.RejectionSMS(rejectionSMSDefaultStr);
        }

        // Rows are added in the order 0 block mode, 1 block method, 2 rejection SMS, 3 unknown
        // number, 4 allow exception; code elsewhere uses these indexes directly.
        preferences = new ArrayList<>();

        // BLOCK MODE
        AdapterPreference.MyPreference myPreference = new AdapterPreference.MyPreference();

        myPreference.setType(AdapterPreference.MyPreference.TYPE_LIST);
        myPreference.setEntries(res.getStringArray(R.array.block_mode_titles));
        // Values run parallel to the entries; the selected value is parsed back to an int for
        // setBlockMode when saving.
        myPreference.values = res.getStringArray(R.array.block_mode_values);

        int mode = preferenceSchedule.getBlockMode();

        // The list row keeps its value as a string, so the int mode is turned into text to match
        // an entry of block_mode_values.
        myPreference.setValue("" + mode);
        myPreference.setTitle(res.getString(R.string.title_block_mode));
        myPreference.setKey("block_mode_s");

        preferences.add(myPreference);

        // BLOCK METHOD
        myPreference = new AdapterPreference.MyPreference();

        myPreference.setType(AdapterPreference.MyPreference.TYPE_LIST);
        myPreference.setEntries(res.getStringArray(R.array.block_method_titles));
        myPreference.values = res.getStringArray(R.array.block_method_values);

        int method = preferenceSchedule.getBlockMethod();

        myPreference.setValue("" + method);
        myPreference.setTitle(res.getString(R.string.title_block_method));
        myPreference.setKey("block_method_s");

        preferences.add(myPreference);

        // REJECTION SMS
        myPreference = new AdapterPreference.MyPreference();

        myPreference.setTitle(res.getString(R.string.pref_title_rejection_sms));

        // Summary shows the custom message, the default message (empty when no default exists) in
        // default mode, or a "touch" hint when the schedule has no rejection SMS yet.
        if (preferenceSchedule.getRejectionSMS() != null) {
            if (!preferenceSchedule.getRejectionSMS().isUseDefault()) {
                String content = preferenceSchedule.getRejectionSMS().getContent();

                myPreference.setSummary(content);
            } else {
                String content = "";

                if (this.rejectionSMSDefault != null) {
                    content = rejectionSMSDefault.getContent();
                }

                myPreference.setSummary(content);
            }
        } else {
            myPreference.setSummary(getString(R.string.pref_touch_summary));
        }

        myPreference.setKey("rejection_sms_s");
        myPreference.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onDismiss is called only from the dialog's save button, after setRejectionSMS,
                // so getRejectionSMS is non-null here; cancelling leaves the summary as it was.
                showRejectionSMSDialog(preferenceSchedule, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        String content = "";
                        if (!preferenceSchedule.getRejectionSMS().isUseDefault()) {
                            content = preferenceSchedule.getRejectionSMS().getContent();
                        } else if (CreateScheduleSetting.this.rejectionSMSDefault != null) {
                            content = CreateScheduleSetting.this.rejectionSMSDefault.getContent();
                        }

                        preferences.get(2).setSummary(content);
                        adapterPreference.notifyDataSetChanged();
                    }
                });
            }
        });

        // The rejection SMS row is enabled only while the block method value is "4"; the listener
        // on row 1 below keeps this in step when the method changes.
        if (!preferences.get(1).getValue().equals("4")) {
            myPreference.setDisable(true);
        }

        preferences.add(myPreference);

        // Attached after row 2 is added, so preferences.get(2) always exists when a change fires.
        preferences.get(1).setOnChangeListener(new AdapterPreference.OnChangeListener() {
            @Override
            public void onChange(String value) {
                preferences.get(2).setDisable(!value.equals("4"));
                adapterPreference.notifyDataSetChanged();
            }
        });

        // BLOCK UNKNOWN NUMBER
        myPreference = new AdapterPreference.MyPreference();

        myPreference.setType(AdapterPreference.MyPreference.TYPE_SWITCH);
        // Value holds the on/off flag and value2 the 1-based unknown-number method, which indexes
        // methods after subtracting one: value2 "2" gives methods[1], the silent label.
        myPreference.setValue(String.valueOf(preferenceSchedule.isBlockUnknownNumber()));
        myPreference.setValue2(String.valueOf(preferenceSchedule.getBlockUnknownMethod()));
        myPreference.setTitle(res.getString(R.string.pref_block_unknown_number));
        myPreference.setKey("block_unknown_number_s");

        final String[] methods = {
                getString(R.string.hang_up),
                getString(R.string.silent),
                getString(R.string.vibrate)
        };

        // value2 must be "1", "2" or "3"; any other number falls outside the three-element methods
        // array.
        myPreference.setSummary(methods[Integer.parseInt(myPreference.getValue2()) - 1]);

        // From API 23 contacts access is a runtime permission; a switch stored as on but lacking
        // READ_CONTACTS is shown as off.
        if (Build.VERSION.SDK_INT >= 23) {
            if (myPreference.getValue().equals("true")) {
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    myPreference.setValue("false");
                }
            }

            // Touching the switch while it is off and READ_CONTACTS is missing requests the
            // permission and consumes the touch, so the switch does not flip; the
            // BLOCK_UNKNOWN_NUMBER case of onRequestPermissionsResult turns it on after a grant.
            myPreference.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    boolean checked = Boolean.valueOf(preferences.get(3).getValue());
                    boolean consumed = false;

                    if (!checked) {
                        if (ContextCompat.checkSelfPermission(CreateScheduleSetting.this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                            ((MyApplication) getApplication()).requestPermission = true;

                            ActivityCompat.requestPermissions(CreateScheduleSetting.this, new String[]{Manifest.permission.READ_CONTACTS}, BLOCK_UNKNOWN_NUMBER);

                            consumed = true;
                        }
                    }

                    return consumed;
                }
            });
        }

        myPreference.setOnChangeListener(new AdapterPreference.OnChangeListener() {
            @Override
            public void onChange(String value) {
                // Keeps row 3's value in step with the switch, because the save handler reads the
                // value from the row.
                preferences.get(3).setValue(value);
            }
        });

        myPreference.setOnClickListener(new View.OnClickListener() {
            // 0-based index of the selected method, set once when the listener is created and kept
            // between dialog openings.
            int checkedItem = preferenceSchedule.getBlockUnknownMethod() - 1;

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CreateScheduleSetting.this, R.style.AlertDialogSettingTheme);
                String title = getString(R.string.block_type);

                // The dialog title is the block_type string without its last character.
                builder.setTitle(title.substring(0, title.length() - 1));
                builder.setSingleChoiceItems(methods, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkedItem = which;

                        dialog.dismiss();
                    }
                });
                // Runs on every dismissal, including back-press; without a selection checkedItem
                // is unchanged, so the same method is written again.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Converts back to 1-based: choosing the first item (which = 0) stores
                        // "1".
                        preferences.get(3).setValue2(checkedItem + 1 + "");
                        preferences.get(3).setSummary(methods[checkedItem]);

                        adapterPreference.notifyDataSetChanged();
                    }
                });
                builder.show();
            }
        });

        preferences.add(myPreference);

        // ALLOW EXCEPTION
        myPreference = new AdapterPreference.MyPreference();

        myPreference.setType(AdapterPreference.MyPreference.TYPE_SWITCH);
        myPreference.setSummary(getResources().getString(R.string.pref_exception_summary));
        myPreference.setValue(String.valueOf(preferenceSchedule.isAllowException()));
        myPreference.setTitle(res.getString(R.string.pref_exception));
        myPreference.setKey("allow_exception_s");

        preferences.add(myPreference);

        // Created only after all five rows exist, so the adapter sees the full list.
        adapterPreference = new AdapterPreference(this, preferences);

        listView.setAdapter(adapterPreference);
    }

    private void init() {
        boolean edit = false;
        Intent intent = getIntent();

        // May yield null; checkExist guards for that.
        times = Time.convertStrToArrayTime(intent.getStringExtra("times"));

        if (intent.getBooleanExtra("edit", false)) {
            preferenceSchedule = PreferenceSchedule.convertStrToObject(intent.getStringExtra("preferenceScheduleStr"));

            int id = intent.getIntExtra("id", -1);

            // Edit mode needs both a parsable schedule and an id; otherwise the activity finishes
            // before any view is wired, and onCreate stops on isFinishing.
            if (preferenceSchedule == null || id == -1) {
                finish();
                return;
            }

            edit = true;
            preferenceSchedule.setID(id);

            if (this.preferenceSchedule.getRejectionSMS() != null) {
                if (this.preferenceSchedule.getRejectionSMS().isUseDefault()) {
                    // In default mode the marker is recorded instead of the text, matching what
                    // the save handler computes for the current SMS.
                    prevContentRejectionSMS = DEFAULT_REJECTION_SMS_CONTENT;
                } else {
                    this.prevContentRejectionSMS = this.preferenceSchedule.getRejectionSMS().getContent();
                }
            }
        } else {
            preferenceSchedule = new PreferenceSchedule();
        }

        listView = (ListView) findViewById(R.id.list);

//        Toolbar title
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        // Removes the toolbar's content insets so its custom action views reach the edges.
        this.toolbar.setContentInsetsAbsolute(0, 0);

        this.actionSave = (TextView) this.toolbar.findViewById(R.id.editActionSave);

        toolbar.setTitle("");
        actionSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Time time = createTimeFromForm();

                // Start and end are compared as numbers, and the range must not cross midnight: a
                // schedule from 22:00 to 06:00 has start greater than end and is rejected.
                if (time.getStart() >= time.getEnd()) {
                    Toast.makeText(CreateScheduleSetting.this.getBaseContext(), getString(R.string.error_addTime_startEnd), Toast.LENGTH_SHORT).show();;
                } else if (!checkExist(time)) {
                    CreateScheduleSetting.this.preferenceSchedule.setWeekdays(time.getWeekDays());
                    CreateScheduleSetting.this.preferenceSchedule.setStart(time.getStart());
                    CreateScheduleSetting.this.preferenceSchedule.setEnd(time.getEnd());
                    CreateScheduleSetting.this.preferenceSchedule.setActive(CreateScheduleSetting.this.preferenceSchedule.isActive());
                    // Rows are read by index: 0 mode, 1 method, 3 unknown-number flag and method,
                    // 4 allow exception. Row 2 needs no copy because the SMS dialog writes
                    // straight to preferenceSchedule.
                    CreateScheduleSetting.this.preferenceSchedule.setBlockMode( Integer.parseInt(CreateScheduleSetting.this.preferences.get(0).getValue()) );
                    CreateScheduleSetting.this.preferenceSchedule.setBlockMethod( Integer.parseInt(CreateScheduleSetting.this.preferences.get(1).getValue()) );
                    CreateScheduleSetting.this.preferenceSchedule.setBlockUnknownNumber(Boolean.valueOf(CreateScheduleSetting.this.preferences.get(3).getValue()));
                    CreateScheduleSetting.this.preferenceSchedule.setBlockUnknownMethod(Integer.valueOf(CreateScheduleSetting.this.preferences.get(3).getValue2()));
                    CreateScheduleSetting.this.preferenceSchedule.setAllowException(Boolean.valueOf(CreateScheduleSetting.this.preferences.get(4).getValue()));

                    // When save fails the activity stays open and shows an error, so the user can
                    // retry.
                    if (CreateScheduleSetting.this.preferenceSchedule.save()) {
                        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CreateScheduleSetting.this);

                        // Only when the saved schedule allows exceptions, is active, and covers
                        // the current moment (checkActiveSchedule) is stored exception state
                        // reset: keys containing "-e" are removed, and keys containing "-c" that
                        // hold JSON with an "exceptions" field have it set to "0;0;0,0".
                        if (CreateScheduleSetting.this.preferenceSchedule.isAllowException() && CreateScheduleSetting.this.preferenceSchedule.isActive()) {
                            if (CreateScheduleSetting.this.checkActiveSchedule()) {
                                SharedPreferences.Editor editor = prefs.edit();
                                Map<String, ?> allEntries = prefs.getAll();

                                for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                                    if (entry.getKey().contains("-e")) {
                                        editor.remove(entry.getKey());
                                    } else if (entry.getKey().contains("-c")) {
                                        try {
                                            // Entries whose value cannot be parsed as JSON are
                                            // left unchanged.
                                            JSONObject jsonObject = new JSONObject(entry.getValue().toString());

                                            if (jsonObject.has("exceptions")) {
                                                jsonObject.put("exceptions", "0;0;0,0");
                                                editor.putString(entry.getKey(), jsonObject.toString());
                                            }
                                        } catch (Exception e) {

                                        }
                                    }

                                }

                                // apply() writes asynchronously; removals and puts from this loop
                                // are committed together.
                                editor.apply();
                            }
                        }

                        if (CreateScheduleSetting.this.preferenceSchedule.getRejectionSMS() != null) {
                            SharedPreferences rejectionSMSPrefs = getSharedPreferences("rejection_sms", MODE_PRIVATE);
                            SharedPreferences.Editor editor = rejectionSMSPrefs.edit();

                            // The SMS settings are stored per schedule under "r" plus the id, e.g.
                            // "r5" for id 5.
                            editor.putString("r" + preferenceSchedule.getID(), preferenceSchedule.getRejectionSMS().toString());

                            String currentContentRejectionSMS = preferenceSchedule.getRejectionSMS().getContent();

                            if (preferenceSchedule.getRejectionSMS().isUseDefault()) {
                                currentContentRejectionSMS = DEFAULT_REJECTION_SMS_CONTENT;
                            }

                            // When the content is new or has changed, every key starting with
                            // "s-<id>-" is removed. The trailing dash keeps id 5 from matching
                            // keys of id 51, such as "s-51-...".
                            if (prevContentRejectionSMS == null || !prevContentRejectionSMS.equals(currentContentRejectionSMS)) {
                                ArrayList<String> removeKeys = new ArrayList<String>();
                                Map<String, ?> allEntries = rejectionSMSPrefs.getAll();

                                for (String s : allEntries.keySet()) {
                                    if (s.startsWith("s-" + preferenceSchedule.getID() + "-")) {
                                        removeKeys.add(s);
                                    }
                                }

                                for (String s : removeKeys) {
                                    editor.remove(s);
                                }
                            }

                            editor.apply();
                        }

                        // CallService is told about the change only when both "rfg" and "cb" are
                        // true; a missing key counts as true.
                        if (prefs.getBoolean("rfg", true) && prefs.getBoolean("cb", true)) {
                            Intent changeIntent = new Intent(getApplicationContext(), CallService.class);

                            changeIntent.setAction("changeSchedule");
                            changeIntent.putExtra("p", preferenceSchedule.toString());

                            startService(changeIntent);
                        }

                        // A recreated activity returns RESULT_CANCELED with an empty intent;
                        // otherwise the caller receives the serialized schedule and its id.
                        if (!reloadActivity) {
                            Intent intent = new Intent();
                            Bundle conData = new Bundle();

                            conData.putString("preferenceScheduleStr", preferenceSchedule.toString());
                            conData.putInt("id", preferenceSchedule.getID());

                            intent.putExtras(conData);

                            setResult(RESULT_OK, intent);
                        } else {
                            Intent intent = new Intent();

                            setResult(RESULT_CANCELED, intent);
                        }

                        finish();
                    } else {
                        Toast.makeText(CreateScheduleSetting.this, R.string.error_save, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(CreateScheduleSetting.this, R.string.error_addTime_alreadyExists, Toast.LENGTH_LONG).show();
                }
            }
        });
        // Finishing without setResult leaves the activity's default RESULT_CANCELED.
        toolbar.findViewById(R.id.editActionCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        //        init list buttons
        this.buttonWeekDays.add((Button) findViewById(R.id.btnChooseDayAll));
        // Added in order Monday to Sunday so that list index 1 to 7 equals the day digit.
        this.buttonWeekDays.add((Button) findViewById(R.id.btnChooseDayMON));
        this.buttonWeekDays.add((Button) findViewById(R.id.btnChooseDayTUE));
        this.buttonWeekDays.add((Button) findViewById(R.id.btnChooseDayWED));
        this.buttonWeekDays.add((Button) findViewById(R.id.btnChooseDayTHU));
        this.buttonWeekDays.add((Button) findViewById(R.id.btnChooseDayFRI));
        this.buttonWeekDays.add((Button) findViewById(R.id.btnChooseDaySAT));
        this.buttonWeekDays.add((Button) findViewById(R.id.btnChooseDaySUN));

        for (Button button : this.buttonWeekDays) {
            // The activity itself handles the day buttons in onClick(View).
            button.setOnClickListener(this);
        }

        startTime = (EditText) findViewById(R.id.formStart);
        endTime = (EditText) findViewById(R.id.formEND);

        startTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus opens the time picker; clearing focus right after lets the next
                // tap focus the field again and reopen it.
                if (hasFocus) {
                    chooseTime((EditText) v);
                    v.clearFocus();
                }
            }
        });
        endTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    chooseTime((EditText) v);
                    v.clearFocus();
                }
            }
        });

        // An edited schedule already has days selected through fillForm, so save starts enabled; a
        // new one starts disabled until a day is chosen.
        if (edit) {
            fillForm(preferenceSchedule);
            setEnabledSave(true);
        } else {
            setEnabledSave(false);
        }
    }

    /**
     * Returns true as soon as Time.checkSubTime matches the new time against one stored time; a
     * null or empty list gives false.
     */
    private boolean checkExist(Time time) {
        boolean exists = false;

        if (times != null && times.size() != 0) {
            Iterator<Time> it = times.iterator();

            while (it.hasNext()) {
                Time temp = it.next();

                if (Time.checkSubTime(time, temp)) {
                    exists = true;

                    break;
                }
            }
        }

        return exists;
    }

    /**
     * Builds the weekdays string: "0" when the all-days button is selected, otherwise the indexes
     * of the selected days in order, e.g. Monday, Wednesday and Sunday give "137". With nothing
     * selected it is empty, but save is disabled in that state.
     */
    private String getWeekDays() {
        String weekdays = "";

        if (buttonWeekDays.get(0).isSelected()) {
            weekdays = "0";
        } else {
            for (int i = 1; i < buttonWeekDays.size(); ++i) {
                if (buttonWeekDays.get(i).isSelected()) {
                    weekdays += i;
                }
            }
        }

        return weekdays;
    }

    private void chooseTime(final EditText edittext) {
        // The field text must be "HH:MM" with numeric parts, so the picker opens on the current
        // value.
        String[] time = edittext.getText().toString().split(":");
        final int mHour = Integer.parseInt(time[0]);
        final int mMinute = Integer.parseInt(time[1]);
        TimePickerDialog tpd = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Zero-pads both parts, so 7:05 becomes "07:05", the form chooseTime and
                // Time.setStart read back.
                edittext.setText((hourOfDay < 10 ? "0" + hourOfDay : hourOfDay + "") + ":" + (minute < 10 ? "0" + minute : minute + ""));
            }
        }, mHour, mMinute, true);

        tpd.setTitle("");
        tpd.show();
    }

    private void setBtnSelected(Button btn, boolean selected) {
        // Selection lives in the button's selected flag; the text colour only mirrors it, white
        // when selected and grey when not.
        btn.setSelected(selected);
        btn.setTextColor(Color.parseColor(selected ? "#FFFFFF" : "#9498a3"));
    }

    private void setEnabledSave(boolean enabledSave) {
        // Clickability is the save action's enabled state; the alpha, 1.0 or 0.5, is changed only
        // when that state actually flips.
        if (enabledSave != this.actionSave.isClickable()) {
            this.actionSave.setClickable(enabledSave);
            this.actionSave.setAlpha(enabledSave ? 1.0F : 0.5F);
        }
    }

    @Override
    public void onClick(View v) {
        // The tapped button is toggled first, so v.isSelected() below is its new state.
        setBtnSelected((Button) v, !v.isSelected());

        int i;
        boolean enabledSave;

        // Toggling "all days" copies its new state to every button and enables save only when they
        // end up selected.
        if (v.getId() == R.id.btnChooseDayAll) {
            for (i = 0; i < this.buttonWeekDays.size(); ++i) {
                setBtnSelected(this.buttonWeekDays.get(i), v.isSelected());
            }

            setEnabledSave(v.isSelected());
        } else if (!v.isSelected()) {
            setBtnSelected(this.buttonWeekDays.get(0), false);

            enabledSave = false;

            for (Button button : this.buttonWeekDays) {
                if (button.isSelected()) {
                    enabledSave = true;

                    break;
                }
            }

            setEnabledSave(enabledSave);
        } else {
            // The empty loop advances i past selected days; i reaches the list size only when
            // Monday to Sunday are all selected. Selecting Sunday after Monday to Saturday gives i
            // = 8, so "all days" is selected too.
            for (i = 1; i < this.buttonWeekDays.size() && this.buttonWeekDays.get(i).isSelected(); ++i) {

            }

            if (i == this.buttonWeekDays.size()) {
                setBtnSelected(this.buttonWeekDays.get(0), true);
            }

            setEnabledSave(true);
        }
    }

    private Time createTimeFromForm() {
        Time time = new Time();

        // Times are passed as the "HH:MM" text of the fields; Time parses them.
        time.setStart(this.startTime.getText().toString());
        time.setEnd(this.endTime.getText().toString());
        time.setWeekdays(getWeekDays());

        return time;
    }

    private void fillForm(PreferenceSchedule preferenceSchedule) {
        String weekdays = preferenceSchedule.getWeekDays();

        // "0" means every day, so all eight buttons, including "all days", are selected.
        if (weekdays.equals("0")) {
            for (int i = 0; i < this.buttonWeekDays.size(); ++i) {
                setBtnSelected(this.buttonWeekDays.get(i), true);
            }
        } else {
            for (int i = 0; i < weekdays.length(); ++i) {
                // Subtracting 48, the code of '0', turns a digit character into its button index:
                // '3' selects index 3, Wednesday.
                setBtnSelected(this.buttonWeekDays.get(weekdays.charAt(i) - 48), true);
            }
        }

        // Start and end are stored as HHMM numbers, so the value is left-padded to four digits
        // before the colon goes in: 930 becomes "0930" and then "09:30"; 0 becomes "00:00".
        String time_start_s = "" + preferenceSchedule.getStart();

        while (time_start_s.length() < 4) {
            time_start_s = "0" + time_start_s;
        }

        time_start_s = time_start_s.substring(0, 2) + ":" + time_start_s.substring(2);

        String time_end_s = "" + preferenceSchedule.getEnd();

        while (time_end_s.length() < 4) {
            time_end_s = "0" + time_end_s;
        }

        time_end_s = time_end_s.substring(0, 2) + ":" + time_end_s.substring(2);

        ((EditText) findViewById(R.id.formStart)).setText(time_start_s);
        ((EditText) findViewById(R.id.formEND)).setText(time_end_s);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults can be empty when the request is interrupted, so each case checks the
        // length before reading the first result.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SMS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (alertDialogException != null && alertDialogException.isShowing()) {
                        ((CheckBox) alertDialogException.findViewById(R.id.chxSMS)).setChecked(true);
                    }
                }
                break;
            case PERMISSIONS_REQUEST_READ_CONTACTS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (alertDialogException != null && alertDialogException.isShowing()) {
                        ((CheckBox) alertDialogException.findViewById(R.id.chxOnlyContacts)).setChecked(true);
                    }

                    Intent intent = new Intent();

                    // After a contacts grant a READCONTACTS broadcast is sent.
                    intent.setAction("com.dorsabex.callmanager.READCONTACTS");
                    sendBroadcast(intent);
                }
                break;
            case BLOCK_UNKNOWN_NUMBER:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Completes the switch flip the touch handler blocked, then redraws the list.
                    preferences.get(3).setValue(String.valueOf(true));

                    Intent intent = new Intent();

                    intent.setAction("com.dorsabex.callmanager.READCONTACTS");
                    sendBroadcast(intent);

                    adapterPreference.notifyDataSetChanged();
                }
                break;
            case REQUEST_PERMISSION_SEND_REJECTION_SMS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Re-runs row 2's click listener so the SMS dialog opens now that SEND_SMS is
                    // granted; the listener does not use its view argument, so null is passed.
                    preferences.get(2).getOnClickListener().onClick(null);
                }
                break;
            case REQUEST_PERMISSION_READ_CONTACTS_REJECTION_SMS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Ticks only-contacts in the open SMS dialog and records the grant, so later
                    // toggles of "use default" may check it again.
                    if (rejectionSMSAlertDialog != null && rejectionSMSAlertDialog.isShowing()) {
                        ((CheckBox) rejectionSMSAlertDialog.findViewById(R.id.chxOnlyContacts)).setChecked(true);

                        grantReadContacts = true;
                    }
                }
                break;
        }
    }

    /**
     * Tells whether this schedule covers the current moment: it is active, today's digit or "0" is
     * in its weekdays, and the time is between start and end, inclusive at both ends.
     */
    private boolean checkActiveSchedule() {
        Calendar calendar = Calendar.getInstance();
        int Hr24 = calendar.get(Calendar.HOUR_OF_DAY);
        int Min = calendar.get(Calendar.MINUTE);
        int day = calendar.get(Calendar.DAY_OF_WEEK);

        // Calendar counts Sunday as 1 through Saturday as 7; this maps to the form's 1 = Monday
        // through 7 = Sunday, so Sunday 1 becomes 7 and Monday 2 becomes 1.
        day = (day != 1) ? day - 1 : 7;

        String dayStr = Integer.toString(day);
        String min;

        if (Min < 10) {
            min = "0" + Min;
        } else {
            min = "" + Min;
        }

        // Builds the same HHMM number as stored start and end: 9:05 gives "9" + "05", which parses
        // to 905.
        String timeNow = Hr24 + min;

        int cTime = Integer.parseInt(timeNow);

        return (this.preferenceSchedule.getWeekDays().contains(dayStr) || this.preferenceSchedule.getWeekDays().contains("0"))
                && (cTime >= this.preferenceSchedule.getStart()
                && (cTime <= this.preferenceSchedule.getEnd()))
                && this.preferenceSchedule.isActive();
    }

    /**
     * The first call shows a notice about SMS limits; OK stores "alertLimit" and re-runs row 2's
     * click, which comes back here and takes the else branch. Any other dismissal leaves the flag
     * unset, so the notice shows again. Without SEND_SMS on API 23+ it requests the permission and
     * returns, and the result handler reopens the dialog.
     */
    private void showRejectionSMSDialog(final PreferenceSchedule preferenceSchedule, final DialogInterface.OnDismissListener onDismissListener) {
        final SharedPreferences rejectionSMSPreferences = getSharedPreferences("rejection_sms", MODE_PRIVATE);

        if (!rejectionSMSPreferences.getBoolean("alertLimit", false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(CreateScheduleSetting.this, R.style.AlertDialogSettingTheme);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor editor = rejectionSMSPreferences.edit();
                    editor.putBoolean("alertLimit", true);
                    editor.apply();

                    preferences.get(2).getOnClickListener().onClick(null);
                }
            });
            builder.setMessage(R.string.alert_limit_sms);

            final AlertDialog alertDialog = builder.create();

            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    TextView mMessageView = (TextView) alertDialog.findViewById(android.R.id.message);

                    if (mMessageView != null) {
                        // The message text size is set in pixels from the dimension resource after
                        // the dialog's views exist.
                        mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.message_alertDialog_textSize));
                    }
                }
            });

            alertDialog.show();
        } else {
            if (Build.VERSION.SDK_INT >= 23) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                    ((MyApplication) getApplication()).requestPermission = true;
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, REQUEST_PERMISSION_SEND_REJECTION_SMS);

                    return;
                }
            }

            PreferenceSchedule.RejectionSMS rejectionSMS;

            if (preferenceSchedule.getRejectionSMS() == null) {
                rejectionSMS = new PreferenceSchedule.RejectionSMS();

                // A new SMS starts in default mode only when a default message exists.
                rejectionSMS.setUseDefault(this.rejectionSMSDefault != null);
            } else {
                rejectionSMS = preferenceSchedule.getRejectionSMS();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(CreateScheduleSetting.this, R.style.AlertDialogSettingTheme);

            builder.setView(R.layout.rejection_sms_schedule_dialog);
            builder.setNegativeButton(R.string.cancel, null);
            // Buttons get null listeners here; the positive button's click handler is replaced in
            // onShow via getButton, so the dialog does not close on its own and the handler
            // dismisses it.
            builder.setPositiveButton(R.string.save, null);

            this.rejectionSMSAlertDialog = builder.create();

            // When the schedule already had an SMS, this is the same object, so saving changes it
            // in place before setRejectionSMS.
            final PreferenceSchedule.RejectionSMS sms = rejectionSMS;

            this.rejectionSMSAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // Recomputed on every show, since permission may have changed since the last
                    // time.
                    CreateScheduleSetting.this.grantReadContacts = Build.VERSION.SDK_INT < 23 ||
                            ContextCompat.checkSelfPermission(CreateScheduleSetting.this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

                    final View btnClear = CreateScheduleSetting.this.rejectionSMSAlertDialog.findViewById(R.id.btnClear);
                    final EditText input = (EditText) CreateScheduleSetting.this.rejectionSMSAlertDialog.findViewById(R.id.input);
                    final CheckBox chxNotForBlacklist = (CheckBox) CreateScheduleSetting.this.rejectionSMSAlertDialog.findViewById(R.id.chxNotForBlacklist);
                    final CheckBox chxOnlyWhitelist = (CheckBox) CreateScheduleSetting.this.rejectionSMSAlertDialog.findViewById(R.id.chxOnlyWhitelist);
                    final CheckBox chxOnlyContacts = (CheckBox) CreateScheduleSetting.this.rejectionSMSAlertDialog.findViewById(R.id.chxOnlyContacts);
                    final CheckBox chxUseDefault = (CheckBox) CreateScheduleSetting.this.rejectionSMSAlertDialog.findViewById(R.id.chxDefault);
                    final View form = CreateScheduleSetting.this.rejectionSMSAlertDialog.findViewById(R.id.form);

                    btnClear.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            input.setText("");
                        }
                    });

                    input.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // The clear button is hidden for empty text and shown only while a
                            // custom message is being edited.
                            if (s.length() == 0) {
                                btnClear.setVisibility(View.INVISIBLE);
                            } else if (btnClear.getVisibility() != View.VISIBLE && !chxUseDefault.isChecked()) {
                                btnClear.setVisibility(View.VISIBLE);
                            }
                        }
                    });

                    chxOnlyWhitelist.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Any toggle of only-whitelist unchecks not-for-blacklist, and the
                            // latter is dimmed while only-whitelist is checked.
                            chxNotForBlacklist.setChecked(false);

                            chxNotForBlacklist.setAlpha(isChecked ? 0.5F : 1.0F);
                        }
                    });

                    // Returning true consumes the touch and locks the control: not-for-blacklist
                    // is locked while only-whitelist or use-default is checked, and the other form
                    // controls are locked in default mode.
                    chxNotForBlacklist.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return chxOnlyWhitelist.isChecked() || chxUseDefault.isChecked();
                        }
                    });

                    chxOnlyWhitelist.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return chxUseDefault.isChecked();
                        }
                    });

                    chxOnlyContacts.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return chxUseDefault.isChecked();
                        }
                    });

                    input.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return chxUseDefault.isChecked();
                        }
                    });

                    btnClear.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return chxUseDefault.isChecked();
                        }
                    });

                    chxUseDefault.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // "Use default" cannot be toggled when no default message exists.
                            return CreateScheduleSetting.this.rejectionSMSDefault == null;
                        }
                    });

                    // Without contacts access this replaces the only-contacts listener set above:
                    // ACTION_DOWN requests READ_CONTACTS and is consumed, and the grant is handled
                    // under REQUEST_PERMISSION_READ_CONTACTS_REJECTION_SMS.
                    if (!CreateScheduleSetting.this.grantReadContacts) {
                        chxOnlyContacts.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                boolean consumed = false;

                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    if (!CreateScheduleSetting.this.grantReadContacts) {
                                        ((MyApplication) getApplication()).requestPermission = true;

                                        ActivityCompat.requestPermissions(CreateScheduleSetting.this,
                                                new String[]{Manifest.permission.READ_CONTACTS},
                                                REQUEST_PERMISSION_READ_CONTACTS_REJECTION_SMS);

                                        consumed = true;
                                    }
                                }

                                return consumed;
                            }
                        });
                    }

                    // Set before its change listener is attached, so the initial state does not
                    // run that listener.
                    chxUseDefault.setChecked(sms.isUseDefault());

                    // The form shows either the custom message at full opacity or the default
                    // message dimmed to 0.7; only-contacts appears ticked only when contacts
                    // access is available.
                    if (!sms.isUseDefault()) {
                        form.setAlpha(1.0F);

                        input.setText(sms.getContent());
                        chxOnlyWhitelist.setChecked(sms.isOnlyForWhiteList());
                        chxNotForBlacklist.setChecked(sms.isNotForBlacklist());
                        chxOnlyContacts.setChecked(sms.isOnlyForContacts() && CreateScheduleSetting.this.grantReadContacts);
                    } else if (CreateScheduleSetting.this.rejectionSMSDefault != null) {
                        form.setAlpha(0.7F);

                        input.setText(CreateScheduleSetting.this.rejectionSMSDefault.getContent());
                        chxOnlyWhitelist.setChecked(CreateScheduleSetting.this.rejectionSMSDefault.isOnlyForWhiteList());
                        chxNotForBlacklist.setChecked(CreateScheduleSetting.this.rejectionSMSDefault.isNotForBlacklist());
                        chxOnlyContacts.setChecked(CreateScheduleSetting.this.rejectionSMSDefault.isOnlyForContacts() && CreateScheduleSetting.this.grantReadContacts);
                    }

                    chxUseDefault.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            form.setAlpha(isChecked ? 0.7F : 1.0F);

                            // Unchecking restores the values kept in sms; checking shows the
                            // default message and hides the clear button.
                            if (!isChecked) {
                                input.setText(sms.getContent());

                                chxOnlyWhitelist.setChecked(sms.isOnlyForWhiteList());
                                chxNotForBlacklist.setChecked(sms.isNotForBlacklist());
                                chxOnlyContacts.setChecked(sms.isOnlyForContacts() && CreateScheduleSetting.this.grantReadContacts);
                            } else {
                                if (rejectionSMSDefault != null) {
                                    input.setText(rejectionSMSDefault.getContent());

                                    btnClear.setVisibility(View.INVISIBLE);

                                    chxOnlyWhitelist.setChecked(rejectionSMSDefault.isOnlyForWhiteList());
                                    chxNotForBlacklist.setChecked(rejectionSMSDefault.isNotForBlacklist());
                                    chxOnlyContacts.setChecked(rejectionSMSDefault.isOnlyForContacts() && CreateScheduleSetting.this.grantReadContacts);
                                }
                            }
                        }
                    });

                    // Dims "use default" when no default message exists, matching its touch lock.
                    chxUseDefault.setAlpha(CreateScheduleSetting.this.rejectionSMSDefault == null ? 0.5F : 1.0F);

                    ((TextView) CreateScheduleSetting.this.rejectionSMSAlertDialog.findViewById(R.id.note))
                            .setText(R.string.note_rejection_sms_schedule);
                    CreateScheduleSetting.this.rejectionSMSAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // In default mode only the flag is saved; the custom text and
                            // checkboxes already in sms stay as they were, ready when default is
                            // turned off.
                            sms.setUseDefault(chxUseDefault.isChecked());

                            if (!sms.isUseDefault()) {
                                sms.setContent(input.getText().toString());
                                sms.setOnlyForWhiteList(chxOnlyWhitelist.isChecked());
                                sms.setOnlyForContacts(chxOnlyContacts.isChecked());
                                sms.setNotForBlacklist(chxNotForBlacklist.isChecked());
                            }

                            preferenceSchedule.setRejectionSMS(sms);
                            CreateScheduleSetting.this.rejectionSMSAlertDialog.dismiss();

                            // Called with a null dialog; the row 2 listener only refreshes the
                            // summary.
                            if (onDismissListener != null) {
                                onDismissListener.onDismiss(null);
                            }
                        }
                    });
                }
            });
            this.rejectionSMSAlertDialog.show();
        }
    }
}
