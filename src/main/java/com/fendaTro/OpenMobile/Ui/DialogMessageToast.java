/*
 * Stands in for a toast by showing a cancelable AlertDialog; each makeText call builds and shows a
 * new dialog straight away, and duration is ignored.
 */
package com.fendaTro.OpenMobile.Ui;

import android.app.AlertDialog;
import android.content.Context;

class DialogMessageToast extends AppToast 
{
	private AlertDialog dialog;
	private AlertDialog.Builder builder;

	@Override
	public AppToast makeText(Context context, final int resourceId, int duration)
	{
		// A fresh builder and dialog replace the stored ones on every call, and the earlier dialog
		// is left showing.
		builder = new AlertDialog.Builder(context); 
	    builder.setMessage(resourceId);
	    dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
        return this;
	}

	@Override
	public AppToast makeText(Context context, final String message, int duration)
	{
		builder = new AlertDialog.Builder(context); 
	    builder.setMessage(message);
	    dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
        return this;
	}

	/**
	 * Left empty because makeText has already shown the dialog.
	 */
	@Override
	public void show()
	{
		
	}
}
