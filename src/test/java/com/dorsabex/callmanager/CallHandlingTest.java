/*
 * Tests, under Robolectric, that phone-state, SMS, outgoing-call and boot broadcasts make the app
 * end, silence, log, record and text back to calls by its list, schedule and exception rules. Each
 * test first writes list entries and settings into prefs, then drives the phone with state(...),
 * broadcast(...) and, for recording, a CallService built by run(...) and fed states by
 * callState(...). Results are read back from the Telecom.ended counter, broadcasts caught by await
 * and sent, the history and recorder tables through rows (columns joined by '|'), the ring volume
 * and ringer mode in audio, and prefs itself. Settings keys for a number drop its leading 0, so
 * "0912345678" becomes "912345678-c" for its list entry and "912345678-e" for its exception
 * record.
 */
package com.dorsabex.callmanager;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Calls, SMS and outgoing calls reaching the manifest receiver, and the rules behind them. */
@RunWith(RobolectricTestRunner.class)
public class CallHandlingTest extends CallsBase {

    /**
     * A blacklisted number is ended, logged as history row 1 with region VN and announced by a
     * reload broadcast, until its auto-delete time is reached.
     */
    @Test
    public void blacklistedCallIsEndedAndLogged() throws Exception {
        listed("0912345678", true, SettingCall.REJECT_CALL, null, false);
        String key = "912345678-c";   // an entry with an auto-delete time blocks until that time
        // "d" is counted in minutes since the epoch, so nowSec() / 60 + 60 lies one hour ahead.
        prefs.edit().putString(key, new JSONObject(prefs.getString(key, "")).put("d", nowSec() / 60 + 60).toString()).commit();
        state(RINGING, "0912345678");
        assertEquals(1, Telecom.ended);
        Intent reload = await(RELOAD_HISTORIES, 1);
        assertEquals("0912345678", reload.getStringExtra("phone"));
        assertEquals("VN", reload.getStringExtra("regionCode"));
        assertEquals(1, reload.getIntExtra("id", 0));
        List<String> log = rows("SELECT id, phone_number, regionCode, dateTime FROM history");
        assertEquals(1, log.size());
        assertTrue(log.get(0).matches("1\\|0912345678\\|VN\\|\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        state(IDLE, null);
        // The unlisted number leaves Telecom.ended at 1, which proves the count only moves for
        // listed calls.
        state(RINGING, "0900000000");
        assertEquals("an unlisted number rings", 1, Telecom.ended);
        state(IDLE, null);
        // Setting "d" to the current minute makes the entry due: the next ring removes the key and
        // lets the call through.
        prefs.edit().putString(key, new JSONObject(prefs.getString(key, "")).put("d", nowSec() / 60).toString()).commit();
        state(RINGING, "0912345678");
        assertEquals("its auto-delete time has come", 1, Telecom.ended);
        assertFalse(prefs.contains(key));
        state(IDLE, null);
    }

    /**
     * block_mode "2" ends the unlisted 0922222222 but lets the whitelisted 0911111111 ring; "4"
     * ends both; "1" with the unknown-number rule blocks neither and only switches an unknown
     * caller to vibrate.
     */
    @Test
    public void blockModesAndUnknownNumbers() throws Exception {
        listed("0911111111", false, SettingCall.REJECT_CALL, null, false);
        prefs.edit().putString("block_mode", "2").commit();
        state(RINGING, "0922222222");
        state(IDLE, null);
        state(RINGING, "0911111111");
        state(IDLE, null);
        assertEquals("all but the whitelist", 1, Telecom.ended);
        prefs.edit().putString("block_mode", "4").commit();
        state(RINGING, "0911111111");
        state(IDLE, null);
        assertEquals("all", 2, Telecom.ended);

        prefs.edit().putString("block_mode", "1").putBoolean("block_unknown_number", true)
                .putInt("block_unknown_method", SettingCall.VIBRATO).commit();
        Contacts.known.add("0933333333");
        state(RINGING, "0933333333");
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        state(IDLE, null);
        state(RINGING, "0944444444");
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(2, Telecom.ended);
        // The third reload follows the two ended calls, so even a call that is only set to vibrate
        // is logged.
        assertEquals("0944444444", await(RELOAD_HISTORIES, 3).getStringExtra("phone"));
        state(IDLE, null);
    }

    /**
     * A schedule from 0 to 2359 hangs up on the listed number and texts its rejection SMS,
     * although the number's own entry asks for SILENT.
     */
    @Test
    public void hangUpWithTheSchedulesRejectionSMS() throws Exception {
        PreferenceSchedule schedule = new PreferenceSchedule();
        schedule.setWeekdays("0");
        schedule.setStart(0);
        schedule.setEnd(2359);
        schedule.setBlockMethod(PreferenceSchedule.BLOCK_METHOD_HANG_UP_WITH_TEXT);
        PreferenceSchedule.RejectionSMS sms = new PreferenceSchedule.RejectionSMS();
        sms.setContent("In a meeting");
        schedule.setRejectionSMS(sms);
        schedule.save();
        ListScheduleSetting.saveSharedPreferences(list(schedule), app);
        ListScheduleSetting.saveSharedPreferencesRejectionSMS(list(schedule), app);
        prefs.edit().putBoolean("schedule", true).commit();
        listed("0912345678", true, SettingCall.SILENT, null, false);

        state(RINGING, "0912345678");
        await(RELOAD_HISTORIES, 1);
        state(IDLE, null);
        assertEquals(1, Telecom.ended);
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("0912345678", sent.getDestinationAddress());
        assertEquals("In a meeting", sent.getText());
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // The "rejection_sms" key "s-<schedule id>-<number>" holds the day of the month of the
        // last text, which is what limits texts to one a day.
        assertEquals(today, app.getSharedPreferences("rejection_sms", 0).getInt("s-" + schedule.getID() + "-0912345678", 0));
    }

    /**
     * The rules let a number through after an SMS or an outgoing call within 10 minutes, or on the
     * third call after two blocked ones within 5 minutes, even though block_mode "4" blocks all
     * calls.
     */
    @Test
    public void exceptionsLetAListedNumberThrough() throws Exception {
        ExceptionCall rules = new ExceptionCall();
        rules.setEnabled(true);
        rules.setSms(true);
        rules.setTimeSMS(10);
        rules.setReceivedCall(true);
        rules.setTimeReceivedCall(10);
        rules.setBlocked(true);
        rules.setTimeBlocked(5);
        rules.setTimesBlocked(2);
        prefs.edit().putString("allow_exception", rules.toString()).putString("block_mode", "4").commit();

        listed("0912345678", true, SettingCall.REJECT_CALL, null, true);
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu("0912345678", "call me")}).putExtra("format", "3gpp");
        broadcast(sms);
        // The received SMS is stamped as the first field of the list entry's "exceptions" string,
        // in seconds, so it must be less than 5 seconds old.
        String[] ex = new JSONObject(prefs.getString("912345678-c", "")).getString("exceptions").split(";");
        assertTrue(nowSec() - Long.parseLong(ex[0]) < 5);
        state(RINGING, "0912345678");
        state(IDLE, null);
        assertEquals("after its SMS", 0, Telecom.ended);

        broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "0987654321"));
        state(IDLE, null);
        // An unlisted number gets its own "-e" record in the form
        // "smsTime;callTime;count,firstBlockedTime", here with only the call time set.
        assertTrue(prefs.getString("987654321-e", "").matches("0;\\d+;0,0"));
        state(RINGING, "0987654321");
        state(IDLE, null);
        assertEquals("after calling it", 0, Telecom.ended);

        for (int call = 1; call <= 3; call++) {
            state(RINGING, "0955555555");
            // The third call is let through, so no history reload is awaited for it.
            if (call < 3) await(RELOAD_HISTORIES, call);
            state(IDLE, null);
        }
        assertEquals("the third call within 5 minutes", 2, Telecom.ended);
        assertFalse("count cleared, then dropped", prefs.contains("955555555-e"));
    }

    /**
     * block_method "2" mutes the ring stream during a blocked call, keeps the old volume under
     * "volume" and puts it back once the call ends.
     */
    @Test
    public void ringerVolumeBackWhenTheBlockedCallEnds() throws Exception {
        listed("0912345678", true, SettingCall.REJECT_CALL, null, false);
        prefs.edit().putString("block_method", "2").commit();
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        state(RINGING, "0912345678");
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(5, prefs.getInt("volume", -1));
        await(RELOAD_HISTORIES, 1);
        state(IDLE, null);
        // The volume comes back asynchronously, so this polls for up to 100 × 20 ms = 2 s.
        for (int i = 0; i < 100 && audio.getStreamVolume(AudioManager.STREAM_RING) != 5; i++) Thread.sleep(20);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertFalse(prefs.contains("volume"));

        // A phone on vibrate (ring volume 0) goes back to vibrate, once.
        audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        // With ring volume 0 on vibrate, the ringer mode is what gets restored. The mode is set to
        // normal mid-call, so the later check shows the restore happened.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        state(RINGING, "0912345678");
        await(RELOAD_HISTORIES, 2);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        state(IDLE, null);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertFalse(prefs.contains("volume"));
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // The next unlisted call leaves normal mode alone, so the vibrate restore happened once
        // and was not stored for later calls.
        state(RINGING, "0900000000");
        state(IDLE, null);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    /**
     * With "re" on, answering starts CallService with the "callRecorder" extra; the recording goes
     * into the app's files directory as AMR and stops after 60000 ms.
     */
    @Test
    public void callsAreRecordedAndTheRingerPutBack() throws Exception {
        prefs.edit().putBoolean("re", true).putString("recording_path", "privatePath").putString("block_method", "2").commit();
        listed("0912345678", true, SettingCall.REJECT_CALL, null, false);
        audio.setStreamVolume(AudioManager.STREAM_RING, 4, 0);
        state(RINGING, "0912345678");
        await(RELOAD_HISTORIES, 1);
        state(OFFHOOK, null);
        Intent start = shadowOf(app).getNextStartedService();
        assertTrue(start.getBooleanExtra("callRecorder", false));
        CallService service = run(start);
        assertEquals(MediaRecorder.OutputFormat.AMR_NB, Mic.last.getOutputFormat());
        assertEquals(app.getFilesDir().getPath(), Mic.last.getOutputPath().substring(0, app.getFilesDir().getPath().length()));
        assertEquals("free version", 60000, Mic.last.getMaxDuration());
        callState(service, TelephonyManager.CALL_STATE_OFFHOOK);
        // Firing the max-duration info by hand stands in for the limit being reached while the
        // call is still off-hook.
        Mic.last.getInfoListener().onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        callState(service, TelephonyManager.CALL_STATE_IDLE);
        state(IDLE, null);
        assertEquals(1, sent("com.dorsabex.callmanager.reloadRecording").size());
        for (int i = 0; i < 100 && audio.getStreamVolume(AudioManager.STREAM_RING) != 4; i++) Thread.sleep(20);
        assertEquals("the silenced call was answered", 4, audio.getStreamVolume(AudioManager.STREAM_RING));

        broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "0987654321"));
        service = run(shadowOf(app).getNextStartedService());
        callState(service, TelephonyManager.CALL_STATE_OFFHOOK);
        callState(service, TelephonyManager.CALL_STATE_IDLE);
        state(IDLE, null);
        // duration <= 60 and createdTime = dateTime come back as 1 when true; type is 1 for the
        // answered incoming call and 2 for the outgoing one.
        List<String> saved = rows("SELECT phone_number, regionCode, type, extension, duration <= 60, path, createdTime = dateTime FROM recorder");
        assertEquals(2, saved.size());
        assertTrue(saved.get(0), saved.get(0).matches("0912345678\\|VN\\|1\\|amr\\|1\\|" + Pattern.quote(app.getFilesDir().getPath()) + "/0912345678_\\d+\\.amr\\|1"));
        assertTrue(saved.get(1), saved.get(1).startsWith("0987654321|VN|2|amr|1|"));

        // A microphone that cannot record: the call end is still watched and the ringer put back.
        Mic.busy = true;
        state(RINGING, "0912345678");
        await(RELOAD_HISTORIES, 2);
        state(OFFHOOK, null);
        service = run(shadowOf(app).getNextStartedService());
        callState(service, TelephonyManager.CALL_STATE_OFFHOOK);
        callState(service, TelephonyManager.CALL_STATE_IDLE);
        state(IDLE, null);
        for (int i = 0; i < 100 && audio.getStreamVolume(AudioManager.STREAM_RING) != 4; i++) Thread.sleep(20);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(2, rows("SELECT id FROM recorder").size());
    }

    /**
     * CallService is started after any call ends and at boot, with the "reboot" extra only in the
     * boot case.
     */
    @Test
    public void theServiceStartsAfterACallAndAtBoot() throws Exception {
        state(RINGING, "0900000000");
        state(IDLE, null);
        assertEquals(CallService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent boot = shadowOf(app).getNextStartedService();
        assertEquals(CallService.class.getName(), boot.getComponent().getClassName());
        assertTrue(boot.getBooleanExtra("reboot", false));
    }

    /**
     * Ranges are "start-end-days-active", with times as HHmm without a leading zero and days as
     * digits with Monday 1 through Sunday 7. The later arguments are minute, then hour, so 17:00
     * is inside "900-1700" and 17:01 is not.
     */
    @Test
    public void listEntriesMatchByDayAndTime() throws Exception {
        listed("01", true, SettingCall.VIBRATO, "900-1700-135-1;1800-1900-0-0", false);
        listed("02", false, SettingCall.SILENT, "2200-2359-7-1", false);
        listed("03", true, SettingCall.SILENT, null, false);
        JSONObject black = new JSONObject(prefs.getString("1-c", "")), white = new JSONObject(prefs.getString("2-c", ""));
        JSONObject always = new JSONObject(prefs.getString("3-c", ""));
        // As pinned here, isBlackList gives 3 inside an active range, 2 for an entry with no
        // ranges and 0 otherwise, including for a whitelist entry.
        assertEquals(3, CallService.isBlackList(black, Calendar.MONDAY, 0, 9));
        assertEquals(3, CallService.isBlackList(black, Calendar.FRIDAY, 0, 17));
        assertEquals(0, CallService.isBlackList(black, Calendar.TUESDAY, 0, 12));
        assertEquals(0, CallService.isBlackList(black, Calendar.MONDAY, 1, 17));
        assertEquals("inactive range", 0, CallService.isBlackList(black, Calendar.MONDAY, 30, 18));
        assertEquals(2, CallService.isBlackList(always, Calendar.SUNDAY, 0, 3));
        assertEquals(0, CallService.isBlackList(white, Calendar.MONDAY, 0, 9));

        // As pinned here, isWhiteList gives 0 for the whitelist entry at Sunday 22:30, 2 at
        // Saturday 22:30, 3 for a blacklist entry and 1 for null.
        assertEquals("Sunday is 7", 0, CallService.isWhiteList(white, Calendar.SUNDAY, 30, 22));
        assertEquals(2, CallService.isWhiteList(white, Calendar.SATURDAY, 30, 22));
        assertEquals(3, CallService.isWhiteList(black, Calendar.TUESDAY, 0, 12));
        assertEquals(1, CallService.isWhiteList(null, Calendar.MONDAY, 0, 9));
    }

    @Test
    public void exceptionWindowsAndTheirExpiry() {
        ExceptionCall rules = new ExceptionCall();
        rules.setEnabled(true);
        rules.setSms(true);
        rules.setTimeSMS(10);
        rules.setReceivedCall(true);
        rules.setTimeReceivedCall(30);
        rules.setBlocked(true);
        rules.setTimeBlocked(5);
        rules.setTimesBlocked(2);
        long now = nowSec();
        // With windows of 10 minutes for SMS and 5 for two blocks, none of these match: the SMS is
        // 11 minutes old, one block is below the count of 2, and two blocks 6 minutes ago fall
        // outside the window.
        assertFalse(CallService.isException(rules, (now - 11 * 60) + ";0;0,0"));
        assertFalse(CallService.isException(rules, "0;0;1," + (now - 60)));
        assertFalse(CallService.isException(rules, "0;0;2," + (now - 6 * 60)));
        rules.setSms(false);
        assertFalse(CallService.isException(rules, (now - 60) + ";0;0,0"));

        rules.setSms(true);
        String fresh = "" + (now - 60), old = "" + (now - 3600);
        // Old means an hour ago, past every window, including the 30-minute call window. Fresh
        // means a minute ago.
        prefs.edit().putString("allow_exception", rules.toString())
                .putString("1-e", old + ";" + old + ";2," + old)
                .putString("2-e", fresh + ";0;0,0")
                .putString("3-c", "{\"t\":1,\"exceptions\":\"" + old + ";" + fresh + ";3," + old + "\"}").commit();
        // A ring from an unrelated number is enough to sweep all stored records. "1-e" has only
        // expired fields and is dropped, "2-e" is kept as is, and the "exceptions" string inside
        // "3-c" keeps only its fresh call time, with the count reset to "0,0".
        state(RINGING, "0900000000");
        state(IDLE, null);
        assertFalse(prefs.contains("1-e"));
        assertEquals(fresh + ";0;0,0", prefs.getString("2-e", ""));
        assertTrue(prefs.getString("3-c", "").contains("\"0;" + fresh + ";0,0\""));
    }

    /**
     * Each flag of schedule 7's rejection text is checked through smsTo. List type "1" is a
     * blacklist entry, "2" a whitelist entry and null is unlisted; the last argument marks an
     * unknown caller.
     */
    @Test
    public void rejectionSMSFlags() throws Exception {
        PreferenceSchedule.RejectionSMS text = new PreferenceSchedule.RejectionSMS();
        text.setContent("Busy");
        text.setOnlyForWhiteList(true);
        sms(text);
        assertNull(smsTo("1", "01", false));
        assertEquals("Busy", smsTo("2", "02", false));
        text.setOnlyForWhiteList(false);
        text.setNotForBlacklist(true);
        sms(text);
        assertNull(smsTo("1", "03", false));
        assertEquals("Busy", smsTo(null, "04", false));
        text.setNotForBlacklist(false);
        text.setOnlyForContacts(true);
        sms(text);
        assertNull(smsTo(null, "05", true));
        assertEquals("Busy", smsTo(null, "05", false));
        // A second send to 05 on the same day is refused, so every other call here uses a new
        // number.
        assertNull("once a day", smsTo(null, "05", false));
        // With useDefault, the text under "default" is sent to an unknown caller although schedule
        // 7's own text is for contacts only.
        text.setUseDefault(true);
        sms(text);
        PreferenceSchedule.RejectionSMS byDefault = new PreferenceSchedule.RejectionSMS();
        byDefault.setContent("Later");
        app.getSharedPreferences("rejection_sms", 0).edit().putString("default", byDefault.toString()).commit();
        assertEquals("Later", smsTo(null, "06", true));
        // The four sends are "Busy" to 02, 04 and 05 and "Later" to 06.
        assertEquals(4, app.getSharedPreferences("rejection_sms", 0).getInt("count", 0));
    }

    /** Schedule 7's rejection SMS. */
    void sms(PreferenceSchedule.RejectionSMS text) {
        app.getSharedPreferences("rejection_sms", 0).edit().putString("r7", text.toString()).commit();
    }

    /** The text the blocked-call work sends to number (list type t, or not listed), or null. */
    String smsTo(String t, String number, boolean unknown) throws Exception {
        ShadowSmsManager phone = shadowOf(SmsManager.getDefault());
        phone.clearLastSentTextMessageParams();
        new CallService.HandleBlockedRunnable(app, number, t == null ? null : new JSONObject("{\"t\":" + t + "}"), 1, 0, 9,
                Calendar.getInstance().get(Calendar.DAY_OF_MONTH), unknown, false, new ExceptionCall(), null, true, 7).run();
        return phone.getLastSentTextMessageParams() == null ? null : phone.getLastSentTextMessageParams().getText();
    }

    /**
     * A mutable ArrayList is returned, since the save methods are handed this list type.
     */
    static ArrayList<PreferenceSchedule> list(PreferenceSchedule s) {
        return new ArrayList<>(Collections.singletonList(s));
    }

    /**
     * Creates the service, delivers the start intent with flags 0 and start id 1, then calls
     * idle() before handing the service to the test.
     */
    CallService run(Intent start) {
        ServiceController<CallService> c = Robolectric.buildService(CallService.class, start).create().startCommand(0, 1);
        idle();
        return c.get();
    }

    /**
     * The call state is set on the service's own TelephonyManager shadow, then idle() is called
     * before the test goes on.
     */
    static void callState(Context service, int state) {
        shadowOf((TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
        idle();
    }

    /** A GSM SMS-DELIVER PDU from a national number with a 7-bit text. */
    static byte[] pdu(String from, String text) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0);
        b.write(0x04);
        b.write(from.length());
        b.write(0x81);
        for (int i = 0; i < from.length(); i += 2)
            b.write((i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF) << 4 | (from.charAt(i) - '0'));
        b.write(0);
        b.write(0);
        for (int i = 0; i < 7; i++) b.write(0x11);
        // The length byte counts characters, not bytes of packed output.
        b.write(text.length());
        // Each character adds 7 bits to acc, and every full byte is written. For "ca", 0x63 fills
        // 7 bits, then 0x61 << 7 makes acc 0x30E3, so 0xE3 is written and 0x30 is left with 6
        // bits.
        int acc = 0, bits = 0;
        for (char c : text.toCharArray()) {
            acc |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                b.write(acc & 0xFF);
                acc >>= 8;
                bits -= 8;
            }
        }
        // The leftover bits, such as that 0x30, are written as a last partial byte.
        if (bits > 0) b.write(acc & 0xFF);
        return b.toByteArray();
    }
}
