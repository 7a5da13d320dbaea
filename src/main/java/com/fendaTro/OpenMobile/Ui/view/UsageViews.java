/*
 * Pages horizontally on top of a scroll view. setViews inflates up to three full-screen pages into
 * one horizontal row and records them in page order. On release the view snaps to the nearest
 * page, while a fast swipe moves exactly one page. Both paths update currentView, the dot
 * indicator and the listener. Paging only runs once a ViewIndicator is set; without one, touches
 * go to the plain scroll view.
 */
package com.fendaTro.OpenMobile.Ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lycadigital.lycawifi.R;
import com.sollevel.usage.UsageHelper;
import com.sollevel.util.OmLogger;

import java.util.ArrayList;

public class UsageViews extends HorizontalScrollView {
	/**
	 * Index into views of the page on screen, shared by the snap path and the fling path.
	 */
	private int currentView = 0;
	private GestureDetector gestureDetector;
	private ViewIndicator indicator;
	private ViewChangeListener viewChangeListener;
	private ArrayList<ViewGroup> views = null;
	
	public interface ViewChangeListener {
		/**
		 * Receives the root view id of the page now shown.
		 */
		public void onViewChanged(int layoutId); 
	}

	
	public UsageViews(Context context) {
		super(context);
	}

	public UsageViews(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UsageViews(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void addPage(LinearLayout views, int layoutId, int width) {
		// A page's index in this.views matches its position in the row, which the paging code
		// relies on when it converts scroll offsets.
		ViewGroup page = (ViewGroup)View.inflate(getContext(), layoutId, null);
		this.views.add(page);
		views.addView(page, new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT));
	}
	
	public void setViewChangeListener(ViewChangeListener viewChangeListener) {
		this.viewChangeListener = viewChangeListener;
	}
	
	public void setViewIndicator(ViewIndicator indicator) {
		this.indicator = indicator;
	}

	public void setViews(boolean wifiOnly, boolean showWifiData, double wifiData, String wifiUnits) {
		// A scroll view holds a single child, so this is meant to run once per instance. With
		// wifiOnly set, only the connections page is added.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		LinearLayout views = new LinearLayout(getContext());
		views.setLayoutParams(params);
		views.setOrientation(LinearLayout.HORIZONTAL);
		addView(views);

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		int screenWidth = metrics.widthPixels;
		
		this.views = new ArrayList<ViewGroup>();
		
		if (!wifiOnly) {
			addPage(views, R.layout.data_usage_dashboard, screenWidth);
			addPage(views, R.layout.usage_activity, screenWidth);
		}
		
		addPage(views, R.layout.usage_connections, screenWidth);

		// These lookups find views inside the pages just added, so they have to come after the
		// addPage calls.
		if (showWifiData && !wifiOnly) {
			findViewById(R.id.wifi_only_header).setVisibility(View.VISIBLE);
			String wifiStr = UsageHelper.getBytesString(wifiData, wifiUnits);
			TextView wifi = (TextView)findViewById(R.id.wifi_data);
			wifi.setText(wifiStr);			
		} else if (!wifiOnly) {
			findViewById(R.id.usage_heading).setVisibility(View.VISIBLE);
			findViewById(R.id.wifi_only_header).setVisibility(View.GONE);
		}


		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				boolean bProcessed = false;
				if (indicator != null) {
					// a fling is handled by the gesture detector, otherwise snap to the nearest page
					if (gestureDetector.onTouchEvent(motionEvent)) {
						bProcessed = true;
					} else {
						if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
							int scrollX = getScrollX();
							// Uses the scroll view's own width as the page step.
							int featureWidth = view.getMeasuredWidth();

							// Rounds to the nearest page: with a width of 1080 and scrollX 1700,
							// (1700 + 540) / 1080 = 2.
							currentView = (scrollX + (featureWidth / 2)) / featureWidth;
							indicator.setCurrentView(currentView);

							int scrollTo = currentView * featureWidth;
							smoothScrollTo(scrollTo, 0);					

							if (viewChangeListener != null) {
								// The listener gets the root id of the inflated page.
								ViewGroup vg = UsageViews.this.views.get(currentView);
								viewChangeListener.onViewChanged(vg.getId());
							}
							bProcessed = true;
						}
					}
				}
				return bProcessed;
			}
		});
		// The detector only needs to exist before the first touch reaches the listener set above.
		gestureDetector = new GestureDetector( new FlingGestureListener());
	}


	/**
	 * Pagination using fling does it's own scrolling
	 */
	class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent start, MotionEvent finished, float xVelocity, float yVelocity) {
			// Returning false lets onTouch fall through to its snap-to-nearest step for the same
			// ACTION_UP.
			boolean bProcessed = false;
			if (indicator != null) {
				try {
					int swipe = 0;

					// Enforce a minimum swipe distance as well as a velocity before allowing it to be processed
					if ((start.getX() - finished.getX()) > 5 && Math.abs(xVelocity) > 300) {
						swipe = 2;		// Right to Left
					} else if ((finished.getX() - start.getX()) > 5 && Math.abs(xVelocity) > 300) {
						swipe = 1;		// Left to Right
					}

					if (swipe != 0) {
						// Same page step as the snap path: the scroll view's measured width.
						int featureWidth = getMeasuredWidth();
						// Left-to-right goes back a page and stops at 0; right-to-left goes
						// forward and stops at the last page.
						if (swipe == 1)
							currentView = (currentView > 0) ? currentView - 1 : 0;
						else
							currentView = (currentView < views.size() - 1) ? currentView + 1 : views.size() - 1;

						indicator.setCurrentView(currentView);
						
						smoothScrollTo(currentView * featureWidth, 0);


						if (viewChangeListener != null) {
							ViewGroup vg = views.get(currentView);
							viewChangeListener.onViewChanged(vg.getId());
						}
						bProcessed = true;
					}
				} catch (Exception e) {
					// The error is logged and the fling reports unhandled, so the touch path can
					// still snap.
					OmLogger.error("OM.UsageViews", e.getMessage());
				}
			}

			return bProcessed;
		}
	}
}
