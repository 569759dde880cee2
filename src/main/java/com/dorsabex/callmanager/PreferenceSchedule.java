package com.dorsabex.callmanager;

import com.dorsabex.callmanager.preference.Time;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A blocking schedule: a Time range with the block settings that replace the global ones while it
 * runs. Stored as toString() in the `setting` table; its active copies go to the "ps1".."ps7"
 * preferences as convertToStringForSharedPreferences().
 */
public class PreferenceSchedule extends Time {
    public static final int BLOCK_METHOD_HANG_UP = 1;
    public static final int BLOCK_METHOD_SILENT = 2;
    public static final int BLOCK_METHOD_VIBRATE = 3;
    public static final int BLOCK_METHOD_HANG_UP_WITH_TEXT = 4;
    public static final int BLOCK_MODE_BLACKLIST = 1;
    public static final int BLOCK_MODE_EXCLUDE_WHITELIST = 2;
    public static final int BLOCK_MODE_ALL = 4;

    /**
     * 0 until save() inserts the schedule.
     */
    private int id = 0;
    private int blockMode = BLOCK_MODE_BLACKLIST;
    private int blockMethod = BLOCK_METHOD_HANG_UP;
    private boolean blockUnknownNumber = false;
    /**
     * 1-based like blockMethod (hang up, silent, vibrate).
     */
    private int blockUnknownMethod = BLOCK_METHOD_HANG_UP;
    private boolean allowException = false;
    private RejectionSMS rejectionSMS = null;

    public PreferenceSchedule() {
    }

    private PreferenceSchedule(String sTime) {
        super(sTime);
    }

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public int getBlockMode() {
        return blockMode;
    }

    public void setBlockMode(int blockMode) {
        this.blockMode = blockMode;
    }

    public int getBlockMethod() {
        return blockMethod;
    }

    public void setBlockMethod(int blockMethod) {
        this.blockMethod = blockMethod;
    }

    public boolean isBlockUnknownNumber() {
        return blockUnknownNumber;
    }

    public void setBlockUnknownNumber(boolean blockUnknownNumber) {
        this.blockUnknownNumber = blockUnknownNumber;
    }

    public int getBlockUnknownMethod() {
        return blockUnknownMethod;
    }

    public void setBlockUnknownMethod(int blockUnknownMethod) {
        this.blockUnknownMethod = blockUnknownMethod;
    }

    public boolean isAllowException() {
        return allowException;
    }

    public void setAllowException(boolean allowException) {
        this.allowException = allowException;
    }

    /**
     * Null when the schedule has no rejection SMS of its own.
     */
    public RejectionSMS getRejectionSMS() {
        return rejectionSMS;
    }

    public void setRejectionSMS(RejectionSMS rejectionSMS) {
        this.rejectionSMS = rejectionSMS;
    }

    /**
     * Inserts a new schedule (ID 0) and takes the row id as its ID, or updates the row of its ID.
     * Needs an open SQLite.
     */
    public boolean save() {
        Map<String, String> item = new HashMap<>();
        item.put("setting_value", toString());
        if (id == 0) {
            long newId = SQLite.SqliteFunction.insert("setting", item);
            if (newId == -1) return false;
            id = (int) newId;
            return true;
        }
        return SQLite.SqliteFunction.update("setting", item, id) > 0;
    }

    public void delete() {
        SQLite.SqliteFunction.delete("setting", id);
    }

    public static void clearData() {
        SQLite.link.execSQL("DELETE FROM `setting`");
        // Resetting the sequence makes AUTOINCREMENT ids start again at 1.
        SQLite.link.execSQL("delete from sqlite_sequence where name='setting'");
    }

    /**
     * Every stored schedule, in id order; rows that fail to parse are left out.
     */
    public static ArrayList<PreferenceSchedule> getPreferenceSchedules() {
        List<Map<String, String>> data = SQLite.SqliteFunction.query("SELECT id, setting_value FROM `setting` ORDER BY id", null);
        ArrayList<PreferenceSchedule> schedules = new ArrayList<>();
        for (Map<String, String> datum : data) {
            PreferenceSchedule schedule = convertStrToObject(datum.get("setting_value"));
            if (schedule != null) {
                schedule.setID(Integer.parseInt(datum.get("id")));
                schedules.add(schedule);
            }
        }
        return schedules;
    }

