/*
 * Stand-in for the AChartEngine charting library (org.achartengine, not served on Maven Central):
 * only the members the usage graph (UsageGraphView) calls. It draws bar charts onto a canvas.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** Values of one series by category; category i becomes x = i + 1. */
public class CategorySeries
{
    private final String title;

    private final List<Double> values = new ArrayList<Double>();

    public CategorySeries(String title)
    {
        this.title = title;
    }

    public synchronized void add(double value)
    {
        values.add(value);
    }

    public synchronized XYSeries toXYSeries()
    {
        XYSeries series = new XYSeries(title);
        for (int i = 0; i < values.size(); i++)
        {
            series.add(i + 1, values.get(i));
        }
        return series;
    }
}
