/*
 * Drives the schedule list and its editor, and checks that a schedule covering the present moment
 * changes how a ringing call is handled. The list starts the editor for a result. save builds the
 * editor from that intent, fills and saves it, then hands its result back to the list through
 * receiveResult, since the test must deliver results between activities itself. row lays the
 * RecyclerView out before fetching a row, and choose picks an item from the latest dialog's list.
 * Call states, the audio service and the Telecom counters come from CallsBase.
 */
package com.dorsabex.callmanager;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The schedule screens, and the schedule active now taking over from the settings. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest extends CallsBase {
    /**
     * The list activity under test, set by each test before save or row is used.
     */
    ListScheduleSetting list;

    @Test
    public void addEditToggleAndDeleteASchedule() {
        list = Robolectric.buildActivity(ListScheduleSetting.class).setup().get();
        list.findViewById(R.id.btnAddTime).performClick();
        Activity create = save("08:00", "12:30", R.id.btnChooseDayMON, R.id.btnChooseDayWED);
        // Start and end are stored as HHMM numbers, 08:00 as 800 and 12:30 as 1230, followed by
        // the schedule's other fields.
        assertEquals("800-1230-1-1-0-0-1-1", prefs.getString("ps1", null));
        // ps3 holds the same string as ps1, while ps2 stays unset.
        assertEquals(prefs.getString("ps1", null), prefs.getString("ps3", null));
        assertFalse(prefs.contains("ps2"));
        // Saving also starts a service with action changeSchedule; its p extra parses back to the
        // saved schedule, end 1230.
        Intent change = shadowOf(create).getNextStartedService();
        assertEquals("changeSchedule", change.getAction());
        assertEquals(1230, PreferenceSchedule.convertStrToObject(change.getStringExtra("p")).getEnd());

        // In the free version a second add shows the demo toast and opens no editor.
        list.findViewById(R.id.btnAddTime).performClick();
        assertEquals(list.getString(R.string.alert_demo_blocking_schedule), ShadowToast.getTextOfLatestToast());
        assertNull("free version: one schedule", shadowOf(list).getNextStartedActivityForResult());

        // Tapping a row opens a dialog whose item 0 edits and item 1 deletes.
        row(0).performClick();
        choose(0);
        // The editor starts after a delay, so the looper runs 200 ms before save reads the started
        // intent.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // A null start leaves 08:00 in place; only the end changes, to 1300.
        save(null, "13:00");
        assertEquals("800-1300-1-1-0-0-1-1", prefs.getString("ps3", null));

        // The clock icon toggles the schedule off: both stored copies go and the loaded schedule
        // reads inactive.
        row(0).findViewById(R.id.clock).performClick();
        assertFalse(prefs.contains("ps1") || prefs.contains("ps3"));
        assertFalse(PreferenceSchedule.getPreferenceSchedules().get(0).isActive());

        // Two rejection counters, one keyed under schedule 1 and one under 12. Deleting schedule 1
        // must remove only the first, so a key for 12 is not taken for 1 by its prefix.
        app.getSharedPreferences("rejection_sms", 0).edit().putInt("s-1-0912345678", 3).putInt("s-12-0912345678", 3).commit();
        row(0).performClick();
        choose(1);
        assertEquals(Collections.emptyList(), PreferenceSchedule.getPreferenceSchedules());
        assertEquals(Collections.singleton("s-12-0912345678"), app.getSharedPreferences("rejection_sms", 0).getAll().keySet());
        // After the delete the list's adapter holds no rows.
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.listTime)).getAdapter().getItemCount());
    }

    @Test
    public void aToggleAfterADeleteSavesTheScheduleShown() {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        for (int start : new int[]{100, 300}) {
            PreferenceSchedule s = new PreferenceSchedule();
            // Both schedules use today's DAY_OF_WEEK plus one, capped at 7, and each runs one
            // hour: 100 to 200 and 300 to 400 in HHMM.
            s.setWeekdays("" + (today == 7 ? 7 : today + 1));
            s.setStart(start);
            s.setEnd(start + 100);
            s.save();
        }
        list = Robolectric.buildActivity(ListScheduleSetting.class).setup().get();
        // Laying out row 1 first binds both rows before the first one is deleted.
        row(1);
        row(0).performClick();
        choose(1);
        // After the delete, position 0 shows the 300 schedule. Toggling it must save that
        // schedule, which is then read as the only one left, now inactive.
        row(0).findViewById(R.id.clock).performClick();
        PreferenceSchedule left = PreferenceSchedule.getPreferenceSchedules().get(0);
        assertEquals(300, left.getStart());
        assertFalse(left.isActive());
    }

    @Test
    public void aScheduleOnTheDefaultTextEditsWithNoDefaultLeft() {
        PreferenceSchedule.RejectionSMS byDefault = new PreferenceSchedule.RejectionSMS();
        byDefault.setUseDefault(true);
        PreferenceSchedule schedule = new PreferenceSchedule();
        schedule.setWeekdays("1");
        schedule.setEnd(900);
        schedule.setBlockMethod(PreferenceSchedule.BLOCK_METHOD_HANG_UP_WITH_TEXT);
        // The schedule hangs up with a text that uses the default, while no default text is stored
        // in rejection_sms.
        schedule.setRejectionSMS(byDefault);
        schedule.save();
        app.getSharedPreferences("rejection_sms", 0).edit().putBoolean("alertLimit", true).commit();
        list = Robolectric.buildActivity(ListScheduleSetting.class).setup().get();
        row(0).performClick();
        choose(0);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
        // The editor is built from the intent the list started after the edit choice; its third
        // list row opens a dialog that is then confirmed.
        CreateScheduleSetting create = Robolectric.buildActivity(CreateScheduleSetting.class, edit).setup().get();
        ((ListView) create.findViewById(R.id.list)).getChildAt(2).performClick();
        idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Saving must still end with RESULT_OK, even with no default text to fall back on.
        create.findViewById(R.id.editActionSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
    }

    @Test
    public void theScheduleActiveNowOverridesTheSettings() throws Exception {
        PreferenceSchedule schedule = new PreferenceSchedule();
        schedule.setWeekdays("0");
        schedule.setStart(0);
        // The ringing call below is handled by this schedule, so its fields must cover the present
        // moment; 0 to 2359 spans the whole day in HHMM.
        schedule.setEnd(2359);
        schedule.setBlockMode(PreferenceSchedule.BLOCK_MODE_ALL);
        schedule.setBlockMethod(PreferenceSchedule.BLOCK_METHOD_VIBRATE);
        PreferenceSchedule.RejectionSMS sms = new PreferenceSchedule.RejectionSMS();
        // The text holds a semicolon and a newline; the string form must stay on one line and
        // still give the text back unchanged.
        sms.setContent("Back at 5; sorry\nBye");
        schedule.setRejectionSMS(sms);
        assertTrue(schedule.save());
        assertFalse("one line for backup", schedule.toString().contains("\n"));
        assertEquals(sms.getContent(), PreferenceSchedule.convertStrToObject(schedule.toString()).getRejectionSMS().getContent());
        // Stores the list so the call handling below can see it.
        ListScheduleSetting.saveSharedPreferences(new ArrayList<>(Collections.singletonList(schedule)), app);

        // With the schedule preference still off, a ringing call leaves the ringer at normal.
        state(RINGING, "0900000000");
        state(IDLE, null);
        assertEquals("schedules off", AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // Once schedules are on, the same call switches the ringer to vibrate, the schedule's
        // method, and the call is not ended.
        prefs.edit().putBoolean("schedule", true).commit();
        state(RINGING, "0900000000");
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(0, Telecom.ended);
        // Waits for one RELOAD_HISTORIES signal before the call goes idle.
        await(RELOAD_HISTORIES, 1);
        state(IDLE, null);
    }

    /** Opens the editor the list started, fills it in and saves; the list gets the result. */
    Activity save(String from, String to, int... days) {
        // The intent the list started for a result, used both to build the editor and to return
        // its result.
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        CreateScheduleSetting create = Robolectric.buildActivity(CreateScheduleSetting.class, started.intent).setup().get();
        for (int day : days) create.findViewById(day).performClick();
        if (from != null) ((EditText) create.findViewById(R.id.formStart)).setText(from);
        ((EditText) create.findViewById(R.id.formEND)).setText(to);
        create.findViewById(R.id.editActionSave).performClick();
        ShadowActivity done = shadowOf(create);
        assertEquals(Activity.RESULT_OK, done.getResultCode());
        // Hands the editor's result to the list, then runs the looper so the list refreshes.
        shadowOf(list).receiveResult(started.intent, done.getResultCode(), done.getResultIntent());
        idle();
        // The editor is returned so a caller can read the service it started.
        return create;
    }

    View row(int position) {
        RecyclerView rv = list.findViewById(R.id.listTime);
        // A RecyclerView creates no row views until measured and laid out, so each call lays it
        // out at a fixed 480 by 800 before asking for a holder. The holder is looked up afresh
        // each time because positions shift after deletes.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static void choose(int item) {
        // The latest dialog must be a support AlertDialog with a list; the item is clicked with
        // its position as its id, then the looper runs the handler.
        ListView items = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(null, item, item);
        idle();
    }
}
