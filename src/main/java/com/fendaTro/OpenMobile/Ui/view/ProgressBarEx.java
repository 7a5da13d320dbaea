package com.fendaTro.OpenMobile.Ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar that also draws an indicator drawable at the current progress position
 * (the speed test's download/upload progress).
 */
public class ProgressBarEx extends ProgressBar
{
    private Drawable progressIndicator;

    public ProgressBarEx(Context context)
    {
        super(context);
    }

    public ProgressBarEx(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ProgressBarEx(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * The drawable keeps the bounds the caller set; only its horizontal position follows the progress.
     */
    public void setProgressIndicator(Drawable indicator)
    {
        progressIndicator = indicator;
        invalidate();
    }

    @Override
    public synchronized void setProgress(int progress)
    {
        super.setProgress(progress);
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (progressIndicator == null || getMax() <= 0)
        {
            return;
        }
        Rect bounds = progressIndicator.getBounds();
        int trackWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int x = getPaddingLeft() + (int) ((long) trackWidth * getProgress() / getMax()) - bounds.width() / 2;
        int y = (getHeight() - bounds.height()) / 2;
        canvas.save();
        canvas.translate(x - bounds.left, y - bounds.top);
        progressIndicator.draw(canvas);
        canvas.restore();
    }
}
