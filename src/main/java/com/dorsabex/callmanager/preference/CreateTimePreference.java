/*
 * Edits one schedule stored as a single string "start;end;days", where start and end are times
 * packed as HHMM integers and days is either "0" for every day or the indices of the chosen day
 * buttons run together. onSetInitialValue splits the stored or default string into fields, and
 * onBindView hands each new view to init, which builds the day buttons and time fields from those
 * fields. The click handler and the time picker then update the fields. Nothing is written back
 * until saveSetting is called, and it persists only when at least one day is chosen.
 */
package com.dorsabex.callmanager.preference;

import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TimePicker;

import com.dorsabex.callmanager.R;

import java.util.ArrayList;

@SuppressWarnings("FieldCanBeLocal")
public class CreateTimePreference extends Preference implements View.OnClickListener {

    /**
     * Index 0 is the All button and indices 1 to 7 are the day buttons in layout order; those
     * indices are the digits written into days.
     */
    ArrayList<Button> buttonWeekDays = new ArrayList<>();
    Context context;

    private EditText startTime, endTime;
    private String mValue, days;
    private int time_start, time_end;

    public CreateTimePreference(Context context) {
        super(context);
        this.context = context;
    }

    public CreateTimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // The clicked button flips first, so the checks below read its new state.
        setBtnSelected((Button) v, !v.isSelected());
        // All copies its new state to every button. Selecting a day selects All once every day
        // button is on, and deselecting any day clears All.
        if (v.getId() == R.id.btnChooseDayAll){
            for (int i = 0; i < buttonWeekDays.size() ; i ++){
                setBtnSelected(buttonWeekDays.get(i), v.isSelected());
            }
        } else if (v.isSelected()){
            // The scan starts at 1 to skip All; i reaches the list size only if no day button is
            // off.
            int i = 1;
            while (i <buttonWeekDays.size() && buttonWeekDays.get(i).isSelected())
                i++;
            if (i == buttonWeekDays.size()) {
                setBtnSelected(buttonWeekDays.get(0), true);
            }
        } else {
            setBtnSelected(buttonWeekDays.get(0), false);
        }

        // Kept so a rebound view shows the days chosen here.
        days = getWeekDays();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        setLayoutResource(R.layout.create_time_preference);
        return super.onCreateView(parent);
    }

    public void setValue(String value) {
        mValue = value;
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        // The default is start 0, end 2359 and a single space for days, and it must be set before
        // super, which leads to the initial-value lookup. The space stops split from dropping an
        // empty third field, and it matches no digit, so no button starts selected.
        setDefaultValue("0;2359; ");
        super.onAttachedToHierarchy(preferenceManager);

    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        setValue(restoreValue ? getPersistedString(mValue) : (String) defaultValue);

        // Expects three fields: "900;1730;135" gives start 900, end 1730 and days "135", which
        // selects the MON, WED and FRI buttons.
        String[] datas = mValue.split(";");
        time_start = Integer.parseInt(datas[0]);
        time_end = Integer.parseInt(datas[1]);
        days = datas[2];
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        init(view);
    }

    public void saveSetting(){

        // An empty day string, meaning no button is selected, leaves the stored value unchanged.
        String weekDays = getWeekDays();
        if (weekDays.length()>0){
            mValue = time_start + ";" + time_end + ";" + getWeekDays();
            persistString(mValue);
        }

    }

    /**
     * Returns "0" when All is selected, otherwise the indices of the selected day buttons in
     * ascending order, so buttons 2 and 6 give "26". It returns "" when none is selected.
     */
    private String getWeekDays(){
        String weekdays = "";
        if (buttonWeekDays.get(0).isSelected()){
            weekdays = "0";
        } else {
            for (int i = 1 ; i<buttonWeekDays.size() ;i++) {
                if (buttonWeekDays.get(i).isSelected()){
                    weekdays+=i;
                }
            }
        }
        return weekdays;
    }


    private void init(View view) {
        // Each bind gets a new set of buttons; the previous view's buttons are dropped.
        buttonWeekDays.clear();
        buttonWeekDays.add((Button) view.findViewById(R.id.btnChooseDayAll));
        buttonWeekDays.add((Button) view.findViewById(R.id.btnChooseDayMON));
        buttonWeekDays.add((Button) view.findViewById(R.id.btnChooseDayTUE));
        buttonWeekDays.add((Button) view.findViewById(R.id.btnChooseDayWED));
        buttonWeekDays.add((Button) view.findViewById(R.id.btnChooseDayTHU));
        buttonWeekDays.add((Button) view.findViewById(R.id.btnChooseDayFRI));
        buttonWeekDays.add((Button) view.findViewById(R.id.btnChooseDaySAT));
        buttonWeekDays.add((Button) view.findViewById(R.id.btnChooseDaySUN));
        for (Button button : buttonWeekDays)
            button.setOnClickListener(this);
        // Shows the stored days: "0" selects every button, All included.
        for (int i = 0; i < buttonWeekDays.size(); i++)
            setBtnSelected(buttonWeekDays.get(i), days.equals("0") || (i > 0 && days.contains("" + i)));

        startTime = (EditText) view.findViewById(R.id.formStart);
        endTime = (EditText) view.findViewById(R.id.formEND);

        String time_start_s = "" + time_start;
        // Left-pads the HHMM number to four digits and inserts a colon: 705 becomes "0705", then
        // "07:05".
        while (time_start_s.length()<4)
            time_start_s = "0" + time_start_s;
        time_start_s = time_start_s.substring(0, 2) + ":" + time_start_s.substring(2);

        String time_end_s = "" + time_end;
        while (time_end_s.length()<4)
            time_end_s = "0" + time_end_s;
        time_end_s = time_end_s.substring(0, 2) + ":" + time_end_s.substring(2);

        startTime.setText(time_start_s);
        endTime.setText(time_end_s);

        // Focusing either field opens the picker instead of typing; clearing focus at once lets
        // the next tap focus the field and open the picker again.
        startTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    chooseTime((EditText) v);
                    v.clearFocus();
                }
            }
        });
        endTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    chooseTime((EditText) v);
                    v.clearFocus();
                }
            }
        });
    }

    private void chooseTime(final EditText edittext) {
        // Reads the shown "HH:MM" text back as hour and minute so the 24-hour picker opens at the
        // current time.
        String []time = edittext.getText().toString().split(":");
        int mHour = Integer.parseInt(time[0]);
        int mMinute = Integer.parseInt(time[1]);

        TimePickerDialog tpd = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay,
                                  int minute) {
                edittext.setText((hourOfDay < 10 ? "0" + hourOfDay : "" + hourOfDay) + ":" + (minute < 10 ? "0" + minute : "" + minute));
                // The pick is kept as HHMM for saveSetting: 7:05 is 705.
                if (edittext == startTime) time_start = hourOfDay * 100 + minute;
                else time_end = hourOfDay * 100 + minute;
            }
        }, mHour, mMinute, true);
        tpd.setTitle("");
        tpd.show();
    }

    private void setBtnSelected(Button btn, boolean selected){
        btn.setSelected(selected);
        // Selection is also shown by text color: white when selected, grey otherwise.
        btn.setTextColor(Color.parseColor(selected ? "#FFFFFF":"#cfd1d6"));

    }
}
