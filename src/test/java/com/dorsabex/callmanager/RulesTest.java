/*
 * Checks the rules the main screens build on: how Contact normalises, formats and keys phone
 * numbers, how expired contacts leave both the contact table and their preference entries, how a
 * contact's stored entry is rebuilt from its own lists, its group and earlier counts, and how
 * History folds calls into one item per number per day. The inherited helpers db, rows, entry,
 * nowMin, app and prefs work on the same database and default preferences as the code under test.
 * Each test starts from the state homeCountry sets up.
 */
package com.dorsabex.callmanager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules behind the main screens: number forms and keys, expiry, group membership, history by day. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends MainScreenBase {

    @Before
    public void homeCountry() {
        // MainActivity keeps these as statics, so they are reset before each test; otherwise the
        // country code 44 set in the first test, or a group added in another, would carry into the
        // next.
        MainActivity.countryCode = 1;
        MainActivity.groups = new ArrayList<>();
        MainActivity.pattern = "M/d/yy";
        // SQLite is constructed only to open the database before the helpers insert rows; the
        // instance itself is dropped.
        new SQLite(app);
    }

    /**
     * Builds an active list setting with the given block type and exception flag, as attached to a
     * contact's or group's blacklist below.
     */
    static SettingCall setting(int blockType, boolean exception) {
        SettingCall s = new SettingCall();
        s.setActive(true);
        s.setBlockType(blockType);
        s.setEnableException(exception);
        return s;
    }

    @Test
    public void numbersNormaliseAndKeysDropHomeCodeAndLeadingZero() {
        // With home code 1 and no region, a local number gains +1. The true flag strips the home
        // code only, so a +44 number stays whole. Region GB reads the national 020 form as +44,
        // and a string too short to be a number just loses its punctuation: "1-2" gives "12".
        assertEquals("+12015550123", Contact.getPhone("(201) 555-0123", false, null));
        assertEquals("2015550123", Contact.getPhone("+1 201 555 0123", true, null));
        assertEquals("+442079460018", Contact.getPhone("+442079460018", true, null));
        assertEquals("+442079460018", Contact.getPhone("020 7946 0018", false, "GB"));
        assertEquals("12", Contact.getPhone("1-2", false, null));
        // Home-country numbers format in national form and others in international form.
        assertEquals("(201) 555-0123", Contact.getPhoneFormat("+12015550123", null));
        assertEquals("+44 20 7946 0018", Contact.getPhoneFormat("+442079460018", null));
        // Preference keys drop the +1 home code, and a leading zero is removed as well, as the
        // 0123456 case shows.
        assertEquals("2015550123", Contact.getPrefKey("+12015550123"));
        assertEquals("123456", Contact.getPrefKey("0123456"));
        // With home code 44 the same number, stripped of its home code, comes back in national
        // form with its trunk 0.
        MainActivity.countryCode = 44;
        assertEquals("02079460018", Contact.getPhone("+442079460018", true, null));
    }

    @Test
    public void expiredContactsArePurgedWithTheirEntryAndRewritesKeepTheExpiry() throws Exception {
        // The three rows expired a minute ago, expire in an hour, and carry -1, which the
        // assertions treat as no expiry.
        int now = nowMin();
        db("INSERT INTO contact (phone_number, blacklist, deleteTime) VALUES ('+12015550171', 1, " + (now - 1)
                + "), ('+12015550172', 1, " + (now + 60) + "), ('+12015550174', 1, -1)");
        // An entry, under its key plus -c, for a number that has no contact row.
        prefs.edit().putString("5550000-c", "{}").commit();

        // Rewriting rebuilds the entries from the contact table. The orphan entry goes, the expiry
        // is kept as d, and a -1 row gets no d. The already expired row still gets an entry,
        // because rewriting does not purge.
        Contact.reWriteSharedPreference(app, "US", true);
        assertNull(entry("5550000"));
        assertEquals(now + 60, entry("2015550172").getInt("d"));
        assertFalse(entry("2015550174").has("d"));
        assertNotNull(entry("2015550171"));

        // Purging removes only the row whose deleteTime has passed, along with its entry; the -1
        // row stays.
        Contact.deleteExpiredContact(app);
        assertEquals("[+12015550172, +12015550174]", rows("SELECT phone_number FROM contact ORDER BY id").toString());
        assertNull(entry("2015550171"));
        assertNotNull(entry("2015550172"));
    }

    @Test
    public void aSaveKeepsTheExceptionsCountedSoFar() throws Exception {
        prefs.edit().putString("2015550173-c", "{\"t\":1,\"exceptions\":\"2;0;1,5\"}").commit();
        Contact c = new Contact();
        c.setPhoneNumber("+12015550173");
        c.setBlackList();
        c.setSettingCallBlackList(setting(1, true));
        // Saving the same number copies the counts already stored in its entry rather than
        // resetting them.
        assertEquals("2;0;1,5", new JSONObject(c.convertCallToStr(app)).getString("exceptions"));
        // A number with no stored entry starts from zeroed counts.
        c.setPhoneNumber("+12015550175");
        assertEquals("0;0;0,0", new JSONObject(c.convertCallToStr(app)).getString("exceptions"));
    }

    @Test
    public void aGroupOverridesItsMembersListsSettingsAndRecording() throws Exception {
        Group g = new Group();
        g.setId(5);
        g.setBlackList();
        g.setRecording(true);
        g.setGroupSettingCallBlackList(setting(2, false));
        MainActivity.groups.add(g);
        // Both contacts are whitelisted themselves; the second names group 9, which is not in
        // MainActivity.groups.
        db("INSERT INTO contact (phone_number, whitelist, group_id) VALUES ('+12015550181', 1, 5), ('+12015550182', 1, 9)");

        // Loading links each contact to its Group object by id; a contact whose group id matches
        // no loaded group comes back with id 0.
        ArrayList<Contact> contacts = Contact.getContacts(null);
        Contact orphan = contacts.get(0), member = contacts.get(1);
        assertSame(g, member.getGroup());
        assertEquals(0, orphan.getGroupID());
        JSONObject e = new JSONObject(member.convertCallToStr(app));
        // For the member the group wins: list type 1 from the group's blacklist instead of the
        // contact's own whitelist (2, as the orphan shows), plus the group's block type and
        // recording flag.
        assertEquals(1, e.getInt("t"));
        assertEquals(2, e.getInt("block_type"));
        assertTrue(e.getBoolean("r"));
        assertEquals(2, new JSONObject(orphan.convertCallToStr(app)).getInt("t"));
        // The entry is built from the linked group at each call, so setting the group to norm
        // drops the member to type 0 with no block type.
        g.setNorm();
        e = new JSONObject(member.convertCallToStr(app));
        assertEquals(0, e.getInt("t"));
        assertFalse(e.has("block_type"));
    }

    @Test
    public void historyGroupsEachNumberPerDayNewestFirst() {
        // Five rows over two days: the GB number once on the first day and twice on the second,
        // the US number once each day. Ids run 1 to 5 in this order.
        db("INSERT INTO history (phone_number, regionCode, dateTime) VALUES ('2079460018', 'GB', '2024-03-01 08:00:00'),"
                + " ('+12015550191', 'US', '2024-03-01 09:00:00'), ('+12015550191', 'US', '2024-03-02 07:00:00'),"
                + " ('2079460018', 'GB', '2024-03-02 08:00:00'), ('2079460018', 'GB', '2024-03-02 09:30:00')");

        // -1 loads every row; the two GB calls on the later day fold into one item, giving four
        // items.
        ArrayList<History> h = History.getHistories(-1);
        assertEquals(4, h.size());
        // The folded item takes the id, region, date and time of its newest call (id 5 at 09:30)
        // and a count of 2.
        assertEquals(5, h.get(0).getId());
        assertEquals(2, h.get(0).count);
        assertEquals("GB", h.get(0).getRegionCode());
        assertEquals("03/02/2024", h.get(0).getDate());
        assertEquals("09:30", h.get(0).getTime());
        // first marks the first item of each day: item 0 opens the later day, item 2 the earlier
        // one.
        assertTrue(h.get(0).first);
        assertFalse(h.get(1).first);
        assertTrue(h.get(2).first);
        // The title is the GB number in international form with the count appended.
        assertEquals("+44 20 7946 0018", h.get(0).getTitle().replace(" (2)", ""));

        // A sixth row is added; asked with 5, the newest id already shown, the list returns just
        // that row, counted once.
        db("INSERT INTO history (phone_number, regionCode, dateTime) VALUES ('+12015550191', 'US', '2024-03-02 10:00:00')");
        ArrayList<History> more = History.getHistories(5);
        assertEquals(1, more.size());
        assertEquals(1, more.get(0).count);
    }
}
