/*
 * Draws a horizontal meter. The background color is the empty track, and onDraw paints a filled
 * rectangle from the left edge whose length is the stored fraction of the laid-out width.
 * setPercentage chooses the fill color, optionally by the warn and alert thresholds, and asks for
 * a redraw.
 */
package com.fendaTro.OpenMobile.Ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.lycadigital.lycawifi.R;

public class UsageMeterView extends RelativeLayout {
	/**
	 * Set in onLayout, so it is 0 until the view has been laid out, and a draw before then fills
	 * nothing.
	 */
	private int barWidth;
	/**
	 * A fraction of the bar where 1.0 is full, not a number out of 100.
	 */
	private double percentage;

	private boolean showAlert = true;

	private int fillColor;
	private int warnColor;
	private int alertColor;

	public UsageMeterView(Context context) {
		super(context);
		initColors();
	}

	public UsageMeterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initColors();
	}	

	private void initColors() {
		alertColor = getResources().getColor(R.color.use_bar_fill_color_alert);
		warnColor = getResources().getColor(R.color.use_bar_fill_color_warn);
		fillColor = getResources().getColor(R.color.use_bar_fill_color_normal);
		// Having a background also stops this ViewGroup from skipping onDraw, so the fill gets
		// painted.
		setBackgroundColor(getResources().getColor(R.color.use_bar_background));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Fraction times width: 0.25 on a 300 px bar fills 75 px.
		int xfill = (int) (barWidth * percentage);
		// The height comes from the layout params, not from the measured height.
		int height = getLayoutParams().height;
		Paint fillPaint = new Paint();
		
		fillPaint.setColor(fillColor);
		canvas.drawRect(0, 0, xfill, height, fillPaint);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);		
		barWidth = right-left;
	}
	
	/**
	 * With thresholds enabled, above 0.9 uses the alert color and above 0.75 the warn color,
	 * unless alerts are turned off. The bar is redrawn with the new fill.
	 */
	public void setPercentage(double percentage, boolean enableThresholds) {
		this.percentage = percentage;

		if (enableThresholds) {
			if (this.percentage > 0.9 && showAlert) {
				fillColor = alertColor;
			} else if (this.percentage > 0.75 && showAlert) {
				fillColor = warnColor;
			} else {
				fillColor = getResources().getColor(R.color.use_bar_fill_color_normal);
			}
		} else {
			fillColor = getResources().getColor(R.color.use_bar_fill_color_default);
		}
		invalidate();
	}
	
	public void setShowAlert(boolean showAlert) {
		this.showAlert = showAlert;
	}
}
