/*
 * Subclasses the support-library TabLayout and only passes both constructor forms straight to the
 * superclass.
 */
package com.dorsabex.callmanager;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;

public class MyTabLayout extends TabLayout {

    public MyTabLayout(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public MyTabLayout(Context context) {
        super(context);
    }
}
