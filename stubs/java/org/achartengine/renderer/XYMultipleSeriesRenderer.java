/*
 * Stand-in for the AChartEngine charting library (org.achartengine, not served on Maven Central):
 * only the members the usage graph (UsageGraphView) calls. It draws bar charts onto a canvas.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Axes, labels, grid, margins and the per-series renderers of an XY chart. */
public class XYMultipleSeriesRenderer
{
    public enum Orientation { HORIZONTAL, VERTICAL }

    private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();

    private final Map<Double, String> xTextLabels = new TreeMap<Double, String>();

    boolean showGrid, showLegend = true, applyBackgroundColor, panX = true, panY = true, zoom = true;

    float axisTitleTextSize = 12, labelsTextSize = 10;

    int labelsColor = Color.LTGRAY, backgroundColor = Color.BLACK, marginsColor = Color.TRANSPARENT, axesColor = Color.LTGRAY,
            gridColor = Color.argb(75, 200, 200, 200);

    Paint.Align yLabelsAlign = Paint.Align.CENTER;

    Orientation orientation = Orientation.HORIZONTAL;

    String yTitle = "";

    double xAxisMin, xAxisMax, yAxisMin, yAxisMax, barSpacing;

    int xLabels = 5, yLabels = 5;

    int[] margins = new int[] { 20, 30, 10, 20 };

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) { renderers.add(renderer); }
    public int getSeriesRendererCount() { return renderers.size(); }
    public SimpleSeriesRenderer getSeriesRendererAt(int index) { return renderers.get(index); }
    public void addXTextLabel(double x, String text) { xTextLabels.put(x, text); }
    public Map<Double, String> getXTextLabels() { return xTextLabels; }
    public void setShowGrid(boolean showGrid) { this.showGrid = showGrid; }
    public boolean isShowGrid() { return showGrid; }
    public void setShowLegend(boolean showLegend) { this.showLegend = showLegend; }
    public void setAxisTitleTextSize(float size) { axisTitleTextSize = size; }
    public float getAxisTitleTextSize() { return axisTitleTextSize; }
    public void setLabelsTextSize(float size) { labelsTextSize = size; }
    public float getLabelsTextSize() { return labelsTextSize; }
    public void setLabelsColor(int color) { labelsColor = color; }
    public int getLabelsColor() { return labelsColor; }
    public void setBackgroundColor(int color) { backgroundColor = color; }
    public int getBackgroundColor() { return backgroundColor; }
    public void setMarginsColor(int color) { marginsColor = color; }
    public int getMarginsColor() { return marginsColor; }
    public void setAxesColor(int color) { axesColor = color; }
    public int getAxesColor() { return axesColor; }
    public void setGridColor(int color) { gridColor = color; }
    public int getGridColor() { return gridColor; }
    public void setYLabelsAlign(Paint.Align align) { yLabelsAlign = align; }
    public Paint.Align getYLabelsAlign() { return yLabelsAlign; }
    public void setApplyBackgroundColor(boolean apply) { applyBackgroundColor = apply; }
    public boolean isApplyBackgroundColor() { return applyBackgroundColor; }
    public void setPanEnabled(boolean enabledX, boolean enabledY) { panX = enabledX; panY = enabledY; }
    public void setZoomEnabled(boolean enabled) { zoom = enabled; }
    public void setOrientation(Orientation orientation) { this.orientation = orientation; }
    public void setYTitle(String title) { yTitle = title; }
    public String getYTitle() { return yTitle; }
    public void setXAxisMin(double min) { xAxisMin = min; }
    public double getXAxisMin() { return xAxisMin; }
    public void setXAxisMax(double max) { xAxisMax = max; }
    public double getXAxisMax() { return xAxisMax; }
    public void setYAxisMin(double min) { yAxisMin = min; }
    public double getYAxisMin() { return yAxisMin; }
    public void setYAxisMax(double max) { yAxisMax = max; }
    public double getYAxisMax() { return yAxisMax; }
    public void setBarSpacing(double spacing) { barSpacing = spacing; }
    public double getBarSpacing() { return barSpacing; }
    public void setXLabels(int count) { xLabels = count; }
    public void setYLabels(int count) { yLabels = count; }
    public int getYLabels() { return yLabels; }
    /** top, left, bottom, right */
    public void setMargins(int[] margins) { this.margins = margins; }
    public int[] getMargins() { return margins; }
}
