/*
 * Binds a list of Contact records to list rows and keeps two lists. data is the caller's list and
 * is what the view shows. data_copy is a snapshot of every contact taken at construction. filter
 * rebuilds data from data_copy, and removeItem, addItem and setItem change both lists, so edits
 * made while filtered remain after the filter is cleared. Each row shows the title, an optional
 * description and group name, and an icon chosen from the blacklist, whitelist and recording
 * flags. In selection mode a checkbox replaces the settings button, whose click hands the row
 * position to the ShowMenuList listener.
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

public class AdapterBlackList extends BaseAdapter {

    private Activity activity;
    private static LayoutInflater inflater = null;
    private ArrayList<Contact> data;
    /**
     * Full, unfiltered list; getTotal reports its size, while getCount reports the size of the
     * shown, possibly filtered one.
     */
    private ArrayList<Contact> data_copy;

    final int ITEM = 1, FOOTER = 2;
    private ShowMenuList menu = null;
    /**
     * Read on every bind, so switching modes shows once the rows are redrawn.
     */
    boolean isSelecting=false;

    /**
     * d itself becomes the shown list, so filter clears and refills the caller's list in place.
     */
    public AdapterBlackList(Activity a, ArrayList<Contact> d) {
        activity = a;
        data = d;
        data_copy = new ArrayList<Contact>();
        data_copy.addAll(data);
    }

    public static class ViewHolder {
        public TextView phone,description,groupName;
        public ImageView setting, imgTitle;
        public CheckBox chx;
    }

    public int getCount() {
        return data.size();
    }

    public Contact getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public long getItemId(long id) {
        return id;
    }

    Contact tempValues = null;
    int i = 0;

    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        final ViewHolder holder;
        // Only a new row is inflated and given a holder; recycled rows read the cached holder back
        // from the tag.
        if (convertView == null) {
            vi = activity.getLayoutInflater().inflate(R.layout.row, null, true);
            holder = new ViewHolder();
            holder.phone = (TextView) vi.findViewById(R.id.phone);
            holder.description = (TextView) vi.findViewById(R.id.description);
            holder.setting = (ImageView) vi.findViewById(R.id.setting);
            holder.imgTitle = (ImageView) vi.findViewById(R.id.imgTitle);
            holder.chx = (CheckBox) vi.findViewById(R.id.chx);
            holder.groupName = (TextView) vi.findViewById(R.id.groupName);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        if (data.size() == 0) {

        } else {
            boolean isBlackList = false, isWhileList = false, isRecording = false;
            tempValues = null;
            tempValues = data.get(position);
            holder.phone.setText(tempValues.getTitle());
            // Visibility is set in both branches because a recycled row still carries the previous
            // contact's state.
            if (tempValues.getDescription().length() > 0) {
                holder.description.setVisibility(View.VISIBLE);
                holder.description.setText(tempValues.getDescription());
            } else {
                holder.description.setVisibility(View.GONE);
            }
            // Blacklist wins over whitelist: a contact flagged both ways is drawn as blacklisted.
            if (tempValues.isBlackList(true)) {
                isBlackList = true;
            } else if (tempValues.isWhiteList(true)) {
                isWhileList = true;
            }
            if (tempValues.isRecording(true)) {
                isRecording = true;
            }

            // Recording and list flag together pick one of six images; for example, blacklisted
            // and recording gives title_blacklist_mic. With no flag and no recording a transparent
            // image is set, which clears a recycled row's icon.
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

            // Group ID 0 means no group, so the label is hidden.
            if (tempValues.getGroupID() != 0) {
                holder.groupName.setText(tempValues.getGroupName());
                holder.groupName.setVisibility(View.VISIBLE);
            } else {
                holder.groupName.setVisibility(View.GONE);
            }
            if (isSelecting) {
                holder.chx.setVisibility(View.VISIBLE);
                holder.chx.setChecked(tempValues.check);
                holder.setting.setVisibility(View.GONE);
            } else {
                holder.chx.setVisibility(View.GONE);
                holder.chx.setChecked(false);
                holder.setting.setVisibility(View.VISIBLE);
                // A new listener is attached on each bind, so the click reports this row's current
                // position, not the one the view was first built for.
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
     * Empty text restores all of data_copy. With isNumber true, the text is matched
     * case-sensitively against the phone title. Otherwise it is lowercased and matched against the
     * lowercased name, group name or description; for example, "sa" keeps a contact whose group is
     * "Sales".
     */
    public int filter(String charText, Boolean isNumber) {
        Locale locale = Locale.getDefault();
        data.clear();
        if (charText.length() == 0) {
            data.addAll(data_copy);
        } else {
            if (isNumber) {
                for (Contact temp : data_copy) {
                    if (temp.getPhoneTitle().contains(charText)) {
                        data.add(temp);
                    }
                }
            } else {
                charText = charText.toLowerCase(Locale.getDefault());
                for (Contact temp : data_copy) {
                    String name = temp.getName().toLowerCase(locale);
                    String groupName = temp.getGroupName().toLowerCase(locale);
                    String description = temp.getDescription().toLowerCase(locale);
                    if (name.contains(charText)
                            || groupName.contains(charText)
                            || description.contains(charText)) {
                        data.add(temp);
                    }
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
     * position indexes data, the shown list; the same contact is taken out of data_copy, so it
     * also holds while a filter is active. isNoti false lets callers batch several changes before
     * one refresh.
     */
    public void removeItem(int position, boolean isNoti) {
        data_copy.remove(data.remove(position));
        if (isNoti)
            notifyDataSetChanged();
    }

    public void addItem(Contact contact, boolean isNoti) {
        // New contacts go to the front of both lists, so one added while filtered shows at the top
        // even if it does not match the current text.
        data.add(0, contact);
        data_copy.add(0, contact);
        if (isNoti)
            notifyDataSetChanged();
    }

    public void setItem(Contact contact, int position, boolean isNoti) {
        // data.set returns the contact being replaced, which indexOf then locates in data_copy so
        // it can be swapped there too. If that old contact is not in data_copy, indexOf gives -1
        // and set throws.
        data_copy.set(data_copy.indexOf(data.set(position, contact)), contact);
        if (isNoti)
            notifyDataSetChanged();
    }

    public int getTotal() {
        return data_copy.size();
    }

}
