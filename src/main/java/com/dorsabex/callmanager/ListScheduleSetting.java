/*
 * Shows the user's call schedules in a list and lets them add, edit, toggle or delete one, keeping
 * the stored copies in step. onCreate creates the SQLite helper, which onDestroy closes. It then
 * loads the schedules and calls findActive, which moves the schedule covering the current day and
 * time to the top. Add and edit hand off to CreateScheduleSetting and come back through
 * onActivityResult, which reorders with findActive again. Each toggle, delete or accepted result
 * ends in saveSharedPreferences, and toggles and deletes also send a "changeSchedule" intent to
 * CallService when the "rfg" and "cb" preferences allow.
 */
package com.dorsabex.callmanager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.dorsabex.callmanager.preference.ListScheduleRecyclerViewAdapter;
import com.dorsabex.callmanager.preference.Time;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ListScheduleSetting extends AppCompatActivity {
    /**
     * Kept in display order: after findActive the active schedule, if any, is at index 0, then
     * today's other schedules sorted by start, then the rest.
     */
    ArrayList<PreferenceSchedule> preferenceSchedules;
    private ListScheduleRecyclerViewAdapter adapterTime;
    private Resources resources;
    private RecyclerView listTime;
    /**
     * Passed to CreateScheduleSetting so onActivityResult can tell an added schedule from an
     * edited one.
     */
    public final  int REQUEST_CODE_CREATE = 1000,
                      REQUEST_CODE_EDIT   = 1001;
    @Override
    protected void onDestroy() {
        SQLite.close();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_schedule_setting);
        // Created here and paired with SQLite.close in onDestroy.
        new SQLite(getBaseContext());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ImageButton btnAddTime = (ImageButton) findViewById(R.id.btnAddTime);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        preferenceSchedules = PreferenceSchedule.getPreferenceSchedules();
        adapterTime = new ListScheduleRecyclerViewAdapter(preferenceSchedules, this);
        resources = getResources();

        // Runs before the adapter is attached, so the first layout already has the active schedule
        // on top and the adapter's active flag set.
        findActive();

        listTime = (RecyclerView) findViewById(R.id.listTime);
        listTime.setLayoutManager(new LinearLayoutManager(this));

        adapterTime.setOnActivedChangeListener(new ListScheduleRecyclerViewAdapter.OnActivedChangeListener() {
            @Override
            public void onActivedChanged(PreferenceSchedule preferenceSchedule, int position) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ListScheduleSetting.this);
                boolean requestForGroup = sharedPreferences.getBoolean("rfg", true);
                // CallService is told only when both "rfg" and "cb" are true, and a missing key
                // counts as true; the whole schedule goes as a string under "p".
                if (requestForGroup && sharedPreferences.getBoolean("cb", true)) {
                    Intent i = new Intent(getApplicationContext(), CallService.class);
                    i.setAction("changeSchedule");
                    i.putExtra("p", preferenceSchedule.toString());
                    startService(i);
                }

                // Saving on every toggle keeps the per-day "ps" keys matching each schedule's
                // active state, since saveSharedPreferences writes only active schedules.
                saveSharedPreferences(preferenceSchedules, getApplicationContext());
            }
        });

        listTime.setAdapter(adapterTime);

        adapterTime.setOnItemClickListener(new ListScheduleRecyclerViewAdapter.MyClickListener() {
            @Override
            public void onItemClick(final int position, final View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ListScheduleSetting.this);
                builder.setItems(new String[] {resources.getString(R.string.edit), resources.getString(R.string.delete)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 is edit and item 1 is delete, following the order of the strings
                        // above.
                        if (which == 1) {
                            // Index 0 holds the active schedule only while the adapter's flag is
                            // set, so deleting that entry clears the flag; whatever moves into
                            // index 0 is not known to be active.
                            if (position == 0 && adapterTime.isActive()) {
                                adapterTime.setActive(false);
                            }

                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ListScheduleSetting.this);
                            boolean requestForGroup = sharedPreferences.getBoolean("rfg", true);
                            if (requestForGroup && sharedPreferences.getBoolean("cb", true)) {
                                Intent i = new Intent(getApplicationContext(), CallService.class);
                                i.setAction("changeSchedule");
                                // Unlike the toggle, a delete sends only the schedule's id.
                                i.putExtra("id", preferenceSchedules.get(position).getID());
                                startService(i);
                            }

                            SharedPreferences lst_rs = getSharedPreferences("rejection_sms", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = lst_rs.edit();
                            // Removes the reply text under "r<id>" and every key starting with
                            // "s-<id>-"; the trailing dash stops id 1 from matching keys of id 12
                            // such as "s-12-3".
                            editor.remove("r" + preferenceSchedules.get(position).getID());
                            ArrayList<String> keys = new ArrayList<>();
                            int id = preferenceSchedules.get(position).getID();
                            for (String key : lst_rs.getAll().keySet()) {
                                if (key.startsWith("s-" + id + "-")) {
                                    keys.add(key);
                                }
                            }
                            for (String key: keys) {
                                editor.remove(key);
                            }
                            editor.apply();

                            // The id is read from the entry at position, so the cleanup above must
                            // run before the entry is deleted here.
                            preferenceSchedules.get(position).delete();
                            adapterTime.deleteItem(position);
                            saveSharedPreferences(preferenceSchedules, getApplicationContext());
                        } else {
                            // Opens the editor after a 130 ms delay rather than straight from the
                            // dialog click.
                            v.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent i = new Intent(ListScheduleSetting.this, CreateScheduleSetting.class);
                                    i.putExtra("edit", true);

                                    // Sends the other schedules' times, leaving out the one being
                                    // edited, plus its string form and id so the result can be
                                    // matched back by id.
                                    ArrayList<Time> times = new ArrayList<>();
                                    for (int j = 0; j < preferenceSchedules.size(); j++) {
                                        if (j != position) {
                                            times.add(preferenceSchedules.get(j));
                                        }
                                    }
                                    i.putExtra("times", Time.convertArrayTimeToStr(times));
                                    i.putExtra("preferenceScheduleStr", preferenceSchedules.get(position).toString());
                                    i.putExtra("id", preferenceSchedules.get(position).getID());
                                    startActivityForResult(i, REQUEST_CODE_EDIT);
                                }
                            }, 130);
                        }
                    }
                }).show();
            }
        });

        btnAddTime.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Without the full version only one schedule may exist, and the add is refused
                // with a toast.
                if (!MyApplication.fullVersion && preferenceSchedules.size() >= 1) {
                    Toast.makeText(ListScheduleSetting.this, R.string.alert_demo_blocking_schedule, Toast.LENGTH_SHORT).show();
                } else {
                    Intent i = new Intent(ListScheduleSetting.this, CreateScheduleSetting.class);
                    // Every existing schedule's time is passed to the editor for a new schedule.
                    ArrayList<Time> times = new ArrayList<>();
                    for (PreferenceSchedule preferenceSchedule: preferenceSchedules) {
                        times.add(preferenceSchedule);
                    }
                    i.putExtra("times", Time.convertArrayTimeToStr(times));
                    startActivityForResult(i, REQUEST_CODE_CREATE);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean isSupper;
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Up in the toolbar acts like back, which just finishes the activity.
                onBackPressed();
                isSupper = true;
                break;
            default:
                isSupper = super.onOptionsItemSelected(menuItem);
        }
        return isSupper;
    }

    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // A result with id -1 or a string convertStrToObject cannot turn into a schedule is
            // ignored.
            Bundle res = data.getExtras();
            int id = res.getInt("id", -1);
            PreferenceSchedule preferenceSchedule = PreferenceSchedule.convertStrToObject(res.getString("preferenceScheduleStr"));
            if ((preferenceSchedule == null) || (id == -1)) {
                return;
            } else {
                // The separate "id" extra overrides whatever id the parsed schedule holds.
                preferenceSchedule.setID(id);
            }
            if (requestCode == REQUEST_CODE_CREATE) {
                preferenceSchedules.add(preferenceSchedule);
            } else if (requestCode == REQUEST_CODE_EDIT) {
                // An edit replaces the entry with the same id in place; if none matches, the list
                // stays as it was.
                for (int i = 0; i < preferenceSchedules.size(); i++) {
                    if (preferenceSchedules.get(i).getID() == preferenceSchedule.getID()) {
                        preferenceSchedules.set(i, preferenceSchedule);
                        break;
                    }
                }
            }
            // Reorders before saving and redrawing, because the change may alter which schedule is
            // active now.
            findActive();
            saveSharedPreferences(preferenceSchedules, getApplicationContext());
            adapterTime.notifyDataSetChanged();
        }
    }

    /**
     * Reorders preferenceSchedules for display and sets the adapter's active flag; it does not
     * save anything.
     */
    void findActive() {
        adapterTime.setActive(false);
        // Remove all times not exist in day and use time for active
        ArrayList<PreferenceSchedule> temps = new ArrayList<>();
        // Find active enable time
        Calendar calendar = Calendar.getInstance();
        int Hr24 = calendar.get(Calendar.HOUR_OF_DAY),
                Min		= calendar.get(Calendar.MINUTE);
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        // Maps Calendar's Sunday=1..Saturday=7 to the schedule's Monday=1..Sunday=7 digits, so
        // Sunday (1) becomes "7" and Monday (2) becomes "1".
        String dayStr = Integer.toString(day == 1 ? 7 : day - 1);
        String min = null;
        if (Min < 10) {
            min = "0" + Min;
        } else {
            min = Min + "";
        }
        // Builds the time as an HHMM number: 9:05 gives "9" + "05" = 905 and 17:30 gives 1730, the
        // form compared against getStart and getEnd.
        int current_time = Integer.parseInt(Integer.toString(Hr24) + min);
        // Walks backwards so remove(i) does not shift entries still to be visited; schedules
        // without today's digit or "0" stay where they are.
        for (int i = preferenceSchedules.size() - 1; i > -1; i--) {
            if (preferenceSchedules.get(i).getWeekDays().contains(dayStr) || preferenceSchedules.get(i).getWeekDays().contains("0")) {
                // Once the active schedule sits at index 0 it must not be pulled into temps.
                if (i == 0 && adapterTime.isActive()) {
                    break;
                }
                // The first match covering now, both ends inclusive, is swapped into index 0, and
                // i++ makes the loop look again at index i, which now holds the old first entry.
                // When i is 0 the swap is with itself and the next pass breaks at the check above.
                if (!adapterTime.isActive() && (current_time >= preferenceSchedules.get(i).getStart()) && (current_time <= preferenceSchedules.get(i).getEnd())) {
                    PreferenceSchedule temp = preferenceSchedules.get(0);
                    preferenceSchedules.set(0, preferenceSchedules.get(i));
                    preferenceSchedules.set(i, temp);
                    adapterTime.setActive(true);
                    i++;
                } else {
                    // Today's other schedules are taken out for sorting; starts 1300 and 900 come
                    // back as 900 then 1300.
                    temps.add(preferenceSchedules.remove(i));
                }
            }
        }
        // Arrange time in temps
        if (temps.size() > 0) {
            // Bubble sort by getStart ascending; equal starts keep their relative order.
            for (int i = temps.size() - 1; i > -1; i--) {
                for (int j = 0; j <= i - 1; j++) {
                    if (temps.get(j).getStart() > temps.get(j+1).getStart()) {
                        PreferenceSchedule temp = temps.get(j);
                        temps.set(j, temps.get(j+1));
                        temps.set(j+1, temp);
                    }
                }
            }
            // Sorted entries go right after the active schedule, or at the top when none is
            // active, ahead of schedules not set for today.
            if (adapterTime.isActive()) {
                preferenceSchedules.addAll(1, temps);
            } else {
                preferenceSchedules.addAll(0, temps);
            }
        }
    }

    /**
     * Rebuilds the "rejection_sms" file: keeps "default", "count" and "alertLimit", drops every
     * other key including the "s-" keys, then writes "r<id>" for each schedule with a rejection
     * SMS. alertLimit becomes true once any schedule has one and is never turned back to false
     * here.
     */
    public static void saveSharedPreferencesRejectionSMS(ArrayList<PreferenceSchedule> preferenceSchedules, Context context) {
        SharedPreferences lst_rs = context.getSharedPreferences("rejection_sms", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = lst_rs.edit();
        String default_rs = lst_rs.getString("default", null);
        int count = lst_rs.getInt("count", 0);
        boolean alertLimit = lst_rs.getBoolean("alertLimit", false);
        // An editor's clear is applied before its puts, so the values saved above survive.
        editor.clear();
        if (default_rs != null) {
            editor.putString("default", default_rs);
        }
        editor.putInt("count", count);
        for (PreferenceSchedule preferenceSchedule: preferenceSchedules) {
            if (preferenceSchedule.getRejectionSMS() != null) {
                editor.putString("r" + preferenceSchedule.getID(), preferenceSchedule.getRejectionSMS().toString());
                if (!alertLimit) {
                    alertLimit = true;
                }
            }
        }
        if (alertLimit) {
            editor.putBoolean("alertLimit", true);
        }
        editor.apply();
    }

    /**
     * Writes only active schedules to default preferences, one "ps<day>" key per day holding that
     * day's schedule strings joined by ";". Days exactly "0" copy the schedule to all seven days;
     * "135" puts it under ps1, ps3 and ps5.
     */
    public static void saveSharedPreferences(ArrayList<PreferenceSchedule> preferenceSchedules, Context context) {
        // Save PreferenceSchedule to SharedPreferences
        Map<String, ArrayList<String>> preferenceScheduleMap = new HashMap<>();
        // Group active schedules by week day ("0" means every day 1..7)
        for (PreferenceSchedule preferenceSchedule: preferenceSchedules) {
            if (preferenceSchedule.isActive()) {
                if (preferenceSchedule.getWeekDays().equals("0")) {
                    for (int i = 1; i <= 7; i++) {
                        String day = "" + i;
                        if (preferenceScheduleMap.get(day) == null) {
                            preferenceScheduleMap.put(day, new ArrayList<String>());
                        }
                        preferenceScheduleMap.get(day).add(preferenceSchedule.convertToStringForSharedPreferences());
                    }
                } else {
                    for (int i = 0; i < preferenceSchedule.getWeekDays().length(); i++) {
                        String day = "" + preferenceSchedule.getWeekDays().charAt(i);
                        if (preferenceScheduleMap.get(day) == null) {
                            preferenceScheduleMap.put(day, new ArrayList<String>());
                        }
                        preferenceScheduleMap.get(day).add(preferenceSchedule.convertToStringForSharedPreferences());
                    }
                }
            }
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Remove PS exist
        for (String key: sharedPreferences.getAll().keySet()) {
            // Removing every key starting with "ps" first means a day with no active schedule left
            // loses its key.
            if (key.startsWith("ps")) {
                editor.remove(key);
            }
        }
        // Save PS to SharedPreferences
        for (String key : preferenceScheduleMap.keySet()) {
            String data = "";
            for (String item : preferenceScheduleMap.get(key)) {
                data += item + ";";
            }
            // Each list has at least one item, so data ends in ";" and the substring drops only
            // that final separator.
            editor.putString("ps" + key, data.substring(0, data.length() - 1));
        }
        editor.apply();
    }
}
