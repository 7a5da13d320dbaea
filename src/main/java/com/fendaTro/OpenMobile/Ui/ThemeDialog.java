package com.fendaTro.OpenMobile.Ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.lycadigital.lycawifi.R;

/**
 * Provides standard dialog box usage for those requiring modal use and simple click event handling
 */
class ThemeDialog implements View.OnClickListener
{
	/**
	 * Holds at most one dialog; each show call dismisses the previous one before replacing this
	 * reference.
	 */
	private AlertDialog dialog;
	private AlertDialog.Builder builder;
	private Activity activity;
	private DialogCallback callback;
	private Button okButton, cancelButton;
	/**
	 * Constructor
	 * @param activity Reference of the activity for dialog access
	 * @param callback The parent Activity's callback implementation for click event handling
	 */
	ThemeDialog(Activity activity, DialogCallback callback)
	{
		this.activity = activity;
		this.callback = callback;
	}
	
	/**
	 * Shows the dialog box without buttons
	 * @param title String for the dialog title text
	 * @param message String containing the message text for the display body
	 */
	void showMessageDialog(String title, String message)
	{
		// Close any dialog still on screen first, since the new one overwrites the only reference
		// that could dismiss it.
		if(null != dialog && dialog.isShowing())
		{
			dialog.dismiss();
		}
		
		builder = new AlertDialog.Builder(activity);	 
	    // set the custom layout
	    View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_theme, null);
	    builder.setView(dialogView);

	    // remove the button layout from dialog
	    LinearLayout buttonLayout = (LinearLayout)dialogView.findViewById(R.id.dialog_button_layout);
	    // The button row is removed from its parent rather than hidden, so a message-only dialog
	    // leaves no empty space for it.
	    ViewGroup parent = (ViewGroup) buttonLayout.getParent();
	    parent.removeView(buttonLayout);
	    
	    
	    builder.setTitle(title);
		builder.setMessage(message);
        // With no buttons and no cancel, this dialog stays up until dismiss() or another show call
        // replaces it.
        builder.setCancelable(false);

        dialog = builder.create();
        if(null != dialog)
        {
        	dialog.show();
        }
	}
	
	/**
	 * Shows the dialog box with an OK button and, unless okOnly is set, a Cancel button
	 * @param title String for the dialog title text
	 * @param message String containing the message text for the display body
	 * @param okOnly Flag to indicate if dialog should show single OK button or both OK and Cancel buttons
	 */
	void showButtonDialog(String title, String message, boolean okOnly)
	{
		if(null != dialog && dialog.isShowing())
		{
			dialog.dismiss();
		}
		
		builder = new AlertDialog.Builder(activity);	 
	    // get the custom layout
	    View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_theme, null);
	    builder.setView(dialogView);

	    // remove progress bar from dialog
	    ProgressBar progBar = (ProgressBar)dialogView.findViewById(R.id.dialog_progressBar);
	    // The progress bar belongs only to the message dialog, so it is dropped here.
	    ViewGroup parent = (ViewGroup) progBar.getParent();
	    parent.removeView(progBar);

	    okButton = (Button)dialogView.findViewById(R.id.dlg_btnOk);
		cancelButton = (Button)dialogView.findViewById(R.id.dlg_btnCancel);
		
		// With okOnly, Cancel is removed from the layout and only OK gets a listener.
		if(okOnly)
		{
			parent = (ViewGroup) cancelButton.getParent();
			int buttonindex = parent.indexOfChild(cancelButton);
			parent.removeView(cancelButton);
		    // add button listener
			okButton.setOnClickListener(this);	 
		}
		else
		{			
		    // add button listeners
			okButton.setOnClickListener(this);
			cancelButton.setOnClickListener(this);
		}
		builder.setTitle(title);
		builder.setMessage(message);
        // Clicks only notify the callback and never close the dialog, so the callback must call
        // dismiss().
        builder.setCancelable(false);

        dialog = builder.create();
        if(null != dialog)
        {
        	dialog.show();
        }
	}
	
	/**
	 * Dismisses the dialog and releases the reference to it
	 */
	public void dismiss()
	{
		if(null != dialog && dialog.isShowing())
		{
			dialog.dismiss();
		}
        // Cleared so a later show call finds nothing to dismiss.
        dialog = null;
	}

	@Override
	public void onClick(View view)
	{
		// Clicks from any other view are ignored.
		switch (view.getId())
		{
			case R.id.dlg_btnOk:
				callback.onClickOk();
				break;
			
			case R.id.dlg_btnCancel:
				callback.onClickCancel();
				break;
		}
	}
	
	/**
	 * Callback interface for implementation in the parent activity for the click event handling
	 */
	interface DialogCallback
	{
		public void onClickOk();
		public void onClickCancel();
	}
}
