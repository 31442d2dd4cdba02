/*
 * Keeps a charging flag and a percent set through setBatteryPercent, and draws from them on each
 * pass: a rounded frame, a cap to its right, a bar whose length follows the percent and, while
 * charging, a bolt over the bar.
 */
package com.rallaria.linkbell.sdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A battery symbol filled to the device's charge. With a fuel gauge on the device (mode 1) the
 * fill follows the percent; without one (mode 0) the percent is only an estimate and is shown in
 * quarters. Below 20 % the fill is red; while charging it is green with a bolt.
 */
public class BatteryView extends View
{
    private Paint mFramePaint;
    private Paint mFillPaint;
    private Paint mBoltPaint;
    private RectF mRect = new RectF();
    private Path mBoltPath = new Path();
    private boolean mCharging;
    private int mPercent = 100;

    public BatteryView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(1.5f * density);
        mFramePaint.setColor(Color.WHITE);
        mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFillPaint.setStyle(Paint.Style.FILL);
        mBoltPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBoltPaint.setStyle(Paint.Style.FILL);
        mBoltPaint.setColor(Color.YELLOW);
    }

    public void setBatteryPercent(boolean charging, int percent, int mode)
    {
        // Input out of range is clamped first, so 130 shows full and -5 shows empty.
        int value = Math.max(0, Math.min(100, percent));
        // Mode 0 example: 1 becomes 25, 26 becomes 50 and 0 stays 0; any other mode value keeps
        // the exact percent.
        if (mode == 0)
        {
            // Without a fuel gauge, round up to a quarter.
            value = ((value + 24) / 25) * 25;
        }
        mCharging = charging;
        mPercent = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        float stroke = mFramePaint.getStrokeWidth();
        float width = getWidth();
        float height = getHeight();
        // The cap is drawn from the body's right edge to the view's edge, over the middle third of
        // the height.
        float capWidth = width / 10f;
        float bodyRight = width - capWidth - stroke / 2f;

        // An inset of half the stroke keeps the frame's line inside the view's edges.
        mRect.set(stroke / 2f, stroke / 2f, bodyRight, height - stroke / 2f);
        canvas.drawRoundRect(mRect, stroke, stroke, mFramePaint);
        mFillPaint.setColor(Color.WHITE);
        canvas.drawRect(bodyRight, height / 3f, width, height * 2f / 3f, mFillPaint);

        // Charging wins over the low warning, so 10 % while charging is green.
        if (mCharging)
        {
            mFillPaint.setColor(0xFF669900);
        }
        else if (mPercent < 20)
        {
            mFillPaint.setColor(0xFFCC0000);
        }
        else
        {
            mFillPaint.setColor(Color.WHITE);
        }
        float inset = stroke * 1.5f;
        // The bar runs from the inset to bodyRight minus the inset at 100 %; with bodyRight 80 and
        // inset 3, 50 % ends at 3 + 74 × 0.5 = 40.
        float fillRight = inset + (bodyRight - 2 * inset) * mPercent / 100f;
        canvas.drawRect(inset, inset, fillRight, height - inset, mFillPaint);

        if (mCharging)
        {
            // The bolt is centred across the body and scaled from the height, with its tips at the
            // inner top and bottom.
            float cx = bodyRight / 2f;
            Path bolt = mBoltPath;
            bolt.reset();
            bolt.moveTo(cx + height * 0.1f, inset);
            bolt.lineTo(cx - height * 0.2f, height / 2f + height * 0.05f);
            bolt.lineTo(cx, height / 2f + height * 0.05f);
            bolt.lineTo(cx - height * 0.1f, height - inset);
            bolt.lineTo(cx + height * 0.2f, height / 2f - height * 0.05f);
            bolt.lineTo(cx, height / 2f - height * 0.05f);
            bolt.close();
            canvas.drawPath(bolt, mBoltPaint);
        }
    }
}
