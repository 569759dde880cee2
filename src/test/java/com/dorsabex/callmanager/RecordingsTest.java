/*
 * Robolectric tests of the Recordings tab (FragmentRecording) inside the running MainActivity.
 * record() seeds each case with a real file and a recorder row saved through Recorder. open()
 * launches the app, selects tab 3 and waits for the list. Loading, copying, moving, zipping and
 * deleting finish on worker threads, so waitFor polls in real time while it advances the main
 * looper. The tests cover the list layout, playback, notes and details, sharing, copying, moving
 * and deleting. They then cover the move of old recordings after the recording folder changes in
 * settings, and finally filtering and FileFunction's naming rules.
 */
package com.dorsabex.callmanager;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorsabex.callmanager.media.EqualizerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Recordings tab (and the move of old recordings to a new folder) run from the running app, on `recorder` rows and files
 * as the call recorder leaves them; then the tab's rules (filtering, file naming).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class RecordingsTest extends MainScreenBase {
    /**
     * Set by open() to the activity's recording fragment, which the helpers below read.
     */
    private FragmentRecording frag;
    /**
     * External-storage CallRecords folder, created before each test, where most recordings are
     * written.
     */
    private File folder;

    @Before
    public void setUp() {
        noticesSeen();
        folder = new File(Environment.getExternalStorageDirectory(), "CallRecords");
        folder.mkdirs();
    }

    // ---------- the phone: recordings, screen, time ----------

    /** A finished call recording: its file and the `recorder` row the recorder writes through Recorder. */
    private Recorder record(File dir, String name, String phone, int type, long dateTime, String note) throws IOException {
        // Each recording is a 3072-byte file registered with the shadow player as 65000 ms long
        // with a 50 ms preparation, while the saved row says 10 seconds. Playback later corrects
        // that stored duration.
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[3072]);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(65000, 50));
        Recorder recorder = new Recorder();
        recorder.setPhoneNumber(phone);
        recorder.setRegionCode("US");
        recorder.setDateTime(dateTime);
        recorder.setCreatedTime(dateTime);
        recorder.setPath(file.getPath());
        // The extension is the text after the last dot, so "a.mp3" gives "mp3".
        recorder.setExtension(name.substring(name.lastIndexOf('.') + 1));
        recorder.setType(type);
        recorder.setDuration(10);
        recorder.setFileSize(3072);
        recorder.setNote(note);
        // SQLite is opened before saveRecording and closed after it, and value() follows the same
        // pattern around its query.
        new SQLite(app);
        assertTrue(recorder.saveRecording());
        SQLite.close();
        return recorder;
    }

    /**
     * Returns the given hour, at minute 0, on the day daysAgo before today, with seconds and
     * milliseconds taken from now. For example, at(1, 12) is yesterday around noon.
     */
    private static long at(int daysAgo, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        return c.getTimeInMillis();
    }

    /** Starts the app as the launcher does and shows the Recordings tab once its list has loaded. */
    private void open() {
        start();
        frag = main.fragmentRecording;
        // Tab 3 is the recordings tab. The list and its click listener are set only once loading
        // finishes, so the test waits for both and then lets 500 ms more pass.
        tab(3);
        waitFor(() -> frag.list != null && frag.list.getOnItemClickListener() != null);
        runFor(500);
    }

    private void runFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the main thread and the app's worker threads run until the condition holds. */
    private void waitFor(BooleanSupplier condition) {
        // The deadline is 15 seconds of real time. Each round moves the looper 20 ms and then
        // sleeps 5 ms so that worker threads can make progress.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            runFor(20);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private View row(int index) {
        // Position 0 of the list is the search form, so recording index i sits at list position i
        // + 1.
        return MainScreenBase.row(frag.list, index + 1);
    }

    private void tapRow(int index) {
        frag.list.performItemClick(row(index), index + 1, index + 1);
        runFor(100);
    }

    /** Opens the row's ⋮ menu and taps one of its items. */
    private void rowMenu(int index, int item) {
        // The row's settings button opens the activity's popupWindow, and the item is tapped in
        // its content view.
        row(index).findViewById(R.id.setting).performClick();
        main.popupWindow.getContentView().findViewById(item).performClick();
        runFor(100);
    }

    /** Long-press on the first row, then taps the given rows into the selection. */
    private void select(int... indexes) {
        // Every index, the first one included, is tapped after the long press, which only opens
        // selection mode.
        frag.list.getOnItemLongClickListener().onItemLongClick(frag.list, row(indexes[0]), indexes[0] + 1, 0);
        runFor(100);
        for (int i : indexes) tapRow(i);
    }

    /** The toolbar's "more" menu in selection mode. */
    private void more(int item) {
        main.findViewById(R.id.actionMore).performClick();
        // The toolbar button fills popupMenuAction, and the item is then run by its id.
        main.popupMenuAction.getMenu().performIdentifierAction(item, 0);
        runFor(100);
    }

    private AlertDialog dialog() {
        // The looper runs 100 ms first so that a dialog posted by the last action is shown before
        // the latest one is read.
        runFor(100);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void touch(View v, int action) {
        // A single event at (0, 0) is dispatched straight to the view.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /** In the folder chooser on screen: opens a folder shown in the list. */
    private void openFolder(AlertDialog chooser, String name) {
        ListView list = chooser.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Adapter items are File objects and may be null; null entries are skipped. A name
            // that is never found fails the test.
            File f = (File) list.getAdapter().getItem(i);
            if (f != null && f.getName().equals(name)) {
                list.performItemClick(null, i, i);
                runFor(300);
                return;
            }
        }
        fail("no folder " + name);
    }

    /** The chooser's positive button decides on the finger's lift. */
    private void choose(AlertDialog chooser) {
        touch(chooser.getButton(AlertDialog.BUTTON_POSITIVE), MotionEvent.ACTION_UP);
        runFor(100);
    }

    private String value(String sql, String... args) {
        new SQLite(app);
        try (Cursor c = SQLite.link.rawQuery(sql, args)) {
            // Gives the first column of the first row, or null when the query returns no rows; for
            // example, pathOf gives null once a row is deleted.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            SQLite.close();
        }
    }

    private String pathOf(Recorder r) {
        return value("SELECT path FROM recorder WHERE id=?", "" + r.getId());
    }

    /** The app picked by the user in the share sheet gets the chooser's inner intent. */
    private Intent sent() {
        Intent chooser = null, next;
        // All started activities are drained and the last ACTION_CHOOSER is kept, so an earlier
        // share is not read by mistake.
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            if (Intent.ACTION_CHOOSER.equals(next.getAction())) chooser = next;
        }
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private ArrayList<String> shown() {
        ArrayList<String> titles = new ArrayList<>();
        // The file name is the part of the path after the last '/', listed in the fragment's
        // display order.
        for (Recorder r : frag.recorders) titles.add(r.getPath().substring(r.getPath().lastIndexOf('/') + 1));
        return titles;
    }

    // ---------- the tab ----------

    @Test
    public void listGroupedByDayAndReloadedWhenARecordingIsSaved() throws Exception {
        // Two recordings today (8:00 and 12:00), one yesterday and one five days ago.
        record(folder, "morning.mp3", "+12025550101", 1, at(0, 8), "");
        record(folder, "noon.mp3", "+12025550102", 2, at(0, 12), "budget");
        record(folder, "yesterday.mp3", "+12025550103", 1, at(1, 12), "");
        Recorder old = record(folder, "old.mp3", "+12025550104", 2, at(5, 12), "");
        open();

        // Newest comes first. Only the first row of each day shows the day header: "today", then
        // hidden for the second row, then "yesterday", then the recording's own date.
        assertEquals(Arrays.asList("noon.mp3", "morning.mp3", "yesterday.mp3", "old.mp3"), shown());
        assertEquals(app.getString(R.string.today), ((TextView) row(0).findViewById(R.id.date)).getText().toString());
        assertEquals(View.GONE, row(1).findViewById(R.id.date).getVisibility());
        assertEquals(app.getString(R.string.yesterday), ((TextView) row(2).findViewById(R.id.date)).getText().toString());
        assertEquals(frag.recorders.get(3).getDate(), ((TextView) row(3).findViewById(R.id.date)).getText().toString());
        assertEquals("budget", ((TextView) row(0).findViewById(R.id.note)).getText().toString());
        // The stored 10-second duration is shown as "00:10".
        assertEquals("00:10", ((TextView) row(0).findViewById(R.id.duration)).getText().toString());
        assertEquals(old.getId(), frag.recorders.get(3).getId());

        record(folder, "new.mp3", "+12025550105", 1, System.currentTimeMillis(), "");
        // The reload broadcast makes the tab query again, and the new recording, saved now,
        // becomes the first row.
        app.sendBroadcast(new Intent("com.dorsabex.callmanager.reloadRecording"));
        waitFor(() -> frag.recorders.size() == 5);
        assertEquals("new.mp3", shown().get(0));
    }

    @Test
    public void playPauseSeekNextPrevAndDurationCorrected() throws Exception {
        record(folder, "a.mp3", "+12025550101", 1, at(0, 9), "");
        record(folder, "b.mp3", "+12025550102", 2, at(0, 8), "");
        open();
        Recorder a = frag.recorders.get(0);
        SeekBar seekBar = main.findViewById(R.id.seekBar);
        ImageButton play = main.findViewById(R.id.play);

        // A click on the search form at position 0 does not start playback.
        frag.list.performItemClick(frag.list.getChildAt(0), 0, 0);   // the search form above the list
        assertNull(FragmentRecording.recordingPlaying);

        tapRow(0);
        // State 2 means playing. Playback sets the seek bar maximum to the player's 65000 ms and
        // rewrites the stored duration from 10 to 65 seconds, shown as "01:05".
        assertEquals(2, a.getState());
        assertEquals(65000, seekBar.getMax());
        assertEquals("65", value("SELECT duration FROM recorder WHERE id=?", "" + a.getId()));
        assertEquals("01:05", ((TextView) row(0).findViewById(R.id.duration)).getText().toString());
        EqualizerView bars = (EqualizerView) row(0).findViewById(R.id.mini_equalizer);
        assertTrue(bars.isAnimating());
        // After the 50 ms preparation, 1300 ms of play has moved the bar at least 1000 ms.
        runFor(1300);
        assertTrue(seekBar.getProgress() >= 1000);

        play.performClick();
        // Pausing sets state 1 and stops the row's equalizer animation.
        assertEquals(1, a.getState());
        assertTrue(bars.pause && !bars.isAnimating());
        seekBar.setProgress(30000);
        // The seek listener is called directly, as a finished drag would call it, so playback
        // resumes at or past 30000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        play.performClick();
        runFor(500);
        assertEquals(2, a.getState());
        assertTrue(seekBar.getProgress() >= 30000);

        // Next moves playback to the second recording and resets the first to state 0. Prev brings
        // it back.
        main.findViewById(R.id.next).performClick();
        runFor(200);
        assertEquals(frag.recorders.get(1), FragmentRecording.recordingPlaying);
        assertEquals(2, FragmentRecording.recordingPlaying.getState());
        assertEquals(0, a.getState());
        main.findViewById(R.id.prev).performClick();
        runFor(200);
        assertEquals(a, FragmentRecording.recordingPlaying);
        // Running 66000 ms goes past the 65000 ms track, so playback completes, the state returns
        // to 1 and the bar goes back to 0.
        runFor(66000);
        assertEquals(1, a.getState());
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void noteAndDetailsWithTheContactsGroup() throws Exception {
        // Ann is in group 2 ("Home"), which the details screen later renames.
        db("INSERT INTO `group` (id, group_name, description) VALUES (1, 'Gym', ''), (2, 'Home', ''), (3, 'Work', '')",
                "INSERT INTO contact (phone_number, contact_name, group_id) VALUES ('+12025550101', 'Ann', 2)");
        Recorder a = record(folder, "a.mp3", "+12025550101", 1, at(0, 9), "");
        open();

        rowMenu(0, R.id.note);
        ((EditText) dialog().findViewById(R.id.input)).setText("call back Monday");
        // The note is saved to the row's database record and shown on the list row.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runFor(100);
        assertEquals("call back Monday", value("SELECT note FROM recorder WHERE id=?", "" + a.getId()));
        assertEquals("call back Monday", ((TextView) row(0).findViewById(R.id.note)).getText().toString());

        rowMenu(0, R.id.popupDetails);
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals(folder.getPath(), ((TextView) details.findViewById(R.id.path)).getText().toString());
        assertEquals("a.mp3", ((TextView) details.findViewById(R.id.name)).getText().toString());
        assertEquals("mp3", ((TextView) details.findViewById(R.id.extension)).getText().toString());
        // The details screen shows the note with non-breaking spaces in place of spaces.
        assertEquals("call\u00A0back\u00A0Monday", ((TextView) details.findViewById(R.id.noteD)).getText().toString());
        // The 3072-byte file is shown as "3 KB", because 3072 / 1024 = 3.
        assertEquals("3 KB", ((TextView) details.findViewById(R.id.size)).getText().toString());

        // The group link opens a popup whose "view" item opens the group editor, and saving
        // renames group 2 from Home to Family.
        details.findViewById(R.id.group).performClick();   // the contact's group, then "view"
        shadowOf(app).getLatestPopupWindow().getContentView().findViewWithTag("view").performClick();
        type(main.fragmentGroup.dialog, R.id.name, "Family");
        save(main.fragmentGroup.dialog);
        assertEquals("[Gym, Family, Work]", rows("SELECT group_name FROM `group` ORDER BY id").toString());
    }

    @Test
    public void sendOneSendSelectedAndCompressSelected() throws Exception {
        // The file in the app's private folder is the newer recording, so it is row 0.
        record(app.getFilesDir(), "private.amr", "+12025550101", 1, at(0, 9), "");
        record(folder, "public.mp3", "+12025550102", 2, at(0, 8), "");
        open();

        rowMenu(0, R.id.popupSendFile);
        Intent one = sent();
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals("audio/amr", one.getType());
        // Even a private file is shared as a content URI with a read grant, typed from its amr
        // extension.
        Uri stream = one.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.samplevendor.callmanager.fileprovider", stream.getAuthority());
        assertTrue((one.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        select(0, 1);
        more(R.id.sendFile);
        // Two selected rows are sent with ACTION_SEND_MULTIPLE, each stream as a content URI.
        Intent several = sent();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        List<Uri> streams = several.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("content", streams.get(0).getScheme());
        assertEquals("content", streams.get(1).getScheme());
        assertTrue((several.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        select(0, 1);
        more(R.id.compress);
        AlertDialog chooser = dialog();
        openFolder(chooser, "CallRecords");
        choose(chooser);
        // The zip is written on a worker thread. The share starts only after it is done, so the
        // wait covers both the file and the started activity.
        waitFor(() -> {
            File[] zips = folder.listFiles((d, n) -> n.endsWith(".zip"));
            return zips.length == 1 && shadowOf(main).peekNextStartedActivity() != null;
        });
        Intent zip = sent();
        assertEquals("application/zip", zip.getType());
        File zipFile = folder.listFiles((d, n) -> n.endsWith(".zip"))[0];
        assertEquals(FileProvider.getUriForFile(app, "com.samplevendor.callmanager.fileprovider", zipFile), zip.getParcelableExtra(Intent.EXTRA_STREAM));
        // The archive holds both recordings under their file names, including the one from the
        // private folder.
        try (ZipFile entries = new ZipFile(zipFile)) {
            assertEquals(2, entries.size());
            assertTrue(entries.getEntry("private.amr") != null && entries.getEntry("public.mp3") != null);
        }
    }

    @Test
    public void copyOneUnderANewNameAndCopySelected() throws Exception {
        File backup = new File(Environment.getExternalStorageDirectory(), "Backup");
        backup.mkdirs();
        record(folder, "a.mp3", "+12025550101", 1, at(0, 9), "");
        record(folder, "b.mp3", "+12025550102", 2, at(0, 8), "");
        open();

        rowMenu(0, R.id.popupCopy);
        AlertDialog chooser = dialog();
        openFolder(chooser, "Backup");
        choose(chooser);
        // After a single copy, the name dialog asks for the new name, and the original extension
        // is kept ("meeting" becomes meeting.mp3).
        AlertDialog name = dialog();
        ((EditText) name.findViewById(R.id.folderName)).setText("meeting");
        touch(name.getButton(AlertDialog.BUTTON_POSITIVE), MotionEvent.ACTION_DOWN);
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File copy = new File(backup, "meeting.mp3");
        waitFor(() -> copy.length() == 3072);
        // Copying leaves the source in place.
        assertTrue(new File(folder, "a.mp3").exists());

        select(0, 1);
        more(R.id.copy);
        chooser = dialog();
        openFolder(chooser, "Backup");
        choose(chooser);
        waitFor(() -> new File(backup, "a.mp3").length() == 3072 && new File(backup, "b.mp3").length() == 3072);
        // A copy of several files keeps their names, and the list still points at the originals.
        assertEquals(new File(folder, "b.mp3").getPath(), frag.recorders.get(1).getPath());
    }

    @Test
    public void moveSelectedIntoANewFolderAndOneIntoThePrivateFolder() throws Exception {
        Recorder a = record(folder, "a.mp3", "+12025550101", 1, at(0, 9), "");
        Recorder b = record(folder, "b.mp3", "+12025550102", 2, at(0, 8), "");
        open();

        select(0, 1);
        more(R.id.move);
        AlertDialog chooser = dialog();
        // The title button opens a dialog that creates a folder under the folder being browsed;
        // the chooser then opens it and confirms.
        chooser.findViewById(R.id.titleBtn).performClick();
        AlertDialog create = dialog();
        ((EditText) create.findViewById(R.id.folderName)).setText("Calls 2024");
        touch(create.getButton(AlertDialog.BUTTON_POSITIVE), MotionEvent.ACTION_UP);
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runFor(300);
        openFolder(chooser, "Calls 2024");
        choose(chooser);
        File moved = new File(Environment.getExternalStorageDirectory(), "Calls 2024");
        // The move updates each row's path in the database and removes the source file.
        waitFor(() -> new File(moved, "b.mp3").getPath().equals(pathOf(b)));
        assertEquals(new File(moved, "a.mp3").getPath(), pathOf(a));
        assertFalse(new File(folder, "a.mp3").exists());

        rowMenu(0, R.id.popupMove);
        chooser = dialog();
        ((CheckBox) chooser.findViewById(R.id.chxPrivatePath)).setChecked(true);
        choose(chooser);
        File inPrivate = new File(app.getFilesDir(), "a.mp3");
        waitFor(() -> inPrivate.getPath().equals(pathOf(a)));
        assertTrue(inPrivate.exists() && !new File(moved, "a.mp3").exists());
    }

    @Test
    public void deleteOneThenTheSelected() throws Exception {
        // a.mp3 is the newest recording and so is row 0, the one deleted first after confirmation.
        Recorder a = record(folder, "a.mp3", "+12025550101", 1, at(0, 9), "");
        record(folder, "b.mp3", "+12025550102", 2, at(0, 8), "");
        record(folder, "c.mp3", "+12025550103", 1, at(1, 8), "");
        open();

        rowMenu(0, R.id.popupDelete);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runFor(100);
        assertFalse(new File(folder, "a.mp3").exists());
        assertNull(pathOf(a));
        assertEquals(Arrays.asList("b.mp3", "c.mp3"), shown());

        select(0, 1);
        main.findViewById(R.id.actionDelete).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting several rows finishes off the main thread, so the test waits until both the
        // list and the table are empty.
        waitFor(() -> frag.recorders.isEmpty() && "0".equals(value("SELECT count(*) FROM recorder")));
        assertEquals(0, folder.list().length);
    }

    @Test
    public void oldRecordingsFollowTheNewRecordingFolder() throws Exception {
        // Two recordings are in the private folder and one is in CallRecords.
        Recorder p1 = record(app.getFilesDir(), "p1.amr", "+12025550101", 1, at(0, 9), "");
        Recorder p2 = record(app.getFilesDir(), "p2.amr", "+12025550102", 2, at(0, 8), "");
        Recorder other = record(folder, "x.mp3", "+12025550103", 1, at(1, 8), "");
        File newFolder = new File(Environment.getExternalStorageDirectory(), "NewRecords");
        newFolder.mkdirs();
        open();

        NavigationView drawer = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_settings));
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        // what the settings screen leaves when the folder moved from the private one to NewRecords
        prefs.edit().putString("recording_path", newFolder.getPath()).commit();
        // The result names the private folder as oldPath and the preference names NewRecords. Only
        // recordings under the old folder move and have their paths rewritten, while x.mp3 keeps
        // its path.
        shadowOf(main).receiveResult(settings, MainActivity.RESULT_OK, new Intent().putExtra("oldPath", app.getFilesDir().getPath()));
        runFor(300);
        waitFor(() -> new File(newFolder, "p2.amr").getPath().equals(pathOf(p2)));
        assertEquals(new File(newFolder, "p1.amr").getPath(), pathOf(p1));
        assertFalse(new File(app.getFilesDir(), "p1.amr").exists());
        assertEquals(other.getPath(), pathOf(other));
    }

    // ---------- rules ----------

    @Test
    public void filterByTextDirectionAndDates() throws Exception {
        record(folder, "a.mp3", "+12025550101", 1, at(0, 9), "budget meeting");
        record(folder, "b.mp3", "+12025550102", 2, at(0, 8), "");
        record(folder, "c.mp3", "+12025550103", 1, at(4, 8), "Meeting notes");
        open();
        EditText search = main.findViewById(R.id.search);

        // The text search ignores case and matches notes ("budget meeting", "Meeting notes") and
        // digits in the phone number.
        search.setText("meeting");
        assertEquals(Arrays.asList("a.mp3", "c.mp3"), shown());
        search.setText("budget meeting");
        assertEquals(Arrays.asList("a.mp3"), shown());
        search.setText("5550102");
        assertEquals(Arrays.asList("b.mp3"), shown());
        search.setText("");

        View incoming = main.findViewById(R.id.imgIncoming), outgoing = main.findViewById(R.id.imgOutgoing);
        // After tapping the incoming icon only b.mp3, the type-2 recording, remains. The outgoing
        // tap that follows is refused, because it would leave neither direction on.
        incoming.performClick();
        assertEquals(Arrays.asList("b.mp3"), shown());
        outgoing.performClick();   // one direction always stays on
        assertEquals(Arrays.asList("b.mp3"), shown());
        incoming.performClick();
        assertEquals(3, shown().size());

        // A from-date 2 days back keeps today's two recordings. After that is cleared, a to-date 4
        // days back keeps only c.mp3.
        pickDate(R.id.from, 2);
        assertEquals(Arrays.asList("a.mp3", "b.mp3"), shown());
        main.findViewById(R.id.btnClearFrom).performClick();
        pickDate(R.id.to, 4);
        assertEquals(Arrays.asList("c.mp3"), shown());
    }

    private void pickDate(int field, int daysAgo) {
        // Focusing a date field opens a DatePickerDialog; the test sets it to daysAgo days back
        // and confirms.
        main.findViewById(field).requestFocus();
        runFor(10);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        runFor(300);
    }

    @Test
    public void copyAndMoveNaming() throws Exception {
        open();
        // FileFunction is built on the running activity before its static copy and move methods
        // are used.
        new FileFunction(new WeakReference<>(main));
        File source = new File(folder, "a.mp3"), target = new File(Environment.getExternalStorageDirectory(), "T");
        target.mkdirs();
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write(new byte[100]);
        }
        new FileOutputStream(new File(target, "a.mp3")).close();

        FileFunction.copyFile(source, target.getPath() + "/");   // a taken name gets the time before the extension
        waitFor(() -> target.list().length == 2);
        String[] names = target.list();
        Arrays.sort(names);
        // After sorting, "a.mp3" comes before "a_..." because '.' sorts before '_', so names[1] is
        // the new copy, of the form a_<digits>.mp3.
        assertTrue(names[1], names[1].matches("a_\\d+\\.mp3"));

        FileFunction.copyFile(source, target.getPath() + "/b.mp3");   // a single file to an exact path
        waitFor(() -> new File(target, "b.mp3").length() == 100);

        File plain = new File(folder, "memo");   // no extension: a taken name gets the time at its end
        try (FileOutputStream out = new FileOutputStream(plain)) {
            out.write(new byte[50]);
        }
        try (FileOutputStream out = new FileOutputStream(new File(target, "memo"))) {
            out.write(new byte[7]);
        }
        FileFunction.copyFile(plain, target.getPath() + "/");
        // Five entries are expected: a.mp3, the timed copy, b.mp3, memo and the timed memo copy.
        // The existing memo keeps its 7 bytes.
        waitFor(() -> target.list().length == 5);
        assertEquals(7, new File(target, "memo").length());

        List<String> movedTo = new ArrayList<>();
        FileFunction.setOnMoveListener(new FileFunction.OnMoveListener() {
            public void OnCompleteFile(int position, String newPath) { movedTo.add(newPath); }
            public void OnComplete() { movedTo.add("done"); }
        });
        // Moving into the folder the file is already in reports no file callback, only completion,
        // and the file stays where it is.
        FileFunction.moveFile(source, folder.getPath() + "/");   // already there: left in place
        waitFor(() -> movedTo.contains("done"));
        assertEquals(Arrays.asList("done"), movedTo);
        assertTrue(source.exists());

        movedTo.clear();
        FileFunction.moveFile(source, target.getPath() + "/c.mp3");   // to an exact path
        waitFor(() -> movedTo.contains("done"));
        // A move to an exact path reports that path once and then completion.
        assertEquals(Arrays.asList(new File(target, "c.mp3").getPath(), "done"), movedTo);
    }
}
