/*
 * Stores the text or resource id, the duration and the context from makeText, and creates a new
 * platform Toast on each show, displayed only when canShow() allows.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Context;
import android.widget.Toast;

import com.sollevel.util.OmLogger;

public class SimpleToast extends AppToast {
	/**
	 * Defaults are no text, resource id -1 and a short duration.
	 */
	private String text = null;
	private int resId = -1;
	private int duration = Toast.LENGTH_SHORT ;
	private Context context;
	
	
	@Override
	public AppToast makeText(Context context, int resId, int duration){
		this.context = context;
		this.resId = resId;
		this.text = null;
		this.duration = duration;
		return this;
	}
	
	@Override
	public AppToast makeText(Context context, String text, int duration){
		this.context = context;
		this.text = text;
		this.duration = duration;
		return this;
	}

	@Override
	public void show() {
		if (canShow()) {
			// Any exception while creating or showing the toast, for instance from an unknown
			// resource id, is caught and logged, and the toast is skipped.
			try {
				// Text takes priority. text is cleared when a resource id is set, so later
				// resource-id calls are shown.
				if (text != null) 
					Toast.makeText(context, text, duration).show();
				else
					Toast.makeText(context, resId, duration).show();
			} catch (Exception e) {
				OmLogger.error("OMSimpleToast", e.getMessage());
			}
		}
	}

}
