/*
 * Holds call and SMS blocking flags, three expiry integers and a counter, and converts them to and
 * from a flat JSON object. The string constructor and toString use the same eleven keys, so new
 * ExceptionCall(x.toString()) gives back an object with the same values. A null or empty string,
 * or text that is not valid JSON, leaves the defaults: every flag false and every number zero. A
 * key missing partway through leaves a mix of parsed values and defaults.
 */
package com.dorsabex.callmanager;

import android.util.Log;

import org.json.JSONObject;

public class ExceptionCall {

    /**
     * Master switch. It is read last from JSON, so any earlier missing or mistyped key leaves it
     * false even if the JSON says true.
     */
    private boolean enabled = false;
    // TIN NHẮN
    private boolean sms = false;//bật chặn tin nhắn
    private int timeSMS = 0; //giờ hết hạn
    private boolean receivedCall = false;// bật chạn cuộc gọi của người lạ
    private int timeReceivedCall = 0; //giờ hết hạn
    // NGOẠI LỆ BỊ CHẶN TẠM THỜI
    private boolean blocked = false; //bật chặn nhiều cuộc gọi/sms liên tục trong time
    private int timeBlocked = 0; //giờ hết hạn
    private int timesBlocked = 0;//số lần được chặn
    private boolean filteringSMS = false; //mở chế độ lọc sms
    // Setings
    private boolean onlySavedApp = false;//chế độ vip
    private boolean onlyContacts = false;//chế độ chỉ cho số trong danh bạ


    /**
     * Keeps every default: flags false, numbers zero.
     */
    public ExceptionCall() {

    }

    /**
     * Null and empty strings are skipped without logging, giving an all-default object.
     */
    public ExceptionCall(String json) {
        if (json != null && json.length() > 0) {
            try {
                // Malformed text throws here, before any setter runs, so all fields keep their
                // defaults.
                JSONObject jsExceptionCall = new JSONObject(json);
                // Keys are read in this order with getBoolean and getInt, which throw on a missing
                // or unconvertible key. Setters already called keep their new values and the rest
                // keep defaults. For example, JSON lacking timeBlocked sets sms through blocked,
                // then stops, leaving timesBlocked, onlyContacts, onlySavedApp and enabled unset.
                this.setSms(jsExceptionCall.getBoolean("sms"));
                this.setTimeSMS(jsExceptionCall.getInt("timeSMS"));
                this.setFilteringSMS(jsExceptionCall.getBoolean("filteringSMS"));
                this.setReceivedCall(jsExceptionCall.getBoolean("receivedCall"));
                this.setTimeReceivedCall(jsExceptionCall.getInt("timeReceivedCall"));
                this.setBlocked(jsExceptionCall.getBoolean("blocked"));
                this.setTimeBlocked(jsExceptionCall.getInt("timeBlocked"));
                this.setTimesBlocked(jsExceptionCall.getInt("timesBlocked"));
                this.setOnlyContacts(jsExceptionCall.getBoolean("onlyContacts"));
                this.setOnlySavedApp(jsExceptionCall.getBoolean("onlySavedApp"));
                this.setEnabled(jsExceptionCall.getBoolean("enabled"));

            } catch (Exception e) {
                // Failures are only logged at verbose level, and the caller gets no other signal.
                Log.v("error", "ExceptionCall: " + e.getMessage());
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isOnlySavedApp() {
        return onlySavedApp;
    }

    public void setOnlySavedApp(boolean onlySavedApp) {
        this.onlySavedApp = onlySavedApp;
    }

    public boolean isOnlyContacts() {
        return onlyContacts;
    }

    public void setOnlyContacts(boolean onlyContacts) {
        this.onlyContacts = onlyContacts;
    }

    public int getTimesBlocked() {
        return timesBlocked;
    }

    public void setTimesBlocked(int timesBlocked) {
        this.timesBlocked = timesBlocked;
    }

    public boolean isSms() {
        return sms;
    }

    public void setSms(boolean sms) {
        this.sms = sms;
    }

    public int getTimeSMS() {
        return timeSMS;
    }

    public void setTimeSMS(int timeSMS) {
        this.timeSMS = timeSMS;
    }

    public boolean isReceivedCall() {
        return receivedCall;
    }

    public void setReceivedCall(boolean receivedCall) {
        this.receivedCall = receivedCall;
    }

    public int getTimeReceivedCall() {
        return timeReceivedCall;
    }

    public void setTimeReceivedCall(int timeReceivedCall) {
        this.timeReceivedCall = timeReceivedCall;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setFilteringSMS(boolean filteringSMS) {
        this.filteringSMS = filteringSMS;
    }

    public boolean isFilteringSMS() {
        return filteringSMS;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public int getTimeBlocked() {
        return timeBlocked;
    }

    public void setTimeBlocked(int timeBlocked) {
        this.timeBlocked = timeBlocked;
    }

    /**
     * Writes the same eleven keys the string constructor reads, so the output can be fed back into
     * it.
     */
    @Override
    public String toString() {

        JSONObject jsExceptionCall = new JSONObject();
        // Stays null if building the JSON throws, so callers can receive null.
        String json = null;
        try {
            jsExceptionCall.put("sms", this.isSms());
            jsExceptionCall.put("timeSMS", this.getTimeSMS());
            jsExceptionCall.put("filteringSMS", this.isFilteringSMS());
            jsExceptionCall.put("receivedCall", this.isReceivedCall());
            jsExceptionCall.put("timeReceivedCall", this.getTimeReceivedCall());
            jsExceptionCall.put("blocked", this.isBlocked());
            jsExceptionCall.put("timeBlocked", this.getTimeBlocked());
            jsExceptionCall.put("timesBlocked", this.getTimesBlocked());
            jsExceptionCall.put("onlySavedApp", this.isOnlySavedApp());
            jsExceptionCall.put("onlyContacts", this.isOnlyContacts());
            jsExceptionCall.put("enabled", this.isEnabled());
            json = jsExceptionCall.toString();

        } catch (Exception ignored) {

        }

        return json;
    }


}
