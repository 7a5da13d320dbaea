package com.sollevel.util;

import android.support.v4.view.ViewPager;

/**
 * 
 * Page change listener. This extends the ViewPager OnPageChangeListener.
 *
 */
public interface PageChangeListener extends ViewPager.OnPageChangeListener{
	
}
