/*
 * A TextView whose text is drawn by super.onDraw, with an arc drawn over it whose sweep is
 * progress/100 of a full turn from the top. Each setter invalidates, so changes show on the next
 * draw.
 */
package com.rallaria.linkbell.sdk.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text with a progress ring (0..100) around it. COUNT draws the ring clockwise from the top,
 * COUNT_BACK counter-clockwise, as a count-down.
 */
public class CircleTextProgressbar extends TextView
{
    public enum ProgressType
    {
        COUNT,
        COUNT_BACK
    }

    private Paint mProgressPaint;
    private RectF mRect = new RectF();
    private ProgressType mProgressType = ProgressType.COUNT;
    private int mProgressLineWidth = 8;
    /**
     * Starts full, so a count-down shows a complete ring before its first setProgress.
     */
    private int mProgress = 100;

    public CircleTextProgressbar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(0xFF33B5E5);
        setGravity(android.view.Gravity.CENTER);
    }

    public void setProgressType(ProgressType progressType)
    {
        mProgressType = progressType;
        invalidate();
    }

    public void setProgressLineWidth(int progressLineWidth)
    {
        mProgressLineWidth = progressLineWidth;
        invalidate();
    }

    public void setProgress(int progress)
    {
        // Clamped to 0..100: 130 becomes 100 and -5 becomes 0.
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        mProgressPaint.setStrokeWidth(mProgressLineWidth);
        // Insets by the line width, which is used as raw pixels with no density scaling.
        float size = Math.min(getWidth(), getHeight()) - mProgressLineWidth;
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        mRect.set(left, top, left + size, top + size);
        float sweep = 360f * mProgress / 100f;
        // A negative sweep runs counter-clockwise. For COUNT_BACK, progress 25 draws the quarter
        // from the top to nine o'clock.
        canvas.drawArc(mRect, -90, mProgressType == ProgressType.COUNT_BACK ? -sweep : sweep, false, mProgressPaint);
    }
}
