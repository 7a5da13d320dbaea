/*
 * Stand-in for the AChartEngine charting library (org.achartengine, not served on Maven Central):
 * only the members the usage graph (UsageGraphView) calls. It draws bar charts onto a canvas.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** Points (x, y) of one series, in the order added. */
public class XYSeries
{
    private final String title;

    private final List<double[]> points = new ArrayList<double[]>();

    private double maxY = -Double.MAX_VALUE;

    public XYSeries(String title)
    {
        this.title = title;
    }

    public String getTitle()
    {
        return title;
    }

    public synchronized void add(double x, double y)
    {
        points.add(new double[] { x, y });
        maxY = Math.max(maxY, y);
    }

    public synchronized int getItemCount()
    {
        return points.size();
    }

    public synchronized double getX(int index)
    {
        return points.get(index)[0];
    }

    public synchronized double getY(int index)
    {
        return points.get(index)[1];
    }

    /** The largest Y added; -Double.MAX_VALUE while the series is empty. */
    public synchronized double getMaxY()
    {
        return maxY;
    }
}
