/*
 * Third tour slide: if it has a container, it inflates its layout, fills in the counter as 3 out
 * of the total slide count, and broadcasts a slide 3 viewed event for each onCreateView call that
 * has a container.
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

public class TourSlideThreeFragment extends BaseTourFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View tourSlideThreeFragmentView = null;
		
		if (container == null) {
			// Without a container the view is never shown, so none is created.
			return null;
		} else {
			tourSlideThreeFragmentView = inflater.inflate(R.layout.take_a_tour_frag3_layout, container, false);

			// These ids must be present in take_a_tour_frag3_layout, otherwise the setText calls
			// below throw.
			TextView pageNumberTextView = (TextView) tourSlideThreeFragmentView.findViewById(R.id.pageNumberTextView);
			TextView currentPageTextView = (TextView) tourSlideThreeFragmentView.findViewById(R.id.currentPageTextView);
			
			// The leading " / " joins the current page text, so with 5 slides in total the two
			// views show "3 / 5".
			pageNumberTextView.setText(" / " + Integer.toString(TakeATourActivity.getTotalNoOfSlides()));
			currentPageTextView.setText("3");
			
			// Broadcast last, after the view is ready, on every onCreateView call that gets a
			// container.
			OMTakeATourViewedEvent tourSlideViewedEvent = new OMTakeATourViewedEvent(3);
			EventCenter.getInstance().broadcast(tourSlideViewedEvent);
		}
		
		return tourSlideThreeFragmentView;
	}
}
