package com.dorsabex.callmanager;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.dorsabex.callmanager.broadcast.MyReceiver;
import com.dorsabex.callmanager.preference.Time;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowTelecomManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone for the call-handling tests: a Vietnamese SIM, the grants a user gives, a telecom
 * service that ends calls, a contacts provider, and reads of where the app puts its results.
 */
@Config(shadows = {CallsBase.Telecom.class, CallsBase.Mic.class})
abstract class CallsBase {
    static final String RINGING = TelephonyManager.EXTRA_STATE_RINGING, OFFHOOK = TelephonyManager.EXTRA_STATE_OFFHOOK,
            IDLE = TelephonyManager.EXTRA_STATE_IDLE, RELOAD_HISTORIES = "com.dorsabex.callmanager.reloadHistories";
    Application app;
    SharedPreferences prefs;
    AudioManager audio;
    TelephonyManager tm;

    /** The phone's telecom service: ending the ringing call works and is counted. */
    @Implements(TelecomManager.class)
    public static class Telecom extends ShadowTelecomManager {
        static int ended;

        @Implementation
        @Override
        public boolean endCall() {
            ended++;
            return true;
        }
    }

    /** MediaRecorder as Robolectric has it, keeping the one last started; a busy microphone cannot start. */
    @Implements(MediaRecorder.class)
    public static class Mic extends ShadowMediaRecorder {
        static Mic last;
        static boolean busy;

        @Implementation
        @Override
        protected void start() {
            if (busy) throw new IllegalStateException("busy");
            super.start();
            last = this;
        }
    }

    /** The phone's contacts: a PhoneLookup finds the numbers in known. */
    public static class Contacts extends ContentProvider {
        static final Set<String> known = new HashSet<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.PhoneLookup._ID});
            if (known.contains(uri.getLastPathSegment())) c.addRow(new Object[]{1});
            return c;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void phone() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_CONTACTS, Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.RECORD_AUDIO);
        tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimCountryIso("vn");
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        audio = app.getSystemService(AudioManager.class);
        Telecom.ended = 0;
        Mic.last = null;
        Mic.busy = false;
        MyReceiver.regionCode = null;
        Contacts.known.clear();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        new SQLite(app);
    }

    /** SQLite keeps one static link for the process; each test gets a fresh database. */
    @After
    public void closeLink() throws Exception {
        MainScreenBase.closeDatabase();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    /** A PHONE_STATE broadcast as the phone sends it; a new ring counts as a new call. */
    void state(String state, String number) {
        if (state.equals(RINGING)) CallService.startRing = 0;
        Intent i = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null) i.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        broadcast(i);
    }

    /** The number saved in the app's list the way Contact writes its blocking entry. */
    void listed(String number, boolean blacklist, int blockType, String times, boolean exceptions) {
        SettingCall s = new SettingCall();
        s.setActive(true);
        s.setBlockType(blockType);
        s.setEnableException(exceptions);
        if (times != null) {
            s.setSchedule(true);
            s.setTimes(Time.convertStrToArrayTime(times));
        }
        Contact c = new Contact();
        c.PhoneNumber = number.substring(1);
        if (blacklist) {
            c.setBlackList();
            c.setSettingCallBlackList(s);
        } else {
            c.setWhiteList();
            c.setSettingCallWhiteList(s);
        }
        prefs.edit().putString(c.PhoneNumber + "-c", c.convertCallToStr(app)).commit();
    }

    List<Intent> sent(String action) {
        List<Intent> out = new ArrayList<>();
        for (Intent i : new ArrayList<>(shadowOf(app).getBroadcastIntents())) if (action.equals(i.getAction())) out.add(i);
        return out;
    }

    /** Waits for the n-th broadcast of action (sent from the app's own threads) and returns it. */
    Intent await(String action, int n) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            List<Intent> s = sent(action);
            if (s.size() >= n) {
                idle();
                return s.get(n - 1);
            }
            Thread.sleep(20);
        }
        fail("no broadcast " + action);
        return null;
    }

    /** Each row's columns joined with '|'. */
    List<String> rows(String sql) {
        return MainScreenBase.joined(sql);
    }

    static long nowSec() {
        return System.currentTimeMillis() / 1000;
    }
}
