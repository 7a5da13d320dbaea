/*
 * Stand-in for the AChartEngine charting library (org.achartengine, not served on Maven Central):
 * only the members the usage graph (UsageGraphView) calls. It draws bar charts onto a canvas.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.Map;

/**
 * Bar chart: DEFAULT places the series' bars side by side, STACKED draws them over one another
 * at the same x (later series in front).
 */
public class BarChart
{
    public enum Type { DEFAULT, STACKED }

    private final XYMultipleSeriesDataset dataset;

    private final XYMultipleSeriesRenderer renderer;

    private final Type type;

    public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type)
    {
        this.dataset = dataset;
        this.renderer = renderer;
        this.type = type;
    }

    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint)
    {
        int[] m = renderer.getMargins();
        float left = x + m[1], top = y + m[0], right = x + width - m[3], bottom = y + height - m[2];
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        if (renderer.isApplyBackgroundColor())
        {
            paint.setColor(renderer.getMarginsColor());
            canvas.drawRect(x, y, x + width, y + height, paint);
            paint.setColor(renderer.getBackgroundColor());
            canvas.drawRect(left, top, right, bottom, paint);
        }
        double minX = renderer.getXAxisMin(), maxX = renderer.getXAxisMax();
        double minY = renderer.getYAxisMin(), maxY = renderer.getYAxisMax();
        // Only the background is drawn when either axis range is left unset or empty, whereas
        // AChartEngine works the range out from the series data.
        if (maxX <= minX || maxY <= minY)
        {
            return;
        }
        float xScale = (float) ((right - left) / (maxX - minX));
        float yScale = (float) ((bottom - top) / (maxY - minY));

        paint.setTextSize(renderer.getLabelsTextSize());
        int yLabels = renderer.getYLabels();
        for (int i = 0; i <= yLabels && yLabels > 0; i++)
        {
            double value = minY + (maxY - minY) * i / yLabels;
            float py = bottom - (float) ((value - minY) * yScale);
            if (renderer.isShowGrid())
            {
                paint.setColor(renderer.getGridColor());
                canvas.drawLine(left, py, right, py, paint);
            }
            paint.setColor(renderer.getLabelsColor());
            paint.setTextAlign(renderer.getYLabelsAlign());
            canvas.drawText(format(value), left - 4, py + paint.getTextSize() / 3, paint);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        // Only the renderer's text labels go under the x axis; unlike AChartEngine, this stub
        // draws no numeric x labels.
        for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet())
        {
            float px = left + (float) ((label.getKey() - minX) * xScale);
            paint.setColor(renderer.getLabelsColor());
            canvas.drawText(label.getValue(), px, bottom + paint.getTextSize() + 2, paint);
        }

        int seriesCount = dataset.getSeriesCount();
        float barWidth = (float) (xScale * (1 - renderer.getBarSpacing()));
        if (type == Type.DEFAULT && seriesCount > 0)
        {
            barWidth /= seriesCount;
        }
        RectF bar = new RectF();
        for (int s = 0; s < seriesCount; s++)
        {
            XYSeries series = dataset.getSeriesAt(s);
            SimpleSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(s);
            paint.setColor(seriesRenderer.getColor());
            for (int i = 0; i < series.getItemCount(); i++)
            {
                float cx = left + (float) ((series.getX(i) - minX) * xScale);
                float barLeft = type == Type.DEFAULT ? cx - barWidth * seriesCount / 2 + s * barWidth : cx - barWidth / 2;
                double value = Math.min(Math.max(series.getY(i), minY), maxY);
                bar.set(Math.max(left, barLeft), bottom - (float) ((value - minY) * yScale), Math.min(right, barLeft + barWidth), bottom);
                canvas.drawRect(bar, paint);
                if (seriesRenderer.isDisplayChartValues())
                {
                    canvas.drawText(format(series.getY(i)), cx, bar.top - 2, paint);
                }
            }
        }

        // Unlike AChartEngine, this stub draws no legend and no chart title, and only the y-axis
        // title.
        paint.setColor(renderer.getAxesColor());
        canvas.drawLine(left, bottom, right, bottom, paint);
        canvas.drawLine(left, top, left, bottom, paint);
        String yTitle = renderer.getYTitle();
        if (yTitle != null && yTitle.length() > 0)
        {
            paint.setTextSize(renderer.getAxisTitleTextSize());
            paint.setColor(renderer.getLabelsColor());
            canvas.save();
            canvas.rotate(-90, x + paint.getTextSize(), (top + bottom) / 2);
            canvas.drawText(yTitle, x + paint.getTextSize(), (top + bottom) / 2, paint);
            canvas.restore();
        }
    }

    static String format(double value)
    {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format("%.1f", value);
    }
}
