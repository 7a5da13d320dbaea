/*
 * Follows one ViewPager at a time. setViewPager registers a page listener that keeps currentPage
 * in step and redraws. Measuring and drawing both derive from radius: each circle is 2r wide with
 * a gap of r, and the row is centred horizontally. onTouchEvent repeats that arithmetic to find
 * the centre of the current circle.
 */
package com.fendaTro.OpenMobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Row of circles under a ViewPager: one outlined circle a page, the current page's filled.
 * Tapping left or right of the current circle moves the pager one page.
 */
public class CirclePageIndicator extends View
{
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ViewPager viewPager;

    private int currentPage;

    private float radius;

    public CirclePageIndicator(Context context)
    {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // 4dp in pixels: density 2 gives a radius of 8px and a stroke of 2px.
        radius = 4 * context.getResources().getDisplayMetrics().density;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(radius / 4);
        strokePaint.setColor(Color.GRAY);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
    }

    public void setFillColor(int fillColor)
    {
        fillPaint.setColor(fillColor);
        invalidate();
    }

    public void setViewPager(ViewPager view)
    {
        // Passing the same pager again does nothing, so its listener is never added twice.
        if (viewPager == view)
        {
            return;
        }
        if (viewPager != null)
        {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        // An adapter must be set on the pager first; getPageCount reads its count at each measure,
        // draw and touch.
        if (view.getAdapter() == null)
        {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        viewPager = view;
        viewPager.addOnPageChangeListener(pageListener);
        // This starts from the pager's current item, since the listener reports only later
        // selections.
        currentPage = viewPager.getCurrentItem();
        invalidate();
    }

    private int getPageCount()
    {
        if (viewPager == null)
        {
            return 0;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int count = getPageCount();
        // With 3 pages and r 8 this gives 48 for the circles, 16 for the two gaps and 1 for
        // rounding, which is 65 plus padding.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(0, count - 1) * radius + 1);
        // The stroke width is added because the stroke straddles the circle's edge.
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + strokePaint.getStrokeWidth() + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0)
        {
            return;
        }
        float step = 3 * radius;
        float rowWidth = count * 2 * radius + (count - 1) * radius;
        // This is the first circle's centre: width 100 and row 64 give 18 + 8 = 26, then centres
        // 26, 50 and 74.
        float left = (getWidth() - rowWidth) / 2 + radius;
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++)
        {
            canvas.drawCircle(left + i * step, cy, radius, strokePaint);
        }
        // The fill is drawn after the outlines so it covers the current page's outline.
        canvas.drawCircle(left + currentPage * step, cy, radius, fillPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (viewPager == null || getPageCount() == 0)
        {
            return false;
        }
        if (ev.getAction() == MotionEvent.ACTION_UP)
        {
            // (count*3 - 1)*r equals the drawn row width, so this matches the drawn centre, e.g.
            // 50 for page 1 in the example above.
            float center = (getWidth() - (getPageCount() * 3 - 1) * radius) / 2 + radius + currentPage * 3 * radius;
            if (ev.getX() < center && currentPage > 0)
            {
                viewPager.setCurrentItem(currentPage - 1);
            }
            else if (ev.getX() > center && currentPage < getPageCount() - 1)
            {
                viewPager.setCurrentItem(currentPage + 1);
            }
        }
        // Every event is consumed while there are pages, including the down event, so that this
        // view goes on to receive the ACTION_UP.
        return true;
    }

    /**
     * The listener is initialised with the fields, before any constructor body runs, so
     * setViewPager always finds it set.
     */
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener()
    {
        @Override
        public void onPageSelected(int position)
        {
            currentPage = position;
            invalidate();
        }
    };
}
