/*
 * Base class for the tour slide fragments; when each slide is created it records its own class
 * name and its host activity's class name.
 */
package com.fendaTro.OpenMobile.Ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class BaseTourFragment extends Fragment {
	
	private String fragmentName;
	private String activityName;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		fragmentName = this.getClass().getSimpleName();
		// getActivity is not null here because onCreate runs only after the fragment is attached.
		activityName = this.getActivity().getClass().getSimpleName();
		
	}
	
	public void onResume() {
		super.onResume();
	}

}
