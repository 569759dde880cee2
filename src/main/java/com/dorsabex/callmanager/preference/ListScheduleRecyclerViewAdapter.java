/*
 * Shows a list of PreferenceSchedule items as cards, each with its time, day names, an on/off
 * clock icon and icons for block method, block mode, exceptions and unknown-number blocking. The
 * list passed to the constructor is kept as is, so setItem, addItem and deleteItem change the
 * caller's list and then notify the view. A tap on a card goes to MyClickListener. A tap on the
 * clock flips the item's active flag, saves it and reports it through OnActivedChangeListener, so
 * both listeners must be set before the user can tap. The adapter-wide active flag only controls
 * highlighting of the first card.
 */
package com.dorsabex.callmanager.preference;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsabex.callmanager.PreferenceSchedule;
import com.dorsabex.callmanager.R;

import java.util.ArrayList;

public class ListScheduleRecyclerViewAdapter extends RecyclerView.Adapter<ListScheduleRecyclerViewAdapter.DataObjectHolder> {
    static final float IS_EDIT = 0.6f;
    static final float NOT_EDIT = 0.2f;
    private ArrayList<PreferenceSchedule> mDataset;
    private MyClickListener myClickListener;
    private ListScheduleRecyclerViewAdapter.OnActivedChangeListener onActivedChangeListener;

    private int colorActive, colorNorm;
    private Resources resources;
    /**
     * When true, the card at position 0 gets the colorActive background and every other card gets
     * white; a change shows on the next bind.
     */
    private boolean active = false;



    public ListScheduleRecyclerViewAdapter(ArrayList<PreferenceSchedule> myDataset, Context context) {
        mDataset = myDataset;
        colorActive = ContextCompat.getColor(context, R.color.colorPrimaryLight);
        colorNorm = ContextCompat.getColor(context, R.color.white);
        resources = context.getResources();
    }

    public void setOnActivedChangeListener(ListScheduleRecyclerViewAdapter.OnActivedChangeListener onActivedChangeListener) {
        this.onActivedChangeListener = onActivedChangeListener;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setOnItemClickListener(MyClickListener myClickListener) {
        this.myClickListener = myClickListener;
    }

    public class DataObjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View itemView;
        public TextView time, weekDays;
        public ImageView clock, blockMode, blockMethod, exception, blockUnknown;

        public DataObjectHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            time = (TextView) itemView.findViewById(R.id.time);
            weekDays = (TextView) itemView.findViewById(R.id.weekDays);
            clock = (ImageView) itemView.findViewById(R.id.clock);
            blockMode = (ImageView) itemView.findViewById(R.id.icBlockMode);
            blockMethod = (ImageView) itemView.findViewById(R.id.icBlockMethod);
            exception = (ImageView) itemView.findViewById(R.id.icException);
            blockUnknown = (ImageView) itemView.findViewById(R.id.icBlockUnknown);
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

    public interface OnActivedChangeListener {
        void onActivedChanged(PreferenceSchedule item, int position);

    }

    @Override
    public ListScheduleRecyclerViewAdapter.DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_list_schedule, parent, false);
        ListScheduleRecyclerViewAdapter.DataObjectHolder dataObjectHolder = new ListScheduleRecyclerViewAdapter.DataObjectHolder(view);
        return dataObjectHolder;
    }

    @Override
    public void onBindViewHolder(final ListScheduleRecyclerViewAdapter.DataObjectHolder holder, final int position) {

        final PreferenceSchedule tempValues = mDataset.get(position) ;
        holder.time.setText(tempValues.getTime());
        holder.weekDays.setText(tempValues.getWeekDaysName(resources));
        holder.clock.setImageResource(!tempValues.isActive() ? R.drawable.ic_action_alarm_off : R.drawable.ic_action_alarm_on);
        holder.clock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time because the bound position can be stale after
                // inserts or removals. The item is flipped, saved and reported, then only its icon
                // is redrawn, with no rebind.
                int position = holder.getAdapterPosition();
                mDataset.get(position).setActive(!mDataset.get(position).isActive());
                mDataset.get(position).save();
                onActivedChangeListener.onActivedChanged(mDataset.get(position), position);
                holder.clock.setImageResource(!mDataset.get(position).isActive() ? R.drawable.ic_action_alarm_off : R.drawable.ic_action_alarm_on);
            }
        });

        holder.blockUnknown.setVisibility(tempValues.isBlockUnknownNumber() ? View.VISIBLE : View.GONE);
        holder.exception.setVisibility(tempValues.isAllowException() ? View.VISIBLE : View.GONE);
        // An icon falls back to transparent when the value matches none of the checked constants;
        // both hang-up methods share one icon.
        int src = android.R.color.transparent;

        if (tempValues.getBlockMethod() == PreferenceSchedule.BLOCK_METHOD_HANG_UP ||
                tempValues.getBlockMethod() == PreferenceSchedule.BLOCK_METHOD_HANG_UP_WITH_TEXT)
            src = R.drawable.ic_hang_up;
        else if (tempValues.getBlockMethod() == PreferenceSchedule.BLOCK_METHOD_SILENT)
            src = R.drawable.ic_volume_mute;
        else if (tempValues.getBlockMethod() == PreferenceSchedule.BLOCK_METHOD_VIBRATE)
            src = R.drawable.ic_vibration;
        holder.blockMethod.setImageResource(src);

        // Reset so the mode image never inherits the icon chosen for the block method.
        src = android.R.color.transparent;
        if (tempValues.getBlockMode() == PreferenceSchedule.BLOCK_MODE_BLACKLIST)
            src = R.drawable.title_blacklist;
        else if (tempValues.getBlockMode() == PreferenceSchedule.BLOCK_MODE_EXCLUDE_WHITELIST)
            src = R.drawable.title_whitelist;
        else if (tempValues.getBlockMode() == PreferenceSchedule.BLOCK_MODE_ALL)
            src = R.drawable.ic_block_all;
        holder.blockMode.setImageResource(src);

        // Both branches set a color because holders are recycled and would otherwise keep an
        // earlier row's highlight.
        if (active && position == 0 )
            ((CardView) holder.itemView).setCardBackgroundColor(colorActive);
        else
            ((CardView) holder.itemView).setCardBackgroundColor(colorNorm);


    }



    public void setItem(PreferenceSchedule preferenceSchedule, int position, boolean notify_all){
        mDataset.set(position, preferenceSchedule);

        // Refreshes every row, not only the replaced one.
        notifyDataSetChanged();
    }

    public void addItem(PreferenceSchedule dataObj) {
        mDataset.add(dataObj);
        // New items are always appended, so the inserted position is the last index.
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
