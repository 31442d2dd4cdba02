/*
 * Draws one sine line through the view's vertical middle and animates it by moving a phase forward
 * after each draw, then asking for another draw about 16 ms later while the view is shown. The
 * setters redraw at once through invalidate. The speed is only read on the next frame.
 */
package com.rallaria.linkbell.sdk.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A moving sine line across the view while it is shown. Height is the amplitude as a fraction of
 * half the view's height, width the line width in dp, amount the number of waves across the view,
 * speed the phase (in waves) moved per frame.
 */
public class SoundWaveView extends View
{
    private static final long FRAME_DELAY_MS = 16;

    private Paint mPaint;
    private Path mPath = new Path();
    private float mWaveHeight = 0.5f;
    private float mWaveAmount = 2;
    private float mWaveSpeed = 0.05f;
    private float mPhase;

    public SoundWaveView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.WHITE);
        // The default stroke is 2 dp, turned into pixels with the screen density.
        mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setWaveHeight(float waveHeight)
    {
        mWaveHeight = waveHeight;
        invalidate();
    }

    public void setWaveWidth(float waveWidth)
    {
        // The stroke becomes waveWidth times density divided by two, so 4 at density 2 gives 4 px.
        mPaint.setStrokeWidth(waveWidth * getResources().getDisplayMetrics().density / 2f);
        invalidate();
    }

    public void setWaveColor(int color)
    {
        mPaint.setColor(color);
        invalidate();
    }

    public void setWaveAmount(int waveAmount)
    {
        mWaveAmount = waveAmount;
        invalidate();
    }

    public void setWaveSpeed(float waveSpeed)
    {
        mWaveSpeed = waveSpeed;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0)
        {
            return;
        }
        float centerY = height / 2f;
        // Taking off the stroke keeps the peaks inside the view; height 100, stroke 4 and wave
        // height 0.5 give an amplitude of 23 px.
        float amplitude = mWaveHeight * (height / 2f - mPaint.getStrokeWidth());
        mPath.reset();
        for (int x = 0; x <= width; x += 2)
        {
            // There is a point every 2 px, and x as a fraction of the width times the wave amount
            // counts waves; with amount 2, the point at a quarter of the width sits half a wave
            // along.
            double angle = 2 * Math.PI * (mWaveAmount * x / (double) width + mPhase);
            float y = centerY + (float) (amplitude * Math.sin(angle));
            if (x == 0)
            {
                mPath.moveTo(x, y);
            }
            else
            {
                mPath.lineTo(x, y);
            }
        }
        canvas.drawPath(mPath, mPaint);

        // Keeping the phase within one wave stops it growing without end, and a shift of a whole
        // wave looks the same.
        mPhase = (mPhase + mWaveSpeed) % 1f;
        // While the view is hidden the loop stops, and it restarts only once something, such as a
        // setter, invalidates the view again.
        if (isShown())
        {
            postInvalidateDelayed(FRAME_DELAY_MS);
        }
    }
}
