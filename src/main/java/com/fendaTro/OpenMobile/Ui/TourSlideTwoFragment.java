/*
 * Second tour slide: if it has a container, it inflates its layout, shows the counter as 2 out of
 * the total slide count, and broadcasts a viewed event for slide 2 each time its view is created.
 */
package com.fendaTro.OpenMobile.Ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lycadigital.lycawifi.R;
import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMTakeATourViewedEvent;

public class TourSlideTwoFragment extends BaseTourFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View tourSlideTwoFragmentView = null;
		
		if (container == null) {
			// Without a container the view is never shown, so none is created.
			return null;
		} else {
			tourSlideTwoFragmentView = inflater.inflate(R.layout.take_a_tour_frag2_layout, container, false);
			
			// Both text views must exist in the layout; if one is missing, the setText calls below
			// fail.
			TextView pageNumberTextView = (TextView) tourSlideTwoFragmentView.findViewById(R.id.pageNumberTextView);
			TextView currentPageTextView = (TextView) tourSlideTwoFragmentView.findViewById(R.id.currentPageTextView);
			
			// The total slide count comes from TakeATourActivity; with 5 slides the counter reads
			// "2 / 5".
			pageNumberTextView.setText(" / " + Integer.toString(TakeATourActivity.getTotalNoOfSlides()));
			currentPageTextView.setText("2");

			// The number passed to the event matches the page text set above.
			OMTakeATourViewedEvent tourSlideViewedEvent = new OMTakeATourViewedEvent(2);
			EventCenter.getInstance().broadcast(tourSlideViewedEvent);
			
		}
		
		return tourSlideTwoFragmentView;
	}
}
