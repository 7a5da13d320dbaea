/*
 * Stand-in for the AChartEngine charting library (org.achartengine, not served on Maven Central):
 * only the members the usage graph (UsageGraphView) calls. It draws bar charts onto a canvas.
 */
package org.achartengine.renderer;

import android.graphics.Color;

/** How one series is drawn: its colour and whether values are written on the bars. */
public class SimpleSeriesRenderer
{
    private int color = Color.BLUE;

    private boolean displayChartValues;

    public int getColor()
    {
        return color;
    }

    public void setColor(int color)
    {
        this.color = color;
    }

    public boolean isDisplayChartValues()
    {
        return displayChartValues;
    }

    public void setDisplayChartValues(boolean display)
    {
        displayChartValues = display;
    }
}
