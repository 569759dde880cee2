/*
 * Binds History entries to rows grouped under date headers, with no filter and no copy of the
 * list. Every change goes straight to the list passed in and is followed by a refresh. An entry
 * whose first flag is set opens a date group and shows a date label, which reads today or
 * yesterday when it matches MainActivity's stored day strings. With viewOnly the settings button
 * is hidden. Otherwise selection mode swaps the button for a checkbox, and the button's click
 * hands the position to ShowMenuList.
 */
package com.dorsabex.callmanager;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterHistory extends BaseAdapter {

    private Activity activity;
    private ArrayList<History> data;

    private ShowMenuList menu = null;
    boolean isSelecting = false;
    private boolean viewOnly = false;
    private Resources res;

    public AdapterHistory(Activity a, ArrayList<History> d) {
        this(a, d, false);
    }

    /**
     * viewOnly is fixed at construction. res is cached here for the day labels used in getView.
     */
    public AdapterHistory(Activity a, ArrayList<History> d, boolean viewOnly) {
        activity = a;
        this.viewOnly = viewOnly;
        data = d;
        res = activity.getResources();
    }


    public static class ViewHolder {
        public TextView title, time, date;

        public ImageView setting, icon;
        public CheckBox chx;
        public View divider;
    }

    public int getCount() {
        return data.size();
    }

    public History getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public long getItemId(long id) {
        return id;
    }

    History tempValues = null;

    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        final ViewHolder holder;
        if (convertView == null) {
            vi = activity.getLayoutInflater().inflate(R.layout.row_history, null, true);
            holder = new ViewHolder();
            holder.title = (TextView) vi.findViewById(R.id.title);
            holder.time = (TextView) vi.findViewById(R.id.time);
            holder.date = (TextView) vi.findViewById(R.id.date);
            holder.icon = (ImageView) vi.findViewById(R.id.icon);
            holder.chx = (CheckBox) vi.findViewById(R.id.chx);
            holder.setting = (ImageView) vi.findViewById(R.id.setting);
            holder.divider = vi.findViewById(R.id.divider);
            vi.setTag(holder);
        } else
            holder = (ViewHolder) vi.getTag();

        if (data.size() <= 0) {

        } else {
            tempValues = null;
            tempValues = data.get(position);
            holder.time.setText(tempValues.getTime());
            holder.title.setText(tempValues.getTitle());
            // first marks the opening entry of a day, which shows the date header in place of a
            // divider.
            if (tempValues.first) {
                holder.date.setVisibility(View.VISIBLE);
                holder.divider.setVisibility(View.GONE);
                // The date part is the text before the first space of getDateTime. It is compared
                // by endsWith against MainActivity.toDay and yesterday; any other day shows
                // getDate instead.
                String date=tempValues.getDateTime().split(" ")[0];
                if(date.endsWith(MainActivity.toDay))
                    date=res.getString(R.string.today);
                else if(date.endsWith(MainActivity.yesterday))
                    date=res.getString(R.string.yesterday);
                else
                    date=tempValues.getDate();
                holder.date.setText(date);
            } else {
                // Position 0 never shows a divider, even when first is false, so no line appears
                // above the top row.
                holder.divider.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
                holder.date.setVisibility(View.GONE);
            }
            if (!viewOnly) {
                if (isSelecting) {
                    holder.chx.setVisibility(View.VISIBLE);
                    holder.chx.setChecked(tempValues.check);
                    holder.setting.setVisibility(View.GONE);
                } else {
                    holder.chx.setVisibility(View.GONE);
                    holder.chx.setChecked(false);
                    holder.setting.setVisibility(View.VISIBLE);
                    holder.setting.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (menu != null)
                                menu.showMenu(v, position);
                        }
                    });
                }
            } else {
                // Only the settings button is hidden here; the checkbox keeps whatever visibility
                // the row already had.
                holder.setting.setVisibility(View.GONE);
            }
        }
        return vi;
    }

    public void setOnMenuShowListener(ShowMenuList menu) {
        this.menu = menu;
    }


    public void removeItem(int position) {
        data.remove(position);
        notifyDataSetChanged();
    }

    public void addItem(History history) {
        // Appends to the end of the list, unlike the contact and group adapters, which insert at
        // the front.
        data.add(history);
        notifyDataSetChanged();
    }

    public void setItem(History history, int position) {
        data.set(position, history);
        notifyDataSetChanged();
    }


}
