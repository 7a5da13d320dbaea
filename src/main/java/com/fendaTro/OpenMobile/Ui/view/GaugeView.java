package com.fendaTro.OpenMobile.Ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lycadigital.lycawifi.R;

/**
 * Half-circle speed gauge of the speed test. The needle moves towards the data rate last set
 * (in kbps) on a logarithmic scale up to MAX_KBPS; in focus (a test running) it is drawn in the
 * active metric colour, else in the inactive one.
 */
public class GaugeView extends View
{
    static final double MAX_KBPS = 100 * 1024;

    /** Part of the remaining way the needle moves on each frame. */
    private static final double STEP = 0.2;

    private double targetRate = 0;

    private double currentRate = 0;

    private boolean focus = false;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF arcBounds = new RectF();

    public GaugeView(Context context)
    {
        super(context);
        init();
    }

    public GaugeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        arcPaint.setStyle(Paint.Style.STROKE);
        needlePaint.setStyle(Paint.Style.STROKE);
        applyColors();
    }

    public void setTargetDataRate(double kbps)
    {
        targetRate = Math.max(0, Math.min(kbps, MAX_KBPS));
        invalidate();
    }

    public void setFocus(boolean focus)
    {
        this.focus = focus;
        applyColors();
        invalidate();
    }

    private void applyColors()
    {
        int color = getResources().getColor(focus ? R.color.spt_text_metrics_active : R.color.spt_color_text_metrics);
        arcPaint.setColor(color);
        needlePaint.setColor(color);
    }

    /**
     * Needle angle in degrees from the left end of the gauge (0) to the right end (180).
     */
    static float angleFor(double kbps)
    {
        return (float) (180 * Math.log10(1 + kbps) / Math.log10(1 + MAX_KBPS));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(width / 2, height);
        if (radius <= 0)
        {
            return;
        }
        float stroke = radius / 10;
        arcPaint.setStrokeWidth(stroke);
        needlePaint.setStrokeWidth(stroke / 3);
        float cx = getPaddingLeft() + width / 2;
        float cy = getPaddingTop() + radius;
        arcBounds.set(cx - radius + stroke, cy - radius + stroke, cx + radius - stroke, cy + radius - stroke);
        canvas.drawArc(arcBounds, 180, 180, false, arcPaint);

        currentRate += (targetRate - currentRate) * STEP;
        if (Math.abs(targetRate - currentRate) < 1)
        {
            currentRate = targetRate;
        }
        double radians = Math.toRadians(180 - angleFor(currentRate));
        float length = radius - 2 * stroke;
        canvas.drawLine(cx, cy, cx + (float) (length * Math.cos(radians)), cy - (float) (length * Math.sin(radians)), needlePaint);
        if (currentRate != targetRate)
        {
            postInvalidateOnAnimation();
        }
    }
}
