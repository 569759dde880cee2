/*
 * Shows a list of Time items as rows with their time, day names and an on/off clock, plus optional
 * dimming while an edit is in progress. The caller's list is kept as is, and setItem, addItem and
 * deleteItem change it. Tapping the clock flips the item's active flag in memory only, with no
 * save. Tapping the row goes to MyClickListener, which must be set first.
 */
package com.dorsabex.callmanager.preference;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsabex.callmanager.R;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.DataObjectHolder> {
    static final float IS_EDIT = 0.6f;
    static final float NOT_EDIT = 0.2f;
    private static String LOG_TAG = "MyRecyclerViewAdapter";
    /**
     * While true, rows are dimmed: the row whose Time has editing set gets alpha 0.6 and every
     * other row 0.2. A change shows only after rows are rebound.
     */
    public boolean isEditing = false;
    public int positionEdit = -1;
    Context context;
    private ArrayList<Time> mDataset;
    private MyClickListener myClickListener;
    /**
     * When true, the spacer frame is shown on row 0; all other rows hide it.
     */
    private boolean paddingFirst = false;

    public MyRecyclerViewAdapter(ArrayList<Time> myDataset, Context context) {
        mDataset = myDataset;
        this.context = context;
    }

    public void setPaddingFirst(boolean paddingFirst) {
        this.paddingFirst = paddingFirst;
    }

    public void setOnItemClickListener(MyClickListener myClickListener) {
        this.myClickListener = myClickListener;
    }

    public class DataObjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View itemView;
        public TextView time, weekDays;
        public ImageView clock;
        public FrameLayout space;

        public DataObjectHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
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


    public interface MyClickListener {
        void onItemClick(int position, View v);
    }


    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_time, parent, false);
        DataObjectHolder dataObjectHolder = new DataObjectHolder(view);
        return dataObjectHolder;
    }

    @Override
    public void onBindViewHolder(final DataObjectHolder holder, final int position) {

        final Time tempValues = mDataset.get(position) ;
        holder.time.setText(tempValues.getTime());
        holder.weekDays.setText(tempValues.getWeekDaysName(context));

        final boolean active = tempValues.isActive();
        holder.clock.setImageResource(!active ? R.drawable.ic_action_alarm_off : R.drawable.ic_action_alarm_on);
        holder.clock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the live position rather than the bound one, then redraws only the clock
                // icon.
                int position = holder.getAdapterPosition();
                mDataset.get(position).setActive(!mDataset.get(position).isActive());
                holder.clock.setImageResource(!mDataset.get(position).isActive() ? R.drawable.ic_action_alarm_off : R.drawable.ic_action_alarm_on);
            }
        });
        // Set on every bind because a recycled holder may have shown the spacer at position 0.
        holder.space.setVisibility(position == 0 && paddingFirst ? View.VISIBLE : View.GONE);

        if (isEditing){
            if (!tempValues.editing){
                holder.itemView.setAlpha(NOT_EDIT);
            } else {
                holder.itemView.setAlpha(IS_EDIT);
            }
        } else {
            // Full opacity outside editing, which clears any dimming left on a recycled row.
            holder.itemView.setAlpha(1);
        }

    }

    public void setItem(Time time, int position, boolean notify_all){
        mDataset.set(position, time);
        // Refreshes every row, not only the replaced one.
        notifyDataSetChanged();

    }

    public void addItem(Time dataObj) {
        mDataset.add(dataObj);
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
}
