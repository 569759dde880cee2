/*
 * A search bar for call recordings, with two direction toggles (incoming and outgoing) and two
 * date fields that open a date picker. Each toggle, date pick or clear rebuilds an SQL condition
 * over the type and dateTime columns and passes it to the registered OnChangeListener;
 * getFromDate, getToDate and getType expose the same filter as plain values. Dates are shown in
 * the device's short date order and turned into epoch milliseconds, at the start of the day for
 * the lower bound and at the end of the day for the upper bound. While disabled, the view is
 * dimmed and swallows every touch.
 */
package com.dorsabex.callmanager;

import android.app.DatePickerDialog;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SearchFormRecording extends LinearLayout{
    /**
     * temp is used only for its measured width, which both date fields copy on the first layout.
     */
    private EditText from, to,temp;
    private View imgIncoming,imgOutcoming,btnClearFrom,btnClearTo;
    /**
     * Localized short date pattern; only its first character is read, to tell day-first order from
     * month-first order.
     */
    private String pattern;
    private boolean disable = false;
    private OnChangeListener onChangeListener = null;
    private boolean setWidth = false;
    private String query = "";
    /**
     * -1 means no bound on that side; buildQuery resets a bound to -1 whenever its field is empty.
     */
    private long fromDate = -1;
    private long toDate = -1;
    /**
     * 0 means both directions, 1 incoming only and 2 outgoing only, matching the type clause
     * written into query.
     */
    private int type = 0;
    /**
     * Besides dimming to half opacity, the flag makes dispatchTouchEvent consume every touch.
     */
    public void setDisable(boolean disable) {
        this.disable = disable;
        setAlpha(disable ? .5f : 1.0f);
    }

    public void setOnChangeListener(OnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    public interface OnChangeListener {
        void onChange(String query);
    }

    public SearchFormRecording(Context context) {
        super(context);
        initViews();
    }
    public SearchFormRecording(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }
    private void initViews() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.search_recording,this,true);
        imgIncoming = view.findViewById(R.id.imgIncoming);
        // Both toggles start selected, which is the state with no type filter (type 0).
        imgIncoming.setSelected(true);
        imgIncoming.setOnClickListener(new EnabledWay());
        imgOutcoming = view.findViewById(R.id.imgOutgoing);
        imgOutcoming.setSelected(true);
        imgOutcoming.setOnClickListener(new EnabledWay());
        from = (EditText) view.findViewById(R.id.from);
        from.setOnFocusChangeListener(new ChooseDay());
        to = (EditText) view.findViewById(R.id.to);
        to.setOnFocusChangeListener(new ChooseDay());
        btnClearFrom = view.findViewById(R.id.btnClearFrom);
        btnClearTo = view.findViewById(R.id.btnClearTo);
        btnClearFrom.setOnClickListener(new ClearChooseDay());
        btnClearTo.setOnClickListener(new ClearChooseDay());
        temp = (EditText) view.findViewById(R.id.temp);
        // Layout previews skip the locale lookup, so pattern stays null there.
        if(!isInEditMode()) {
            Format df = DateFormat.getDateFormat(getContext());
            pattern = ((SimpleDateFormat) df).toLocalizedPattern();
        }
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs only once: after the first layout, both date fields take temp's measured width.
        if(!setWidth){
            int width = temp.getMeasuredWidth();
            setWidth = true;
            from.setWidth(width);
            to.setWidth(width);

        }
    }

    public long getFromDate() {
        return fromDate;
    }

    public long getToDate() {
        return toDate;
    }

    public int getType() {
        return type;
    }

    /**
     * Example: only incoming selected, from set and to empty gives " ( type = 1  AND  dateTime >=
     * F) ", where F is the start-of-day millisecond value, and toDate becomes -1; with both
     * toggles selected and no dates, query is empty and type is 0.
     */
    private void buildQuery(){
        query = "";
        if(imgIncoming.isSelected() && imgOutcoming.isSelected()){
            type = 0;
        } else if (imgIncoming.isSelected()) {
            query+= " type = 1 ";
            type = 1;
        } else{
            query+= " type = 2 ";
            type = 2;
        }

        if(from.length() > 0){
            if(query.length() > 0){
                query+= " AND ";
            }
            fromDate = dateToMilliseconds(from.getText().toString(),false);
            query+= " dateTime >= "+fromDate;
        } else{
            fromDate = -1;
        }

        if(to.length() > 0){
            if(query.length() > 0){
                query+= " AND ";
            }
            toDate = dateToMilliseconds(to.getText().toString(),true);
            query+= " dateTime <= "+toDate;
        } else{
            toDate = -1;
        }

        if(query.length() > 0){
            query = " ("+query+") ";
        }

    }

    public String getQuery() {
        return query;
    }

    private long dateToMilliseconds(String date,boolean to){
        date = convertDate(date);
        // The lower bound starts at 00:00:00 and the upper bound ends at 23:59:59 of the chosen
        // day, so choosing the same day for both covers that whole day in local time.
        date += (to ? " 23:59:59" : " 00:00:00");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long l = 0;
        try {
            java.util.Date tempDate = df.parse(date);
            l = tempDate.getTime();
        }catch (Exception e){};
        return l;
    }
    private String convertDate(String date){
        String[] temps = date.split("/");
        // Example: "05/03/2020" becomes "2020-03-05" when the pattern starts with d, and
        // "2020-05-03" otherwise.
        return pattern.charAt(0)=='d' ? temps[2]+"-"+temps[1]+"-"+temps[0]:temps[2]+"-"+temps[0]+"-"+temps[1];
    }

    private class EnabledWay implements OnClickListener {
        @Override
        public void onClick(View v) {
            // A selected direction may only be turned off while the other one stays selected
            if(!v.isSelected() || (v.getId() != R.id.imgIncoming || imgOutcoming.isSelected()) && (v.getId() != R.id.imgOutgoing || imgIncoming.isSelected())) {
                // The active icon is shown while a toggle is selected and the plain icon while it
                // is not.
                int sel = v.getId() == R.id.imgIncoming ? R.drawable.ic_incoming_active : R.drawable.ic_outgoing_active;
                int un_sel = v.getId() == R.id.imgIncoming ? R.drawable.ic_incoming : R.drawable.ic_outgoing;
                v.setSelected(!v.isSelected());
                ((ImageView) v).setImageResource(v.isSelected() ? sel : un_sel);
                buildQuery();
                if(onChangeListener != null){
                    onChangeListener.onChange(getQuery());
                }
            }
        }
    }

    private class ChooseDay implements OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                final EditText editText = (EditText) v;
                int y,m,d;
                // An empty field seeds the picker with today; otherwise the field's own date is
                // parsed in the same order it was written.
                if(editText.length() == 0) {
                    Calendar calendar = Calendar.getInstance();
                    y = calendar.get(Calendar.YEAR);
                    m = calendar.get(Calendar.MONTH);
                    d = calendar.get(Calendar.DATE);
                } else{
                    String[] temps = editText.getText().toString().split("/");
                    if(pattern.charAt(0)=='d'){
                        d = Integer.parseInt(temps[0]);
                        // The picker expects a zero-based month, so "03" becomes 2.
                        m = Integer.parseInt(temps[1])-1;
                        y = Integer.parseInt(temps[2]);
                    } else{
                        d = Integer.parseInt(temps[1]);
                        m = Integer.parseInt(temps[0])-1;
                        y = Integer.parseInt(temps[2]);
                    }
                }
                DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int y, int m, int d) {
                        // The picker returns a zero-based month; example: y=2020, m=2, d=5 becomes
                        // "05/03/2020" in day-first order or "03/05/2020" in month-first order.
                        m++;
                        String date = pattern.charAt(0)=='d' ? (d < 10 ? "0" + d : d) + "/" + (m < 10 ? "0" + m : m) + "/" + y :
                                 (m < 10 ? "0" + m : m) + "/" + (d < 10 ? "0" + d : d) + "/" + y;
                        editText.setText(date);
                        if(v.getId() == R.id.to){
                            btnClearTo.setVisibility(VISIBLE);
                        } else{
                            btnClearFrom.setVisibility(VISIBLE);
                        }
                        buildQuery();
                        if(onChangeListener != null){
                            onChangeListener.onChange(getQuery());
                        }
                    }
                }, y, m, d);
                dialog.show();
                // Focus is cleared shortly after the dialog opens, so a later tap on the same
                // field gains focus again and reopens the picker.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        editText.clearFocus();
                    }
                }, 200);
            }
        }

    }

    private class ClearChooseDay implements OnClickListener {

        @Override
        public void onClick(View v) {
            // Clearing a field hides its clear button; buildQuery then resets that bound to -1 and
            // drops it from the query.
            if(v.getId() == R.id.btnClearFrom){
                from.setText("");
                btnClearFrom.setVisibility(INVISIBLE);
            } else{
                to.setText("");
                btnClearTo.setVisibility(INVISIBLE);
            }
            buildQuery();
            if(onChangeListener != null){
                onChangeListener.onChange(getQuery());
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true while disabled consumes the event before any child sees it.
        return disable || super.dispatchTouchEvent(ev);
    }
}
