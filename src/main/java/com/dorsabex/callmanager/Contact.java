/*
 * Holds one call-list entry (name, phone, description, black or white list flag, recording flag,
 * one SettingCall per list, group link and expiry) and moves it between three forms. Those forms
 * are rows of the `contact` table, a compact JSON string whose short keys are shared by toString
 * and the String constructor, and shared-preference entries named "<key>-c" whose value
 * convertCallToStr builds. Phone numbers are normalised with libphonenumber against
 * MainActivity.countryCode, and getPrefKey and reWriteSharedPreference derive the same preference
 * key. When a Group is attached, the norm getters and convertCallToStr use the group's settings
 * instead of the contact's own. Expiry is kept in whole minutes since the epoch: save turns a
 * pending offset into an absolute deleteTime, and deleteExpiredContact removes rows and their
 * preference entries once that minute has passed.
 */
package com.dorsabex.callmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber;
import com.dorsabex.callmanager.SQLite.SqliteFunction;
import com.dorsabex.callmanager.preference.Time;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Contact {
    private static final String TAG = "Contact";
    private int ID = 0;
    private String Name = "";
    /**
     * Kept exactly as given; formatting happens only when a getter reads it.
     */
    public String PhoneNumber = "";
    /**
     * Cache filled on the first getPhoneTitle call; later changes to PhoneNumber do not refresh
     * it.
     */
    private String phoneTitle = null;
    boolean check = false;
    private String Description = "";


    /**
     * Both list settings are kept and saved whichever list flag is set, so switching lists does
     * not lose the other one's setting.
     */
    private SettingCall settingBlackList = new SettingCall();
    private SettingCall settingWhiteList = new SettingCall();
    private boolean recording = false;
    /**
     * setBlackList and setWhiteList keep at most one of these two flags true, and setNorm clears
     * both.
     */
    private boolean whiteList = false;
    private boolean blackList = false;

    /**
     * Set by the String constructor when any key is missing or has the wrong type.
     */
    private boolean parseError = false;

    /**
     * 0 means no group: setGroupID falls back to 0 when the lookup fails, and
     * reWriteSharedPreference builds no Group for 0.
     */
    private int Group_id = 0;
    private String Group_Name = "";

    public boolean isDelete = false;
    /**
     * Flipped by setCheck; separate from the lowercase check field.
     */
    private Boolean Check = false;
    /**
     * Absolute expiry in minutes since the epoch; -1 means never, and deleteExpiredContact skips
     * such rows.
     */
    private int deleteTime = -1;
    /**
     * Minutes from the moment of save: above 0 schedules expiry, 0 clears it, and -1 leaves
     * deleteTime as it is; save resets it to -1.
     */
    private int offsetDeleteTime = -1;

    /**
     * When null, the norm getters and convertCallToStr fall back to the contact's own flags and
     * settings.
     */
    private Group group = null;

    public boolean isParseError() {
        return parseError;
    }

    public void setParseError(boolean parseError) {
        this.parseError = parseError;
    }

    public int getOffsetDeleteTime() {
        return offsetDeleteTime;
    }

    public void setOffsetDeleteTime(int offsetDeleteTime) {
        this.offsetDeleteTime = offsetDeleteTime;
    }

    public int getDeleteTime() {
        return deleteTime;
    }

    public void setDeleteTime(int deleteTime) {
        this.deleteTime = deleteTime;
    }

    public int getId() {
        return ID;
    }

    public void setId(int id) {
        ID = id;
    }

    public Contact() {

    }

    /**
     * Reads the format written by toString. Parsing stops at the first bad or missing key, so
     * fields read before it stay set and parseError becomes true. Group_id is assigned without a
     * lookup, so group stays null. "wl" wins over "bl" when both are true.
     */
    public Contact(String contact) {
        try {
            JSONObject dataJson = new JSONObject(contact);
            setName(dataJson.getString("n"));
            setDescription(dataJson.getString("d"));
            setId(dataJson.getInt("id"));
            Group_id = dataJson.getInt("gid");
            setRecording(dataJson.getBoolean("r"));
            setPhoneNumber(dataJson.getString("p"));
            if (dataJson.getBoolean("wl")) {
                setWhiteList();
            } else if (dataJson.getBoolean("bl")) {
                setBlackList();
            }
            setSettingCallBlackList(SettingCall.convertStrToSetting(dataJson.getString("sbl")));
            setSettingCallWhiteList(SettingCall.convertStrToSetting(dataJson.getString("swl")));
        } catch (Exception e) {
            Log.v(TAG, "parse error: " + e.getMessage());
            parseError = true;
        }
    }

    /**
     * With norm true and a group attached, the group's flag replaces the contact's own. For
     * example, a non-recording contact in a recording group gives true for isRecording(true) and
     * false for isRecording(false).
     */
    public boolean isRecording(boolean norm) {
        if (norm && group != null) {
            return group.isRecording();
        }
        return recording;
    }

    public void setRecording(boolean isRecording) {
        this.recording = isRecording;
    }

    public void setNorm() {
        blackList = false;
        whiteList = false;
    }

    public boolean isBlackList(boolean norm) {
        if (norm && group != null) {
            return group.isBlackList();
        }
        return blackList;
    }

    public boolean isWhiteList(boolean norm) {
        if (norm && group != null) {
            return group.isWhiteList();
        }
        return whiteList;
    }

    public void setBlackList() {
        blackList = true;
        whiteList = false;
    }

    public void setWhiteList() {
        blackList = false;
        whiteList = true;
    }

    public SettingCall getSettingCallBlackList() {
        return settingBlackList;
    }

    public void setSettingCallBlackList(SettingCall settingBlackList) {
        this.settingBlackList = settingBlackList;
    }

    public SettingCall getSettingCallWhiteList() {
        return settingWhiteList;
    }

    public void setSettingCallWhiteList(SettingCall settingWhiteList) {
        this.settingWhiteList = settingWhiteList;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public int getGroupID() {
        return Group_id;
    }

    public void setGroupID(int group_id) {
        setGroupID(group_id, true);
    }

    /**
     * With a lookup, group is replaced by MainActivity.getGroup's result, and an unknown id resets
     * the id to 0 and the name to empty. Without a lookup, only the id changes and group and
     * Group_Name keep their old values.
     */
    public void setGroupID(int group_id, boolean isFindGroup) {
        if (isFindGroup) {
            group = MainActivity.getGroup(group_id);
            if (group != null) {
                Group_Name = group.getGroupName();
                Group_id = group_id;
            } else {
                Group_id = 0;
                Group_Name = "";
            }
        } else {
            Group_id = group_id;
        }
    }

    public String getGroupName() {
        return Group_Name;
    }

    /**
     * Gives "Name: " followed by the display-formatted phone, or the phone alone when the name is
     * empty.
     */
    public String getNameNPhone() {
        String temp = getName();
        if (temp != null && temp.length() > 0) {
            temp += ": ";
        } else {
            temp = "";
        }
        return temp + getPhoneNumberStr();
    }

    public String getPhoneTitle() {
        if (phoneTitle != null) {
            return phoneTitle;
        } else {
            phoneTitle = getPhone(PhoneNumber, true, null);
            return phoneTitle;
        }
    }

    public void setPhoneTitle(String title) {
        phoneTitle = title;
    }

    public String getName() {
        return Name;
    }

    /**
     * A null name is ignored, keeping the previous one; other names are stored trimmed.
     */
    public void setName(String name) {
        if (name == null) {
            return;
        }
        Name = name.trim();
    }

    // check phone or name (return name or phone)
    public String getTitle() {
        return (getName().length() > 0) ? getName() : getPhoneNumberStr();
    }

    /**
     * Display form with the library's spacing, for example "020 7946 0000", whereas getPhoneNumber
     * returns digits only, such as "02079460000", or E.164.
     */
    public String getPhoneNumberStr() {
        return getPhoneFormat(PhoneNumber, null);
    }

    public String getPhoneNumber() {
        return getPhone(PhoneNumber, true, null);
    }

    public void setPhoneNumber(String phoneNumber) {
        PhoneNumber = phoneNumber;
    }

    public String getDescription() {
        return (Description == null) ? "" : Description;
    }

    public void setDescription(String description) {
        Description = description.trim();
    }

    public Boolean getCheck() {
        return Check;
    }

    /**
     * Each call flips the flag, so two calls restore it.
     */
    public void setCheck() {
        Check = !Check;
    }

    /**
     * The key FragmentBlackList.saveSharedPreference stores "<key>-c" under: '+' numbers through
     * getPhone(.., true, null), then one leading '0' dropped.
     */
    static String getPrefKey(String phone) {
        // Only numbers starting with '+' are normalised, to national digits when in the home
        // country. Then a single leading '0' is dropped, so national "02079460000" gives the key
        // "2079460000" and a stored "0123" gives "123".
        String key = (phone.charAt(0) == '+') ? getPhone(phone, true, null) : phone;
        return (key.charAt(0) == '0') ? key.substring(1) : key;
    }

    public static void getContact(int id_group) {

    }

    public static void deleteExpiredContact(Context ctx) {
        // Minutes since the epoch, the same unit save uses for deleteTime.
        int curTime = (int) (System.currentTimeMillis() / 60000);
        String sql = "SELECT phone_number FROM `contact` WHERE deleteTime <> -1 AND deleteTime <= " + curTime;

        Cursor c = SQLite.link.rawQuery(sql, null);
        // Preference keys are removed before the rows are deleted, because these rows are the only
        // source of the numbers the keys come from.
        if (c.getCount() > 0 && c.moveToFirst()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = prefs.edit();
            while (!c.isAfterLast()) {
                editor.remove(getPrefKey(c.getString(0)) + "-c");
                c.moveToNext();
            }
            editor.apply();

            // Reuses the same curTime, so it deletes the rows the query above selected.
            sql = "DELETE FROM `contact` WHERE deleteTime <> -1 AND deleteTime <= " + curTime;
            SQLite.link.execSQL(sql);
        }
        c.close();
    }


    /**
     * Newest ids come first. Blacklist wins over whitelist when both columns are "1", and
     * setGroupID with a lookup resolves group and Group_Name from MainActivity.
     */
    public static ArrayList<Contact> getContacts(String[] arg) {
        List<Map<String, String>> data;
        String sql = "SELECT * FROM contact ORDER BY id DESC";

        data = SqliteFunction.query(sql, arg);

        ArrayList<Contact> mCall = new ArrayList<>();
        for (Map<String, String> datum : data) {
            Contact contact = new Contact();
            contact.setId(Integer.parseInt(datum.get("id")));
            contact.setName(datum.get("contact_name"));
            contact.PhoneNumber = datum.get("phone_number");
            contact.setDescription(datum.get("description"));
            contact.setRecording(datum.get("recording").equals("1"));
            contact.setSettingCallBlackList(SettingCall.convertStrToSetting(datum.get("contact_setting_call_blacklist")));
            contact.setSettingCallWhiteList(SettingCall.convertStrToSetting(datum.get("contact_setting_call_whitelist")));
            if (datum.get("blacklist").equals("1")) {
                contact.setBlackList();
            } else if (datum.get("whitelist").equals("1")) {
                contact.setWhiteList();
            }

            contact.setGroupID(Integer.parseInt(datum.get("group_id")));
            contact.setDeleteTime(Integer.parseInt(datum.get("deleteTime")));

            mCall.add(contact);
        }

        return mCall;
    }

    /**
     * Booleans become "1" or "0" and numbers become decimal strings; the id is left out because
     * save passes ID separately to update.
     */
    private Map<String, String> fillMap() {
        Map<String, String> item = new HashMap<>();
        item.put("contact_name", getName());
        item.put("description", getDescription());
        item.put("phone_number", PhoneNumber);
        item.put("contact_setting_call_blacklist", SettingCall.convertSettingToStr(getSettingCallBlackList()));
        item.put("contact_setting_call_whitelist", SettingCall.convertSettingToStr(getSettingCallWhiteList()));
        item.put("recording", recording ? "1" : "0");
        item.put("blacklist", blackList ? "1" : "0");
        item.put("whitelist", whiteList ? "1" : "0");
        item.put("deleteTime", "" + getDeleteTime());
        item.put("group_id", "" + getGroupID());
        return item;
    }

    /**
     * The offset is converted first, so the deleteTime written by fillMap is already absolute. For
     * example, an offset of 60 saved at minute 1000 stores deleteTime 1060.
     */
    public boolean save() {
        if (getOffsetDeleteTime() > 0) {
            setDeleteTime((int) (System.currentTimeMillis() / 60000) + offsetDeleteTime);
            offsetDeleteTime = -1;
        } else if (getOffsetDeleteTime() == 0) {
            setDeleteTime(-1);
        }
        setOffsetDeleteTime(-1);

        Map<String, String> item = fillMap();
        // ID 0 marks a contact that was never stored. The insert id is adopted so a later save
        // updates the same row; -1 from insert means the insert failed.
        if (ID == 0) {
            long id = SqliteFunction.insert("contact", item);

            if (id != -1) {
                setId((int) id);
                return true;
            } else {
                return false;
            }
        } else {
            // The update's result is not checked, so this path returns true.
            SqliteFunction.update("contact", item, ID);
        }
        return true;
    }

    public void delete() {
        SqliteFunction.delete("contact", ID);
    }


    /**
     * Drops the first character, normally the '+', and returns the index of the first
     * MainActivity.rl entry whose text before its first comma prefixes the rest. Because the first
     * match wins, entry order matters; the result is -1 when nothing matches.
     */
    public static int getCodeFromPhone(String phone) {
        phone = phone.substring(1);
        for (int i = 0; i < MainActivity.rl.length; i++) {
            if (phone.startsWith(MainActivity.rl[i].split(",")[0])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds the value stored under "<key>-c". Exceptions already stored in that entry are carried
     * over; a fixed default is used when there is none or it cannot be parsed. For example, a
     * blacklisted contact with no group, an inactive setting, no expiry and no recording gives
     * {"t":1,"r":false}.
     */
    public String convertCallToStr(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String exceptions = "0;0;0,0";
        String old = prefs.getString(getPrefKey(PhoneNumber) + "-c", null);
        if (old != null) {
            try {
                JSONObject data = new JSONObject(old);
                exceptions = data.getString("exceptions");
            } catch (Exception ignored) {}
        }

        boolean isRecord;
        boolean isBlackList = false;
        boolean isWhiteList = false;
        SettingCall settingCall = null;

        // An attached group decides everything. If it is on neither list, "t" is 0 and no setting
        // is written, even when the contact itself is listed.
        if (group != null) {
            if (group.isBlackList()) {
                settingCall = group.getGroupSettingCallBlackList();
                isBlackList = true;
            } else if (group.isWhiteList()) {
                settingCall = group.getGroupSettingCallWhiteList();
                isWhiteList = true;
            }

            isRecord = group.isRecording();
        } else {
            if (isBlackList(false)) {
                settingCall = getSettingCallBlackList();
                isBlackList = true;
            } else if (isWhiteList(false)) {
                settingCall = getSettingCallWhiteList();
                isWhiteList = true;
            }

            isRecord = recording;
        }

        JSONObject data = new JSONObject();
        String res = "";

        try {
            // "t" is 1 for blacklist, 2 for whitelist and 0 for neither.
            if (isBlackList) {
                data.put("t", 1);
            } else if (isWhiteList) {
                data.put("t", 2);
            } else {
                data.put("t", 0);
            }
            // Block type, times and exceptions appear only for an active setting, and times and
            // exceptions only when their own options are on.
            if (settingCall != null && settingCall.isActive()) {
                data.put("block_type", settingCall.getBlockType());
                if (settingCall.isSchedule()) {
                    data.put("times", Time.convertArrayTimeToStr(settingCall.getTimes()));
                }
                if (settingCall.isEnableException()) {
                    data.put("exceptions", exceptions);
                }
            }

            if (getDeleteTime() != -1) {
                data.put("d", getDeleteTime());
            }
            data.put("r", isRecord);
            // On a JSONException the method returns the empty res.
            res = data.toString();
        } catch (JSONException ignored) {}

        return res;
    }

    public static void clearData() {
        SQLite.link.execSQL("DELETE FROM `contact`");
        // Also clears the table's autoincrement counter, so new ids start over.
        SQLite.link.execSQL("delete from sqlite_sequence where name='contact'");
    }

    @Override
    public String toString() {
        // Uses the same keys the String constructor reads. deleteTime and the group object are not
        // written, so a round trip ends with deleteTime -1 and group null. Returns null if
        // building the JSON fails.
        JSONObject data = new JSONObject();
        try {
            data.put("sbl", SettingCall.convertSettingToStr(settingBlackList));
            data.put("swl", SettingCall.convertSettingToStr(settingWhiteList));
            data.put("r", recording);
            data.put("n", Name);
            data.put("id", ID);
            data.put("d", Description);
            data.put("wl", whiteList);
            data.put("bl", blackList);
            data.put("gid", Group_id);
            data.put("p", PhoneNumber);
            return data.toString();
        } catch (Exception e) {
            Log.v(TAG, "toString error: " + e.getMessage());
        }
        return null;
    }

    boolean haveHistory() {
        // Compares the stored PhoneNumber string exactly, so a history row with the same number
        // written differently does not match.
        Cursor c = SQLite.link.rawQuery("SELECT phone_number FROM `history` WHERE phone_number=? LIMIT 1 ",
                new String[]{PhoneNumber});
        boolean res = c.getCount() == 1;
        c.close();
        return res;
    }

    /**
     * Keeps only digits, plus a '+' when it is the first character. "+1 (234) 5-6" gives
     * "+123456", and input without digits gives "".
     */
    public static String getNumber(String phone) {
        boolean plus = phone.charAt(0) == '+';

        String res = phone.replaceAll("[^0-9]+", "");

        if (res.length() == 0) return "";
        return (plus ? "+" : "") + res;
    }

    /**
     * Numbers without '+' are parsed against dialCode or the home region, and dialCode has no
     * effect on '+' numbers. A possible number in the home country becomes national digits: with
     * countryCode 44, "+44 20 7946 0000" gives "02079460000". Any other possible number becomes
     * E.164. If the number is impossible or the parse fails, the cleaned digits from getNumber are
     * returned.
     */
    public static String getPhone(String phone, boolean isNationalFormat, String dialCode) {
        String phoneNumber = getNumber(phone);
        if (phoneNumber.length() == 0) return "";
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            String phoneCode;
            if (phoneNumber.startsWith("+")) {
                phoneCode = "";
            } else {
                phoneCode = (dialCode != null) ? dialCode : phoneUtil.getRegionCodeForCountryCode(MainActivity.countryCode);
            }

            Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phoneNumber, phoneCode);
            if (phoneUtil.isPossibleNumber(numberProto)) {
                if (isNationalFormat && numberProto.getCountryCode() == MainActivity.countryCode) {
                    phoneNumber = phoneUtil.format(numberProto, PhoneNumberFormat.NATIONAL);
                    phoneNumber = getNumber(phoneNumber);
                } else {
                    phoneNumber = phoneUtil.format(numberProto, PhoneNumberFormat.E164);
                }
            }
        } catch (NumberParseException ignored) {}

        return phoneNumber;
    }


    /**
     * Same parsing as getPhone, but the output keeps the library's spacing. Home-country numbers
     * give "020 7946 0000" and others give "+44 20 7946 0000"; on failure the cleaned digits are
     * returned.
     */
    public static String getPhoneFormat(String phone, String dialCode) {
        int curCountry = MainActivity.countryCode;
        String phoneNumber = getNumber(phone);
        if (phoneNumber.length() == 0) return "";

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            String phoneCode;
            if (phoneNumber.startsWith("+")) {
                phoneCode = "";
            } else {
                phoneCode = (dialCode != null) ? dialCode : phoneUtil.getRegionCodeForCountryCode(MainActivity.countryCode);
            }

            Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phoneNumber, phoneCode);
            if (phoneUtil.isPossibleNumber(numberProto)) {
                if (numberProto.getCountryCode() == curCountry) {
                    phoneNumber = phoneUtil.format(numberProto, PhoneNumberFormat.NATIONAL);
                } else {
                    phoneNumber = phoneUtil.format(numberProto, PhoneNumberFormat.INTERNATIONAL);
                }
            }
        } catch (NumberParseException ignored) {}

        return phoneNumber;
    }


    /**
     * Rewrites every "<key>-c" entry from the database. With clearPref, existing "-c", "-e" and
     * regionCode entries are collected first and then removed. All removals and writes go into one
     * editor and are applied together at the end.
     */
    public static void reWriteSharedPreference(Context ctx, String newDialCode, boolean clearPref) {
        if (newDialCode == null) newDialCode = MainActivity.regionCode;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        ArrayList<String> doClean = new ArrayList<>();
        SharedPreferences.Editor editor = prefs.edit();

        if (clearPref) {
            Map<String, ?> keys = prefs.getAll();
            for (String key : keys.keySet()) {
                if (key.endsWith("-c") || key.endsWith("-e") || key.equals("regionCode")) {
                    doClean.add(key);
                }
            }

            for (String key : doClean) {
                editor.remove(key);
            }
        }

        // The LEFT JOIN keeps contacts with no group; their group columns come back null.
        String sql = "SELECT phone_number, c.group_id, c.blacklist, c.whitelist, deleteTime, contact_setting_call_blacklist, contact_setting_call_whitelist, g.whitelist as group_whitelist, g.blacklist as group_blacklist, group_setting_call_blacklist, group_setting_call_whitelist, c.recording as contact_recording, g.recording as group_recording FROM contact c LEFT JOIN `group` g ON(c.group_id = g.id)";
        // Opens SQLite.link for this query; it is closed again at the end of the method.
        new SQLite(ctx);
        Cursor cursor = SQLite.link.rawQuery(sql, null);

        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                Group group;
                // Column indexes follow the SELECT order, for example 11 for contact_recording and
                // 12 for group_recording.
                int group_id = cursor.getInt(1);
                String contact_phone_number = cursor.getString(0);
                boolean contact_blacklist = (cursor.getInt(2) == 1);
                boolean contact_whitelist = (cursor.getInt(3) == 1);
                SettingCall contact_blacklist_settingCall = SettingCall.convertStrToSetting(cursor.getString(5));
                SettingCall contact_white_settingCall = SettingCall.convertStrToSetting(cursor.getString(6));

                Contact contact = new Contact();
                // No MainActivity lookup; the group is built from the joined columns below
                // instead.
                contact.setGroupID(group_id, false);
                contact.setPhoneNumber(contact_phone_number);
                contact.setSettingCallWhiteList(contact_white_settingCall);
                contact.setSettingCallBlackList(contact_blacklist_settingCall);
                if (contact_blacklist) {
                    contact.setBlackList();
                } else if (contact_whitelist) {
                    contact.setWhiteList();
                }
                contact.setRecording(cursor.getInt(11) == 1);
                contact.setDeleteTime(cursor.getInt(4));

                group = null;
                if (group_id != 0) {
                    group = new Group();
                    if (cursor.getInt(7) == 1) {
                        group.setWhiteList();
                    } else if (cursor.getInt(8) == 1) {
                        group.setBlackList();
                    }
                    group.setGroupSettingCallBlackList(SettingCall.convertStrToSetting(cursor.getString(9)));
                    group.setGroupSettingCallWhiteList(SettingCall.convertStrToSetting(cursor.getString(10)));
                    group.setRecording(cursor.getInt(12) == 1);
                }
                contact.setGroup(group);

                // The editor's removals are not applied yet, so this still reads the old entry and
                // its exceptions survive even when clearPref is set.
                String info = contact.convertCallToStr(ctx);

                String contactNumber;
                // Same key rule as getPrefKey. Because getPhone ignores dialCode for '+' numbers,
                // newDialCode does not change the key.
                if (contact.PhoneNumber.charAt(0) == '+') {
                    contactNumber = getPhone(contact.PhoneNumber, true, newDialCode);
                } else {
                    contactNumber = contact.PhoneNumber;
                }

                if (contactNumber.charAt(0) == '0') {
                    contactNumber = contactNumber.substring(1);
                }

                editor.putString(contactNumber + "-c", info);
            }
        }
        // Written after the removals above, so it replaces the regionCode entry that clearPref
        // removed.
        editor.putString("regionCode", newDialCode);
        editor.apply();

        cursor.close();
        SQLite.close();
    }
}
