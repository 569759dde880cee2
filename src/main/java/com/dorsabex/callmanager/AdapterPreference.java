/*
 * Binds a list of in-memory preference rows to a list adapter. Each row is drawn from
 * preference_layout with a title, an optional summary and, depending on its type, a switch, a
 * checkbox or a single-choice dialog. getView reads each MyPreference, writes the user's choices
 * straight back into it with setValue, then calls its OnChangeListener with the new string value.
 * Checkbox and switch states are stored as "true"/"false" strings. List rows store one element of
 * values and show the entry at the same index, so values and entries must be parallel arrays. Rows
 * flagged disable are dimmed.
 */
package com.dorsabex.callmanager;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterPreference extends BaseAdapter {
    /**
     * Holds the caller's list by reference rather than a copy, and getView changes its elements in
     * place when a value is chosen.
     */
    private ArrayList<MyPreference> preferences;
    private Context context;

    public AdapterPreference(Context context, ArrayList<MyPreference> preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    @Override
    public int getCount() {
        return preferences.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public MyPreference getItem(int position) {
        return preferences.get(position);
    }

    @Override
    public View getView(final int position, View oldView, ViewGroup parent) {
        View convertView = oldView;
        ViewHolder holder;
        // A new row is inflated only when there is no view to reuse; a recycled row reuses the
        // child views cached in its ViewHolder tag.
        if (oldView == null) {
            LayoutInflater mInflater = LayoutInflater.from(context);
            convertView = mInflater.inflate(R.layout.preference_layout, null);
            holder = new ViewHolder();
            holder.widget = convertView.findViewById(R.id.widget_frame);
            holder.title = convertView.findViewById(R.id.title);
            holder.summary = convertView.findViewById(R.id.summary);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();
        // Final copy so the dialog callback below can update this row's summary text.
        final ViewHolder holder1 = holder;
        final MyPreference temp = getItem(position);
        holder.title.setText(temp.getTitle());
        int checkedIndex = 0;

        if (temp.type == MyPreference.TYPE_LIST) {

            holder.summary.setVisibility(View.VISIBLE);

            // An empty value falls back to the first option and is written back into the
            // preference. A non-empty value that matches no option leaves checkedIndex at 0, so
            // the first entry is shown. Example: values {"a","b"} with value "b" gives index 1,
            // and the summary becomes entries[1].
            if (temp.getValue().length() != 0) {
                for (int i = 0; i < temp.values.length; i++) {
                    if (temp.values[i].equals(temp.value)) {
                        checkedIndex = i;
                        break;
                    }
                }

            } else {
                temp.setValue(temp.values[0]);
                checkedIndex = 0;
            }

            temp.setSummary(temp.getEntries()[checkedIndex]);
            holder.summary.setText(temp.getSummary());
            // List rows have no inline widget; their value changes only through the dialog opened
            // by a row click.
            holder.widget.setVisibility(View.GONE);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final MyPreference preference = getItem(position);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogSettingTheme);
                    builder.setTitle(preference.getTitle());
                    // Recomputed at click time rather than reusing the index from binding, since
                    // the value may have changed after the row was drawn.
                    int checkedIndex = 0;
                    MyPreference temp = getItem(position);
                    for (int i = 0; i < temp.values.length; i++)
                        if (temp.values[i].equals(temp.value)) {
                            checkedIndex = i;
                            break;
                        }
                    builder.setSingleChoiceItems(preference.getEntries(), checkedIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Stores the option value, not the displayed text; the summary takes
                            // the entry at the same index.
                            preference.setValue("" + preference.values[which]);
                            preference.setSummary(preference.getEntries()[which]);
                            holder1.summary.setText(preference.getSummary());
                            dialog.dismiss();
                            // The listener runs after the dialog is dismissed and receives the
                            // newly stored value.
                            if (temp.onChangeListener != null)
                                temp.onChangeListener.onChange(temp.getValue());
                        }
                    });
                    builder.create().show();
                }
            });
        } else {
            // A recycled row may still hold the widget of another preference type, so the frame is
            // emptied before a new widget is added.
            holder.widget.removeAllViews();
            CompoundButton widget = null;
            if (temp.getType() == MyPreference.TYPE_SWITCH) {
                widget = new SwitchCompat(context);
                holder.widget.addView(widget);
            } else if (temp.getType() == MyPreference.TYPE_CHECKBOX) {
                widget = new AppCompatCheckBox(context);
                holder.widget.addView(widget);
            }

            if (widget != null) {
                holder.widget.setVisibility(View.VISIBLE);
                // Kept non-focusable so the row itself still receives clicks.
                widget.setFocusable(false);
                // The checked state is set before the change listener is attached, so binding does
                // not fire onChange. Boolean.valueOf gives true only for "true" in any letter
                // case, so any other non-empty value leaves the box unchecked.
                if (temp.getValue().length() > 0)
                    widget.setChecked(Boolean.valueOf(temp.getValue()));
                if (temp.onTouchListener != null)
                    widget.setOnTouchListener(temp.onTouchListener);
                widget.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        MyPreference preference = getItem(position);
                        preference.setValue(String.valueOf(isChecked));
                        if (preference.onChangeListener != null)
                            preference.onChangeListener.onChange(preference.getValue());
                    }
                });
                // Without a custom click listener, tapping anywhere on the row toggles the widget,
                // which then runs the change listener above. A custom listener replaces that
                // toggle.
                if (temp.onClickListener == null) {
                    final CompoundButton button = widget;
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            button.setChecked(!button.isChecked());
                        }
                    });
                } else convertView.setOnClickListener(temp.onClickListener);
            } else {
                // Rows of any other type get no widget. The listener is cleared explicitly so a
                // recycled row does not keep the previous row's listener.
                if (temp.onClickListener != null)
                    convertView.setOnClickListener(temp.onClickListener);
                else convertView.setOnClickListener(null);
            }
            if (temp.getSummary() == null)
                holder.summary.setVisibility(View.GONE);
            else {
                holder.summary.setVisibility(View.VISIBLE);
                holder.summary.setText(temp.getSummary());
            }
        }
        // Returning true while disabled consumes touch events that reach the row, so its click
        // listener does not run. The listener is set again on every bind, so a recycled row picks
        // up the current flag.
        convertView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return temp.disable;
            }
        });
        convertView.setAlpha(temp.disable ? 0.5f : 1.0f);
        return convertView;
    }

    public interface OnChangeListener {
        public void onChange(String value);
    }

    /**
     * Plain holder for one row's settings. The default type 0 matches none of the constants and is
     * drawn with no widget.
     */
    static class MyPreference {
        public static final int TYPE_CHECKBOX = 1;
        public static final int TYPE_LIST = 2;
        public static final int TYPE_SWITCH = 3;
        /**
         * Option values for list rows, parallel to entries; the adapter reads this field directly.
         */
        String[] values;
        private String[] entries;
        private int type = 0;
        private boolean disable = false;
        private String title = "";
        private String key = "";
        private String value = "";
        private String value2 = "";
        /**
         * Null hides the summary line for switch, checkbox and plain rows. List rows overwrite it
         * from entries on each bind.
         */
        private String summary = null;
        private View.OnClickListener onClickListener = null;
        private View.OnTouchListener onTouchListener = null;
        private OnChangeListener onChangeListener = null;

        public void setOnTouchListener(View.OnTouchListener onTouchListener) {
            this.onTouchListener = onTouchListener;
        }
        public void setOnClickListener(View.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
        }
        public void setOnChangeListener(OnChangeListener onChangeListener) {
            this.onChangeListener = onChangeListener;
        }
        public void setDisable(boolean disable) {
            this.disable = disable;
        }
        public View.OnClickListener getOnClickListener() {
            return onClickListener;
        }

        public String[] getEntries() {
            return entries;
        }
        public void setEntries(String[] entries) {
            this.entries = entries;
        }
        public String getSummary() {
            return summary;
        }
        public void setSummary(String summary) {
            this.summary = summary;
        }

        public String getValue2() {
            return value2;
        }
        public void setValue2(String value2) {
            this.value2 = value2;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getTitle() {
            return title;
        }
        public void setTitle(String title) {
            this.title = title;
        }
        public String getKey() {
            return key;
        }
        public void setKey(String key) {
            this.key = key;
        }
        public int getType() {
            return type;
        }
        public void setType(int type) {
            this.type = type;
        }
    }

    /**
     * Caches a row's child views in the row's tag, so findViewById runs once per inflated row.
     */
    static class ViewHolder {
        TextView summary;
        TextView title;
        LinearLayout widget;
    }
}
