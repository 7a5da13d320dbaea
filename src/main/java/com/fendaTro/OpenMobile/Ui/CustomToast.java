/*
 * Shows toasts through a single Toast built in the constructor around an inflated custom layout
 * and centred vertically. makeText only changes that layout's text and the toast duration, then
 * returns this, so calls chain as makeText(...).show(). show displays the toast only when
 * canShow() allows it.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.fendaTro.OpenMobile.Ui.roboto.RobotoTextView;
import com.lycadigital.lycawifi.R;

public class CustomToast extends AppToast {
	private Toast toast;
	private View view;
	private RobotoTextView textView;

	
	// Package-private: instances are not meant to be created directly.
	CustomToast(Context context) {		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		view = inflater.inflate(R.layout.toast_layout, null);
		textView = (RobotoTextView) view.findViewById(com.bramevel.ui.R.id.text);

     	toast = new Toast(context);
     	toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setView(view);
	}
	
	
	/**
	 * The context argument is unused; both overloads keep working on the Toast and view made at
	 * construction.
	 */
	@Override
	public AppToast makeText(Context context, int resId, int duration) {
		textView.setText(resId);
		toast.setDuration(duration);
		return this;
	}
	
	@Override
	public AppToast makeText(Context context, String text, int duration) {
		textView.setText(text);
		toast.setDuration(duration);
		return this;
	}


	@Override
	public void show() {
		if (canShow())
			toast.show();
	}

}
