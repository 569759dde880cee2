/*
 * Shared set-up for the main-screen tests. `phone` runs before each test: it grants two
 * permissions, sets a US SIM country and loads the default prefs. A test seeds SQLite with `db`
 * before `start` launches `MainActivity` from its launcher intent. Afterwards `rows`, `joined` and
 * `entry` read the results back from SQLite and prefs. The helpers for lists, popups, dialogs and
 * the toolbar run the main looper after each action, so views and the database are settled before
 * the next check. `closeLink` resets the static SQLite link after each test.
 */
package com.dorsabex.callmanager;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone for the main-screen tests: a US SIM, the start-up grants, the app started from its
 * launcher entry, and reads of where the app keeps its results (SQLite, default prefs).
 */
abstract class MainScreenBase {
    Application app;
    SharedPreferences prefs;
    MainActivity main;
    ActivityController<MainActivity> screen;

    @Before
    public void phone() {
        app = RuntimeEnvironment.getApplication();
        // Both permissions are granted before any activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // The "us" SIM country is why US numbers show in national form, such as (201) 555-0162, in
        // these tests.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("us");
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** SQLite keeps one static link for the process; each test gets a fresh database. */
    @After
    public void closeLink() throws Exception {
        closeDatabase();
    }

    static void closeDatabase() throws Exception {
        // `count` is a private static field, so it is reached by reflection and set back to 0.
        Field count = SQLite.class.getDeclaredField("count");
        count.setAccessible(true);
        count.setInt(null, 0);
        // The static link outlives a test, so it is closed and nulled. The next `new SQLite(app)`
        // then opens a new one.
        if (SQLite.link != null) SQLite.link.close();
        SQLite.link = null;
    }

    /** A user who has already seen the first-run notices. */
    void noticesSeen() {
        prefs.edit().putBoolean("supportWarning", true).putBoolean("demoWarning", true).commit();
    }

    MainActivity start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName());
        screen = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        main = screen.get();
        idle();
        return main;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Rows put in place before the start, as an earlier session of the app left them (text columns never null). */
    void db(String... sql) {
        // Constructing `SQLite` sets the static link that `execSQL` uses here.
        new SQLite(app);
        for (String s : sql) SQLite.link.execSQL(s);
        SQLite.link.execSQL("UPDATE contact SET contact_name = IFNULL(contact_name, ''), description = IFNULL(description, ''),"
                + " contact_setting_call_blacklist = IFNULL(contact_setting_call_blacklist, ''), contact_setting_call_whitelist = IFNULL(contact_setting_call_whitelist, '')");
        SQLite.link.execSQL("UPDATE `group` SET description = IFNULL(description, ''),"
                + " group_setting_call_blacklist = IFNULL(group_setting_call_blacklist, ''), group_setting_call_whitelist = IFNULL(group_setting_call_whitelist, '')");
        // The link is closed so that `start` opens the database itself.
        SQLite.close();
    }

    /** Each row's columns joined with '|'. */
    List<String> rows(String sql) {
        new SQLite(app);
        List<String> out = joined(sql);
        SQLite.close();
        return out;
    }

    /** Each row's columns joined with '|', through the open link. */
    static List<String> joined(String sql) {
        // The link must already be open. `Cursor.getString` on a NULL column gives null, which
        // `StringBuilder` appends as "null".
        Cursor c = SQLite.link.rawQuery(sql, null);
        List<String> out = new ArrayList<>();
        while (c.moveToNext()) {
            StringBuilder b = new StringBuilder();
            // A row such as ('Friends', 'close ones', 1, 0, 1) becomes "Friends|close ones|1|0|1".
            for (int i = 0; i < c.getColumnCount(); i++) b.append(i > 0 ? "|" : "").append(c.getString(i));
            out.add(b.toString());
        }
        c.close();
        return out;
    }

    /** The blocking entry MyReceiver reads for a number key, or null. */
    JSONObject entry(String key) throws Exception {
        // The key is the number plus "-c". For example, "2015550201" reads the pref
        // "2015550201-c".
        String v = prefs.getString(key + "-c", null);
        return v == null ? null : new JSONObject(v);
    }

    static String minutesAgo(int minutes) {
        // The 60000L keeps the product in long. 25 days is 36000 minutes, and 36000 × 60000 =
        // 2,160,000,000, which is above `Integer.MAX_VALUE`.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - minutes * 60000L));
    }

    static int nowMin() {
        // Whole minutes since the epoch, truncated to int.
        return (int) (System.currentTimeMillis() / 60000);
    }

    void tab(int i) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(i).select();
        idle();
    }

    static ListView list(Fragment f) {
        // The list is measured and laid out at 480 × 2000 px so that its rows exist as child views
        // for `row` and the clicks.
        ListView l = f.getView().findViewById(R.id.list);
        l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        l.layout(0, 0, 480, 2000);
        return l;
    }

    static View row(ListView l, int pos) {
        // Child views cover only the visible rows, so the adapter position is shifted by the first
        // visible one. For example, position 3 with first visible 1 gives child 2.
        return l.getChildAt(pos - l.getFirstVisiblePosition());
    }

    static void click(ListView l, int pos) {
        l.performItemClick(row(l, pos), pos, pos);
        idle();
    }

    static void longPress(ListView l, int pos) {
        // The long-click listener is called directly with the row's view and position.
        l.getOnItemLongClickListener().onItemLongClick(l, row(l, pos), pos, pos);
        idle();
    }

    /** Opens a row's menu (its setting icon) and clicks one item of the popup. */
    void menu(ListView l, int pos, int item) {
        row(l, pos).findViewById(R.id.setting).performClick();
        idle();
        // The popup is the activity's `popupWindow`. The item is looked up in its content view
        // after the looper has run.
        main.popupWindow.getContentView().findViewById(item).performClick();
        idle();
    }

    void toolbar(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    /** A view of a screen, dialog or row. */
    static View find(Object parent, int id) {
        // `Dialog`, `Activity` and `View` each have their own `findViewById`. Any other object
        // fails the cast on the last line.
        if (parent instanceof Dialog) return ((Dialog) parent).findViewById(id);
        if (parent instanceof android.app.Activity) return ((android.app.Activity) parent).findViewById(id);
        return ((View) parent).findViewById(id);
    }

    static void type(Object parent, int id, String text) {
        ((EditText) find(parent, id)).setText(text);
        idle();
    }

    static void tap(Object parent, int id) {
        find(parent, id).performClick();
        idle();
    }

    static void save(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static Dialog latestDialog() {
        // The dialog most recently shown, as recorded by Robolectric, which is the confirmation or
        // details dialog just opened.
        return ShadowDialog.getLatestDialog();
    }

    static CharSequence error(Object parent, int id) {
        return ((EditText) find(parent, id)).getError();
    }
}
