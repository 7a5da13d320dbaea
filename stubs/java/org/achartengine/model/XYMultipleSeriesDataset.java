/*
 * Stand-in for the AChartEngine charting library (org.achartengine, not served on Maven Central):
 * only the members the usage graph (UsageGraphView) calls. It draws bar charts onto a canvas.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset
{
    private final List<XYSeries> series = new ArrayList<XYSeries>();

    public synchronized void addSeries(XYSeries s)
    {
        series.add(s);
    }

    public synchronized int getSeriesCount()
    {
        return series.size();
    }

    public synchronized XYSeries getSeriesAt(int index)
    {
        return series.get(index);
    }
}
