/*
 * Keeps one float progress, which setProgress sets directly or a ValueAnimator moves. Each change
 * invalidates, so onDraw repaints a faint full ring, then an arc for the progress capped at 100.
 * In the middle it draws a tick if ticks are enabled and the ring is full, else the label.
 * setProgress, a new animation and detaching each cancel the running animator first, so only one
 * animator writes the progress at a time.
 */
package com.rallaria.linkbell.sdk.util;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top with a progress of 0..100, a label in the middle and,
 * when asked, a tick once the ring is full.
 */
public class CircleProgressView extends View
{
    private static final int MAX_PROGRESS = 100;

    private Paint mBackPaint;
    private Paint mProgressPaint;
    private Paint mTextPaint;
    private RectF mRect = new RectF();
    private Path mTickPath = new Path();
    /**
     * A float so animations move smoothly. Values above 100 are kept and only capped when drawing.
     */
    private float mProgress;
    private String mLabelText;
    /**
     * The tick is on by default.
     */
    private boolean mShowTick = true;
    private ValueAnimator mAnimator;

    public CircleProgressView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Converts the 4 dp strokes to pixels. Text uses scaledDensity so it follows the user's
        // font size.
        float density = getResources().getDisplayMetrics().density;
        mBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackPaint.setStyle(Paint.Style.STROKE);
        mBackPaint.setStrokeWidth(4 * density);
        mBackPaint.setColor(0x33000000);
        mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(4 * density);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(0xFF33B5E5);
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setLabelText(String text)
    {
        mLabelText = text;
        invalidate();
    }

    public void setProgress(int progress)
    {
        // Without the cancel, a running animator would overwrite this value on its next frame.
        stopAnimation();
        mProgress = progress;
        invalidate();
    }

    public void setShowTick(boolean showTick)
    {
        mShowTick = showTick;
        invalidate();
    }

    /** Fills the ring from empty to progress in durationMs. */
    public void showAnimation(int progress, int durationMs)
    {
        startAnimation(0, progress, durationMs);
    }

    /** Moves the ring from where it is now to progress. */
    public void showAppendAnimation(int progress)
    {
        // Starts from the current value: at 40, a call with 70 animates 40 to 70 over 1000 ms.
        // showAnimation instead restarts from 0.
        startAnimation(mProgress, progress, 1000);
    }

    private void startAnimation(float from, float to, long durationMs)
    {
        stopAnimation();
        mAnimator = ValueAnimator.ofFloat(from, to);
        mAnimator.setDuration(durationMs);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                // The cast holds because ofFloat yields Float values.
                mProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    private void stopAnimation()
    {
        if (mAnimator != null)
        {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Stops the animator invalidating a view that is off screen.
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        float stroke = mProgressPaint.getStrokeWidth();
        // Insets by the stroke so the half stroke on each side stays inside the view. A 200x300
        // view with an 8 px stroke gives size 192, left 4 and top 54.
        float size = Math.min(getWidth(), getHeight()) - stroke;
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        mRect.set(left, top, left + size, top + size);
        canvas.drawArc(mRect, 0, 360, false, mBackPaint);
        // Angle 0 is three o'clock, so starting at -90 begins at the top. Progress 25 sweeps 90
        // degrees clockwise.
        float sweep = 360f * Math.min(mProgress, MAX_PROGRESS) / MAX_PROGRESS;
        canvas.drawArc(mRect, -90, sweep, false, mProgressPaint);

        if (mShowTick && mProgress >= MAX_PROGRESS)
        {
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            // The tick spans about a quarter of the ring's diameter each side of the centre.
            float r = size / 4f;
            mTickPath.reset();
            mTickPath.moveTo(cx - r, cy);
            mTickPath.lineTo(cx - r / 3f, cy + r * 2f / 3f);
            mTickPath.lineTo(cx + r, cy - r / 2f);
            canvas.drawPath(mTickPath, mProgressPaint);
        }
        else if (mLabelText != null)
        {
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            // Ascent is negative and descent positive, so subtracting their mean centres the text
            // vertically on the baseline.
            canvas.drawText(mLabelText, getWidth() / 2f, getHeight() / 2f - (fm.ascent + fm.descent) / 2f, mTextPaint);
        }
    }
}
