/*
 * Fifth tour slide: if it has a container, it broadcasts a viewed event for slide 5 and inflates
 * its layout, but it sets no page counter text.
 */
package com.fendaTro.OpenMobile.Ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lycadigital.lycawifi.R;
import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMTakeATourViewedEvent;

public class TourSlideFiveFragment extends BaseTourFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View tourSlideFiveFragmentView = null;
		
		if (container == null) {
			// Without a container the view is never shown, so none is created.
			return null;
		} else {

			// The event is sent before inflation, once for each onCreateView call that has a
			// container.
			OMTakeATourViewedEvent tourSlideViewedEvent = new OMTakeATourViewedEvent(5);
			EventCenter.getInstance().broadcast(tourSlideViewedEvent);
			
			// attachToRoot is false because the fragment framework adds the returned view to the
			// container itself.
			tourSlideFiveFragmentView = inflater.inflate(R.layout.take_a_tour_frag5_layout, container, false);
			
		}
		
		return tourSlideFiveFragmentView;
	}
}
