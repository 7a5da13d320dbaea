/*
 * A circle page indicator that ignores all touch input: onTouchEvent always returns false and
 * never passes the event on to CirclePageIndicator's own handling.
 */
package com.fendaTro.OpenMobile.Ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.fendaTro.OpenMobile.CirclePageIndicator;

public class NonSwipeableCirclePageIndicator extends CirclePageIndicator {

	public NonSwipeableCirclePageIndicator(Context context) {
		super(context);
	}

    public NonSwipeableCirclePageIndicator(Context context, AttributeSet attrs) {
    	super(context, attrs);
    }
    		
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}

}
