/*
 * Drives the contacts tab of the main screen through Robolectric as a user would: the add dialog,
 * the pickers for the phone's contacts, SMS and call log, the advanced blocking screen and each
 * row's pop-up menu. Each test seeds the database and preferences before start(), then checks the
 * contact table, the per-number blocking entry read through entry(), toasts and adapter counts.
 * PhoneProvider answers the pickers' queries once a test registers it for the three authorities.
 * tapAndGrant and pick run as a pair: the grant starts the picker, and pick, called with button 0,
 * reads that started activity.
 */
package com.dorsabex.callmanager;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorsabex.callmanager.preference.PreferenceActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contacts tab. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends MainScreenBase {

    /**
     * Idling the main looper lets the click build the dialog before the fragment's dialog field is
     * read. The returned dialog need not be showing: at the free-version limit the tests expect it
     * hidden.
     */
    AlertDialog openAdd() {
        main.fragmentBlackList.getView().findViewById(R.id.btnAdd).performClick();
        idle();
        return main.fragmentBlackList.dialog;
    }

    /** The user opens the group drop-down and picks an entry. */
    static void pickGroup(AlertDialog d, int position) {
        // Showing the drop-down and idling fills its list; setListSelection then performCompletion
        // commits the entry as a tap would, and the second idle flushes the callbacks. In the add
        // test, position 1 comes out as group_id 1 in the saved row.
        MaterialBetterSpinner spinner = d.findViewById(R.id.spnGroup);
        spinner.showDropDown();
        idle();
        spinner.setListSelection(position);
        spinner.performCompletion();
        idle();
    }

    @Test
    public void addByHandSavesRowAndBlockingEntryAndRefusesBadNumbers() throws Exception {
        noticesSeen();
        prefs.edit().putBoolean("re", true).commit();
        db("INSERT INTO `group` (id, group_name, description, blacklist, recording) VALUES (1, 'Work', '', 1, 1)");
        start();
        AlertDialog d = openAdd();
        // Save stays disabled until something is typed.
        assertFalse(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        // Two digits are rejected with error_number_not_correct, and the dialog stays open for the
        // next try.
        type(d, R.id.phone, "12");
        save(d);
        assertEquals(main.getString(R.string.error_number_not_correct), error(d, R.id.phone));
        // The punctuated number is saved as "+12015550123", while its blocking entry is keyed by
        // "2015550123", the same number without the leading '+', as listed() in CallsBase writes
        // it.
        type(d, R.id.phone, "(201) 555-0123");
        type(d, R.id.name, "Dan");
        type(d, R.id.description, "spam calls");
        tap(d, R.id.chxBlacklist);
        tap(d, R.id.chxRecording);
        pickGroup(d, 1);
        type(d, R.id.edDeleteTime, "60");
        tap(d, R.id.chxAutoDelete);
        save(d);

        assertFalse(d.isShowing());
        String[] row = rows("SELECT phone_number, contact_name, description, blacklist, whitelist, recording, group_id, deleteTime FROM contact").get(0).split("\\|");
        // Only the first seven columns are compared exactly, because deleteTime comes from the
        // clock. Typing 60 gives nowMin() + 60, so with nowMin() at 1000 any stored value from
        // 1059 to 1061 passes.
        assertEquals("+12015550123|Dan|spam calls|1|0|1|1", String.join("|", java.util.Arrays.copyOf(row, 7)));
        int deleteTime = Integer.parseInt(row[7]);
        assertTrue(Math.abs(deleteTime - (nowMin() + 60)) <= 1);
        // The blocking entry carries the same expiry under "d" as the row's deleteTime, so both
        // stores agree on when the number goes.
        JSONObject e = entry("2015550123");
        assertEquals(1, e.getInt("t"));
        assertTrue(e.getBoolean("r"));
        assertEquals(deleteTime, e.getInt("d"));

        // The same number typed with other punctuation is refused as existing, and no second row
        // appears.
        d = openAdd();
        type(d, R.id.phone, "201-555-0123");
        save(d);
        assertEquals(main.getString(R.string.error_number_exist), error(d, R.id.phone));
        assertEquals(1, rows("SELECT id FROM contact").size());
    }

    /** The phone's contacts, SMS and call log, as their providers answer. */
    public static class PhoneProvider extends ContentProvider {
        /**
         * Returning true lets the resolver treat the provider as loaded.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Queries are routed by authority: "sms" yields one incoming message, the call log
            // yields one missed call cached as Fay, and anything else yields two contact phones.
            // Every date is now, so the rows count as recent.
            long now = System.currentTimeMillis();
            if ("sms".equals(uri.getAuthority())) {
                MatrixCursor c = new MatrixCursor(new String[]{"address", "body", "date", "type"});
                c.addRow(new Object[]{"+12015550112", "buy now", now, 1});
                return c;
            } else if (CallLog.AUTHORITY.equals(uri.getAuthority())) {
                MatrixCursor c = new MatrixCursor(new String[]{CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.CACHED_NAME});
                c.addRow(new Object[]{"2015550113", CallLog.Calls.MISSED_TYPE, now, 0, "Fay"});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER});
            // The second phone matches the contact seeded in the add-from-sources test, so the
            // picker lists both rows but only Eve's number gets saved.
            c.addRow(new Object[]{"Eve", "201-555-0111"});
            c.addRow(new Object[]{"Old", "(201) 555-0101"});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The writes below are no-ops returning null or 0; the tests only query.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /**
     * Clicks a picker button (0: already clicked), checks the rows that are enabled, types a search that hides them,
     * adds and hands the answer back.
     */
    void pick(AlertDialog d, int button, int expectedRows) throws Exception {
        // A button of 0 means the caller already started the picker, as tapAndGrant does.
        if (button != 0) tap(d, button);
        // getNextStartedActivity consumes the intent, so each call sees the picker started since
        // the previous one.
        Intent asked = shadowOf(main).getNextStartedActivity();
        assertEquals(PickContactActivity.class.getName(), asked.getComponent().getClassName());
        // Pausing the main screen while the picker runs mirrors leaving it, and the resume below
        // brings it back before the result is used.
        screen.pause();
        PickContactActivity picker = Robolectric.buildActivity(PickContactActivity.class, asked).setup().get();
        ListView l = picker.findViewById(R.id.list);
        // The list turns visible once its rows are loaded. Polling with a 10 ms sleep and an idle
        // each round allows up to about 3 seconds.
        for (int i = 0; i < 300 && l.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(expectedRows, l.getAdapter().getCount());
        // Measuring and laying out the ListView creates its child views; without that,
        // getChildAt(i) would have nothing to click.
        l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        l.layout(0, 0, 480, 800);
        // Only enabled rows are clicked, so a row the picker disables is left out of the answer.
        for (int i = 0; i < l.getAdapter().getCount(); i++) if (l.getAdapter().isEnabled(i)) l.performItemClick(l.getChildAt(i), i, i);
        // The search "zz" hides every row, showing that the checked rows stay in the answer even
        // when filtered out.
        type(picker, R.id.edSearch, "zz");
        tap(picker, R.id.btnAdd);
        assertTrue(picker.isFinishing());
        // The picker's result is handed to the main screen as the system would deliver it.
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        screen.resume();
        idle();
    }

    /** Taps a picker button, checks what the app asks for, and grants it at the prompt. */
    void tapAndGrant(AlertDialog d, int button, int requestCode, String permission) {
        // The request code and the first requested permission are checked against what the caller
        // expects for this button.
        tap(d, button);
        assertEquals(requestCode, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(permission, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is recorded on the shadow first, so a permission check inside the callback
        // sees it; then the callback is called directly, as the prompt would.
        shadowOf(app).grantPermissions(permission);
        main.onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void addFromContactsSmsAndCallLogStagedThenSavedTogether() throws Exception {
        noticesSeen();
        // fullVersion lifts the free limit of three contacts; here one seeded contact plus three
        // new ones makes four.
        MyApplication.fullVersion = true;
        PhoneProvider provider = new PhoneProvider();
        // One provider instance serves all three authorities, because its query routes by
        // authority.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, provider);
        ShadowContentResolver.registerProviderInternal("sms", provider);
        ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, provider);
        db("INSERT INTO contact (phone_number, contact_name) VALUES ('+12015550101', 'Old')");
        start();
        AlertDialog d = openAdd();

        // Each source is asked for first; the grant opens its picker.
        tapAndGrant(d, R.id.btnGetContact, 8, Manifest.permission.READ_CONTACTS);
        pick(d, 0, 2);
        tapAndGrant(d, R.id.btnGetSMS, 9, Manifest.permission.READ_SMS);
        pick(d, 0, 1);
        tapAndGrant(d, R.id.btnGetLog, 11, Manifest.permission.READ_CALL_LOG);
        pick(d, 0, 1);
        // Three staged lines, one from each source, are saved together by a single save.
        assertEquals(3, ((LinearLayout) d.findViewById(R.id.listContact)).getChildCount());
        tap(d, R.id.chxBlacklist);
        tap(d, R.id.rdBlockAdvanceCall);
        tap(d, R.id.btnAdvanceCall);
        Intent advanced = shadowOf(main).getNextStartedActivity();
        // These extras stand in for the advanced screen's answer: block type 2, no schedule and
        // exceptions enabled.
        Intent answer = new Intent().putExtra("times", "").putExtra("blockType", 2).putExtra("schedule", false).putExtra("enableException", true);
        shadowOf(main).receiveResult(advanced, Activity.RESULT_OK, answer);
        save(d);

        // id > 1 leaves out the seeded 'Old' row.
        List<String> saved = rows("SELECT phone_number, contact_name, blacklist FROM contact WHERE id > 1 ORDER BY phone_number");
        // The SMS sender has no name, so its name column is empty.
        assertEquals("[+12015550111|Eve|1, +12015550112||1, +12015550113|Fay|1]", saved.toString());
        for (String key : new String[]{"2015550111", "2015550112", "2015550113"}) {
            JSONObject e = entry(key);
            assertEquals(2, e.getInt("block_type"));
            assertEquals("0;0;0,0", e.getString("exceptions"));
        }
        // Four rows: the seeded contact plus the three new ones.
        assertEquals(4, main.fragmentBlackList.adapter.getCount());
    }

    @Test
    public void editWithAdvancedBlockingStoresItsSettingCall() throws Exception {
        noticesSeen();
        db("INSERT INTO contact (phone_number, contact_name) VALUES ('+12015550121', 'Gil')");
        start();
        // The row's view item opens the same dialog, filled with the stored name.
        menu(list(main.fragmentBlackList), 0, R.id.popupView);
        AlertDialog d = main.fragmentBlackList.dialog;
        assertEquals("Gil", ((TextView) d.findViewById(R.id.name)).getText().toString());
        type(d, R.id.name, "Gil B");
        // The number is changed as well, so its blocking entry must move: the old key is gone and
        // the new one written, as checked below.
        type(d, R.id.phone, "201 555 0122");
        tap(d, R.id.chxBlacklist);
        tap(d, R.id.rdBlockAdvanceCall);
        tap(d, R.id.btnAdvanceCall);

        Intent asked = shadowOf(main).getNextStartedActivity();
        assertEquals("Gil B", asked.getStringExtra("title"));
        // The advanced screen is built from the very intent the app sent, titled with the edited
        // name. Spinner position 2 comes back as block_type 3.
        PreferenceActivity screen = Robolectric.buildActivity(PreferenceActivity.class, asked).setup().get();
        ((Spinner) screen.findViewById(R.id.spnTypeBlock)).setSelection(2);
        ((CheckBox) screen.findViewById(R.id.chxException)).setChecked(true);
        // Pressing back sets the screen's result intent, which is then passed to the main screen.
        screen.onBackPressed();
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        idle();
        save(d);

        String[] row = rows("SELECT contact_name, blacklist, contact_setting_call_blacklist, phone_number FROM contact").get(0).split("\\|");
        assertEquals("Gil B", row[0]);
        assertEquals("+12015550122", row[3]);
        assertEquals("1", row[1]);
        JSONObject setting = new JSONObject(row[2]);
        assertTrue(setting.getBoolean("isActive") && setting.getBoolean("enableException"));
        assertEquals(3, setting.getInt("block_type"));
        assertNull(entry("2015550121"));
        JSONObject e = entry("2015550122");
        assertEquals(1, e.getInt("t"));
        assertEquals(3, e.getInt("block_type"));
    }

    @Test
    public void advancedTimesAreEditedOneAtATime() {
        // Three schedule times; the row at position 1 is opened for editing.
        Intent asked = new Intent(app, PreferenceActivity.class).putExtra("schedule", true)
                .putExtra("times", "800-900-1-1;1000-1100-2-1;1200-1300-3-1");
        PreferenceActivity screen = Robolectric.buildActivity(PreferenceActivity.class, asked).setup().get();
        android.support.v7.widget.RecyclerView rows = screen.findViewById(R.id.listTime);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        ScheduleTest.choose(0);
        // Tapping choose-all twice leaves no day chosen, so save must not be clickable.
        tap(screen, R.id.btnChooseDayAll);
        tap(screen, R.id.btnChooseDayAll);
        assertFalse("no day chosen", screen.findViewById(R.id.editActionSave).isClickable());
        // While one time is being edited, tapping another row opens no new dialog, so the latest
        // dialog stays the same object.
        Object editOrDelete = latestDialog();
        rows.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("no second edit", editOrDelete, latestDialog());
    }

    @Test
    public void rowMenuCopiesOpensGroupClearsHistoryAndDeletes() throws Exception {
        noticesSeen();
        // Hal is in group 1; Ike has no group and one history row three minutes old.
        db("INSERT INTO `group` (id, group_name, description) VALUES (1, 'Work', '')",
                "INSERT INTO contact (phone_number, contact_name, group_id) VALUES ('+12015550131', 'Hal', 1), ('+12015550132', 'Ike', 0)",
                "INSERT INTO history (phone_number, regionCode, dateTime) VALUES ('+12015550132', 'US', '" + minutesAgo(3) + "')");
        start();
        // Rows are newest first: Ike, then Hal.
        menu(list(main.fragmentBlackList), 1, R.id.popupCopyNumber);
        // The copied number has no leading '+'.
        assertEquals("2015550131", ((ClipboardManager) app.getSystemService(ClipboardManager.class)).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.getString(R.string.alert_copy_number), ShadowToast.getTextOfLatestToast());

        // Row 1 is Hal, whose group 'Work' opens in the groups tab's dialog.
        menu(list(main.fragmentBlackList), 1, R.id.popupViewGroup);
        assertTrue(main.fragmentGroup.dialog.isShowing());
        assertEquals("Work", ((TextView) main.fragmentGroup.dialog.findViewById(R.id.name)).getText().toString());
        main.fragmentGroup.dialog.dismiss();

        // Clearing Ike's history empties both the table and the history tab's list.
        menu(list(main.fragmentBlackList), 0, R.id.popupClearHistory);
        assertTrue(rows("SELECT id FROM history").isEmpty());
        assertEquals(0, main.fragmentHistory.adapter.getCount());

        assertNotNull(entry("2015550132"));
        // Deleting the row also removes its blocking entry, leaving only Hal.
        menu(list(main.fragmentBlackList), 0, R.id.popupDelete);
        assertEquals("[+12015550131]", rows("SELECT phone_number FROM contact").toString());
        assertNull(entry("2015550132"));
        assertEquals(1, main.fragmentBlackList.adapter.getCount());
    }

    @Test
    public void autoDeleteEntryCarriesExpiryAndIsPurgedAtNextStart() throws Exception {
        noticesSeen();
        start();
        AlertDialog d = openAdd();
        type(d, R.id.phone, "2015550141");
        tap(d, R.id.chxBlacklist);
        type(d, R.id.edDeleteTime, "1");
        tap(d, R.id.chxAutoDelete);
        save(d);
        // deleteTime is stored in minutes and is the same value as the entry's "d".
        int deleteTime = Integer.parseInt(rows("SELECT deleteTime FROM contact").get(0));
        assertEquals(deleteTime, entry("2015550141").getInt("d"));
        menu(list(main.fragmentBlackList), 0, R.id.popupView);
        assertEquals(View.VISIBLE, d.findViewById(R.id.tvTimeDelete).getVisibility());
        d.dismiss();

        // Two minutes later the app starts again.
        db("UPDATE contact SET deleteTime = deleteTime - 2");
        // The typed expiry of 1 minute, less 2, is now in the past. With nowMin() at 1000, the
        // stored 1001 becomes 999, so the start purges the row, its entry and the list line.
        start();
        assertTrue(rows("SELECT id FROM contact").isEmpty());
        assertNull(entry("2015550141"));
        assertEquals(0, main.fragmentBlackList.adapter.getCount());
    }

    @Test
    public void freeVersionStopsAtThreeContactsAndTwoGroups() {
        noticesSeen();
        // Two contacts and two groups are already stored before the screen starts.
        db("INSERT INTO contact (phone_number, contact_name) VALUES ('+12015550151', ''), ('+12015550152', '')",
                "INSERT INTO `group` (group_name, description) VALUES ('G1', ''), ('G2', '')");
        start();
        AlertDialog d = openAdd();
        type(d, R.id.phone, "2015550153");
        // Staging two more would make four contacts, over the limit of three, so the save is
        // refused with a toast and the count stays 2.
        tap(d, R.id.btnAddContact);
        type(d, R.id.phone, "2015550154");
        tap(d, R.id.btnAddContact);
        save(d);
        assertEquals(main.getString(R.string.alert_demo_contact), ShadowToast.getTextOfLatestToast());
        assertEquals(2, rows("SELECT id FROM contact").size());

        // A single extra contact brings the total to exactly three, which is allowed.
        d = openAdd();
        type(d, R.id.phone, "2015550153");
        save(d);
        assertEquals(3, rows("SELECT id FROM contact").size());
        ShadowToast.reset();
        // At three contacts, the add button shows the toast instead of the dialog.
        openAdd();
        assertFalse(main.fragmentBlackList.dialog.isShowing());
        assertEquals(main.getString(R.string.alert_demo_contact), ShadowToast.getTextOfLatestToast());

        // The groups tab is already at its limit of two, so adding a group is refused the same
        // way.
        tab(0);
        main.fragmentGroup.getView().findViewById(R.id.btnAdd).performClick();
        idle();
        assertFalse(main.fragmentGroup.dialog.isShowing());
        assertEquals(main.getString(R.string.alert_demo_group), ShadowToast.getTextOfLatestToast());
    }
}
