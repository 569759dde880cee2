/*
 * Robolectric tests of the history tab. `history` rows are seeded with local timestamps from
 * `minutesAgo`, and the tab lists them one row per number per day. The tests check the titles, the
 * day labels, the row popup actions (details, copy, view contact or group, add contact, delete)
 * and the toolbar multi-delete. The shown rows are checked against what remains in SQLite.
 */
package com.dorsabex.callmanager;

import android.content.ClipboardManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The history tab, fed by the `history` rows the call service writes. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends MainScreenBase {

    /**
     * Text of one `TextView` inside a list row, such as the title or date label.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void blockedCallsListedPerNumberPerDayWithDetails() {
        noticesSeen();
        // There are five calls: one 25 days old, a GB number stored without '+', 0162 a day back,
        // and two calls from Ivy minutes ago.
        db("INSERT INTO contact (phone_number, contact_name) VALUES ('+12015550161', 'Ivy')",
                "INSERT INTO history (phone_number, regionCode, dateTime) VALUES"
                        + " ('+12015550163', 'US', '" + minutesAgo(25 * 1440) + "'), ('2079460018', 'GB', '" + minutesAgo(1442) + "'),"
                        + " ('+12015550162', 'US', '" + minutesAgo(1441) + "'), ('+12015550161', 'US', '" + minutesAgo(3) + "'),"
                        + " ('+12015550161', 'US', '" + minutesAgo(2) + "')");
        start();
        tab(2);
        ListView l = list(main.fragmentHistory);

        // The 25-day row is dropped, and Ivy's two calls merge into one row. That leaves 3 rows,
        // newest first: Ivy, 0162, then the GB number.
        assertEquals(3, l.getAdapter().getCount());
        // A number saved as a contact shows the contact name with the count of calls.
        assertEquals("Ivy (2)", text(row(l, 0), R.id.title));
        assertEquals(main.getString(R.string.today), text(row(l, 0), R.id.date));
        // With the US SIM, a US number is shown in national form. The GB number on row 2 is shown
        // in international form.
        assertEquals("(201) 555-0162", text(row(l, 1), R.id.title));
        assertEquals(main.getString(R.string.yesterday), text(row(l, 1), R.id.date));
        assertEquals("+44 20 7946 0018", text(row(l, 2), R.id.title));
        // At 1441 and 1442 minutes back, rows 1 and 2 normally fall on the same day, and the
        // second of them shows no date label.
        assertEquals(View.GONE, row(l, 2).findViewById(R.id.date).getVisibility());
        // Rows older than 20 days are dropped; numbers kept without '+' are stored in full form.
        assertEquals("[+442079460018, +12015550162, +12015550161, +12015550161]", rows("SELECT phone_number FROM history ORDER BY id").toString());

        menu(l, 0, R.id.popupDetails);
        AlertDialog details = (AlertDialog) latestDialog();
        // The details dialog lists Ivy's two calls one by one.
        assertEquals(2, details.getListView().getAdapter().getCount());
    }

    @Test
    public void rowActionsCopyViewAddDeleteAndMultiDelete() {
        noticesSeen();
        // Ivy is a contact in group Work. History holds 0162, two calls from Ivy and 0164, the
        // last being the newest.
        db("INSERT INTO `group` (id, group_name, description) VALUES (1, 'Work', '')",
                "INSERT INTO contact (phone_number, contact_name, group_id) VALUES ('+12015550161', 'Ivy', 1)",
                "INSERT INTO history (phone_number, regionCode, dateTime) VALUES ('+12015550162', 'US', '" + minutesAgo(4) + "'),"
                        + " ('+12015550161', 'US', '" + minutesAgo(3) + "'), ('+12015550161', 'US', '" + minutesAgo(2) + "'),"
                        + " ('+12015550164', 'US', '" + minutesAgo(1) + "')");
        start();
        tab(2);
        // Rows: 0164, Ivy (2), 0162.
        menu(list(main.fragmentHistory), 0, R.id.popupCopyNumber);
        // The copied text is the formatted number, not the stored +1 form.
        assertEquals("(201) 555-0164", ((ClipboardManager) app.getSystemService(ClipboardManager.class)).getPrimaryClip().getItemAt(0).getText().toString());

        // The view-contact action opens the contact dialog of the blacklist tab. It shows the
        // number without its +1 prefix.
        menu(list(main.fragmentHistory), 1, R.id.popupViewContact);
        AlertDialog contact = main.fragmentBlackList.dialog;
        assertTrue(contact.isShowing());
        assertEquals("2015550161", ((TextView) contact.findViewById(R.id.phone)).getText().toString());
        assertEquals("Ivy", ((TextView) contact.findViewById(R.id.name)).getText().toString());
        contact.dismiss();
        menu(list(main.fragmentHistory), 1, R.id.popupViewGroup);
        assertEquals("Work", ((TextView) main.fragmentGroup.dialog.findViewById(R.id.name)).getText().toString());
        main.fragmentGroup.dialog.dismiss();

        // For an unknown number, add contact reuses the same dialog, prefilled with 0162 in
        // national form.
        menu(list(main.fragmentHistory), 2, R.id.popupAddContact);
        assertEquals("2015550162", ((TextView) contact.findViewById(R.id.phone)).getText().toString());
        save(contact);
        assertEquals(1, rows("SELECT id FROM contact WHERE phone_number = '+12015550162'").size());
        // Saving writes the contact row and a prefs entry keyed by the national number with "-c".
        assertNotNull(prefs.getString("2015550162-c", null));

        // Deleting Ivy's row removes both of Ivy's history rows at once.
        menu(list(main.fragmentHistory), 1, R.id.popupDelete);
        assertTrue(rows("SELECT id FROM history WHERE phone_number = '+12015550161'").isEmpty());
        // The multi-delete takes the remaining row 0 (0164), leaving only 0162 in SQLite and in
        // the adapter.
        longPress(list(main.fragmentHistory), 0);
        click(list(main.fragmentHistory), 0);
        toolbar(R.id.actionDelete);
        assertEquals("[+12015550162]", rows("SELECT phone_number FROM history").toString());
        assertEquals(1, main.fragmentHistory.adapter.getCount());
    }
}
