/*
 * Draws a stacked bar chart of usage over one of four ranges: one week by day, four weeks by week,
 * three months or six months. It also shows a small color legend lined up with the chart's top.
 * initView has to run first, because it records the screen width, colors, series count and
 * starting range and adds the legend. setUsageData then builds all four datasets at once and
 * renders the selected one, and updateChartType switches the range and renders again. Each render
 * creates a new renderer, lays the chart out offscreen at screen width, and puts a bitmap of it
 * into an ImageView with id 1000.
 */
package com.fendaTro.OpenMobile.Ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lycadigital.lycawifi.R;
import com.sollevel.config.UserPreferences;
import com.sollevel.usage.BillingUtils;
import com.sollevel.util.OmLogger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class UsageGraphView extends RelativeLayout {
	private Context context;


	/**
	 * Holds a bitmap snapshot of the chart, not a live chart view; rebuildChart removes and
	 * replaces it on every render.
	 */
	private ImageView chartImageView;
	/**
	 * Set by initView and used by rebuildChart as the chart's layout width, so initView has to run
	 * before any render.
	 */
	private int screenWidth;

	// chart configuration
	private XYMultipleSeriesRenderer chartRenderer;
	/**
	 * 0 = one week, 1 = four weeks, 2 = three months, 3 = six months. It chooses the dataset, the
	 * x-axis span, the labels and the y-axis title.
	 */
	private int rangeIndex;
	/**
	 * With 2, each dataset holds a combined series and a second series, and a second legend entry
	 * is added; any other value gives one series.
	 */
	private int numSeries;
	/**
	 * Indexed by rangeIndex and filled by setUsageData.
	 */
	private String[] rangeTitles;
	private int wifiColor;
	private int cellColor;
	private int backgroundColor;
	private int foregroundColor;
	/**
	 * Newest date on the one-week and four-week axes; their labels count back from it.
	 */
	private Date referenceDate;


	private XYMultipleSeriesDataset oneWeekDataset;
	private XYMultipleSeriesDataset fourWeeksDataset;
	private XYMultipleSeriesDataset threeMonthsDataset;
	private XYMultipleSeriesDataset sixMonthsDataset;

	/**
	 * These are static, so every instance shares them. Each constructor overwrites them from
	 * resources, so the last view built sets them for all.
	 */
	private static int titleTextSize = 16;
	private static int labelTextSize = 10;
	private static int legendTextSize = 11;

	private static int viewModeTextSize = 14;

	public UsageGraphView(Context context) {
		super(context);
		this.context = context;
		loadTextSizes();
	}

	public UsageGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		loadTextSizes();
	}

	/**
	 * Takes the largest y over all series and rounds it up to a multiple of the matching power of
	 * ten: 37 becomes 40, 0.23 becomes 0.3, 450 becomes 500. From 10000 up the step stays 1, so
	 * the value is only rounded up to a whole number. A null or all-zero dataset gives 0.
	 */
	private double computeYAxisMax(XYMultipleSeriesDataset dataset) {

		double maxY = 0;

		double granularity = 1;
		if (dataset != null) {
			/*
			 * pick the maximum y value from the series
			 */
			for (int i = 0; i < dataset.getSeriesCount(); i++) {
				// Series are stacked by the chart, but the first series already holds the combined
				// total, so its max is the tallest bar.
				maxY = Math.max(maxY, dataset.getSeriesAt(i).getMaxY());
			}

			/*
			 * round up to one significant digit
			 */
			if (maxY < 1.0) {
				granularity = .1;
			} else if (maxY < 10.0) {
				granularity = 1;
			} else if (maxY < 100.0) {
				granularity = 10;
			} else if (maxY < 1000.0) {
				granularity = 100;
			} else if (maxY < 10000.0) {
				granularity = 1000;
			}

			// For maxY 37: granularity 10, ceil(3.7) = 4, giving 40.
			maxY = granularity * (Math.ceil(maxY / granularity));
		}

		return maxY;
	}

	// Will return the number of pixels for the density of particular resolution
	// passed in dp.
	private int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// Adding 0.5 before the int cast rounds to the nearest pixel: 15 dp at density 1.5 is
		// 22.5, giving 23 px.
		int px = (int) (dp * displayMetrics.density + 0.5f);
		return px;
	}

	/**
	 * Called from both constructors after context is assigned, because isWideScreen reads that
	 * field.
	 */
	private void loadTextSizes() {
		// load dimensions	   
		viewModeTextSize = getResources().getInteger(R.integer.ugv_view_mode_text_size);
		legendTextSize = getResources().getInteger(R.integer.ugv_legend_text_size);
		labelTextSize = getResources().getInteger(R.integer.ugv_label_text_size);
		titleTextSize = getResources().getInteger(R.integer.ugv_title_text_size);

		// wide screen devices get slightly larger labels
		if (isWideScreen())
			labelTextSize = 14;
	}

	/*************************************************************
	 * Add X Labels according to the Date
	 * 
	 * @param renderer
	 *            - Chart renderer
	 * @param range
	 *            Range value
	 ********************************************************/
	private void addXLabels(XYMultipleSeriesRenderer renderer, int range) {

		// Adds text labels at bar positions 1..n, with the highest position holding the newest
		// date. Range 0 gives seven daily labels ending at referenceDate, and range 1 gives four
		// labels a week apart. Ranges 2 and 3 start from the billing start date and go back one
		// month per label, giving three or six labels. Any other range adds no labels.
		Calendar dateCal = Calendar.getInstance();
		dateCal.setTime(referenceDate);

		SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.day_month_format));

		int numWeeks = 0;
		if (range == 0 || range == 1) {
			if (range == 0) {
				numWeeks = 7;
			} else {
				numWeeks = 4;
			}

			// With range 1, positions 4, 3, 2 and 1 get referenceDate, then the dates 7, 14 and 21
			// days before it.
			int decrement = (range == 0) ? -1 : -7;

			for (int i = numWeeks; i > 0; i--) {
				renderer.addXTextLabel(i, sdf.format(dateCal.getTime()));
				dateCal.add(Calendar.DATE, decrement);
			}

		} else if (range == 2 || range == 3) {
			int counter = 0;
			String billingStartDateStr = BillingUtils.getStartBillingDateString(UserPreferences.getInstance(getContext().getApplicationContext()).getMdsUsageStartDate());
			// Stays the current date if the stored string cannot be parsed, so the month labels
			// then count back from today.
			Date billingStartDate = new Date();
			try {
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				billingStartDate = formatter.parse(billingStartDateStr);
			} catch (Exception e) {
				OmLogger.error("UsageGraphView", "Exception" + e.getMessage());
			}

			Calendar billingStartDateCal = Calendar.getInstance();
			billingStartDateCal.setTime(billingStartDate);

			if (range == 2)
				counter = 3;
			else if (range == 3)
				counter = 6;

			for (int i = counter; i > 0; i--) {
				renderer.addXTextLabel(i, sdf.format(billingStartDateCal.getTime()));
				// Moves the month field back by one for the next, lower position.
				billingStartDateCal.roll(Calendar.MONTH, false);
			}
		}

	}

	/***********************************************
	 * get XMax value according to the range
	 * 
	 * @param range
	 *            - range
	 * @return - Max X value
	 * ******************************************************************************************/
	private double getXAxisMaxForRange(int range) {
		// Bars sit at x = 1..n, so the axis runs from 0.5 to n + 0.5 and leaves half a slot on
		// each side: range 0 has 7 bars and ends at 7.5. An unknown range gives 0.
		double xAxisMax = 0;

		switch (range) {
		case 0:
			xAxisMax = 7.5;
			break;
		case 1:
			xAxisMax = 4.5;
			break;
		case 2:
			xAxisMax = 3.5;
			break;
		case 3:
			xAxisMax = 6.5;
			break;
		}

		return xAxisMax;
	}

	// Check and return if the screen size is large or not.
	private boolean isWideScreen() {
		boolean bWide = false;
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		int width = display.getWidth();
		// Compares raw pixel width, not dp, against 480.
		if (width > 480)
			bWide = true;

		return bWide;
	}

	@SuppressWarnings("deprecation")
	private void rebuildChart() {

		XYMultipleSeriesDataset dataset = null;

		switch(rangeIndex) {
		case 0:
			dataset = oneWeekDataset;
			break;
		case 1:
			dataset = fourWeeksDataset;
			break;
		case 2:
			dataset = threeMonthsDataset;
			break;
		case 3:
			dataset = sixMonthsDataset;
			break;
		}

		// Has to run before getBarChartView, which reads the chartRenderer built here.
		setRenderer(dataset);

		// Removes the previous snapshot so repeated renders do not stack chart images.
		if (chartImageView != null)
			removeView(chartImageView);


		GraphicalView chartView = null;

		/*
		 * Note: I don't expect this to occur but if dataset is null, getBarChartView
		 * will throw an exception
		 */
		try {
			// The stacked type draws the series over one another in order, which is why
			// setUsageData makes the first series a running total.
			chartView = ChartFactory.getBarChartView(context, dataset, chartRenderer,  BarChart.Type.STACKED);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If the chart could not be built, falls back to the one-week range and renders again.
		if (chartView == null) {
			rangeIndex = 0;
			rebuildChart();
		} else {

			// aspect ratio set to 45% and a smaller top margin for small screens,
			// 60% for all others
			double aspectRatio = 0.60;

			int topMargin = 10;

			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
				aspectRatio = 0.45;
				topMargin = -5;
			}

			// Lays the chart out offscreen so toBitmap has a size. On a 1080 px wide screen the
			// chart is 1080 by 648, or 1080 by 486 on small screens.
			chartView.layout(0, 0, screenWidth, (int) (aspectRatio * screenWidth));

			chartImageView = new ImageView(context);
			chartImageView.setImageBitmap(chartView.toBitmap());
			chartImageView.setScaleType(ImageView.ScaleType.FIT_END);
			// Id 1000 is the anchor that the legend entries added in initView align their tops to.
			chartImageView.setId(1000);
			RelativeLayout.LayoutParams chartParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			chartParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			chartParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			chartParams.topMargin = dpToPx(topMargin);
			chartParams.leftMargin = dpToPx(15);
			chartParams.rightMargin = dpToPx(15);
			chartParams.bottomMargin = dpToPx(2);
			addView(chartImageView, chartParams);
		}



	}

	/*************************************************************
	 * Set up the renderer, the renderer performs the actual drawing
	 * 
	 * @param dataset
	 *            data to be renderer
	 ********************************************************/
	private void setRenderer(XYMultipleSeriesDataset dataset) {

		// A new renderer is made on every render, so no axis, label or series setting carries over
		// from the previous range.
		chartRenderer = new XYMultipleSeriesRenderer();

		chartRenderer.setShowGrid(true);
		chartRenderer.setShowLegend(false);
		chartRenderer.setAxisTitleTextSize(dpToPx(titleTextSize));
		chartRenderer.setLabelsTextSize(dpToPx(labelTextSize));
		chartRenderer.setLabelsColor(foregroundColor);

		chartRenderer.setBackgroundColor(backgroundColor);
		chartRenderer.setMarginsColor(getResources().getColor(R.color.ugv_margin_background_color));


		chartRenderer.setAxesColor(foregroundColor);

		chartRenderer.setGridColor(getResources().getColor(R.color.ugv_grid_color));
		chartRenderer.setYLabelsAlign(Paint.Align.RIGHT);
		chartRenderer.setApplyBackgroundColor(true);


		chartRenderer.setPanEnabled(false, false);
		chartRenderer.setZoomEnabled(false);
		chartRenderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);


		// Renderers pair with series by order. The first, wifi-colored renderer draws the combined
		// total, and the second draws the cell series over it, so the wifi color shows only for
		// the wifi share.
		SimpleSeriesRenderer simpleRenderer = new SimpleSeriesRenderer();
		simpleRenderer.setColor(wifiColor);
		simpleRenderer.setDisplayChartValues(false);
		chartRenderer.addSeriesRenderer(simpleRenderer);



		if (numSeries == 2) {
			simpleRenderer = new SimpleSeriesRenderer();
			simpleRenderer.setColor(cellColor);
			simpleRenderer.setDisplayChartValues(false);
			chartRenderer.addSeriesRenderer(simpleRenderer);
		}

		// show the y-axis title based on the range
		if (rangeIndex > -1 && rangeIndex < rangeTitles.length) {
			chartRenderer.setYTitle(rangeTitles[rangeIndex]);
		}
		// Both limits follow the current range and dataset, so the axes are recomputed on every
		// switch.
		double xAxisMax = getXAxisMaxForRange(rangeIndex);
		double yAxisMax = computeYAxisMax(dataset);

		chartRenderer.setXAxisMin(0.5);
		chartRenderer.setXAxisMax(xAxisMax);
		chartRenderer.setYAxisMin(0);
		chartRenderer.setYAxisMax(yAxisMax);

		chartRenderer.setBarSpacing(.1);
		// 0 turns off the numeric x labels, so only the date text labels from addXLabels appear.
		chartRenderer.setXLabels(0);
		chartRenderer.setYLabels(6);

		addXLabels(chartRenderer, rangeIndex);
		// Margins go in top, left, bottom, right order; the wide left margin leaves room for the
		// right-aligned y labels and the y title.
		chartRenderer.setMargins(new int[] {dpToPx(10), dpToPx(50), dpToPx(15), dpToPx(5)});
	}

	/**
	 * Records the screen width, series count, starting range and colors that rendering reads, then
	 * adds the legend. Each call adds another set of legend views.
	 */
	public void initView(int numSeries, int range) {

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;

		this.numSeries = numSeries;
		this.rangeIndex = range;

		wifiColor = getResources().getColor(R.color.ugv_wifi_color);
		cellColor = getResources().getColor(R.color.ugv_cell_color);
		backgroundColor = getResources().getColor(R.color.ugv_background_color);
		foregroundColor = getResources().getColor(R.color.ugv_foreground_color);

		ImageView wifiColorView = new ImageView(context);
		wifiColorView.setBackgroundColor(wifiColor);		// Background color
		wifiColorView.setId(1001);
		RelativeLayout.LayoutParams wifiColorParams = new RelativeLayout.LayoutParams(dpToPx(12), dpToPx(12));
		// Aligns with the chart image (id 1000), which rebuildChart adds later; RelativeLayout
		// resolves the rule at layout time, so the order is fine.
		wifiColorParams.addRule(ALIGN_TOP, 1000);
		wifiColorParams.leftMargin = dpToPx(10);
		addView(wifiColorView, wifiColorParams);


		TextView wifiLabelView = new TextView(context);
		wifiLabelView.setId(1003);
		wifiLabelView.setGravity(Gravity.LEFT);
		wifiLabelView.setTextColor(foregroundColor);
		// Unlike the chart text, the legend size is passed as a plain TextView text size, not
		// through dpToPx.
		wifiLabelView.setTextSize(legendTextSize);
		wifiLabelView.setText(getResources().getString(R.string.usage_chart_wifi_label));
		RelativeLayout.LayoutParams wifiLabelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		wifiLabelParams.addRule(ALIGN_BOTTOM, wifiColorView.getId());
		wifiLabelParams.addRule(RIGHT_OF, wifiColorView.getId());
		wifiLabelParams.leftMargin = dpToPx(5);			// Left margin
		addView(wifiLabelView, wifiLabelParams);

		if (this.numSeries == 2) {
			ImageView cellColorView = new ImageView(context);
			cellColorView.setBackgroundColor(cellColor);
			cellColorView.setId(1002);
			RelativeLayout.LayoutParams cellColorParams = new RelativeLayout.LayoutParams(dpToPx(12), dpToPx(12));	// Size of the box
			cellColorParams.addRule(ALIGN_TOP, 1000);
			// Placed to the right of the wifi label (id 1003), so the cell entry follows the wifi
			// entry on the same row.
			cellColorParams.addRule(RIGHT_OF, 1003);
			cellColorParams.leftMargin = dpToPx(25);		// Left margin
			addView(cellColorView, cellColorParams);

			TextView cellLabelView = new TextView(context);
			cellLabelView.setId(1004);
			cellLabelView.setGravity(Gravity.LEFT);
			cellLabelView.setTextColor(foregroundColor);
			cellLabelView.setTextSize(legendTextSize);
			cellLabelView.setText(getResources().getString(R.string.usage_chart_cell_label));
			RelativeLayout.LayoutParams cellLabelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			cellLabelParams.addRule(ALIGN_BOTTOM, cellColorView.getId());			// Align the text at the bottom
			cellLabelParams.addRule(RIGHT_OF, cellColorView.getId());
			cellLabelParams.leftMargin = dpToPx(5);		// Left margin
			addView(cellLabelView, cellLabelParams);
		}
	}

	public void setUsageData(Date referenceDate, double[][] oneWeekUsageData, double[][] fourWeeksUsageData, double[][] threeMonthsSerieses,  String monthText, String weekText, String threeMonthText) {

		// Each array has one row per series and one column per bar; with two series, row 1 must be
		// at least as long as row 0. All four datasets are rebuilt, then the current range is
		// rendered.
		this.referenceDate = referenceDate;

		oneWeekDataset = new XYMultipleSeriesDataset();
		fourWeeksDataset = new XYMultipleSeriesDataset();
		threeMonthsDataset = new XYMultipleSeriesDataset();
		sixMonthsDataset = new XYMultipleSeriesDataset();


		// Ranges 2 and 3 read the same array. Six months uses every column and three months starts
		// at column 3, so a six-column array gives 6 bars and 3 bars.
		for (int i = 0; i < 4; i++) {
			int offset = 0;
			XYMultipleSeriesDataset ds = null;
			double[][] suds = null;

			switch (i) {
			case 0:
				ds = oneWeekDataset;
				suds = oneWeekUsageData;
				break;
			case 1:
				ds = fourWeeksDataset;
				suds = fourWeeksUsageData;
				break;
			case 2:
				offset = 3;
				// the three month chart skips the first three entries of the shared data
				ds =threeMonthsDataset;
				suds = threeMonthsSerieses;
				break;
			case 3:
				ds = sixMonthsDataset;
				suds = threeMonthsSerieses;
				break;
			}


			if (numSeries == 2) {
				CategorySeries series1 = new CategorySeries("");
				CategorySeries series2 = new CategorySeries("");


				for (int j = offset; j < suds[0].length; j++) {
					// The first series adds rows 0 and 1, so its bar reaches the combined total.
					// Values 2 and 3 give a bar of 5, whose lower 3 is covered by the cell series.
					series1.add(suds[0][j] + suds[1][j]);
					series2.add(suds[1][j]);
				}
				ds.addSeries(series1.toXYSeries());
				ds.addSeries(series2.toXYSeries());
			} else {
				CategorySeries series = new CategorySeries("");
				for (int j = offset; j < suds[0].length; j++) {
					series.add(suds[0][j]);
				}

				ds.addSeries(series.toXYSeries());
			}

		}

		// Ranges 2 and 3 share one y-axis title.
		rangeTitles = new String[4];
		rangeTitles[0] = monthText;
		rangeTitles[1] = weekText;
		rangeTitles[2] = threeMonthText;
		rangeTitles[3] = threeMonthText;

		rebuildChart();
	}

	public void updateChartType(View view) {
		// Maps the tapped button's id to a range. An unrecognized id keeps the current range but
		// still renders again.
		int range = rangeIndex;

		switch (view.getId()) {
		case R.id.btn_oneWeek: 
			range = 0;
			break;
		case R.id.btn_fourWeeks: 	range = 1;
		break;
		case R.id.btn_threeMonths:	range = 2;
		break;
		case R.id.btn_sixMonths:	range = 3;
		break;
		}
		rangeIndex = range;
		rebuildChart();
	}
}
