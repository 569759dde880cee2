/*
 * Extends the library spinner with a flag that is set after each item click and stays set until
 * setHaveSelected changes it, so callers can tell whether an entry was picked.
 */
package com.dorsabex.callmanager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

/**
 * The library's spinner that also remembers whether the user has picked an entry.
 */
public class MaterialBetterSpinner extends com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner {
    private boolean haveSelected = false;

    public MaterialBetterSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
        // Set after the library has handled the click, so the flag turns true only once the pick
        // has taken effect.
        haveSelected = true;
    }

    public boolean isHaveSelected() {
        return haveSelected;
    }

    public void setHaveSelected(boolean haveSelected) {
        this.haveSelected = haveSelected;
    }
}
