/*
 * Exercises the settings screen as the main screen's drawer opens it: blocking options, recording
 * and its folder, clearing history, backup and restore, and the upgrade, share, rate and feedback
 * items. The screen qualifier makes the display tall enough for every preference row to be laid
 * out, which row and click rely on. Results are checked in the stores the app uses: default
 * preferences, the rejection_sms preferences, database tables, and intents returned to
 * MainActivity. backup and restore drive the folder dialogs by touch events, and restore polls
 * while the restore thread runs.
 */
package com.dorsabex.callmanager;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.widget.Button;

import com.dorsabex.callmanager.setting.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen (blocking, recording folder, backup, upgrade) opened as the drawer opens it. Results are read
 * where the app reads them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h3000dp")
public class SettingsTest extends SettingsBase {

    /** Blocking switch, method 4 with its default SMS, unknown numbers, schedules, recording, history. */
    @Test
    public void blockingAndRecordingSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS);
        new SQLite(app);
        // A history row from a minute ago is stored and the link closed before the screen opens,
        // so the main screen starts with one history entry to compare against after clearing.
        SQLite.link.execSQL("INSERT INTO history (phone_number, regionCode, dateTime) VALUES ('+12025550100', 'US', ?)", new Object[]{MainScreenBase.minutesAgo(1)});
        SQLite.close();
        SettingsActivity settings = open();
        assertEquals(1, opener.fragmentHistory.adapter.getCount());

        // The block method list is a framework dialog; item 4 is stored as the string "4".
        click(settings, "block_method");
        ((android.app.AlertDialog) dialog()).getListView().performItemClick(null, 4, 4);
        idle();
        assertEquals("4", prefs.getString("block_method", "0"));
        // The default rejection text goes to the rejection_sms preferences under default, in the
        // form RejectionSMS parses.
        click(settings, "rejection_sms");
        type(dialog(), R.id.input, "In a meeting");
        positive(dialog());
        String stored = app.getSharedPreferences("rejection_sms", Context.MODE_PRIVATE).getString("default", null);
        assertEquals("In a meeting", new PreferenceSchedule.RejectionSMS(stored).getContent());

        // This one is a support dialog; item 2 is stored as the int 3, one above the index.
        click(settings, "block_unknown_number");
        ((android.support.v7.app.AlertDialog) dialog()).getListView().performItemClick(null, 2, 2);
        idle();
        assertEquals(3, prefs.getInt("block_unknown_method", 1));

        // The schedule row opens the schedule list instead of a dialog.
        click(settings, "schedule");
        assertEquals(ListScheduleSetting.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // The cb switch starts on and turns off after its delay.
        tapCategory(settings, "cb");
        assertFalse(prefs.getBoolean("cb", true));

        // Recording asks for the microphone first.
        tapCategory(settings, "re");
        // Without the microphone the switch stays off and the permission is requested.
        assertFalse(prefs.getBoolean("re", false));
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A granted result for request 1 turns recording on.
        settings.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        assertTrue(prefs.getBoolean("re", false));

        // Clearing asks for confirmation before emptying the history table.
        click(settings, "clear_history");
        positive(dialog());
        assertEquals(0, count("history"));
        // Back on the main screen, the History tab shows the emptied list.
        settings.finish();
        // The finished screen's result is handed to the opener by hand, which reloads its History
        // tab.
        shadowOf(opener).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertEquals(0, opener.fragmentHistory.adapter.getCount());
    }

    /** A new recording folder is saved and the old one goes back to MainActivity. */
    @Test
    public void recordingFolderReturnsOldPath() throws Exception {
        // A Calls folder holding a .nomedia file is made in external storage, to be picked as the
        // new recording folder.
        File external = Environment.getExternalStorageDirectory();
        File folder = new File(external, "Calls");
        assertTrue(folder.mkdirs());
        assertTrue(new File(folder, ".nomedia").createNewFile());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        prefs.edit().putBoolean("re", true).commit();
        SettingsActivity settings = open();
        // The default path, built from the app name, is the old value the result must carry.
        String oldPath = SettingsActivity.MySetting.createDefaultPath(app.getString(R.string.app_name));

        click(settings, "recording_path");
        pick(dialog(), null);   // up to the storage root
        pick(dialog(), folder);
        // The positive button reacts to touch events, so both the press and the release are sent.
        touch(((android.app.AlertDialog) dialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE), MotionEvent.ACTION_DOWN);
        touch(((android.app.AlertDialog) dialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE), MotionEvent.ACTION_UP);

        // The chosen folder is saved, and the screen's result carries the previous path under
        // oldPath.
        assertEquals(folder.getAbsolutePath(), prefs.getString("recording_path", null));
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(oldPath, shadowOf(settings).getResultIntent().getStringExtra("oldPath"));
    }

    /** Writes a backup through the backup row: folder picker, Choose, a name, Create. */
    static File backup(SettingsActivity settings, String name) {
        // Only a release is sent to the picker's positive button, which takes the folder it shows;
        // the name dialog's Create then acts on the press.
        click(settings, "backup");
        Dialog picker = dialog();
        touch(((android.app.AlertDialog) picker).getButton(android.app.AlertDialog.BUTTON_POSITIVE), MotionEvent.ACTION_UP);
        type(dialog(), R.id.folderName, name);
        touch(((android.support.v7.app.AlertDialog) dialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE), MotionEvent.ACTION_DOWN);
        // The backup lands in the external storage root as the given name plus .vh.
        return new File(Environment.getExternalStorageDirectory(), name + ".vh");
    }

    /** Picks a backup in the restore row and waits for the restore thread; returns MainActivity's intent. */
    static Intent restore(SettingsActivity settings, File file, boolean answerPrompt) throws Exception {
        click(settings, "restore");
        pick(dialog(), file);
        // When the restore asks for permissions, every one it asked for is refused through request
        // code 22.
        if (answerPrompt) {
            String[] asked = shadowOf(settings).getLastRequestedPermission().requestedPermissions;
            int[] denied = new int[asked.length];
            Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
            // The prompt is taken off the started-activity queue so the poll below sees only what
            // the restore starts.
            shadowOf(settings).getNextStartedActivity();   // the system's permission prompt
            settings.onRequestPermissionsResult(22, asked, denied);
        }
        // Restoring runs off the main thread. The loop sleeps 20 ms and runs the looper up to 200
        // times, about four seconds, until an activity is started; if none is, null is returned
        // and the caller's checks fail.
        for (int i = 0; i < 200 && shadowOf(settings).peekNextStartedActivity() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        return shadowOf(settings).getNextStartedActivity();
    }

    /** A backup of groups, contacts and settings, restored into a changed app. */
    @Test
    public void backupAndRestore() throws Exception {
        // All three permissions are granted, so the first restore below asks for none.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS);
        prefs.edit().putString("block_mode", "2").putBoolean("shared", true).commit();
        // A long note in Cyrillic (two bytes a letter) runs past the restore's 1024-byte chunks.
        String note = "";
        // Each repetition is 21 Cyrillic letters at two bytes plus 6 ASCII characters, 48 bytes,
        // so 30 repetitions make 1440 bytes.
        for (int i = 0; i < 30; i++) note += "Офис, звонить после обеда. ";
        app.getSharedPreferences("rejection_sms", Context.MODE_PRIVATE).edit().putString("default", "{\"content\":\"Later\"}").commit();
        // A cloud account setting kept by SettingsActivity, checked again after the restore.
        SettingsActivity.setConfigCloud(app, "accountName", "ann@example.com");
        new SQLite(app);
        // The group, with the long note as its description, gets id 1 in the fresh table, which
        // the contact then names.
        SQLite.link.execSQL("INSERT INTO `group` (group_name, description, blacklist, group_setting_call_blacklist, group_setting_call_whitelist) VALUES ('Work', ?, 1, '', '')", new Object[]{note});
        SQLite.link.execSQL("INSERT INTO contact (phone_number, contact_name, description, group_id, blacklist, contact_setting_call_blacklist, contact_setting_call_whitelist) VALUES ('+12025550100', 'Ann', '', 1, 1, '', '')");
        SQLite.close();
        SettingsActivity settings = open();

        File file = backup(settings, "calls");
        byte[] head = new byte[6];
        try (FileInputStream in = new FileInputStream(file)) {
            assertEquals(6, in.read(head));
        }
        // The file starts with the fixed 6-byte marker tranan.
        assertEquals("tranan", new String(head));
        // The last backup's path is kept in the lastbackup preferences.
        assertEquals(file.getPath(), app.getSharedPreferences("lastbackup", Context.MODE_PRIVATE).getString("lastbackup_path", null));

        // The app changes after the backup.
        SQLite.link.execSQL("DELETE FROM contact");
        // Contacts, groups, the block mode and the default text all change after the backup, so
        // the restore must bring each one back.
        SQLite.link.execSQL("DELETE FROM `group`");
        prefs.edit().putString("block_mode", "4").commit();
        app.getSharedPreferences("rejection_sms", Context.MODE_PRIVATE).edit().remove("default").commit();

        Intent main = restore(settings, file, false);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("restore", false));
        // An empty error list means every part was restored.
        assertEquals(new ArrayList<String>(), main.getStringArrayListExtra("errors"));
        // Joining on the group id checks that the contact still points at its restored group.
        Cursor c = SQLite.link.rawQuery("SELECT c.contact_name, c.phone_number, g.group_name, g.description FROM contact c JOIN `group` g ON g.id = c.group_id", null);
        assertTrue(c.moveToFirst());
        assertEquals("Ann +12025550100 Work", c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
        // The restored note equals the original minus its trailing space, read across more than
        // one 1024-byte chunk.
        assertEquals(note.trim(), c.getString(3));
        assertEquals(1, c.getCount());
        c.close();
        // Preferences return to their values at backup time, including the rejection_sms file.
        assertEquals("2", prefs.getString("block_mode", null));
        assertTrue(prefs.getBoolean("shared", false));
        assertEquals("ann@example.com", SettingsActivity.getConfigCloud(app, "accountName", ""));
        assertEquals("{\"content\":\"Later\"}", app.getSharedPreferences("rejection_sms", Context.MODE_PRIVATE).getString("default", null));
    }

    /** Rule: a backup that needs permissions the phone refuses is restored with those options off. */
    @Test
    public void restoreWithoutPermissionsTurnsOptionsOff() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS);
        ExceptionCall exception = new ExceptionCall();
        exception.setEnabled(true);
        exception.setSms(true);
        exception.setOnlyContacts(true);
        // Recording, unknown-number blocking and an exception with its SMS and contacts-only
        // options are all on when the backup is written.
        prefs.edit().putBoolean("re", true).putBoolean("block_unknown_number", true).putString("allow_exception", exception.toString()).commit();
        SettingsActivity settings = open();
        File file = backup(settings, "perms");

        // After the backup the phone refuses the microphone and contacts.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS);
        Intent main = restore(settings, file, true);

        assertTrue(main.getBooleanExtra("restore", false));
        // Recording, unknown-number blocking and the contacts-only part of the exception come back
        // off; the exception and its SMS option stay on.
        assertFalse(prefs.getBoolean("re", true));
        assertFalse(prefs.getBoolean("block_unknown_number", true));
        ExceptionCall restored = new ExceptionCall(prefs.getString("allow_exception", ""));
        assertTrue(restored.isEnabled());
        assertTrue(restored.isSms());
        assertFalse(restored.isOnlyContacts());
    }

    /** Upgrade through the billing stand-in stays unpaid; share, rate and feedback. */
    @Test
    public void upgradeStaysUnpaid() {
        MainActivity main = main();
        NavigationView nav = main.findViewById(R.id.nav_view);

        // Accepting the upgrade dialog ends in the error toast.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_upgrade));
        idle();
        ((android.support.v7.app.AlertDialog) dialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.alert_error), ShadowToast.getTextOfLatestToast());
        // Declining it shows the not-purchased toast.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_upgrade));
        idle();
        ((android.support.v7.app.AlertDialog) dialog()).getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.alert_not_purchase_before), ShadowToast.getTextOfLatestToast());
        // Either way the app stays on the free version and keeps the upgrade item in the drawer.
        assertFalse(MyApplication.fullVersion);
        assertFalse(SettingsActivity.isFullVersion(app));
        assertTrue(nav.getMenu().findItem(R.id.nav_upgrade).isVisible());

        // Share starts a chooser that wraps an ACTION_SEND intent.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_share));
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Rate asks first; accepting starts an ACTION_VIEW intent, read from the application's
        // started activities.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_rate));
        idle();
        Button rate = ((android.support.v7.app.AlertDialog) dialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE);
        rate.performClick();
        idle();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertNotNull(store);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Feedback shows its summary as a toast.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_feedback));
        assertEquals(app.getString(R.string.pref_feedback_summary), ShadowToast.getTextOfLatestToast());
    }
}
