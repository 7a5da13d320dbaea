/*
 * Shows a row of dots marking the current page. createDots adds numViews dots, each tagged with
 * its index, and draws the dot at currentIndex as on. setCurrentView moves the on image from the
 * old dot to the new one.
 */
package com.fendaTro.OpenMobile.Ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lycadigital.lycawifi.R;

public class ViewIndicator extends LinearLayout {
	private Context context;
	private int numViews = 1;
	private int currentIndex = 0;
	
	public ViewIndicator(Context context) {
		super(context);
		this.context = context;
		createDots();		
	}

	public ViewIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// The dot count comes from the app-namespace num_views attribute, with a default of 1. It
		// is read only here, so the count is fixed once the dots exist.
		numViews = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "num_views", numViews);
		createDots();
	}
		
	private void createDots() {
		for (int x = 0; x < numViews; x++) {
			ImageView view = new ImageView(context);
			// Integer tags let setCurrentView find a dot by index, because findViewWithTag
			// compares tags with equals.
			view.setTag(Integer.valueOf(x));
			if (x == currentIndex)
				view.setImageDrawable(getResources().getDrawable(R.drawable.dot_on));
			else
				view.setImageDrawable(getResources().getDrawable(R.drawable.dot_off));
			addView(view, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
	}
	
	public void setCurrentView(int newPosition) {
		// newPosition must be an existing dot index; a call with the current index changes
		// nothing.
		if (newPosition != currentIndex) {
			ImageView view = (ImageView) findViewWithTag(Integer.valueOf(currentIndex));
			view.setImageDrawable(getResources().getDrawable(R.drawable.dot_off));			

			currentIndex = newPosition;
			view = (ImageView) findViewWithTag(Integer.valueOf(currentIndex));
			view.setImageDrawable(getResources().getDrawable(R.drawable.dot_on));			
		}
	}
}
