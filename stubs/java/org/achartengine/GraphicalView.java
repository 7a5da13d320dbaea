/*
 * Stand-in for the AChartEngine charting library (org.achartengine, not served on Maven Central):
 * only the members the usage graph (UsageGraphView) calls. It draws bar charts onto a canvas.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.chart.BarChart;

/** View that draws one chart; toBitmap renders it at the laid-out size. */
public class GraphicalView extends View
{
    private final BarChart chart;

    private final Paint paint = new Paint();

    public GraphicalView(Context context, BarChart chart)
    {
        super(context);
        this.chart = chart;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        chart.draw(canvas, 0, 0, getWidth(), getHeight(), paint);
    }

    public Bitmap toBitmap()
    {
        if (getWidth() <= 0 || getHeight() <= 0)
        {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }
}
