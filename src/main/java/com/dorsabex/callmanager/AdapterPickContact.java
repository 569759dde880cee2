/*
 * Shows a checkable list of PickContact entries, each a name or phone with optional content and,
 * for call log and SMS types, a date, time and call direction. The constructor formats today and
 * yesterday with the device's date pattern so that matching dates show as words. Tapping a
 * checkbox flips the entry's check flag and then reports the new state to the listener set through
 * setOnCheckedChangeListener. Disabled entries are not enabled in the list, hide their checkbox
 * and are drawn at half opacity. filter narrows contacts in place against a copy captured on its
 * first call.
 */
package com.dorsabex.callmanager;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class AdapterPickContact extends BaseAdapter {

    private Context context;
    private ArrayList<PickContact> contacts;
    /**
     * Filled only by filter, on a call made while it is empty, and used as the full list from then
     * on.
     */
    private ArrayList<PickContact> contacts_copy = new ArrayList<PickContact>();

    private Resources resources;

    private String pattern;
    /**
     * Computed once in the constructor, so they stay fixed for as long as the adapter lives.
     */
    private String toDay, yesterday;


    public AdapterPickContact(Context context, ArrayList<PickContact> _contacts) {
        this.contacts = _contacts;
        this.context = context;
        this.resources = context.getResources();

        // Turns the device's short date format into a pattern string and builds a formatter from
        // it, so toDay and yesterday follow the device's date layout. getView compares them with
        // entry dates using equals.
        Format df = DateFormat.getDateFormat(context);
        this.pattern = ((SimpleDateFormat) df).toLocalizedPattern();
        Format formatter = new SimpleDateFormat(pattern);
        Calendar cal = Calendar.getInstance();
        toDay = formatter.format(cal.getTime());
        cal.add(Calendar.DATE, -1);
        yesterday = formatter.format(cal.getTime());
    }

    /**
     * A disabled contact's row cannot be selected; getView also hides its checkbox and dims it.
     */
    @Override
    public boolean isEnabled(int position) {
        return !getItem(position).isDisable();
    }

    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    public CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener() {
        return onCheckedChangeListener;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public PickContact getItem(int i) {
        return contacts.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final ViewHolder holder;
        if (view == null) {
            LayoutInflater vi = LayoutInflater.from(context);
            view = vi.inflate(R.layout.row_pick_contact, null);
            holder = new ViewHolder();
            holder.tvPhone = (TextView) view.findViewById(R.id.phone);
            holder.tvContent = (TextView) view.findViewById(R.id.content);
            holder.tvTime = (TextView) view.findViewById(R.id.time);
            holder.tvDate = (TextView) view.findViewById(R.id.date);
            holder.chx = (CheckBox) view.findViewById(R.id.chx);
            view.setTag(holder);
        } else holder = (ViewHolder) view.getTag();
        if (getCount() > 0) {
            final PickContact contact = getItem(i);
            // The model's check flag drives the checkbox, so a recycled row takes the right state
            // on each bind.
            holder.chx.setChecked(contact.isCheck());
            holder.tvPhone.setText(contact.getTitle());
            holder.chx.setChecked(contact.isCheck());
            holder.chx.setVisibility(contact.isDisable() ? View.GONE : View.VISIBLE);
            // A click listener is used instead of a checked-change one, so setChecked during
            // binding never calls back. The tap toggles the model first and then reports its new
            // value. A listener must be set before the first tap, because it is called without a
            // null check.
            holder.chx.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    contact.setCheck(!contact.isCheck());
                    getOnCheckedChangeListener().onCheckedChanged(holder.chx, contact.isCheck());
                }
            });
            // types 1 and 2 carry a date/time and a call direction
            if (contact.getType() == PickContactActivity.TYPE_LOG || contact.getType() == PickContactActivity.TYPE_SMS) {
                holder.tvTime.setText(contact.getTime());
                String date = contact.getDate();
                // Exact string match against the dates formatted in the constructor; any other
                // date is shown as stored.
                if (date.equals(toDay)) {
                    date = resources.getString(R.string.today);
                } else if (date.equals(yesterday)) {
                    date = resources.getString(R.string.yesterday);
                }
                holder.tvDate.setText(date);
                // Outgoing entries get the call-made icon at the left of the content, and incoming
                // entries the call-received one.
                holder.tvContent.setCompoundDrawablesWithIntrinsicBounds(contact.isOut() ? R.drawable.ic_communication_call_made : R.drawable.ic_communication_call_received, 0, 0, 0);
                holder.tvContent.setText(contact.getContent());
            } else {
                holder.tvContent.setText(contact.getContent());
                holder.tvDate.setVisibility(View.GONE);
                holder.tvTime.setVisibility(View.GONE);
            }
            // Alpha is set for every row, so a recycled view loses the dimming of a disabled
            // entry.
            view.setAlpha(contact.isDisable() ? 0.5f : 1f);
        }
        return view;
    }

    /**
     * An empty keyword restores the full copy. Otherwise a contact is kept if its lowercased name
     * contains the lowercased keyword, else if its phone contains it as typed, else, for SMS
     * entries only, if its lowercased content does. For example, "55" keeps any entry whose phone
     * holds 55.
     */
    void filter(String keyWord) {
        Locale locale = Locale.getDefault();
        if (contacts_copy.size() == 0) contacts_copy.addAll(contacts);
        contacts.clear();
        if (keyWord.length() == 0) {
            contacts.addAll(contacts_copy);
        } else {
            keyWord = keyWord.toLowerCase(locale);
            boolean check = false;
            for (PickContact temp : contacts_copy) {
                check = false;
                if (temp.getName().toLowerCase(locale).contains(keyWord)) {
                    check = true;
                } else if (temp.getPhone().contains(keyWord)) {
                    check = true;
                } else if (temp.getType() == PickContactActivity.TYPE_SMS) {
                    if (temp.getContent().toLowerCase(locale).contains(keyWord)) {
                        check = true;
                    }
                }
                if (check) {
                    contacts.add(temp);
                }
            }
        }
        notifyDataSetChanged();
    }

    public static class ViewHolder {
        public CheckBox chx;
        public TextView tvPhone;
        public TextView tvTime;
        public TextView tvDate;
        public TextView tvContent;
    }

    public static class PickContact {
        /**
         * name and content default to empty, so getTitle and filter can call length and
         * toLowerCase on entries where they were never set.
         */
        private String name = "";
        private String phone;
        private String time;
        private String date;
        private boolean out;
        private String dateTime;
        private String content = "";
        private int type;
        private boolean check = false;
        private boolean disable = false;

        public String getDateTime() {
            return dateTime;
        }

        public boolean isDisable() {
            return disable;
        }

        public void setDisable(boolean disable) {
            this.disable = disable;
        }

        /**
         * Splits on spaces: the first piece becomes date and the second time. A value with no
         * space makes temp[1] throw.
         */
        public void setDateTime(String dateTime) {
            this.dateTime = dateTime;
            String temp[] = dateTime.split(" ");
            date = temp[0];
            time = temp[1];
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getTime() {
            return time;
        }

        public String getDate() {
            return date;
        }

        public boolean isOut() {
            return out;
        }

        public void setOut(boolean out) {
            this.out = out;
        }

        public boolean isCheck() {
            return check;
        }

        public void setCheck(boolean check) {
            this.check = check;
        }

        /**
         * Falls back to the formatted phone when the name is empty.
         */
        public String getTitle() {
            return getName().length() > 0 ? getName() : Contact.getPhoneFormat(getPhone(), null);
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
    }


}
