/*
 * Robolectric tests that drive MainActivity as a user would, through helpers inherited from
 * MainScreenBase. Each test seeds preferences, the database or the telephony shadow before
 * start(), because the activity reads them when it is created. They check four things: the
 * first-launch flow, the calling-code chooser shown when the SIM has no country, search kept
 * separately for each tab, and selection mode in the black list. Besides the activity, the tests
 * read the static MainActivity.countryCode and the shared preferences in prefs.
 */
package com.dorsabex.callmanager;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsabex.callmanager.setting.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, the calling code chosen by hand, search per tab, selection mode. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends MainScreenBase {

    @Test
    public void startShowsTabsNoticesAndStartsCallService() throws Exception {
        // Storage permission is denied so that the launch has to ask for permissions; the request
        // is answered at the end of this test.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A passcode set in an earlier session puts the lock screen first.
        app.getSharedPreferences("security", 0).edit().putString("passcode", SettingsActivity.generateMD5("1234")).commit();
        // sendBroadcastSync delivers to registered receivers before it returns, so the passcode
        // change is handled before the activity is created.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("changePasscode").putExtra("type", "set"));
        start();
        shadowOf(main).getNextStartedActivity();   // the system's permission prompt
        // The lock screen has to be the second activity started, right after the permission prompt
        // taken off the queue above.
        assertEquals(LockActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        TabLayout tabs = main.findViewById(R.id.tabs);
        // Position 1 is the tab selected at launch; searchFiltersTheCurrentTabOnly reaches
        // fragmentBlackList through tab(1).
        assertEquals(4, tabs.getTabCount());
        assertEquals(1, tabs.getSelectedTabPosition());
        // Each tab uses a custom view whose title TextView carries the label, so the text is read
        // from there and not from the Tab itself.
        assertEquals(main.getString(R.string.log), ((TextView) tabs.getTabAt(2).getCustomView().findViewById(R.id.title)).getText().toString());
        assertTrue(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_upgrade).isVisible());
        // The SIM country picks the calling code.
        assertEquals(1, MainActivity.countryCode);
        // The derived code (1) and its region ("US") are both expected, and the region is
        // persisted under regionCode.
        assertEquals("US", prefs.getString("regionCode", null));
        // The call service and its 30-minute alarm.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(CallService.class.getName(), service.getComponent().getClassName());
        // The first alarm scheduled after launch is the repeating one: 30 * 60 * 1000 = 1,800,000
        // ms, RTC_WAKEUP, and its PendingIntent carries alarm=true.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(30 * 60 * 1000L, alarm.getIntervalMs());
        assertTrue(shadowOf(alarm.operation).getSavedIntent().getBooleanExtra("alarm", false));
        // First-run notices: support, then the demo limits.
        AlertDialog notice = (AlertDialog) latestDialog();
        assertEquals(main.getString(R.string.support_warning), ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        // idle() after each button lets the activity post the next notice before it is read as the
        // latest dialog.
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog demo = (AlertDialog) latestDialog();
        assertTrue(((TextView) demo.findViewById(android.R.id.message)).getText().toString().startsWith(main.getString(R.string.limitations_demo)));
        demo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming each notice stores its own flag, and the demo notice only appears after the
        // support notice is dismissed.
        assertTrue(prefs.getBoolean("supportWarning", false) && prefs.getBoolean("demoWarning", false));
        // The permission prompt asks for both; a denial closes the app.
        assertEquals(10, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(2, shadowOf(main).getLastRequestedPermission().requestedPermissions.length);
        // Only the first of the two results is a denial, and that alone is enough to finish the
        // activity.
        main.onRequestPermissionsResult(10, shadowOf(main).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertTrue(main.isFinishing());
    }

    @Test
    public void unknownSimCountryAsksForTheCallingCode() {
        // An empty ISO means no country can be derived from the SIM, which is what brings up the
        // chooser.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("");
        noticesSeen();
        // The contact is stored in international UK form so the final check can show that choosing
        // +44 switches it to national form.
        db("INSERT INTO contact (phone_number, contact_name) VALUES ('+442079460018', '')");
        start();

        Dialog chooser = null;
        // Other dialogs may also be shown, so the chooser is found by its calling-code list and
        // not taken as the latest dialog.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.findViewById(R.id.listCallingCode) != null) chooser = d;
        assertNotNull(chooser);
        // The call service is not started while the calling code is still unknown.
        assertNull(shadowOf(app).getNextStartedService());
        // The filter "gb" narrows the list to a single entry, written as "(+44)GB".
        type(chooser, R.id.filterCallingCode, "gb");
        ListView codes = chooser.findViewById(R.id.listCallingCode);
        assertEquals(1, codes.getAdapter().getCount());
        assertEquals("(+44)GB", codes.getAdapter().getItem(0));
        // Without a measure and layout pass the ListView has no child views, and getChildAt(0)
        // would give nothing to click.
        codes.measure(0, 0);
        codes.layout(0, 0, 480, 400);
        codes.performItemClick(codes.getChildAt(0), 0, 0);
        idle();

        // The click writes the chosen code into the static field and closes the chooser.
        assertEquals(44, MainActivity.countryCode);
        assertFalse(chooser.isShowing());
        // Numbers of the chosen country now show in national form.
        assertEquals("020 7946 0018", ((TextView) row(list(main.fragmentBlackList), 0).findViewById(R.id.phone)).getText().toString());
    }

    @Test
    public void searchFiltersTheCurrentTabOnly() {
        noticesSeen();
        // Alice is in group 1 and Bob and Carol have group 0. The history holds Alice's number and
        // a number with no contact, 5 and 4 minutes old.
        db("INSERT INTO `group` (id, group_name, description) VALUES (1, 'Work', ''), (2, 'Family', '')",
                "INSERT INTO contact (phone_number, contact_name, description, group_id) VALUES"
                        + " ('+12015550101', 'Alice', '', 1), ('+12015550102', 'Bob', 'plumber', 0), ('+442079460018', 'Carol', '', 0)",
                "INSERT INTO history (phone_number, regionCode, dateTime) VALUES ('+12015550101', 'US', '" + minutesAgo(5)
                        + "'), ('+12015550199', 'US', '" + minutesAgo(4) + "')");
        start();
        TextView search = main.findViewById(R.id.search);

        // Tab 2 is the call history. "0199" matches only the number that has no contact, while
        // "ali" finds Alice's history row by the contact's name.
        tab(2);
        search.setText("0199");
        assertEquals(1, main.fragmentHistory.adapter.getCount());
        assertEquals("+12015550199", main.fragmentHistory.adapter.getItem(0).getPhoneNumber());
        search.setText("ali");
        assertEquals("+12015550101", main.fragmentHistory.adapter.getItem(0).getPhoneNumber());

        // On a tab switch the field is emptied and the hint changes to the group search.
        tab(0);
        assertEquals("", search.getText().toString());
        assertEquals(main.getString(R.string.hint_search_group), search.getHint().toString());
        search.setText("fam");
        assertEquals(1, main.fragmentGroup.adapter.getCount());
        assertEquals("Family", ((Group) main.fragmentGroup.adapter.getItem(0)).getGroupName());

        tab(1);
        // "0102" matches Bob's number and "plumb" matches his description, so both searches leave
        // only Bob.
        search.setText("0102");
        assertEquals("Bob", main.fragmentBlackList.adapter.getItem(0).getName());
        assertEquals(1, main.fragmentBlackList.adapter.getCount());
        search.setText("plumb");
        assertEquals(1, main.fragmentBlackList.adapter.getCount());

        // Each tab keeps its own query and gets it back when it is selected again.
        tab(0);
        assertEquals("fam", search.getText().toString());
        tab(1);
        assertEquals("plumb", search.getText().toString());
        // The search has lost focus; clear still works.
        tap(main, R.id.btnClear);
        // After clearing, all three contacts come back.
        assertEquals(3, main.fragmentBlackList.adapter.getCount());
        // A contact deleted from the filtered list is the one gone once the search is cleared.
        search.setText("bob");
        // Bob is row 0 only while "bob" filters the list, so the delete has to act on the filtered
        // row and not on position 0 of the full list.
        menu(list(main.fragmentBlackList), 0, R.id.popupDelete);
        search.setText("");
        assertEquals(2, main.fragmentBlackList.adapter.getCount());
        assertEquals("Carol", main.fragmentBlackList.adapter.getItem(0).getName());
    }

    @Test
    public void selectionModeCountsSelectsAllAndDeletesTheChosen() throws Exception {
        // Three contacts with numbers ending 111, 112 and 113, loaded as black-list rows 0 to 2.
        noticesSeen();
        db("INSERT INTO contact (phone_number, contact_name) VALUES ('+12015550111', 'A'), ('+12015550112', 'B'), ('+12015550113', 'C')");
        start();
        ListView l = list(main.fragmentBlackList);
        CheckBox count = main.findViewById(R.id.chx);

        // A long press opens selection mode with nothing selected yet, so the counter still reads
        // "0".
        longPress(l, 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.editing).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tool).getVisibility());
        assertEquals("0", count.getText().toString());
        click(l, 0);
        click(l, 2);
        assertEquals("2", count.getText().toString());
        // The action bar appears once at least one row is selected.
        assertEquals(View.VISIBLE, main.findViewById(R.id.action).getVisibility());
        // The checkbox toggles select-all: the first tap gives 3 and the second gives 0, which
        // hides the actions again.
        toolbar(R.id.chx);
        assertEquals("3", count.getText().toString());
        toolbar(R.id.chx);
        assertEquals("0", count.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.action).getVisibility());
        click(list(main.fragmentBlackList), 0);
        click(list(main.fragmentBlackList), 2);
        // Rows 0 and 2 (numbers ending 111 and 113) are deleted, which leaves only 112 in the
        // table and in the entries that entry() looks up.
        toolbar(R.id.actionDelete);

        assertEquals("[+12015550112]", rows("SELECT phone_number FROM contact").toString());
        assertNull(entry("2015550113"));
        assertNull(entry("2015550111"));
        assertNotNull(entry("2015550112"));
        assertEquals(View.GONE, main.findViewById(R.id.editing).getVisibility());
        // Back leaves selection mode too.
        longPress(list(main.fragmentBlackList), 0);
        // Back also leaves selection mode, and the normal toolbar shows again.
        main.onBackPressed();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tool).getVisibility());
    }
}
