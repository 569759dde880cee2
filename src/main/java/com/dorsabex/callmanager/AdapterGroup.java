/*
 * Binds a list of Group records to list rows with two lists. data is the caller's list and is what
 * the view shows; data_copy is a full snapshot taken at construction. filter narrows data by group
 * name, and addItem, removeItem and setItem update both lists and always refresh the view. Each
 * row shows name, description and a status icon from the group's blacklist, whitelist and
 * recording flags. In selection mode a checkbox shows; otherwise a settings button passes the row
 * position to ShowMenuList.
 */
package com.dorsabex.callmanager;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class AdapterGroup extends BaseAdapter {

    private Activity activity;
    private static LayoutInflater inflater = null;
    private ArrayList<Group> data;
    private ArrayList<Group> data_copy;

    private Boolean showCheck=false;

    private ShowMenuList menu = null;
    /**
     * Checked on every bind; when true, each row shows its group's check flag and hides the
     * settings button.
     */
    boolean isSelecting=false;

    public AdapterGroup(Activity a, ArrayList<Group> d) {
        activity = a;
        data = d;
        data_copy = new ArrayList<Group>();
        data_copy.addAll(data);
    }

    public static class ViewHolder {
        public TextView name,description;
        public ImageView setting, imgTitle;
        public CheckBox chx;
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public long getItemId(long id) {
        return id;
    }

    Group tempValues = null;

    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        final ViewHolder holder;
        // Only a new row is inflated and given a holder; recycled rows read it back from the tag.
        if (convertView == null) {
            vi = activity.getLayoutInflater().inflate(R.layout.row_group, null, true);
            holder = new ViewHolder();
            holder.name = (TextView) vi.findViewById(R.id.name);
            holder.description = (TextView) vi.findViewById(R.id.description);
            holder.setting = (ImageView) vi.findViewById(R.id.setting);
            holder.imgTitle = (ImageView) vi.findViewById(R.id.imgTitle);
            holder.chx = (CheckBox) vi.findViewById(R.id.chx);
            vi.setTag(holder);
        } else
            holder = (ViewHolder) vi.getTag();

        if (data.size() <= 0) {

        } else {
            boolean isBlackList = false, isWhileList = false, isRecording = false;
            tempValues = null;
            tempValues = data.get(position);
            holder.name.setText(tempValues.getGroupName());
            holder.description.setText(tempValues.getDescription());

            // A group flagged both ways is shown as blacklisted, since the whitelist test is
            // skipped.
            if (tempValues.isBlackList()) {
                isBlackList = true;
            } else if (tempValues.isWhiteList()) {
                isWhileList = true;
            }

            if (tempValues.isRecording()) {
                isRecording = true;
            }
            // The pair of flags chooses the icon. A group with no flag and no recording gets a
            // transparent image, which clears whatever a recycled row showed.
            if (isRecording) {
                if (isBlackList)
                    holder.imgTitle.setImageResource(R.drawable.title_blacklist_mic);
                else if (isWhileList)
                    holder.imgTitle.setImageResource(R.drawable.title_whitelist_mic);
                else
                    holder.imgTitle.setImageResource(R.drawable.title_mic);
            } else {
                if (isBlackList)
                    holder.imgTitle.setImageResource(R.drawable.title_blacklist);
                else if (isWhileList)
                    holder.imgTitle.setImageResource(R.drawable.title_whitelist);
                else
                    holder.imgTitle.setImageResource(android.R.color.transparent);
            }

            if (isSelecting) {
                holder.chx.setVisibility(View.VISIBLE);
                holder.chx.setChecked(tempValues.check);
                holder.setting.setVisibility(View.GONE);
            } else {
                holder.chx.setVisibility(View.GONE);
                holder.chx.setChecked(false);
                holder.setting.setVisibility(View.VISIBLE);
                // Reattached on every bind so the menu receives the position this view now shows.
                holder.setting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (menu != null)
                            menu.showMenu(v, position);
                    }
                });
            }
        }
        return vi;
    }

    /**
     * The text is lowercased before the empty check, so empty text restores data_copy. Otherwise
     * only groups whose lowercased name contains it are kept; for example, "fam" keeps "Family".
     */
    public int filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        data.clear();
        if (charText.length() == 0) {
            data.addAll(data_copy);
        } else {
            for (Group temp : data_copy) {
                String groupName = temp.getGroupName().toLowerCase(Locale.getDefault());
                if (groupName.contains(charText)) {
                    data.add(temp);
                }
            }
        }
        notifyDataSetChanged();
        return 0;
    }

    public void setOnMenuShowListener(ShowMenuList menu) {
        this.menu = menu;
    }

    /**
     * Position indexes data, the shown list; the same group is taken out of data_copy, so it also
     * holds while a filter is active. Always refreshes the list.
     */
    public void removeItem(int position) {
        data_copy.remove(data.remove(position));
        notifyDataSetChanged();
    }

    public void addItem(Group group) {
        // Inserted first in both lists, so the new group heads the view even under a filter it
        // would not pass.
        data.add(0, group);
        data_copy.add(0, group);
        notifyDataSetChanged();
    }

    public void setItem(Group group, int position) {
        // The replaced group, returned by data.set, is located in data_copy and overwritten there.
        // It must be in data_copy, or set(-1, ...) throws.
        data_copy.set(data_copy.indexOf(data.set(position, group)), group);
        notifyDataSetChanged();
    }

    public int getTotal() {
        return data_copy.size();
    }

}
