/*
 * Lets the user edit the call-blocking options passed in through the starting intent and returns
 * them as result extras when the user goes back. Those options are a list of time ranges with
 * weekdays, a block type, a schedule switch and an exception switch. The time list is decoded from
 * the "times" extra, shown through MyRecyclerViewAdapter, grown by the form at the top and encoded
 * again in onBackPressed. Editing an entry is a mode: editTime moves the entry to index 0, keeps a
 * copy, and sets the adapter's isEditing and positionEdit, which several handlers check. Save or
 * exitEditTime then restores the order. Touch dispatch and the app bar offset listener together
 * drop new touches while the bar is between expanded and collapsed.
 */
package com.dorsabex.callmanager.preference;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dorsabex.callmanager.R;
import com.dorsabex.callmanager.SQLite;

import java.util.ArrayList;
import java.util.List;

public class PreferenceActivity extends AppCompatActivity {
    CheckBox chxSchedule;
    MyAppBarLayout appBarLayout;
    ImageButton btnAddTime;
    EditText startTime, endTime;
    TextView timePosition, actionSave;
    RecyclerView listTime;
    private MyRecyclerViewAdapter adapterTime;
    /**
     * Index 0 is the All button and indexes 1 to 7 are the buttons with ids MON through SUN, in
     * the order added in onCreate; getWeekDays and fillFormTime depend on this order.
     */
    ArrayList<Button> buttonWeekDays = new ArrayList<>();
    /**
     * Holds the last entry built from the form by the add button or Save.
     */
    Time time = new Time();
    /**
     * While an entry is edited, that entry sits at index 0 and its old slot holds the former first
     * entry.
     */
    ArrayList<Time> times;
    LinearLayoutManager llm;
    Activity activity;
    int deleteTime;
    /**
     * Total scroll range of the app bar, read on the first offset callback and then cached; 0
     * means not read yet.
     */
    int scrollRange = 0;
    /**
     * True while the app bar is neither fully expanded nor fully collapsed; dispatchTouchEvent
     * drops new touches then.
     */
    boolean scrolling = false;
    float alpha;
    /**
     * Copy of the entry under edit, taken before any form change, so Cancel or Back can put it
     * back.
     */
    Time tempTime;
    Spinner spinner = null;

    @Override
    protected void onDestroy() {
        SQLite.close();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The new instance is not kept; the matching SQLite.close() runs in onDestroy.
        new SQLite(getBaseContext());

        setContentView(R.layout.preference);
        // Variable
        Intent intent = getIntent();
        activity = this;
        //View
        btnAddTime = ((ImageButton) findViewById(R.id.btnAddTime));
        actionSave = ((TextView)findViewById(R.id.editActionSave));

        //Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.titlePhone)).setText((intent.getStringExtra("title") == null) ? "" : intent.getStringExtra("title"));

        //Appbar
        appBarLayout = (MyAppBarLayout) findViewById(R.id.MyAppbar);
        final View form = findViewById(R.id.form);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                //trước khi thay đỗi phải chắc chắc chắn về kích thước
                if (scrollRange == 0) {
                    // Read only while still 0, so the range is taken once and reused for every
                    // later offset.
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                // At either end of travel the scroll is over: when expanded the form is shown,
                // plus the add button outside edit mode; when fully collapsed the form is hidden.
                if (i == 0 || i == -scrollRange) {
                    scrolling = false;
                    if (i == 0) {
                        if(!adapterTime.isEditing) btnAddTime.setVisibility(View.VISIBLE);
                        form.setVisibility(View.VISIBLE);
                    } else {
                        form.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Mid-scroll the form stays visible so it can fade, and the add button is
                    // hidden.
                    if (form.getVisibility() != View.VISIBLE)
                        form.setVisibility(View.VISIBLE);
                    if (btnAddTime.getVisibility() != View.GONE)
                        btnAddTime.setVisibility(View.GONE);
                    scrolling = true;
                }
                // The offset i runs from 0 (expanded) down to -scrollRange (collapsed), so the form
                // fades with the app bar. For example, scrollRange = 300 and i = -150 give alpha 0.5.
                alpha = 1 - (float) -i / scrollRange;
                form.setAlpha(alpha);
            }
        });

