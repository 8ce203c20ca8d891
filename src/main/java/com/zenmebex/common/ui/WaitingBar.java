package com.zenmebex.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A waiting indicator: a row of dots in which one lit dot runs from left to right, one step every
 * 300 ms, for as long as the view is drawn.
 */
public class WaitingBar extends View {
    private static final int DOTS = 5;
    private static final long STEP_MS = 300;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WaitingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dot = (int) (10 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(dot * (2 * DOTS - 1), widthMeasureSpec), resolveSize(dot, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int lit = (int) ((SystemClock.uptimeMillis() / STEP_MS) % DOTS);
        float cell = getWidth() / (float) DOTS;
        float radius = Math.min(cell / 4f, getHeight() / 2f);
        for (int i = 0; i < DOTS; i++) {
            paint.setColor(i == lit ? 0xFFE8464A : 0xFFDDDDDD);
            canvas.drawCircle(cell * i + cell / 2f, getHeight() / 2f, radius, paint);
        }
        postInvalidateDelayed(STEP_MS);
    }
}
