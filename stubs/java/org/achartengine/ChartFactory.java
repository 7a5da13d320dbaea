/*
 * Stand-in for the AChartEngine charting library (org.achartengine, not served on Maven Central):
 * only the members the usage graph (UsageGraphView) calls. It draws bar charts onto a canvas.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory
{
    /**
     * @throws IllegalArgumentException when the dataset or renderer is missing, or they do not
     *         have one series renderer per series
     */
    public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, BarChart.Type type)
    {
        if (dataset == null || renderer == null || dataset.getSeriesCount() != renderer.getSeriesRendererCount())
        {
            throw new IllegalArgumentException("Dataset and renderer should be not null and should have the same number of series");
        }
        return new GraphicalView(context, new BarChart(dataset, renderer, type));
    }
}
