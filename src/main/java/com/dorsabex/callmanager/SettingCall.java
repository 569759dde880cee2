/*
 * Holds one call-handling setting (active flag, block type, schedule times, and the schedule and
 * exception switches) and converts it to and from a JSON string with five keys. The times list is
 * nested in that JSON as a string written and read by Time's own converters.
 */
package com.dorsabex.callmanager;

import com.dorsabex.callmanager.preference.Time;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingCall {
    /**
     * Exception kinds are numbered 0 to 2; the block types below are numbered 1 to 3, and
     * block_type starts as REJECT_CALL.
     */
    static final int EXCEPTION_REVEIVE_SMS = 0;
    static final int EXCEPTION_MAKE_CALL = 1;
    static final int EXCEPTION_TOO_MANY_CALL = 2;
    public static final int REJECT_CALL = 1;
    public static final int SILENT = 2;
    public static final int VIBRATO = 3;
    private ArrayList<Time> times = new ArrayList<>();
    private int block_type = REJECT_CALL;
    private boolean isActive = false;
    private boolean schedule = false;
    private boolean enableException = false;

    public boolean isEnableException() {
        return enableException;
    }

    public void setEnableException(boolean enableException) {
        this.enableException = enableException;
    }

    public boolean isSchedule() {
        return schedule;
    }

    public void setSchedule(boolean schedule) {
        this.schedule = schedule;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }


    public int getBlockType() {
        return block_type;
    }

    public void setBlockType(int block_type) {
        this.block_type = block_type;
    }

    public ArrayList<Time> getTimes() {
        return times;
    }

    /**
     * Returns null when there are no times at all; otherwise it returns a new list of the times
     * whose active flag equals the argument, which may be empty.
     */
    public ArrayList<Time> getTimes(boolean active) {
        ArrayList<Time> tempTimes = null;
        if(times.size() == 0){
            tempTimes = null;
        } else{
            tempTimes = new ArrayList<>();
            for(Time time : times){
                if(time.isActive() == active){
                    tempTimes.add(time);
                }
            }
        }
        return tempTimes;
    }

    public void setTimes(ArrayList<Time> times) {
        this.times = times;
    }

    /**
     * A null setting gives "" and a JSONException gives "0"; otherwise the result is a JSON object
     * with the keys times, isActive, block_type, schedule and enableException.
     */
    public static String convertSettingToStr(SettingCall settingCall) {
        String timesStr;

        if (settingCall == null){
            return "";
        } else {
            timesStr = Time.convertArrayTimeToStr(settingCall.getTimes());
        }

        JSONObject setting = new JSONObject();
        try {
            setting.put("times", timesStr);
            setting.put("isActive", settingCall.isActive());
            setting.put("block_type", settingCall.getBlockType());
            setting.put("schedule",settingCall.isSchedule());
            setting.put("enableException",settingCall.isEnableException());
            return setting.toString();
        } catch (JSONException e) {
            return "0";
        }
    }

    /**
     * An empty string gives a default SettingCall. Text that is not a JSON object, or that lacks
     * any of the five keys, gives null, so the "0" written when serialization fails reads back as
     * null.
     */
    public static SettingCall convertStrToSetting(String settingString){
        if(settingString.length() == 0){
            return new SettingCall();
        } else{
            try {
                JSONObject json = new JSONObject(settingString);
                SettingCall settingCall = new SettingCall();
                settingCall.setBlockType(json.getInt("block_type"));
                settingCall.setTimes(Time.convertStrToArrayTime(json.getString("times")));
                settingCall.setActive(json.getBoolean("isActive"));
                settingCall.setSchedule(json.getBoolean("schedule"));
                settingCall.setEnableException(json.getBoolean("enableException"));
                return settingCall;
            } catch (JSONException e) {
                return null;
            }

        }
    }
}
