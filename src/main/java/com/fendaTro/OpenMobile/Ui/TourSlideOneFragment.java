/*
 * First tour slide: if it has a container, it inflates its layout, shows its position as 1 out of
 * the total slide count, and broadcasts a viewed event for slide 1 each time onCreateView runs.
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

public class TourSlideOneFragment extends BaseTourFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View tourSlideOneFragmentView = null;
		
		if (container == null) {
			// Without a container the view is never shown, so none is created.
			return null;
		} else {
			tourSlideOneFragmentView = inflater.inflate(R.layout.take_a_tour_frag1_layout, container, false);
			
			// Both ids must exist in the layout; if one is missing, findViewById returns null and
			// the setText below throws.
			TextView pageNumberTextView = (TextView) tourSlideOneFragmentView.findViewById(R.id.pageNumberTextView);
			TextView currentPageTextView = (TextView) tourSlideOneFragmentView.findViewById(R.id.currentPageTextView);
			
			// The total comes from TakeATourActivity, so with 5 slides the counter reads "1 / 5".
			pageNumberTextView.setText(" / " + Integer.toString(TakeATourActivity.getTotalNoOfSlides()));
			currentPageTextView.setText("1");
			
			// The event number matches the counter text, so analytics and display stay in step.
			OMTakeATourViewedEvent tourSlideViewedEvent = new OMTakeATourViewedEvent(1);
			EventCenter.getInstance().broadcast(tourSlideViewedEvent);
			
		}
		
		return tourSlideOneFragmentView;
	}
}
