/*
 * Runs ProvisionManager.loadFromBundle on a background thread, then logs the result and passes it
 * to an optional listener on the UI thread.
 */
package com.fendaTro.OpenMobile.Ui;

import android.os.AsyncTask;

import com.sollevel.provision.ProvisionManager;
import com.sollevel.util.OmLogger;

class DatabaseTask extends AsyncTask <ProvisionManager, Integer, Boolean>
{
		
	private TaskCompleteListener<Boolean> callback;
	
	DatabaseTask(TaskCompleteListener<Boolean> callback)
	{
		this.callback = callback;
	}
	
	@Override
	protected Boolean doInBackground(ProvisionManager... params)
	{
        // Only the first manager given to execute is loaded, so at least one argument is required.
        params[0].loadFromBundle();
        // Returns true whenever loadFromBundle returns normally.
        return true;
	}
	
	@Override
	protected void onPostExecute (Boolean result)
	{
		super.onPostExecute(result);
		OmLogger.error("OM.DatabaseTask", "Result: " + result.toString());
		// A null listener is allowed and just skips the notification.
		if(null != callback)
		{
			callback.onTaskComplete(result);
		}
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}
}
