/*
 * Fourth tour slide: inflates its layout, fills in the page counter as 4 out of the total slide
 * count that TakeATourActivity reports, and broadcasts a viewed event for slide 4 on each view
 * creation that has a container.
 */
package com.fendaTro.OpenMobile.Ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lycadigital.lycawifi.R;
import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMTakeATourViewedEvent;

public class TourSlideFourFragment extends BaseTourFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View viewGroup = null;
		
		if (container == null) {
			// Without a container the view is never shown, so none is created.
			return null;
		} else {
			
			// The cast requires the layout's root to be a LinearLayout, or a ClassCastException is
			// thrown.
			LinearLayout tourSlideFourFragmentLayout = (LinearLayout) inflater.inflate(R.layout.take_a_tour_frag4_layout, container, false);
			
			
			TextView pageNumberTextView = (TextView) tourSlideFourFragmentLayout.findViewById(R.id.pageNumberTextView);
			TextView currentPageTextView = (TextView) tourSlideFourFragmentLayout.findViewById(R.id.currentPageTextView);
			
			// If there are 5 slides in total, the two views read "4" and " / 5", which together
			// show "4 / 5".
			pageNumberTextView.setText(" / " + Integer.toString(TakeATourActivity.getTotalNoOfSlides()));
			currentPageTextView.setText("4");
			
			viewGroup = tourSlideFourFragmentLayout;

			// Sent only after the view is fully set up, so a failed lookup above stops the event.
			OMTakeATourViewedEvent tourSlideViewedEvent = new OMTakeATourViewedEvent(4);
			EventCenter.getInstance().broadcast(tourSlideViewedEvent);
			
		}
		
		return viewGroup;
	}
}
