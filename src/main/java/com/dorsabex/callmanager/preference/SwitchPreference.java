package com.dorsabex.callmanager.preference;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.dorsabex.callmanager.R;

public class SwitchPreference extends android.preference.SwitchPreference {
    private SwitchCompat switchCompat;
    private boolean disableClick = false;
    private CustomSummary customSummary = null;
    private Context context;
    private View.OnTouchListener onTouchListener = null;
    public CompoundButton.OnCheckedChangeListener onCheckedChangeListener = null;


    public SwitchPreference(Context context) {
        super(context);
        this.context = context;
    }
    public SwitchPreference(Context context, AttributeSet attr) {
        super(context, attr);
        this.context = context;
    }

    public SwitchCompat getSwitchCompat() {
        return switchCompat;
    }

    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        this.onTouchListener = onTouchListener;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The widget layout must be set before super.onCreateView inflates the widget frame.
        // onBindView expects this layout to hold a SwitchCompat with id switchException.
        setWidgetLayoutResource(R.layout.myswitch);
        return super.onCreateView(parent);
    }

    @Override
    protected void onClick() {
        // With clicks disabled, tapping the row does nothing, but the switch itself can still be
        // toggled through its own listener below.
        if(!disableClick) super.onClick();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // switchCompat stays null until the first bind, so getSwitchCompat returns null before
        // then. Each bind replaces it with the switch of the new view.
        switchCompat = (SwitchCompat) view.findViewById(R.id.switchException);
        // A recycled row's switch still holds the listener of the preference it showed before; it
        // is dropped before the stored state is restored, so this call reaches no listener.
        switchCompat.setOnCheckedChangeListener(null);
        switchCompat.setChecked(isChecked());

        if(onTouchListener!=null) {
            switchCompat.setOnTouchListener(onTouchListener);
        } else {
            switchCompat.setOnTouchListener(null);
        }

        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preference state is updated first, so the external listener sees the new
                // value already stored.
                setChecked(isChecked);
                if(onCheckedChangeListener!=null) {
                    onCheckedChangeListener.onCheckedChanged(buttonView, isChecked);
                }
            }
        });
    }

    /**
     * @return Returns whether clicks on the preference are ignored
     */
    public boolean isDisableClick() {
        return disableClick;
    }

    /**
     * Sets whether clicks on the preference are ignored, so they no longer toggle it.
     * @param disableClick true to ignore clicks
     */
    public void setDisableClick(boolean disableClick) {
        this.disableClick = disableClick;
    }

    public void setCustomSummary(CustomSummary customSummary) {
        this.customSummary = customSummary;
    }

    @Override
    public CharSequence getSummary() {
        // A custom summary, when set, always wins over the stored one; setting it back to null
        // restores the default.
        return customSummary==null?super.getSummary():customSummary.getSummary();
    }

    public static interface CustomSummary {
        public CharSequence getSummary();
    }
}
