package com.dorsabex.callmanager;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dorsabex.callmanager.setting.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone for the settings and lock tests: the settings screen opened as MainActivity's drawer
 * opens it, taps on its rows and dialogs, and a fresh database for each test.
 */
abstract class SettingsBase {
    static Application app;
    static SharedPreferences prefs;
    static ActivityController<SettingsActivity> controller;
    /** The main screen whose drawer opened the settings. */
    static MainActivity opener;

    @Before
    public void phone() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** SQLite keeps one static link for the process; each test gets a fresh database. */
    @After
    public void closeLink() throws Exception {
        MainScreenBase.closeDatabase();
        MyApplication.fullVersion = false;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app started from its launcher entry, past its first-run notices. */
    static MainActivity main() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setSimCountryIso("us");
        prefs.edit().putBoolean("supportWarning", true).putBoolean("demoWarning", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        idle();
        return main;
    }

    /** The settings screen as MainActivity's drawer item starts it (request 300). */
    static SettingsActivity open() {
        MainActivity main = opener = main();
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_settings));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(300, started.requestCode);
        assertEquals(started.intent, shadowOf(main).getNextStartedActivity());
        controller = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup();
        idle();
        return controller.get();
    }

    /** The row of a preference on screen (the screen is tall enough to show them all). */
    static View row(Activity settings, String key) {
        ListView list = settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no row " + key);
    }

    static void click(Activity settings, String key) {
        ListView list = settings.findViewById(android.R.id.list);
        int position = list.getPositionForView(row(settings, key));
        list.performItemClick(row(settings, key), position, list.getAdapter().getItemId(position));
        idle();
    }

    /** Taps a keyed category's switch row; it toggles 200 ms later. */
    static void tapCategory(Activity settings, String key) {
        row(settings, key).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    static void positive(Dialog d) {
        if (d instanceof android.support.v7.app.AlertDialog)
            ((android.support.v7.app.AlertDialog) d).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        else
            ((android.app.AlertDialog) d).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A finger on a button: the folder dialogs act in their touch listeners. */
    static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
        idle();
    }

    static ListView listIn(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = listIn(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    /** Clicks the entry of a folder dialog's list that shows this file. */
    static void pick(Dialog d, File file) {
        ListView list = listIn(d.getWindow().getDecorView());
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (file == null ? adapter.getItem(i) == null : file.equals(adapter.getItem(i))) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                return;
            }
        }
        throw new AssertionError("not listed: " + file);
    }

    static int count(String table) {
        Cursor c = SQLite.link.rawQuery("SELECT COUNT(*) FROM " + table, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

}
