package com.dorsabex.callmanager;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorsabex.callmanager.setting.SettingsActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The passcode from the settings screen to the lock screen, and its rules: the check, the
 * change and removal, the reset by SMS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h3000dp")
public class LockTest extends SettingsBase {

    SharedPreferences security() {
        return app.getSharedPreferences("security", Context.MODE_PRIVATE);
    }

    /** The passcode dialog of the settings screen. */
    static void passcode(Activity settings, String current, String code, String confirm) {
        click(settings, "passcode");
        Dialog d = dialog();
        if (current != null) type(d, R.id.settings_current_passcode, current);
        type(d, R.id.settings_new_passcode, code);
        type(d, R.id.settings_confirm_passcode, confirm);
        positive(d);
    }

    /** Leaves the screen for over 2 s (the app reads the wall clock) and comes back; returns the lock screen it started, if any. */
    static Intent leaveAndReturn(Activity settings) throws InterruptedException {
        controller.pause().stop();
        Thread.sleep(2100);
        controller.restart().resume();
        idle();
        Intent next = shadowOf(settings).getNextStartedActivity();
        return next != null && LockActivity.class.getName().equals(next.getComponent().getClassName()) ? next : null;
    }

    static LockActivity lock(Intent intent) {
        assertNotNull(intent);
        LockActivity lock = Robolectric.buildActivity(LockActivity.class, intent).setup().get();
        idle();
        return lock;
    }

    /** Runs the main looper until the lock screen's clock thread has answered. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static void enter(LockActivity lock, String code) {
        EditText input = lock.findViewById(R.id.passcode);
        input.setText(code);
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    /** A passcode and fingerprint set in settings lock the app on return; the finger opens it. */
    @Test
    public void passcodeAndFingerprintLock() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        SettingsActivity settings = open();

        passcode(settings, null, "2580", "2580");
        click(settings, "fingerprint");
        assertTrue(security().getBoolean("fingerprint", false));

        LockActivity lock = lock(leaveAndReturn(settings));
        assertEquals(View.VISIBLE, lock.findViewById(R.id.fingerprint_icon).getVisibility());
        fingerprints.authenticationSucceeds();
        idle();
        assertTrue(lock.isFinishing());
    }

    /** Rule: the lock screen accepts only the passcode; a change needs the current one; removal ends the lock. */
    @Test
    public void passcodeCheckChangeAndRemove() throws Exception {
        SettingsActivity settings = open();
        passcode(settings, null, "1111", "1111");

        LockActivity lock = lock(leaveAndReturn(settings));
        enter(lock, "1234");
        assertFalse(lock.isFinishing());
        assertEquals(app.getString(R.string.error_passcode), ((EditText) lock.findViewById(R.id.passcode)).getError().toString());
        enter(lock, "1111");
        assertTrue(lock.isFinishing());

        passcode(settings, "9999", "2222", "2222");
        assertTrue(dialog().isShowing());
        assertEquals(SettingsActivity.generateMD5("1111"), security().getString("passcode", ""));
        dialog().dismiss();
        passcode(settings, "1111", "2222", "2222");
        assertEquals(SettingsActivity.generateMD5("2222"), security().getString("passcode", ""));

        passcode(settings, "2222", "", "");
        assertEquals("", security().getString("passcode", ""));
        assertNull(leaveAndReturn(settings));
    }

    /** Rule: a forgotten passcode is replaced by a new one sent by SMS to the number set in settings. */
    @Test
    public void resetByTextMessage() throws Exception {
        SettingsActivity settings = resetBySmsAfter("0");
        assertTrue(security().getBoolean("resetPasscode", false));
        assertEquals(0, security().getInt("resetPasscode_delay", -1));

        LockActivity lock = lock(leaveAndReturn(settings));
        lock.findViewById(R.id.forgotPasscode).performClick();
        idle();
        positive(dialog());
        String sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
        assertEquals("+12025550123", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        String code = sms.substring(sms.indexOf("Passcode: ") + 10);
        assertEquals(6, code.length());
        assertEquals(SettingsActivity.generateMD5(code), security().getString("passcode", ""));
        enter(lock, code);
        assertTrue(lock.isFinishing());
    }

    /** Rule: with a reset delay the SMS goes only once the delay, timed by the clock server's Date header, has passed. */
    @Test
    public void resetAfterDelay() throws Exception {
        HttpServer clock = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        clock.createContext("/", x -> { x.sendResponseHeaders(204, -1); x.close(); });
        clock.start();
        prefs.edit().putString("time_url", "http://127.0.0.1:" + clock.getAddress().getPort() + "/").commit();
        SettingsActivity settings = resetBySmsAfter("2");

        LockActivity lock = lock(leaveAndReturn(settings));
        lock.findViewById(R.id.forgotPasscode).performClick();
        until(() -> security().getLong("resting", -1) != -1);
        TextView title = lock.findViewById(R.id.resetTitle);
        assertEquals(app.getString(R.string.remain_time_reset_passcode, 2L, app.getString(R.string.minutes)), title.getText().toString());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

        // start 3 minutes back: past the delay even when the Date header (whole seconds) has not moved
        security().edit().putLong("resting", security().getLong("resting", 0) - 180000).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        title.performClick();
        until(() -> !(dialog() instanceof android.app.ProgressDialog));
        positive(dialog());
        clock.stop(0);
        String sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
        enter(lock, sms.substring(sms.indexOf("Passcode: ") + 10));
        assertTrue(lock.isFinishing());
    }

    /** Settings with passcode 1111 and its reset by SMS to +12025550123 after the given delay in minutes. */
    private SettingsActivity resetBySmsAfter(String delay) {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        SettingsActivity settings = open();
        passcode(settings, null, "1111", "1111");
        click(settings, "resetPasscode");
        Dialog d = dialog();
        type(d, R.id.settings_reset_phone, "+12025550123");
        type(d, R.id.settings_reset_delay, delay);
        positive(d);
        return settings;
    }
}
