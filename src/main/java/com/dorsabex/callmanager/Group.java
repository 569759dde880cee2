/*
 * Represents a contact group with a name, a description, a recording flag, a black-list,
 * white-list or normal mode, and one call setting for each list mode. It moves between two stored
 * forms: rows of the group table, read by getGroups and written by save through fillMap, and a
 * JSON string with short keys, produced by toString and parsed by the String constructor. The two
 * list modes are kept mutually exclusive by setBlackList, setWhiteList and setNorm, which are the
 * only writers of those flags. delete removes the row inside a transaction and decides what
 * happens to the member contacts.
 */
package com.dorsabex.callmanager;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Group {
    private static final String TAG = "Group";
    private String groupName = "";
    private int id = 0;
    private String description = "";
    private boolean recording = false;
    private SettingCall settingBlackList = new SettingCall();
    private SettingCall settingWhiteList = new SettingCall();
    private boolean whiteList = false;
    private boolean blackList = false;
    static final int BLACK_LIST = 1;
    static final int WHITE_LIST = 2;
    public boolean check = false;
    private int totalMember = 0;
    /**
     * Set when the JSON constructor fails; fields assigned before the failure keep their parsed
     * values.
     */
    private boolean parseError = false;

    public Group() {}

    public Group(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            setGroupName(jsonObject.getString("n"));
            setDescription(jsonObject.getString("d"));
            setId(jsonObject.getInt("id"));
            setRecording(jsonObject.getBoolean("r"));
            // wl is checked before bl, so if both are true the group becomes a white list.
            if (jsonObject.getBoolean("wl")) {
                setWhiteList();
            } else if (jsonObject.getBoolean("bl")) {
                setBlackList();
            } else {
                setNorm();
            }
            setGroupSettingCallBlackList(SettingCall.convertStrToSetting(jsonObject.getString("sbl")));
            setGroupSettingCallWhiteList(SettingCall.convertStrToSetting(jsonObject.getString("swl")));
        } catch (Exception e) {
            // Any missing key or wrong type ends up here instead of throwing to the caller.
            Log.v(TAG, "parse error: " + e.getMessage());
            parseError = true;
        }

    }

    public boolean isParseError() {
        return parseError;
    }

    public void setParseError(boolean parseError) {
        this.parseError = parseError;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public boolean isWhiteList() {
        return whiteList;
    }

    public boolean isBlackList() {
        return blackList;
    }

    public void setBlackList() {
        this.blackList = true;
        this.whiteList = false;
    }

    public void setWhiteList() {
        this.blackList = false;
        this.whiteList = true;
    }

    public void setNorm() {
        this.blackList = false;
        this.whiteList = false;
    }

    public void setGroupSettingCallBlackList(SettingCall setting) {
        settingBlackList = setting;
    }

    public SettingCall getGroupSettingCallBlackList() {
        return settingBlackList;
    }

    public void setGroupSettingCallWhiteList(SettingCall setting) {
        settingWhiteList = setting;
    }

    public SettingCall getGroupSettingCallWhiteList() {
        return settingWhiteList;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        // Trimmed, so stored and serialized descriptions have no leading or trailing whitespace.
        this.description = description.trim();
    }

    public static ArrayList<Group> getGroups(String[] arg) {
        // Rows come newest id first.
        String sql = "SELECT * FROM `group` ORDER BY id DESC";
        List<Map<String, String>> datas = SQLite.SqliteFunction.query(sql, arg);
        Group group;
        ArrayList<Group> groups = new ArrayList<>();
        for (Map<String, String> item : datas) {
            group = new Group();
            group.setId(Integer.parseInt(item.get("id")));
            group.setGroupName(item.get("group_name"));
            group.setDescription(item.get("description"));
            // recording is true only for the text 1.
            group.setRecording(item.get("recording").equals("1"));
            group.setGroupSettingCallBlackList(SettingCall.convertStrToSetting(item.get("group_setting_call_blacklist")));
            group.setGroupSettingCallWhiteList(SettingCall.convertStrToSetting(item.get("group_setting_call_whitelist")));
            // blacklist wins when both columns are 1; when neither is 1, both flags stay false,
            // which is the normal mode.
            if (item.get("blacklist").equals("1")) {
                group.setBlackList();
            } else if (item.get("whitelist").equals("1")) {
                group.setWhiteList();
            }
            groups.add(group);
        }
        return groups;
    }

    /**
     * The id is left out because save passes it separately as the row key; booleans are stored as
     * 1 or 0.
     */
    private Map<String, String> fillMap() {
        Map<String, String> item = new HashMap<>();
        item.put("group_name", getGroupName());
        item.put("description", getDescription());
        item.put("recording", isRecording() ? "1" : "0");
        item.put("blacklist", blackList ? "1" : "0");
        item.put("whitelist", whiteList ? "1" : "0");
        item.put("group_setting_call_blacklist", SettingCall.convertSettingToStr(getGroupSettingCallBlackList()));
        item.put("group_setting_call_whitelist", SettingCall.convertSettingToStr(getGroupSettingCallWhiteList()));

        return item;
    }

    /**
     * id 0 means the group is not yet stored, so save inserts and adopts the new row id. It
     * returns false only when insert returns -1; the update branch always reports true.
     */
    public boolean save() {
        boolean result = true;
        Map<String, String> item = fillMap();
        if (id == 0) {
            long id = SQLite.SqliteFunction.insert("`group`", item);
            if (id != -1)
                setId((int) id);
            else
                result = false;
        } else {
            SQLite.SqliteFunction.update("`group`", item, this.id);
        }
        return result;
    }

    /**
     * With deleteContact false, member contacts are moved to group_id 0; with true, they are
     * deleted. Either way the group row is removed last, and all steps share one transaction.
     * Returns the count from deleting the group row, or -1 when any step throws, after ending the
     * transaction without marking it successful.
     */
    public int delete(boolean deleteContact) {
        SQLite.SqliteFunction.beginTransaction();
        int delete;
        try {
            if (!deleteContact) {
                Map<String, String> item = new HashMap<>();
                item.put("group_id", "0");
                SQLite.SqliteFunction.update("contact", item, "group_id = ?", new String[]{"" + id});
            } else {
                SQLite.SqliteFunction.delete("contact", "group_id = ?", new String[]{"" + getId()});
            }
            delete = SQLite.SqliteFunction.delete("`group`", id);
            SQLite.SqliteFunction.setTransactionSuccessful();
            SQLite.SqliteFunction.endTransaction();
            // id goes back to 0, so a later save inserts a new row.
            setId(0);
        } catch (Exception e) {
            SQLite.SqliteFunction.endTransaction();
            delete = -1;
        }
        return delete;
    }

    public static void clearData() {
        SQLite.link.execSQL("DELETE FROM `group`");
        // Removing the sqlite_sequence entry restarts the AUTOINCREMENT counter, so group ids
        // start over after the table is emptied.
        SQLite.link.execSQL("delete from sqlite_sequence where name='group'");
    }

    @Override
    public String toString() {
        // The keys match those read by the String constructor, so the output can be parsed back by
        // it; the result is null if building the JSON throws.
        JSONObject json = new JSONObject();
        String result = null;
        try {
            json.put("sbl", SettingCall.convertSettingToStr(settingBlackList));
            json.put("swl", SettingCall.convertSettingToStr(settingWhiteList));
            json.put("r", recording);
            json.put("n", groupName);
            json.put("wl", whiteList);
            json.put("bl", blackList);
            json.put("id", id);
            json.put("d", description);
            result = json.toString();
        } catch (Exception e) {
            Log.v(TAG, "toString error: " + e.getMessage());
        }
        return result;
    }
}
