/*
 * Shows a preference category header that, when it has a key, sits in a clickable row with a
 * SwitchCompat on the right, and keeps a persisted boolean that also drives setEnabled on this
 * preference. A tap on the row flips the switch. If the stored value is off and a configured
 * runtime permission is missing, the tap requests the permission instead. The switch's
 * checked-change listener, installed in onBindView, feeds setChecked, which persists the value and
 * notifies change listeners. switchCompat exists only after onCreateView has run, so onBindView
 * and checkSwitch depend on that order.
 */
package com.dorsabex.callmanager.preference;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.dorsabex.callmanager.MyApplication;
import com.dorsabex.callmanager.R;

import java.lang.ref.WeakReference;

public class PreferenceCategory extends android.preference.PreferenceCategory {
    /**
     * Set when the XML declares a widget layout resource.
     */
    boolean hasSwitch = false;
    private SwitchCompat switchCompat;
    /**
     * mCheckedSet records whether setChecked has run at least once, so the first call is never
     * skipped as "unchanged".
     */
    private boolean mChecked;
    private boolean mCheckedSet;
    /**
     * An empty string means no permission is required, and checkPermission then returns true.
     */
    private String permissionString = "";
    /**
     * True while a delayed toggle is pending, so row clicks in that window are ignored.
     */
    private boolean delay = false;
    SharedPreferences prefs;


    /**
     * Request code that requestPermission passes to ActivityCompat.requestPermissions.
     */
    int permissionRequestCode = 0;
    private Activity activity;

    public PreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (getWidgetLayoutResource() > 0)
            hasSwitch = true;
    }

    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();

    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as a boolean, and a missing value gives false.
        return a.getBoolean(index, false);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        boolean checked;
        if (restoreValue) {
            // mChecked is still false here unless setChecked already ran, so an unsaved key
            // restores as false.
            checked = getPersistedBoolean(mChecked);
        } else {
            checked = (Boolean) defaultValue;
        }
        setChecked(checked);
    }

    private void setChecked(boolean checked) {
        // Always persist/notify the first time; don't assume the field's default of false.
        boolean changed = mChecked != checked;
        // Example: the first call with false has changed == false but mCheckedSet == false, so the
        // value is still persisted and broadcast.
        if (changed || !mCheckedSet) {
            setEnabled(checked);
            // The listener's return value is ignored, and the new state is applied and persisted
            // regardless.
            callChangeListener(checked);
            mChecked = checked;
            persistBoolean(checked);
            mCheckedSet = true;
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        // Only keyed categories get the switch row, and keyless ones return the plain header view.
        if (getKey() != null) {
            //Create RelativeLayout for the custom layout:
            RelativeLayout layout = new RelativeLayout(getContext());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(layoutParams);
            //Prepare the view for SwitchCompat:
            RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            viewParams.addRule(RelativeLayout.CENTER_VERTICAL);
            int paddingDp = 12;
            // Converts 12dp to pixels for the current density, e.g. 24px at a density of 2.0.
            int paddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    paddingDp, getContext().getResources().getDisplayMetrics());
            view.setPadding(
                    view.getPaddingLeft(),
                    paddingPx,
                    view.getPaddingRight(),
                    paddingPx);


            // The wrapper layout is the click target and takes the theme's selectable background
            // as touch feedback.
            layout.setClickable(true);
            layout.setFocusable(true);
            TypedValue outValue = new TypedValue();
            getContext().getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
            layout.setBackgroundResource(outValue.resourceId);

            layout.addView(view, viewParams);
            //Create the SwitchCompat shown on the right:

            switchCompat = new SwitchCompat(getContext());
            RelativeLayout.LayoutParams swParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            swParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            swParams.addRule(RelativeLayout.CENTER_VERTICAL);

            // The switch and the header view neither take focus nor handle clicks, so every tap
            // reaches the wrapper's listener.
            switchCompat.setFocusable(false);
            switchCompat.setClickable(false);

            view.setFocusable(false);
            view.setClickable(false);
            view.setFocusableInTouchMode(false);
            switchCompat.setBackgroundResource(android.R.color.transparent);

            // The switch's right padding copies the header's left padding, so both edges have the
            // same inset.
            switchCompat.setPadding(
                    0,
                    0,
                    view.getPaddingLeft(),
                    0);


            layout.addView(switchCompat, swParams);

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!delay) {
                        // The current state is read back from storage, with mChecked as the
                        // fallback.
                        final boolean value = getPersistedBoolean(mChecked);
                        // A permission is only needed when turning on (stored value off), so
                        // turning off never prompts.
                        if (!getPersistedBoolean(false) && !checkPermission()) {
                            requestPermission();
                        } else {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                // On Lollipop and later the flip is posted 200ms later, and delay
                                // blocks further clicks until the runnable clears it.
                                delay = true;
                                switchCompat.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Flipping the switch fires the listener set in
                                        // onBindView, which persists the new value through
                                        // setChecked.
                                        switchCompat.setChecked(!value);
                                        delay = false;
                                    }
                                }, 200);


                            } else {
                                switchCompat.setChecked(value ? false : true);
                            }
                        }

                    }
                }
            });
            view = layout;
        }
        return view;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        if (getKey() != null) {
            // The touch listener returns false, so it never consumes touches.
            switchCompat.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setChecked(isChecked);
                }
            });

            // mChecked holds the value loaded in onSetInitialValue or set by later toggles.
            boolean value = mChecked;

            // If a required permission is missing while the stored value is on, the switch is
            // shown off. If the switch was on, the listener above then persists false too.
            if (permissionString.length() > 0 && !checkPermission() && value) {
                switchCompat.setChecked(false);
            } else {
                switchCompat.setChecked(value);
            }
        }

    }


    /**
     * Only the Activity the reference points to at call time is kept, and that may be null.
     */
    public void setPermissionString(int requestCode, String permission, WeakReference<Activity> activity) {
        permissionString = permission;
        this.activity = activity.get();
        permissionRequestCode = requestCode;
    }

    public boolean checkPermission() {
        // True when no permission is configured or the configured one is granted.
        if (permissionString.length() <= 0 || (ContextCompat.checkSelfPermission(getContext(), permissionString) == PackageManager.PERMISSION_GRANTED))
            return true;

        return false;
    }

    public void requestPermission() {
        // Without an activity the request is silently skipped.
        if (activity != null) {
            ((MyApplication) activity.getApplication()).requestPermission = true;
            ActivityCompat.requestPermissions(activity,
                    new String[]{permissionString},
                    permissionRequestCode);
        }
    }

    /**
     * Needs onCreateView to have run. Once bound, turning the switch on persists true through its
     * listener.
     */
    public void checkSwitch() {
        switchCompat.setChecked(true);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // Persistent preferences reload from SharedPreferences, so only the parent's state is
        // kept.
        if (isPersistent()) {
            // No need to save instance state since it's persistent
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.checked = mChecked;
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Exact class match, so any other state object goes straight to the parent.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        setChecked(myState.checked);
    }

    static class SavedState extends BaseSavedState {
        boolean checked;

        public SavedState(Parcel source) {
            super(source);
            // The checked flag is a single int, 1 or 0, read right after the parent's data,
            // matching the order in writeToParcel.
            checked = source.readInt() == 1;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(checked ? 1 : 0);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Parcelable requires this static CREATOR so Android can rebuild SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
