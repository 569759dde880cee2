/*
 * Shows a list of Time schedule entries as row_time rows in a RecyclerView. Each row shows the
 * time, the weekday names and an alarm icon, and tapping the icon flips the entry's active flag in
 * the caller's list. While isEditting is true, rows are dimmed, and the entry whose editing flag
 * is set is drawn less faint than the others. Row taps go to a listener kept in a static field, so
 * the listener last set on any instance receives taps from every adapter, and it must be set
 * before a row is tapped.
 */
package com.dorsabex.callmanager;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsabex.callmanager.preference.Time;

import java.util.ArrayList;

public class CreateScheduleRecyclerViewAdapter extends RecyclerView.Adapter<CreateScheduleRecyclerViewAdapter.DataObjectHolder> {
    /**
     * Row alpha while editing: NOT_EDIT for other rows, IS_EDIT for the row being edited; rows not
     * in editing mode use full opacity.
     */
    static final float NOT_EDIT = 0.2f;
    static final float IS_EDIT = 0.6f;
    public boolean isEditting = false;
    public int positionEdit = -1;
    private static String LOG_TAG = "MyRecyclerViewAdapter";
    /**
     * The caller's list itself, so the icon toggle and the add, set and delete methods change it
     * directly.
     */
    private ArrayList<Time> mDataset;
    Context context;
    private static MyClickListener myClickListener;

    public static class DataObjectHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        public TextView time;
        public TextView weekDays;
        public ImageView clock;
        public FrameLayout space;
        public View itemView;

        public DataObjectHolder(View itemView) {
            super(itemView);
            this.itemView=itemView;
            time = (TextView) itemView.findViewById(R.id.time);
            weekDays = (TextView) itemView.findViewById(R.id.weekDays);
            clock = (ImageView) itemView.findViewById(R.id.clock);
            space = (FrameLayout) itemView.findViewById(R.id.space);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            myClickListener.onItemClick(getPosition(), v);
        }
    }

    public void setOnItemClickListener(MyClickListener myClickListener) {
        CreateScheduleRecyclerViewAdapter.myClickListener = myClickListener;
    }

    public CreateScheduleRecyclerViewAdapter(ArrayList<Time> myDataset, Context context) {
        mDataset = myDataset;
        this.context = context;
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_time, parent, false);
        DataObjectHolder dataObjectHolder = new DataObjectHolder(view);
        return dataObjectHolder;
    }

    @Override
    public void onBindViewHolder(final DataObjectHolder holder, final int position) {
        // Alpha, spacer and icon are set only here, so a change to isEditting or to editing flags
        // shows only after the rows are rebound.
        Time tempValues = mDataset.get(position);
        holder.time.setText(tempValues.getTime());
        holder.weekDays.setText(tempValues.getWeekDaysName(context));
        holder.clock.setImageResource(tempValues.isActive() ? R.drawable.ic_action_alarm_on : R.drawable.ic_action_alarm_off);

        // Reads the row's position at tap time. The toggle changes the dataset item directly and
        // redraws only this icon.
        holder.clock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the current adapter position at tap time instead of the bound position,
                // which can be stale after inserts or removals.
                int position = holder.getAdapterPosition();
                mDataset.get(position).setActive(!mDataset.get(position).isActive());
                holder.clock.setImageResource(mDataset.get(position).isActive() ? R.drawable.ic_action_alarm_on : R.drawable.ic_action_alarm_off);
            }
        });

        // The spacer is shown only above the first row.
        holder.space.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        if (isEditting) {
            if (!tempValues.editing) {
                holder.itemView.setAlpha(NOT_EDIT);
            } else {
                holder.itemView.setAlpha(IS_EDIT);
            }
        } else {
            holder.itemView.setAlpha(1);
        }
    }

    public void setItem(Time time, int position, boolean curItem) {
        mDataset.set(position, time);
        // Redraws every row rather than just this one, which also refreshes the editing alpha on
        // all rows.
        notifyDataSetChanged();
    }

    public void addItem(Time dataObj) {
        mDataset.add(dataObj);
        // The new item is always appended at the end, so only the last index is reported as
        // inserted.
        notifyItemInserted(mDataset.size() - 1);
    }

    public void deleteItem(int index) {
        mDataset.remove(index);
        notifyItemRemoved(index);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public interface MyClickListener {
        void onItemClick(int position, View v);
    }
}
