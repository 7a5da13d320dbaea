/*
 * Opens WelcomeActivityEx from the given context with one boolean extra, task_to_back, set to
 * false; no other flags or data are added.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Context;
import android.content.Intent;

/**
 * Launches WelcomeActivityEx
 */
public class WelcomeLauncher
{
    public void startActivity(Context context)
    {
        Intent activationIntent = new Intent(context, WelcomeActivityEx.class);
        
        activationIntent.putExtra("task_to_back", false);
        
        context.startActivity(activationIntent);
    }
}
