/*
 * Alert dialog that tells an optional listener when each touch begins and remembers the X position
 * of the latest touch event, both relative to the view and on the screen, for callers to read
 * later.
 */
package com.dorsabex.callmanager;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;

public class MyAlertDialog extends AlertDialog {
    private float lastX = 0;
    private float lastRawX = 0;
    private OnTouchListener onTouchListener = null;

    public MyAlertDialog(Context context) {
        super(context);
    }

    public MyAlertDialog(Context context, int theme) {
        super(context, theme);
    }

    public void setOnTouchListener(OnTouchListener onTouchListener) {
        this.onTouchListener = onTouchListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The listener runs on ACTION_DOWN, before normal dispatch, so it sees each touch before
        // any dialog button handles it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (onTouchListener != null) {
                onTouchListener.onTouch();
            }
        }

        // Every event, including moves and releases, updates the stored positions.
        lastX = ev.getX();
        lastRawX = ev.getRawX();
        return super.dispatchTouchEvent(ev);
    }

    public float getLastX() {
        return lastX;
    }

    public float getLastRawX() {
        return lastRawX;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public interface OnTouchListener {
        public void onTouch();
    }
}
