package com.dorsabex.callmanager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * ViewPager that can have swiping turned off through setPagingEnabled. It also reports the start
 * of each touch to a listener it stores itself.
 */
public class CustomViewpager extends ViewPager {
    private View.OnTouchListener onTouchListener;
    private boolean enabled = true;

    public CustomViewpager(Context context, AttributeSet atts){
        super(context, atts);
    }

    @Override
    public void setOnTouchListener (View.OnTouchListener onTouchListener){
        this.onTouchListener=onTouchListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When paging is disabled, both this method and onInterceptTouchEvent return false, so the
        // pager neither scrolls nor steals touches from its children.
        return this.enabled ? super.onTouchEvent(event) : false;
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return this.enabled ? super.onInterceptTouchEvent(event) : false;
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
            // Only the first finger's down notifies the listener; the event still goes on to
            // normal dispatch below, whether paging is enabled or not.
            case MotionEvent.ACTION_DOWN: {
                if(onTouchListener!=null)
                    onTouchListener.onTouch(null, null);
                break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setPagingEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
