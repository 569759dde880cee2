package com.dorsabex.callmanager;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dorsabex.callmanager.broadcast.MyReceiver;
import com.dorsabex.callmanager.preference.Time;
import com.dorsabex.callmanager.setting.SettingsActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Does the work MyReceiver decides on: blocks the ringing call, logs it, keeps the exception
 * strings "a;b;c,d" (a: last SMS, b: last outgoing call, c,d: blocked-call count and the time the
 * count started, all in seconds) and records calls. Started after calls, at launch, by its alarm
 * and at boot; it stays running (START_STICKY).
 */
public class CallService extends Service {
    private static final String TAG = "CallService";
    /**
     * Stamps MyReceiver compares with: startRing and startOffHook in milliseconds, startIDE in
     * seconds.
     */
    public static long startRing = 0;
    public static long startOffHook = 0;
    public static long startIDE = 0;
    /**
     * Longest recording of the free version, in seconds (R.string.limit_recording_length).
     */
    static final int DEMO_MAX_RECORDING = 60;
    /**
     * Recorder.type of an outgoing call; Recorder.INCOMMING is 1.
     */
    static final int OUTGOING = 2;

    private MediaRecorder mediaRecorder = null;
    private Recorder recording = null;
    private long recordingStart;
    private PhoneStateListener callStateListener = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A null intent or action (alarm, boot, restart) and "changeSchedule" (the receiver reads the
     * "ps" keys itself) only keep the service running. "callRecorder" records the call of "phone".
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra("callRecorder", false)) {
            startRecording(intent.getStringExtra("phone"), intent.getBooleanExtra("ring", true));
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (callStateListener != null)
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        stopRecording();
        super.onDestroy();
    }

    private void startRecording(String phone, boolean ring) {
        if (mediaRecorder != null || callStateListener != null) return;
        watchCallEnd();
        if (phone == null) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String folder = prefs.getString("recording_path", null);
        if ("privatePath".equals(folder)) {
            folder = getFilesDir().getPath();
        } else if (folder == null) {
            folder = SettingsActivity.MySetting.createDefaultPath(getString(R.string.app_name));
        }
        if (folder == null) return;
        new File(folder).mkdirs();
        recordingStart = System.currentTimeMillis();
        File file = new File(folder, phone + "_" + recordingStart + ".amr");
        mediaRecorder = new MediaRecorder();
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setOutputFile(file.getPath());
            if (!MyApplication.fullVersion) {
                mediaRecorder.setMaxDuration(DEMO_MAX_RECORDING * 1000);
                mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                    @Override
                    public void onInfo(MediaRecorder mr, int what, int extra) {
                        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) stopRecording();
                    }
                });
            }
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            Log.v(TAG, "record: " + e.getMessage());
            mediaRecorder.release();
            mediaRecorder = null;
            return;
        }
        recording = new Recorder();
        recording.setPhoneNumber(phone);
        recording.setRegionCode(getRegionCode(this));
        recording.setDateTime(recordingStart);
        recording.setCreatedTime(recordingStart);
        recording.setPath(file.getPath());
        recording.setExtension("amr");
        recording.setType(ring ? Recorder.INCOMMING : OUTGOING);
    }

    /**
     * The receiver skips its end-of-call work for a recorded call, so the call state is watched
     * here, whether or not the recorder could start. An outgoing call is still idle when it
     * starts, so idle counts only after the call was seen.
     */
    private void watchCallEnd() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        callStateListener = new PhoneStateListener() {
            boolean inCall = false;

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                if (state != TelephonyManager.CALL_STATE_IDLE) {
                    inCall = true;
                } else if (inCall) {
                    tm.listen(this, PhoneStateListener.LISTEN_NONE);
                    callStateListener = null;
                    stopRecording();
                    restoreRinger(CallService.this);
                    removeOldExceptions(PreferenceManager.getDefaultSharedPreferences(CallService.this));
                }
            }
        };
        tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Stops the recorder and saves the recording row: duration in seconds (at most the free
     * version's cap), file size in bytes. Then the Recordings tab reloads.
     */
    private void stopRecording() {
        if (mediaRecorder == null) return;
        boolean recorded = true;
        try {
            mediaRecorder.stop();
        } catch (Exception e) {
            recorded = false;
        }
        mediaRecorder.release();
        mediaRecorder = null;
        File file = new File(recording.getPath());
        if (!recorded) {
            file.delete();
            return;
        }
        int duration = (int) ((System.currentTimeMillis() - recordingStart) / 1000);
        if (!MyApplication.fullVersion) duration = Math.min(duration, DEMO_MAX_RECORDING);
        recording.setDuration(duration);
        recording.setFileSize((int) file.length());
        new SQLite(this);
        recording.saveRecording();
        SQLite.close();
        sendBroadcast(new Intent("com.dorsabex.callmanager.reloadRecording"));
    }

    /**
     * The receiver's call-end ringer restore: a saved positive "volume" comes back, a saved 0
     * means the ringer was off and becomes vibrate.
     */
    static void restoreRinger(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int vol = prefs.getInt("volume", -1);
        if (vol < 0) return;
        prefs.edit().remove("volume").apply();
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (vol > 0) {
            am.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
            am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            new Thread(new RestoreRingVolume(vol, context.getApplicationContext())).start();
        } else {
            am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        }
    }

    /**
     * The receiver's region code, else the stored one, else the SIM's.
     */
    static String getRegionCode(Context context) {
        String regionCode = MyReceiver.regionCode;
        if (regionCode == null)
            regionCode = PreferenceManager.getDefaultSharedPreferences(context).getString("regionCode", null);
        if (regionCode == null) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            regionCode = tm != null ? tm.getSimCountryIso().toUpperCase() : "";
        }
        return regionCode;
    }

    /**
     * Acts on the ringing call: 1 and 4 end it, 2 silences and 3 vibrates it after saving the ring
     * volume under "volume" (restored when the call ends). Returns whether it acted.
     */
    public static boolean block(int method, Context context, String phone, String regionCode) {
        if (method == PreferenceSchedule.BLOCK_METHOD_HANG_UP || method == PreferenceSchedule.BLOCK_METHOD_HANG_UP_WITH_TEXT) {
            return endCall(context);
        }
        if (method != PreferenceSchedule.BLOCK_METHOD_SILENT && method != PreferenceSchedule.BLOCK_METHOD_VIBRATE) {
            return false;
        }
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A volume still saved from an earlier call is the one to go back to.
        if (!prefs.contains("volume")) {
            prefs.edit().putInt("volume", am.getStreamVolume(AudioManager.STREAM_RING)).apply();
        }
        try {
            if (method == PreferenceSchedule.BLOCK_METHOD_SILENT) am.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
            else am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        } catch (SecurityException e) {
            // Do Not Disturb access is missing.
            return false;
        }
        return true;
    }

    private static boolean endCall(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                return telecomManager != null && telecomManager.endCall();
            }
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            Method getITelephony = tm.getClass().getDeclaredMethod("getITelephony");
            getITelephony.setAccessible(true);
            Object telephony = getITelephony.invoke(tm);
            return (Boolean) telephony.getClass().getMethod("endCall").invoke(telephony);
        } catch (Exception e) {
            Log.v(TAG, "endCall: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns the method to block a blacklisted number with ("block_type", else 1) while one of
     * its "times" covers now or it has none; otherwise 0.
     */
    public static int isBlackList(JSONObject json, int day, int Min, int Hr24) {
        if (json == null || json.optInt("t") != 1) return 0;
        if (json.has("times") && !inTimes(json.optString("times"), day, Min, Hr24)) return 0;
        return json.optInt("block_type", 1);
    }

    /**
     * Everyone is blocked but a whitelisted number while one of its "times" covers now (or it has
     * none). Returns the method ("block_type", else 1) or 0.
     */
    public static int isWhiteList(JSONObject json, int day, int Min, int Hr24) {
        if (json == null) return 1;
        if (json.optInt("t") == 2 && (!json.has("times") || inTimes(json.optString("times"), day, Min, Hr24))) return 0;
        return json.optInt("block_type", 1);
    }

    /**
     * day is Calendar's (Sunday 1); stored weekdays are Monday 1 to Sunday 7, "0" every day.
     * Ranges include both ends.
     */
    static boolean inTimes(String times, int day, int Min, int Hr24) {
        String weekday = Integer.toString(day == 1 ? 7 : day - 1);
        int now = Hr24 * 100 + Min;
        for (Time t : Time.convertStrToArrayTime(times)) {
            if (t.isActive() && (t.getWeekDays().contains("0") || t.getWeekDays().contains(weekday))
                    && now >= t.getStart() && now <= t.getEnd())
                return true;
        }
        return false;
    }

    /**
     * True when "seconds" (a time in seconds, 0 = none) lies within the last "minutes" minutes.
     */
    private static boolean within(String seconds, int minutes, long now) {
        long time = Long.parseLong(seconds.trim());
        return time > 0 && minutes > 0 && now - time <= minutes * 60L;
    }

    /**
     * True when an enabled rule of exFull lets the call through: an SMS from the number or a call to
     * it within its window, or timesBlocked blocked calls counted within timeBlocked.
     */
    public static boolean isException(ExceptionCall exFull, String exceptions) {
        try {
            String[] ex = exceptions.split(";");
            long now = System.currentTimeMillis() / 1000;
            if (exFull.isSms() && within(ex[0], exFull.getTimeSMS(), now)) return true;
            if (exFull.isReceivedCall() && within(ex[1], exFull.getTimeReceivedCall(), now)) return true;
            String[] count = ex[2].split(",");
            return exFull.isBlocked() && exFull.getTimesBlocked() > 0
                    && Integer.parseInt(count[0]) >= exFull.getTimesBlocked() && within(count[1], exFull.getTimeBlocked(), now);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * After an exception let the call through, the blocked-call count starts again. phone is the
     * key stem (no leading 0).
     */
    public static void clearException(String phone, JSONObject json, SharedPreferences prefs) {
        try {
            if (json != null) {
                if (json.has("exceptions")) {
                    String[] ex = json.getString("exceptions").split(";");
                    json.put("exceptions", ex[0] + ";" + ex[1] + ";0,0");
                    prefs.edit().putString(phone + "-c", json.toString()).apply();
                }
            } else if (prefs.contains(phone + "-e")) {
                String[] ex = prefs.getString(phone + "-e", "0;0;0,0").split(";");
                prefs.edit().putString(phone + "-e", ex[0] + ";" + ex[1] + ";0,0").apply();
            }
        } catch (Exception e) {
            Log.v(TAG, "clearException: " + e.getMessage());
        }
    }

    /**
     * Zeroes the fields of every exception string whose window has passed; a "-e" entry left with
     * nothing is removed.
     */
    public static void removeOldExceptions(SharedPreferences prefs) {
        ExceptionCall exFull = new ExceptionCall(prefs.getString("allow_exception", ""));
        long now = System.currentTimeMillis() / 1000;
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String key = entry.getKey();
            try {
                if (key.endsWith("-e")) {
                    String ex = expire(exFull, entry.getValue().toString(), now);
                    if (ex.equals("0;0;0,0")) editor.remove(key);
                    else editor.putString(key, ex);
                } else if (key.endsWith("-c")) {
                    JSONObject json = new JSONObject(entry.getValue().toString());
                    if (json.has("exceptions")) {
                        json.put("exceptions", expire(exFull, json.getString("exceptions"), now));
                        editor.putString(key, json.toString());
                    }
                }
            } catch (Exception e) {
                Log.v(TAG, "removeOldExceptions " + key + ": " + e.getMessage());
            }
        }
        editor.apply();
    }

    private static String expire(ExceptionCall exFull, String exceptions, long now) {
        String[] ex = exceptions.split(";");
        if (!within(ex[0], exFull.getTimeSMS(), now)) ex[0] = "0";
        if (!within(ex[1], exFull.getTimeReceivedCall(), now)) ex[1] = "0";
        if (!within(ex[2].split(",")[1], exFull.getTimeBlocked(), now)) ex[2] = "0,0";
        return ex[0] + ";" + ex[1] + ";" + ex[2];
    }

    /**
     * After a block: the "history" row and the History tab's reload broadcast, the blocked-call
     * count of the exception rule, and with method 4 the rejection SMS.
     */
    public static class HandleBlockedRunnable implements Runnable {
        private final Context context;
        private final String phone;
        private final JSONObject json;
        private final int date;
        private final boolean isUnknownNumber, allowException, sendRejectionSMS;
        private final ExceptionCall exFull;
        private final String exceptions;
        private final int scheduleID;

        public HandleBlockedRunnable(Context context, String phone, JSONObject json, int day, int Min, int Hr24, int date,
                                     boolean isUnknownNumber, boolean allowException, ExceptionCall exFull, String exceptions,
                                     boolean sendRejectionSMS, int scheduleID) {
            this.context = context.getApplicationContext();
            this.phone = phone;
            this.json = json;
            this.date = date;
            this.isUnknownNumber = isUnknownNumber;
            this.allowException = allowException;
            this.exFull = exFull;
            this.exceptions = exceptions;
            this.sendRejectionSMS = sendRejectionSMS;
            this.scheduleID = scheduleID;
        }

        @Override
        public void run() {
            String regionCode = getRegionCode(context);
            Map<String, String> item = new HashMap<>();
            item.put("phone_number", phone);
            item.put("regionCode", regionCode);
            item.put("dateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
            new SQLite(context);
            long id = SQLite.SqliteFunction.insert("history", item);
            SQLite.close();
            if (allowException && exFull.isBlocked() && !(exFull.isOnlyContacts() && isUnknownNumber)) {
                countBlocked();
            }
            if (sendRejectionSMS) {
                sendRejectionSMS();
            }
            Intent reload = new Intent("com.dorsabex.callmanager.reloadHistories");
            reload.putExtra("phone", phone);
            reload.putExtra("regionCode", regionCode);
            reload.putExtra("id", (int) id);
            context.sendBroadcast(reload);
        }

        /**
         * Field c,d: the count of blocked calls and when the count started; a count older than
         * timeBlocked starts again at 1.
         */
        private void countBlocked() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String stem = phone.charAt(0) == '0' ? phone.substring(1) : phone;
            String current;
            if (json != null) {
                if (!json.has("exceptions")) return;
                current = json.optString("exceptions");
            } else if (!exFull.isOnlySavedApp()) {
                current = prefs.getString(stem + "-e", "0;0;0,0");
            } else return;
            String[] ex = current.split(";");
            String[] count = ex[2].split(",");
            long now = System.currentTimeMillis() / 1000;
            String counted;
            if (within(count[1], exFull.getTimeBlocked(), now)) {
                counted = (Integer.parseInt(count[0]) + 1) + "," + count[1];
            } else {
                counted = "1," + now;
            }
            String updated = ex[0] + ";" + ex[1] + ";" + counted;
            try {
                if (json != null) {
                    json.put("exceptions", updated);
                    prefs.edit().putString(stem + "-c", json.toString()).apply();
                } else {
                    prefs.edit().putString(stem + "-e", updated).apply();
                }
            } catch (Exception e) {
                Log.v(TAG, "countBlocked: " + e.getMessage());
            }
        }

        /**
         * The schedule's text ("r" + ID) or the default one, within its flags, at most once a day
         * per number and schedule ("s-" + ID + "-" + number holds the day of the month it went out;
         * the schedule screens clear these when the text changes).
         */
        private void sendRejectionSMS() {
            SharedPreferences rejectionSMSPrefs = context.getSharedPreferences("rejection_sms", Context.MODE_PRIVATE);
            String str = scheduleID > 0 ? rejectionSMSPrefs.getString("r" + scheduleID, null) : null;
            if (str == null || new PreferenceSchedule.RejectionSMS(str).isUseDefault()) {
                str = rejectionSMSPrefs.getString("default", null);
            }
            if (str == null) return;
            PreferenceSchedule.RejectionSMS sms = new PreferenceSchedule.RejectionSMS(str);
            int type = json != null ? json.optInt("t") : 0;
            if (sms.getContent().length() == 0
                    || (sms.isOnlyForWhiteList() && type != 2)
                    || (sms.isNotForBlacklist() && type == 1)
                    || (sms.isOnlyForContacts() && isUnknownNumber))
                return;
            String sentKey = "s-" + scheduleID + "-" + phone;
            if (rejectionSMSPrefs.getInt(sentKey, 0) == date) return;
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) return;
            SmsManager smsManager = SmsManager.getDefault();
            // 70 characters fit one SMS in any alphabet; a longer text goes in parts.
            if (sms.getContent().length() > 70) {
                smsManager.sendMultipartTextMessage(phone, null, smsManager.divideMessage(sms.getContent()), null, null);
            } else {
                smsManager.sendTextMessage(phone, null, sms.getContent(), null, null);
            }
            rejectionSMSPrefs.edit().putInt(sentKey, date).putInt("count", rejectionSMSPrefs.getInt("count", 0) + 1).apply();
        }
    }

    /**
     * Puts the ring volume back a moment after the call ended, once the receiver has made sure the
     * phone does not ring at full volume meanwhile.
     */
    public static class RestoreRingVolume implements Runnable {
        private final int volume;
        private final Context context;

        public RestoreRingVolume(int volume, Context appContext) {
            this.volume = volume;
            this.context = appContext;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            am.setStreamVolume(AudioManager.STREAM_RING, volume, 0);
        }
    }
}
