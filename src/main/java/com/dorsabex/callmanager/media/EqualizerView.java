/*
 * Draws three accent-coloured bars whose heights follow a sine of time. animateBars starts or
 * resumes a clock. stopBarsmmediately either freezes the clock, keeping elapsed, or clears it.
 * onDraw reads animating, pause and elapsed to decide whether to draw and at what time, and
 * schedules the next frame only while animating.
 */
package com.dorsabex.callmanager.media;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.dorsabex.callmanager.R;

/**
 * A few bars that move while the row's recording plays, stand frozen while it is paused or
 * loading, and are not drawn otherwise.
 */
public class EqualizerView extends View {
    private static final int BARS = 3;
    public boolean pause = false;
    private boolean animating = false;
    private long startTime = 0, elapsed = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public EqualizerView(Context context) {
        this(context, null);
    }

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    public void animateBars() {
        if (!animating) {
            animating = true;
            // Backdating startTime by elapsed resumes the wave where it froze. For example,
            // elapsed 900 ms at uptime 5000 gives startTime 4100, so the next frame draws at time
            // 900.
            startTime = SystemClock.uptimeMillis() - elapsed;
        }
        pause = false;
        invalidate();
    }

    /**
     * pause true keeps the bars where they are; false returns to the idle look.
     */
    public void stopBarsmmediately(boolean pause) {
        // The run time is captured before animating is cleared, so a frozen frame and a later
        // resume both use the same time.
        if (animating)
            elapsed = SystemClock.uptimeMillis() - startTime;
        animating = false;
        this.pause = pause;
        if (!pause)
            elapsed = 0;
        invalidate();
    }

    public boolean isAnimating() {
        return animating;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!animating && !pause)
            return;
        // While frozen, the stored elapsed time is drawn, so the bars stay exactly where they
        // stopped.
        long time = animating ? SystemClock.uptimeMillis() - startTime : elapsed;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Bars and gaps are equal width: three bars plus two gaps make five slots. A 50 px content
        // width gives 10 px bars at x 0, 20 and 40.
        float barWidth = width / (BARS * 2 - 1);
        for (int i = 0; i < BARS; i++) {
            // Each level lies between 0.2 and 1.0 of the height. The 1.3 radian offset per bar
            // keeps the bars out of step, and one hump of |sin| lasts about 565 ms (pi × 180).
            float level = 0.2f + 0.8f * Math.abs((float) Math.sin(time / 180.0 + i * 1.3));
            float left = getPaddingLeft() + i * 2 * barWidth;
            float bottom = getPaddingTop() + height;
            canvas.drawRect(left, bottom - height * level, left + barWidth, bottom, paint);
        }
        // The next frame is requested only while moving, so a frozen view is redrawn once per
        // invalidate.
        if (animating)
            postInvalidateOnAnimation();
    }
}
