/*
 * Robolectric tests of the groups tab. Each test seeds SQLite with `db` before `start`, switches
 * to tab 0 and drives the group dialog and the row popup menus. It then checks the `group` and
 * `contact` rows and the per-number prefs entry that follows a contact's group. The dialog is read
 * from `main.fragmentGroup.dialog`, and the same dialog is reused when a row is opened for
 * editing.
 */
package com.dorsabex.callmanager;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.RadioButton;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The groups tab. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest extends MainScreenBase {

    @Test
    public void createAndEditGroupAndItsContactsFollow() throws Exception {
        noticesSeen();
        prefs.edit().putBoolean("re", true).commit();
        db("INSERT INTO `group` (id, group_name, description, blacklist) VALUES (1, 'Work', '', 1)",
                "INSERT INTO contact (phone_number, contact_name, group_id) VALUES ('+12015550201', 'Jo', 1)");
        start();
        // Jo belongs to the blacklisted group Work, so before any edit Jo's entry already carries
        // t = 1.
        assertEquals(1, entry("2015550201").getInt("t"));
        tab(0);
        main.fragmentGroup.getView().findViewById(R.id.btnAdd).performClick();
        idle();
        AlertDialog d = main.fragmentGroup.dialog;
        // The save button stays disabled while the name field is empty.
        assertFalse(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        type(d, R.id.name, " work ");
        save(d);
        // " work " differs from the stored "Work" only by spaces and case, yet it is refused as an
        // existing name.
        assertEquals(main.getString(R.string.error_name_exist), error(d, R.id.name));
        type(d, R.id.name, "Friends");
        type(d, R.id.description, "close ones");
        tap(d, R.id.chxWhitelist);
        tap(d, R.id.chxRecording);
        save(d);
        // The columns are name, description, whitelist, blacklist and recording. Ticking whitelist
        // leaves blacklist at 0.
        assertEquals("[Friends|close ones|1|0|1]", rows("SELECT group_name, description, whitelist, blacklist, recording FROM `group` WHERE id = 2").toString());
        // The new group takes position 0, above Work, so Work is at position 1 in the menus below.
        assertEquals("Friends", ((Group) main.fragmentGroup.adapter.getItem(0)).getGroupName());

        // Edit Work: a cancelled advanced choice is dropped; then whitelist with advanced settings, and its member's entry follows.
        menu(list(main.fragmentGroup), 1, R.id.popupView);
        tap(d, R.id.rdBlockAdvanceCall);
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        menu(list(main.fragmentGroup), 1, R.id.popupView);
        assertEquals("Work", ((TextView) d.findViewById(R.id.name)).getText().toString());
        assertTrue(((RadioButton) d.findViewById(R.id.rdBlockNormCall)).isChecked());
        tap(d, R.id.chxWhitelist);
        tap(d, R.id.rdBlockAdvanceCall);
        tap(d, R.id.btnAdvanceCall);
        // Choosing advanced settings starts another activity. Its result is answered by hand with
        // blockType 2 and no schedule or exception.
        Intent asked = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putExtra("times", "").putExtra("blockType", 2).putExtra("schedule", false).putExtra("enableException", false));
        save(d);
        // `rows` joins columns with '|', and `split` takes a regex, so the bar is escaped.
        String[] row = rows("SELECT whitelist, blacklist, group_setting_call_whitelist FROM `group` WHERE id = 1").get(0).split("\\|");
        assertEquals("1", row[0]);
        assertEquals("0", row[1]);
        // The advanced result is stored as JSON in `group_setting_call_whitelist`, with
        // `blockType` 2 saved as `block_type` 2.
        assertEquals(2, new JSONObject(row[2]).getInt("block_type"));
        JSONObject e = entry("2015550201");
        // Moving Work to whitelist changes the member's t from 1 to 2, and the advanced block type
        // is copied into the entry.
        assertEquals(2, e.getInt("t"));
        assertEquals(2, e.getInt("block_type"));
    }

    @Test
    public void deleteGroupWithOrWithoutContactsAndMultiDelete() throws Exception {
        noticesSeen();
        // Work (not blacklisted) has two members, Home (blacklisted) has one, Gym has none, and
        // 0212 has group_id 0.
        db("INSERT INTO `group` (id, group_name, description, blacklist) VALUES (1, 'Work', '', 0), (2, 'Home', '', 1), (3, 'Gym', '', 0)",
                "INSERT INTO contact (phone_number, contact_name, group_id) VALUES ('+12015550211', 'w1', 1), ('+12015550212', 'none', 0),"
                        + " ('+12015550213', 'w2', 1), ('+12015550214', 'h1', 2)");
        start();
        tab(0);
        // Groups are listed newest first: Gym, Home, Work.
        menu(list(main.fragmentGroup), 2, R.id.popupDelete);
        AlertDialog ask = (AlertDialog) latestDialog();
        // The confirmation text carries Work's member count, 2.
        assertEquals(main.getString(R.string.alert_delete_group, 2), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        save(ask);
        // Confirming deletes Work's two contacts along with it, and their prefs entries go too.
        // The ungrouped 0212 and Home's 0214 stay.
        assertEquals("[+12015550212, +12015550214]", rows("SELECT phone_number FROM contact ORDER BY id").toString());
        assertNull(entry("2015550211"));
        assertNull(entry("2015550213"));
        assertNotNull(entry("2015550212"));
        assertEquals(2, main.fragmentBlackList.adapter.getCount());

        // Gym and Home remain, so Home is at position 1. Its member is blacklisted (t = 1) before
        // the delete.
        assertEquals(1, entry("2015550214").getInt("t"));
        menu(list(main.fragmentGroup), 1, R.id.popupDelete);
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("[0]", rows("SELECT group_id FROM contact WHERE phone_number = '+12015550214'").toString());
        // The negative button deletes Home but keeps its contact: group_id becomes 0 and the
        // entry's t becomes 0.
        assertEquals(0, entry("2015550214").getInt("t"));

        // Only Gym is left. A long press and click on row 0, then the toolbar delete confirmed,
        // empties the `group` table.
        longPress(list(main.fragmentGroup), 0);
        click(list(main.fragmentGroup), 0);
        toolbar(R.id.actionDelete);
        save((AlertDialog) latestDialog());
        assertTrue(rows("SELECT id FROM `group`").isEmpty());
        assertEquals(0, main.fragmentGroup.adapter.getCount());
        // Contacts already detached from their groups (0212, 0214) survive the group deletions.
        assertEquals(2, rows("SELECT id FROM contact").size());
    }
}
