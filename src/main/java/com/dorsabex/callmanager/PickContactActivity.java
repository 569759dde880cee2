/*
 * Shows a checkable, searchable list of recent SMS senders, recent call-log numbers or device
 * contacts, chosen by the int extra "type", so the caller can pick phone numbers. onCreate reads
 * the rows on a background thread, then on the UI thread sets loaded and calls showResults, which
 * builds the adapter and the listeners. Until loading finishes, the search box, back and home
 * ignore input. Numbers passed in the "phones" extra still appear but are disabled. Pressing Add
 * returns each checked row as a JSON string with phone and name in a "datas" array, with
 * RESULT_OK.
 */
package com.dorsabex.callmanager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PickContactActivity extends AppCompatActivity {
    /**
     * Rows shown in the list; the SMS path fills this list in place on the worker thread, while
     * the call-log and contact paths replace it.
     */
    private ArrayList<AdapterPickContact.PickContact> contacts;

    ListView listView;
    private Context context;
    int type;
    EditText edSearch;
    TextView tvTotal;
    Resources res;
    AdapterPickContact adapterPickContact;
    /**
     * Number of checked rows; both the checkbox listener and the row-click listener adjust it, and
     * it sizes the array returned by Add.
     */
    private int total = 0;
    /**
     * Numbers from the "phones" extra; each one still appears in the list but is marked disabled.
     */
    private ArrayList<String> phones;
    /**
     * Set only on the UI thread after loading; until then search touches, back and home are
     * swallowed.
     */
    private boolean loaded = false;
    /**
     * Locale date pattern plus " HH:mm", used to show SMS and call times.
     */
    private SimpleDateFormat formatter;
    /**
     * Values of the "type" extra; any value other than 1 or 2 is handled like TYPE_CONTACT.
     */
    public final static int TYPE_SMS = 1, TYPE_LOG = 2, TYPE_CONTACT = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity closes instead of loading again.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        Format dateFormat = DateFormat.getDateFormat(this);
        final String pattern = ((SimpleDateFormat) dateFormat).toLocalizedPattern();
        setContentView(R.layout.pick_contact);
        this.context = this;
        this.res = this.getResources();
        Toolbar actionBar = (Toolbar) findViewById(R.id.toolbar);
        this.tvTotal = (TextView) findViewById(R.id.total);
        edSearch = (EditText) findViewById(R.id.edSearch);
        edSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, so the search box cannot be focused before
                // the rows are loaded.
                return !loaded;
            }
        });
        setSupportActionBar(actionBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final Intent intent = getIntent();
        this.formatter = new SimpleDateFormat(pattern + " HH:mm");
        listView = (ListView) findViewById(R.id.list);
        this.contacts = new ArrayList<>();

        assert edSearch != null;
        assert listView != null;
        // A missing "type" extra closes the activity at once.
        this.type = intent.getIntExtra("type", -1);
        if (this.type == -1) {
            finish();
            return;
        }
        if (this.type == TYPE_SMS) {
            getSupportActionBar().setTitle(R.string.messages_log);
        } else if (this.type == TYPE_LOG) {
            getSupportActionBar().setTitle(R.string.call_log);
        } else {
            getSupportActionBar().setTitle(R.string.contacts);
        }
        // Provider queries run off the UI thread; only showResults touches views, posted back with
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                phones = intent.getStringArrayListExtra("phones");
                if (type == TYPE_SMS) {
                    // Maps each normalized number to a contact name, so SMS rows can show names;
                    // the first name seen for a number is kept.
                    Map<String, String> phoneContacts = new HashMap<>();
                    if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(PickContactActivity.this,
                            Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        ArrayList<AdapterPickContact.PickContact> temps = getListContacts();
                        if (temps.size() > 0) {
                            for (AdapterPickContact.PickContact contact : temps) {
                                String phone = contact.getPhone();
                                if (!phoneContacts.containsKey(phone)) {
                                    phoneContacts.put(phone, contact.getName());
                                }
                            }
                        }
                    }
                    // kiem tra xem co cho phep quyen doc sms hay khong;
                    if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(PickContactActivity.this,
                            Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                        Uri uri = Uri.parse("content://sms/");
                        String[] columns = new String[]{"address", "body", "date", "type"};

                        // Start of a 30-day window. 30*24*60*60 = 2,592,000 fits in an int, and
                        // multiplying by 1000L makes it a long before the result (2,592,000,000)
                        // would overflow an int.
                        long date = new java.util.Date(System.currentTimeMillis() - 30 * 24 * 60 * 60 * 1000L).getTime();
                        //lay ra thong tin sms
                        Cursor c = getContentResolver().query(uri, columns, "date>=?", new String[]{"" + date}, " date DESC");

                        if (c != null && c.getCount() > 0) {
                            // Value "0" marks a number passed in but not yet shown; "" marks a
                            // number already added. For example, with phones = [A], and messages
                            // A, A, B newest first, the result is A (disabled) then B, and the
                            // second A is skipped.
                            Map<String, String> map = new HashMap<String, String>();
                            if (phones != null && phones.size() > 0) {
                                for (String phone : phones) {
                                    map.put(phone, "0");
                                }
                            }
                            while (c.moveToNext()) {
                                String address = c.getString(0);
                                if (address.length() != 0) {
                                    address = Contact.getPhone(address, true, null);
                                    // Numbers shorter than three characters after normalizing are
                                    // left out.
                                    if (address.length() < 3)
                                        continue;
                                    String body = c.getString(1);
                                    String strDate = formatter.format(new Date(c.getLong(2)));
                                    boolean disable = false;
                                    if (map.containsKey(address)) {
                                        // An empty value means the number already has a row, so
                                        // only its newest message is kept.
                                        if (map.get(address).length() == 0)
                                            continue;
                                        else
                                            disable = true;
                                    }
                                    AdapterPickContact.PickContact contact = new AdapterPickContact.PickContact();
                                    contact.setPhone(address);
                                    if (phoneContacts.containsKey(address)) {
                                        contact.setName(phoneContacts.get(address));
                                    }
                                    contact.setContent(body);
                                    contact.setDateTime(strDate);
                                    // SMS type 2 is a sent message, shown as outgoing.
                                    contact.setOut(c.getInt(3) == 2);
                                    contact.setType(TYPE_SMS);
                                    contact.setDisable(disable);
                                    contacts.add(contact);
                                    map.put(address, "");
                                }
                            }
                            c.close();
                        } else if (c != null) {
                            c.close();
                        }
                    }

                } else if (type == TYPE_LOG) {
                    if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(PickContactActivity.this,
                            Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
                        contacts = getCallsLog();
                    }
                } else {
                    if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(PickContactActivity.this,
                            Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        contacts = getListContacts();
                    }
                }
                // Runs after every branch, including when a permission was missing and the list
                // stayed empty, so showResults then shows the "no data" toast and closes.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loaded = true;
                        showResults();
                    }
                });
            }
        }).start();
    }

    private void showResults() {
        // An empty list shows a message for the current type and closes the activity instead of
        // showing the list.
        if (contacts.size() > 0) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            this.adapterPickContact = new AdapterPickContact(this, this.contacts);
            // Fired when a row's checkbox is toggled; it keeps total and the counter text in step
            // and drops the keyboard.
            this.adapterPickContact.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked)
                        total++;
                    else
                        total--;

                    tvTotal.setText(res.getString(R.string.selected_number, total));
                    if (edSearch.isFocused()) {
                        hideSoftKeyboard(PickContactActivity.this);
                        edSearch.clearFocus();
                    }
                }
            });
            edSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The adapter narrows what it shows, while contacts itself keeps every row and
                    // its checked state.
                    adapterPickContact.filter(s.toString());
                }
            });
            findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing is returned while no row is checked.
                    if (total > 0) {
                        // Checked rows hidden by the search are sent too.
                        adapterPickContact.filter("");
                        // Filled only from rows whose isCheck is true, so total must match that
                        // count for every slot to be filled.
                        String[] datas = new String[total];
                        int index = 0;
                        try {
                            for (AdapterPickContact.PickContact contact : contacts) {
                                if (!contact.isCheck())
                                    continue;
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("phone", contact.getPhone());
                                jsonObject.put("name", contact.getName());
                                datas[index++] = jsonObject.toString();
                            }
                            Intent intent = new Intent();
                            Bundle conData = new Bundle();
                            conData.putStringArray("datas", datas);
                            intent.putExtras(conData);
                            setResult(RESULT_OK, intent);
                            finish();
                        } catch (Exception ignore) {
                            Toast.makeText(PickContactActivity.this, R.string.alert_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            listView.setVisibility(View.VISIBLE);
            listView.setAdapter(adapterPickContact);
            listView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (edSearch.isFocused()) {
                        hideSoftKeyboard(PickContactActivity.this);
                        edSearch.clearFocus();
                    }
                    // Returning false leaves scrolling and row clicks to the list after the
                    // keyboard is hidden.
                    return false;
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Toggles the row model and its checkbox view together, then updates total the
                    // same way the checkbox listener does.
                    boolean check = !contacts.get(position).isCheck();
                    ((CheckBox) view.findViewById(R.id.chx)).setChecked(check);
                    contacts.get(position).setCheck(check);
                    if (check) {
                        total++;
                    } else {
                        total--;
                    }
                    tvTotal.setText(res.getString(R.string.selected_number, total));
                    if (edSearch.isFocused()) {
                        hideSoftKeyboard(PickContactActivity.this);
                        edSearch.clearFocus();
                    }
                }
            });
        } else {
            if (this.type == TYPE_SMS) {
                Toast.makeText(this, R.string.alert_no_message, Toast.LENGTH_SHORT).show();
            } else if (this.type == TYPE_LOG) {
                Toast.makeText(this, R.string.alert_no_callLog, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.alert_no_contacts, Toast.LENGTH_SHORT).show();
            }
            finish();
        }
    }


    /**
     * Reads all phone entries sorted by display name and returns one row per normalized number.
     * Each number passed in phones is kept but disabled, using the same "0" and "" map scheme as
     * the SMS path.
     */
    private ArrayList<AdapterPickContact.PickContact> getListContacts() {
        ArrayList<AdapterPickContact.PickContact> contacts = new ArrayList<>();
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null,
                null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC ");
        Map<String, String> numbers = new HashMap<>();

        if (phones != null && phones.size() > 0) {
            for (String phone : phones) {
                numbers.put(phone, "0");
            }
        }
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex(
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String phoneNumber = cursor.getString(cursor.getColumnIndex(
                    ContactsContract.CommonDataKinds.Phone.NUMBER));
            // A missing name, or a name equal to the number, is stored as "", so the row shows
            // only the number.
            if (name == null || name.equals(phoneNumber))
                name = "";
            if (phoneNumber.length() != 0) {
                phoneNumber = Contact.getPhone(phoneNumber, true, null);
                if (phoneNumber.length() < 3)// neu so dien thoai qua ngan thi thoi;
                    continue;
                boolean disable = false;
                if (numbers.containsKey(phoneNumber)) {
                    if (numbers.get(phoneNumber).length() == 0)
                        continue;
                    disable = true;
                }
                numbers.put(phoneNumber, "");
                AdapterPickContact.PickContact contact = new AdapterPickContact.PickContact();
                // Only named rows get the formatted number as secondary text.
                if (name.length() > 0) {
                    contact.setName(name);
                    contact.setContent(Contact.getPhoneFormat(phoneNumber, null));
                }
                contact.setPhone(phoneNumber);
                contact.setType(TYPE_CONTACT);
                contact.setDisable(disable);
                contacts.add(contact);
            }

        }
        cursor.close();
        return contacts;
    }

    /**
     * Returns one row per normalized number from the last 30 days of calls, newest call first. The
     * text shows whether the call was missed, how long it lasted, or whether it was rejected.
     */
    private ArrayList<AdapterPickContact.PickContact> getCallsLog() {
        ArrayList<AdapterPickContact.PickContact> contacts = new ArrayList<>();
        long dateFrom = (new java.util.Date((System.currentTimeMillis() - 30 * 24 * 60 * 60 * 1000L))).getTime();
        Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{
                        CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.CACHED_NAME
                },
                CallLog.Calls.DATE + ">=?",
                new String[]{dateFrom + ""},
                CallLog.Calls.DATE + " DESC");
        int number = cursor.getColumnIndex(CallLog.Calls.NUMBER);
        int type = cursor.getColumnIndex(CallLog.Calls.TYPE);
        int date = cursor.getColumnIndex(CallLog.Calls.DATE);
        int duration = cursor.getColumnIndex(CallLog.Calls.DURATION);
        int name = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
        Map<String, String> numbers = new HashMap<>();

        if (phones != null && phones.size() > 0) {
            for (String phone : phones) {
                numbers.put(phone, "0");
            }
        }
        while (cursor.moveToNext()) {
            String phoneNumber = cursor.getString(number);
            if (phoneNumber.length() != 0) {
                phoneNumber = Contact.getPhone(phoneNumber, true, null);
                if (phoneNumber.length() < 3)// neu so dien thoai qua ngan thi thoi;
                    continue;
                boolean disable = false;
                if (numbers.containsKey(phoneNumber)) {
                    if (numbers.get(phoneNumber).length() == 0)
                        continue;
                    disable = true;
                }
                String nameVlues = cursor.getString(name);
                int typeVlues = cursor.getInt(type);
                String dateVlues = formatter.format(new java.util.Date(cursor.getLong(date)));
                int durationVlues = cursor.getInt(duration);
                numbers.put(phoneNumber, "");
                AdapterPickContact.PickContact contact = new AdapterPickContact.PickContact();
                if (nameVlues != null && nameVlues.length() > 0) {
                    contact.setName(nameVlues);
                }
                contact.setPhone(phoneNumber);
                // Missed is tested first; a rejected call is labelled only when its duration is 0,
                // and other zero-length calls get no text.
                if (typeVlues == CallLog.Calls.MISSED_TYPE) {
                    contact.setContent(res.getString(R.string.missed_call));
                } else if (durationVlues > 0) {
                    // Splits seconds into minutes and seconds, e.g. 125 gives minute 2 and second
                    // 5.
                    int minute = durationVlues / 60;
                    int second = durationVlues - minute * 60;
                    contact.setContent(res.getString(R.string.call_duration, minute, second));
                } else if (typeVlues == CallLog.Calls.REJECTED_TYPE) {
                    contact.setContent(res.getString(R.string.rejected_call));
                }
                contact.setDateTime(dateVlues);
                contact.setType(TYPE_LOG);
                contact.setDisable(disable);
                // Only outgoing calls are marked as outgoing; incoming, missed and rejected calls
                // are not.
                contact.setOut(typeVlues == CallLog.Calls.OUTGOING_TYPE);
                contacts.add(contact);
            }
        }
        cursor.close();
        return contacts;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is always consumed, but it closes the activity only after loading.
        if (item.getItemId() == android.R.id.home) {
            if (loaded) {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while loading; afterwards, the first press just clears focus from the
        // search box.
        if (loaded) {
            if (edSearch.isFocused()) {
                edSearch.clearFocus();
            } else {
                super.onBackPressed();
            }
        }
    }
    /**
     * Hides the keyboard for whichever view in the activity holds focus, but only if the input
     * method is active.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
        }
    }
}