        //Button
        buttonWeekDays.add(((Button) findViewById(R.id.btnChooseDayAll)));
        buttonWeekDays.add(((Button) findViewById(R.id.btnChooseDayMON)));
        buttonWeekDays.add(((Button) findViewById(R.id.btnChooseDayTUE)));
        buttonWeekDays.add(((Button) findViewById(R.id.btnChooseDayWED)));
        buttonWeekDays.add(((Button) findViewById(R.id.btnChooseDayTHU)));
        buttonWeekDays.add(((Button) findViewById(R.id.btnChooseDayFRI)));
        buttonWeekDays.add(((Button) findViewById(R.id.btnChooseDaySAT)));
        buttonWeekDays.add(((Button) findViewById(R.id.btnChooseDaySUN)));

        findViewById(R.id.btnChooseDaySUN).bringToFront();
        startTime = (EditText) findViewById(R.id.formStart);
        endTime = (EditText) findViewById(R.id.formEND);
        timePosition = (TextView) findViewById(R.id.timePosition);
        listTime = (RecyclerView) findViewById(R.id.listTime);
        chxSchedule = (CheckBox) findViewById(R.id.chxSchedule);
        // Turning the schedule off disables and clears the day buttons and dims the list. Turning
        // it on makes the days clickable again, but the add button stays disabled until a day is
        // chosen.
        chxSchedule.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setEnableCreateTime(isChecked);
                listTime.setAlpha((isChecked)?1:0.5f);
            }
        });
        //Spinner
        spinner = (Spinner) findViewById(R.id.spnTypeBlock);

        // Spinner Drop down elements
        List<String> list = new ArrayList<String>();
        list.add(getString(R.string.hang_up));
        list.add(getString(R.string.silent));
        list.add(getString(R.string.vibrate));

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,R.layout.spinner_item, list);
        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spinner.setAdapter(dataAdapter);
        // The extra is 1-based and defaults to 1, so spinner positions 0, 1, 2 are hang up,
        // silent, vibrate; onBackPressed adds the 1 back.
        spinner.setSelection(intent.getIntExtra("blockType", 1)-1);

        // Returning true consumes the touch, so while an entry is edited the schedule box, spinner
        // and exception box cannot be changed.
        View.OnTouchListener dont = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return adapterTime.isEditing;
            }
        };
        chxSchedule.setOnTouchListener(dont);
        spinner.setOnTouchListener(dont);
        findViewById(R.id.chxException).setOnTouchListener(dont);

        //Variable
        this.times = Time.convertStrToArrayTime(intent.getStringExtra("times"));
        chxSchedule.setChecked(intent.getBooleanExtra("schedule", false));
        ((CheckBox)findViewById(R.id.chxException)).setChecked(intent.getBooleanExtra("enableException", false));
        // setChecked only calls the listener when the state changes, so the unchecked case is
        // applied here directly in case the box was already unchecked.
        if (!chxSchedule.isChecked()){
            setEnableCreateTime(false);
            listTime.setAlpha(0.5f);
        }

        //RecyclerView
        llm = new LinearLayoutManager(this);
        listTime.setLayoutManager(llm);
        adapterTime = new MyRecyclerViewAdapter(times, getApplicationContext());
        adapterTime.setPaddingFirst(true);
        listTime.setAdapter(adapterTime);
        // Consumes every touch on the list while scheduling is off, so entries can be neither
        // clicked nor scrolled.
        listTime.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return !chxSchedule.isChecked();
            }
        });

        adapterTime.setOnItemClickListener(new MyRecyclerViewAdapter.MyClickListener() {
            @Override
            public void onItemClick(final int position, View v) {
                // Edit and Delete are offered only when scheduling is on and no entry is already
                // under edit. Index 1 is Delete. Edit first scrolls to the top and expands the bar
                // without animation, so the form and index 0, where editTime moves the entry, are
                // in view.
                if(chxSchedule.isChecked() && !adapterTime.isEditing)new AlertDialog.Builder(activity).setItems(new String[] {getString(R.string.edit), getString(R.string.delete)}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if( which == 1)adapterTime.deleteItem(position);
                        else {
                            listTime.smoothScrollToPosition(0);
                            appBarLayout.setExpanded(true,false);
                            editTime(position);
                        }
                    }
                }).show();
            }
        });

        //View Event
        startTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    chooseTime(((EditText) v));
                    v.clearFocus();
                }
            }
        });
        endTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    chooseTime(((EditText) v));
                    v.clearFocus();
                }
            }
        });

        // Builds an entry from the form and appends it only if validateTime accepts it, then
        // clears the form for the next entry.
        btnAddTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                time = createTimeFromForm();
                if (validateTime(time, -1)) {
                    adapterTime.addItem(time);
                    resetForm();
                }
            }
        });
        resetForm();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b = false;
        // The home arrow goes through onBackPressed, so in edit mode it cancels the edit instead
        // of leaving.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                b = true;
                break;
            default:
                b = super.onOptionsItemSelected(item);
        }
        return b;
    }

    @Override
    public void onBackPressed() {
        // In edit mode Back cancels the edit and restores the saved entry instead of finishing.
        if(!adapterTime.isEditing) {
            Bundle conData = new Bundle();
            // Result extras use the same keys as the incoming intent, so the caller can read them
            // the same way.
            conData.putString("times", Time.convertArrayTimeToStr(times));
            if( spinner != null)conData.putInt("blockType", spinner.getSelectedItemPosition()+1);
            conData.putBoolean("schedule", ((CheckBox) findViewById(R.id.chxSchedule)).isChecked());
            conData.putBoolean("enableException", ((CheckBox)findViewById(R.id.chxException)).isChecked());
            Intent intent = new Intent();
            intent.putExtras(conData);
            setResult(RESULT_OK, intent);
            finish();
        }else exitEditTime(true);
    }

    public void chooseDay(View v) {
        // Day taps do nothing while scheduling is off.
        if(chxSchedule.isChecked()) {
            //ví dụ: đưa 1 button thường thành button selected và ngược lại
            setBtnSelected((Button) v, !v.isSelected());
            // Toggling All sets every button, including All itself, to its new state. The add
            // button, or Save while an entry is edited, is enabled only when All is selected.
            if (v.getId() == R.id.btnChooseDayAll) {
                for (int i = 0; i < buttonWeekDays.size(); i++) {
                    setBtnSelected(buttonWeekDays.get(i), v.isSelected());
                }
                if (!adapterTime.isEditing) setClickableBtn(btnAddTime, v.isSelected());
                else setClickableBtn(actionSave, v.isSelected());
            } else if (v.isSelected()) {
                //kiểm tra tất cả các ngày đã được select chưa
                int i = 1;
                while (i < buttonWeekDays.size() && buttonWeekDays.get(i).isSelected()) i++;
                //nếu tất cả đều được select thôi đổi btnAll thành select đi
                if (i == buttonWeekDays.size()) setBtnSelected(buttonWeekDays.get(0),true);
                //Thay đổi icon add
                //Nếu đối tượng không phải đang thay đổi
                if(!btnAddTime.isSelected() && !adapterTime.isEditing) setClickableBtn(btnAddTime, true);
                //Nếu đối tượng đang thay đổi
                else if(!actionSave.isClickable()){actionSave.setAlpha(1); actionSave.setClickable(true);}
                //bỏ select
            } else {
                // Deselecting any day means not all days are chosen, so All is cleared; add, or
                // Save in edit mode, stays enabled only while some day remains selected.
                setBtnSelected(buttonWeekDays.get(0),false);
                //nếu không phải đang thay đổi
                if (!adapterTime.isEditing) setClickableBtn(btnAddTime, haveSelectedDay());
                //nếu đang thay đổi
                else if (!haveSelectedDay()){actionSave.setAlpha(0.5f); actionSave.setClickable(false);}
            }
            // Live preview: in edit mode the entry at index 0, the one under edit, is replaced
            // with the current form values; they are only validated on Save.
            if (adapterTime.isEditing) {
                Time time = createTimeFromForm();
                adapterTime.setItem(time, 0, false);
            }
        }
    }

    private void setBtnSelected(Button btn, boolean is) {
        btn.setSelected(is);
        // Selected days get white text, others grey.
        btn.setTextColor(Color.parseColor((is) ? "#FFFFFF" : "#9498a3"));
    }

    /**
     * Scans every button, All included; returns false if none is selected.
     */
    private boolean haveSelectedDay() {
        boolean b = false;
        for (int i = 0; i < buttonWeekDays.size(); i++) {
            if (buttonWeekDays.get(i).isSelected()) {
                b = true;
                break;
            }
        }
        return b;
    }

    /**
     * Splits the field text at the colon into hour and minute, as in 00:00 from resetForm or 9:05
     * written by onTimeSet, and opens the picker in 24-hour mode at that time.
     */
    public void chooseTime(final EditText edittext) {
        String[] time = edittext.getText().toString().split(":");
        // Hour from the field
        final int mHour = Integer.parseInt(time[0]);
        // Minute from the field
        final int mMinute = Integer.parseInt(time[1]);
        TimePickerDialog tpd = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay,
                                  int minute) {
                // Hours are written unpadded and minutes padded: 9 and 5 give 9:05.
                edittext.setText(hourOfDay + ":" + ((minute < 10) ? "0" + minute : "" + minute));
                if (adapterTime.isEditing) {
                    Time time = createTimeFromForm();
                    adapterTime.setItem(time, 0, false);
                }
            }
        }, mHour, mMinute, true);
        tpd.setTitle("");
        tpd.show();
    }

    /**
     * Clears every day, sets the full-day default 00:00 to 23:59, sets the position label to -1
     * and disables add until a day is chosen.
     */
    private void resetForm() {
        //reset
        for (int i = 0; i < buttonWeekDays.size(); i++)
            setBtnSelected(buttonWeekDays.get(i), false);

        ((EditText) findViewById(R.id.formStart)).setText("00:00");
        ((EditText) findViewById(R.id.formEND)).setText("23:59");
        ((TextView) findViewById(R.id.timePosition)).setText("-1");
        setClickableBtn(btnAddTime, false);
    }

    /**
     * A view that cannot be clicked is drawn at half opacity.
     */
    private void setClickableBtn(View v,boolean Clickable){
        v.setAlpha(((Clickable)?(float)1:(float)0.5));
        v.setClickable(Clickable);
    }

    /**
     * Loads the entry at position into the form and stores that position in the position label.
     */
    private void fillFormTime(int position){
        resetForm();
        Time time = times.get(position);
        timePosition.setText(position+"");
        String weekdays = time.getWeekDays();
        if (weekdays.equals("0"))
            for (int i = 0; i < buttonWeekDays.size(); i++) setBtnSelected(buttonWeekDays.get(i), true);
         else
            for (int i = 0; i < weekdays.length(); i++)  setBtnSelected(buttonWeekDays.get(weekdays.charAt(i)-48), true);
        ((EditText) findViewById(R.id.formStart)).setText(time.getStartStr());
        ((EditText) findViewById(R.id.formEND)).setText(time.getEndStr());
        setClickableBtn(btnAddTime, true);
    }

    /**
     * Rejects an entry whose start is not before its end, so 10:00 to 10:00 and ranges running
     * past midnight fail. Otherwise Time.checkSubTime compares it against each listed entry; any
     * match shows a toast and returns false. An empty list accepts any entry with start before
     * end.
     */
    private boolean validateTime(Time time, int exceptPosition){
        boolean check = false;
        if (time.getStart() >= time.getEnd()) {
            Toast.makeText(getBaseContext(), getString(R.string.error_addTime_startEnd), Toast.LENGTH_SHORT).show();
        }else {
            if(times.size() != 0){
                check = false;
                // In edit mode index 0 holds the entry under edit, so the scan starts at 1 and the
                // entry is not compared with itself.
                for (int i = (adapterTime.isEditing)?1:0; i < times.size(); i++) {
                    check = Time.checkSubTime(time, times.get(i));
                    if (check) break;
                }
                if (!check) return true;
                else Toast.makeText(getBaseContext(), getString(R.string.error_addTime_alreadyExists), Toast.LENGTH_SHORT).show();
            }
            else return true;
        }
        return false;
    }

    /**
     * Returns 0 when All is selected, otherwise the selected button indexes in order, such as 135
     * for the first, third and fifth day buttons; with nothing selected it returns an empty
     * string.
     */
    private String getWeekDays(){
        String weekdays = "";
        if (buttonWeekDays.get(0).isSelected()) weekdays = "0";
        else{
            for (int i = 1; i < buttonWeekDays.size(); i++) {
                if (buttonWeekDays.get(i).isSelected()) weekdays += i;
            }
        }
        return weekdays;
    }

    /**
     * Copies the two time fields and the weekday string into a new Time, marked as editing when
     * the adapter is in edit mode.
     */
    private Time createTimeFromForm(){
        Time time = new Time();
        time.setStart(startTime.getText().toString());
        time.setEnd(endTime.getText().toString());
        time.setWeekdays(getWeekDays());
        time.editing = adapterTime.isEditing;
        return time;
    }

    /**
     *
     * Edit time
     */

    private void editTime(final int position) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        actionSave.setAlpha(1);
        actionSave.setClickable(true);

        fillFormTime(position);
        times.get(position).editing = true;
        // Copy of the original values, taken before the swap, which exitEditTime uses to undo the
        // edit.
        tempTime = new Time();
        Time selectedTime = times.get(position);
        tempTime.setStart(selectedTime.getStart());
        tempTime.setEnd(selectedTime.getEnd());
        tempTime.setWeekdays(selectedTime.getWeekDays());
        btnAddTime.setVisibility(View.GONE);
        findViewById(R.id.titlePhone).setVisibility(View.GONE);
        findViewById(R.id.editAction).setVisibility(View.VISIBLE);
        adapterTime.isEditing = true;
        findViewById(R.id.chooseBlockType).setAlpha(0.5f);
        chxSchedule.setAlpha(0.5f);
        findViewById(R.id.chxException).setAlpha(0.5f);
        adapterTime.positionEdit = position;
        // Copy of entry 0's values. For position 3, index 0 gets the edited entry and index 3 gets
        // this copy; for position 0 nothing moves.
        Time firstTime = new Time();
        firstTime.setStart(times.get(0).getStart());
        firstTime.setEnd(times.get(0).getEnd());
        firstTime.setWeekdays(times.get(0).getWeekDays());
        //Đổi 2 phần tử này cho nhau
        if (position != 0) {
            times.set(0, selectedTime);
            times.set(position, firstTime);
        }
        adapterTime.notifyDataSetChanged();
        // times.get(positionEdit) is the former first entry. The new entry goes into positionEdit
        // and the former first back to 0, so for position 3 the order is as before with the new
        // values at 3. For position 0 the one set does it all.
        findViewById(R.id.editActionSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                time = createTimeFromForm();
                if (validateTime(time, adapterTime.positionEdit)) {
                    time.editing = false;
                    Time t = times.get(adapterTime.positionEdit);
                    times.set(adapterTime.positionEdit, time);
                    if (adapterTime.positionEdit != 0) times.set(0, t);
                    adapterTime.notifyDataSetChanged();
                    exitEditTime(false);
                }
            }
        });
        findViewById(R.id.editActionCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitEditTime(true);
            }
        });
    }

    /**
     * Leaves edit mode and clears the form. With reset, tempTime goes back into its slot and the
     * former first entry back to 0, which undoes both the swap and any live preview; without reset
     * the list stays as Save wrote it.
     */
    private void exitEditTime(boolean reset){
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        int position = adapterTime.positionEdit;
        adapterTime.positionEdit = -1;
        adapterTime.isEditing = false;
        spinner.setAlpha(1f);
        findViewById(R.id.chooseBlockType).setAlpha(1f);
        chxSchedule.setAlpha(1f);
        findViewById(R.id.chxException).setAlpha(1f);
        btnAddTime.setVisibility(View.VISIBLE);
        findViewById(R.id.editAction).setVisibility(View.GONE);
        findViewById(R.id.titlePhone).setVisibility(View.VISIBLE);
        if(reset){
            tempTime.editing = false;
            Time t = times.get(position);
            times.set(position, tempTime);
            if (position != 0) times.set(0, t);
            times.get(position).editing = false;
            adapterTime.notifyDataSetChanged();
        }
        resetForm();
    }

    /**
     * A new touch is dropped while the app bar is mid-scroll; otherwise it sets canScroll. A move
     * is dropped while canScroll is false.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (scrolling) return true;
            appBarLayout.canScroll = true;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (!appBarLayout.canScroll) return true;
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Makes the day buttons clickable or not; disabling also deselects them. The add button is
     * disabled in both cases, so a day must be chosen again before adding.
     */
    void setEnableCreateTime(boolean enable){
        for (Button btn : buttonWeekDays) {
            setClickableBtn(btn,enable);
            if (!enable)
                setBtnSelected(btn,false);
        }
        setClickableBtn(btnAddTime,false);
    }
}
