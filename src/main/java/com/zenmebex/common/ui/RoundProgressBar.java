/*
 * Draws a grey full circle and over it a red arc whose sweep is the progress share of 360 degrees,
 * sized to the smaller side of the view.
 */
package com.zenmebex.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as the progress goes from 0 to 100. setProgress may be
 * called from any thread.
 */
public class RoundProgressBar extends View {
    private static final int MAX = 100;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final float ringWidth;
    /**
     * volatile so that a value set from a background thread is seen by onDraw on the UI thread.
     */
    private volatile int progress;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringWidth = 4 * context.getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ringWidth);
    }

    /**
     * Values outside 0..100 are clamped.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(MAX, progress));
        // postInvalidate rather than invalidate, since the caller need not be on the UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the path, so half the ring width is taken off to keep the ring
        // inside the view; a 100x80 view at density 2 gives 40 - 4 = 36.
        float radius = Math.min(getWidth(), getHeight()) / 2f - ringWidth / 2f;
        if (radius <= 0) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setColor(0xFFDDDDDD);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(0xFFE8464A);
        // An angle of -90 is the top of the ring; progress 25 sweeps 90 degrees clockwise to the
        // right-hand side.
        canvas.drawArc(oval, -90, 360f * progress / MAX, false, paint);
    }
}
