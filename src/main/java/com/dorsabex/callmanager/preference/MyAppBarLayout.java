package com.dorsabex.callmanager.preference;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.util.AttributeSet;

/**
 * PreferenceActivity turns canScroll on at each touch-down and drops the moves of that touch
 * while it is off. It goes off when the bar reaches either end, so one drag stops there instead
 * of scrolling the list on.
 */
public class MyAppBarLayout extends AppBarLayout {
    public boolean canScroll = true;
    private int lastOffset = 0;

    public MyAppBarLayout(Context context) {
        this(context, null);
    }

    public MyAppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnOffsetChangedListener(new OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                if (offset != lastOffset && (offset == 0 || offset == -getTotalScrollRange()))
                    canScroll = false;
                lastOffset = offset;
            }
        });
    }
}