    /**
     * One line of JSON: Time's keys "d", "s", "e", "a" plus the block settings and the rejection
     * SMS, so backup can join schedules with "\n" and restore split them on "}\n{".
     */
    @Override
    public String toString() {
        try {
            JSONObject json = new JSONObject(super.toString());
            json.put("id", id);
            json.put("mode", blockMode);
            json.put("method", blockMethod);
            json.put("unknown", blockUnknownNumber);
            json.put("unknownMethod", blockUnknownMethod);
            json.put("exception", allowException);
            if (rejectionSMS != null) json.put("sms", rejectionSMS.toString());
            return json.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads toString(); null when the text is not a schedule.
     */
    public static PreferenceSchedule convertStrToObject(String s) {
        if (s == null) return null;
        PreferenceSchedule schedule = new PreferenceSchedule(s);
        if (schedule.isParseError()) return null;
        try {
            JSONObject json = new JSONObject(s);
            schedule.id = json.optInt("id", 0);
            schedule.blockMode = json.getInt("mode");
            schedule.blockMethod = json.getInt("method");
            schedule.blockUnknownNumber = json.getBoolean("unknown");
            schedule.blockUnknownMethod = json.getInt("unknownMethod");
            schedule.allowException = json.getBoolean("exception");
            if (json.has("sms")) schedule.rejectionSMS = new RejectionSMS(json.getString("sms"));
        } catch (Exception e) {
            return null;
        }
        return schedule;
    }

    /**
     * "start-end-mode-method-exception-unknown-unknownMethod-id" with 0/1 flags, e.g.
     * "905-1730-1-4-0-1-2-3". It holds no ';', which joins the items of a "ps<day>" key.
     */
    public String convertToStringForSharedPreferences() {
        return getStart() + "-" + getEnd() + "-" + blockMode + "-" + blockMethod + "-" + (allowException ? 1 : 0)
                + "-" + (blockUnknownNumber ? 1 : 0) + "-" + blockUnknownMethod + "-" + id;
    }

    /**
     * Reads convertToStringForSharedPreferences(); null for a malformed item.
     */
    public static PreferenceSchedule convertToObjectFROMSharedPreferences(String s) {
        if (s == null) return null;
        String[] f = s.split("-");
        if (f.length != 8) return null;
        PreferenceSchedule schedule = new PreferenceSchedule();
        try {
            schedule.setStart(Integer.parseInt(f[0]));
            schedule.setEnd(Integer.parseInt(f[1]));
            schedule.blockMode = Integer.parseInt(f[2]);
            schedule.blockMethod = Integer.parseInt(f[3]);
            schedule.allowException = f[4].equals("1");
            schedule.blockUnknownNumber = f[5].equals("1");
            schedule.blockUnknownMethod = Integer.parseInt(f[6]);
            schedule.id = Integer.parseInt(f[7]);
        } catch (NumberFormatException e) {
            return null;
        }
        return schedule;
    }

    /**
     * The text sent to a caller blocked with BLOCK_METHOD_HANG_UP_WITH_TEXT, and who gets it. Kept in
     * the "rejection_sms" preferences as toString(): "default" (settings) and "r" + schedule ID.
     */
    public static class RejectionSMS {
        private boolean useDefault = false;
        private String content = "";
        private boolean onlyForWhiteList = false;
        private boolean notForBlacklist = false;
        private boolean onlyForContacts = false;

        public RejectionSMS() {
        }

        /**
         * Reads toString(); missing or unreadable fields keep their defaults.
         */
        public RejectionSMS(String str) {
            try {
                JSONObject json = new JSONObject(str);
                useDefault = json.optBoolean("useDefault");
                content = json.optString("content");
                onlyForWhiteList = json.optBoolean("onlyWhitelist");
                notForBlacklist = json.optBoolean("notBlacklist");
                onlyForContacts = json.optBoolean("onlyContacts");
            } catch (Exception ignored) {
            }
        }

        public boolean isUseDefault() {
            return useDefault;
        }

        public void setUseDefault(boolean useDefault) {
            this.useDefault = useDefault;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public boolean isOnlyForWhiteList() {
            return onlyForWhiteList;
        }

        public void setOnlyForWhiteList(boolean onlyForWhiteList) {
            this.onlyForWhiteList = onlyForWhiteList;
        }

        public boolean isNotForBlacklist() {
            return notForBlacklist;
        }

        public void setNotForBlacklist(boolean notForBlacklist) {
            this.notForBlacklist = notForBlacklist;
        }

        public boolean isOnlyForContacts() {
            return onlyForContacts;
        }

        public void setOnlyForContacts(boolean onlyForContacts) {
            this.onlyForContacts = onlyForContacts;
        }

        @Override
        public String toString() {
            JSONObject json = new JSONObject();
            try {
                json.put("useDefault", useDefault);
                json.put("content", content);
                json.put("onlyWhitelist", onlyForWhiteList);
                json.put("notBlacklist", notForBlacklist);
                json.put("onlyContacts", onlyForContacts);
            } catch (Exception ignored) {
            }
            return json.toString();
        }
    }
}
