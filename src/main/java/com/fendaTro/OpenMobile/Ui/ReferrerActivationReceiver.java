/*
 * Receives the Play Store referrer broadcast, logs every intent extra with the referrer value
 * masked, then saves the "referrer" string extra to ApplicationPrefs. When the intent has no
 * extras, only the absence is logged.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sollevel.config.ApplicationPrefs;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.util.Iterator;
import java.util.Set;

/**
 * This receiver class is used to receive Google Play Referrer Value
 */
public class ReferrerActivationReceiver extends BroadcastReceiver {

	
	/*
	 * 	Logs the contents of the Intent, masking the referrer value
	 */
	public static void dumpIntent(Intent i){
	    Bundle bundle = i.getExtras();
	    if (bundle != null) {
	      Set<String> keys = bundle.keySet();
	      Iterator<String> it = keys.iterator();
	      OmLogger.info("OM.ReferrerActivationReceiver", new Object[]{"----- Dumping Intent start ------"});
	      while (it.hasNext()) {
	        String key = it.next();
	        // Masks the value only when the key matches "referrer" case-insensitively and the
	        // value is non-empty. Every other key is logged in plain form.
	        if(key.equalsIgnoreCase("referrer")
	        		&& !StringUtil2.isNullOrEmpty(bundle.getString("referrer"))){
	        	OmLogger.info("OM.ReferrerActivationReceiver", new Object[]{"[" + key + "=" + StringUtil2.maskString(bundle.getString("referrer")) + "]"});
	        }else{
	        	// bundle.get returns any type, so non-string extras are logged through string
	        	// concatenation.
	        	OmLogger.info("OM.ReferrerActivationReceiver", new Object[]{"[" + key + "=" + bundle.get(key)+"]"});
	        }
	      }
	      OmLogger.info("OM.ReferrerActivationReceiver", new Object[]{"----- Dumping Intent end ------"});
	    }
	 }
    @Override
    public void onReceive(Context context, Intent intent)
    {
    	dumpIntent(intent);
        
    	ApplicationPrefs prefs = ApplicationPrefs.getInstance(context);
        /*
         * Save the referrer token received from the Google Play Store
         */
        
        Bundle referrerExtras = intent.getExtras();
        if(referrerExtras !=null){
        	String referrerToken = referrerExtras.getString("referrer");
        	OmLogger.info("OM.ReferrerActivationReceiver", new Object[]{"Referrer Value received"});
        	// A null or empty token is logged as it is, since there is nothing to mask.
        	OmLogger.verbose("OM.ReferrerActivationReceiver", "Referrer Value = ",
        			StringUtil2.isNullOrEmpty(referrerToken) ? referrerToken : StringUtil2.maskString(referrerToken));
        	// Bundle.getString returns null when the key is missing, so null is passed on when
        	// extras exist without a referrer.
        	prefs.saveReferrerToken(referrerToken);
        }else{
        	OmLogger.info("OM.ReferrerActivationReceiver", new Object[]{"Referrer Value not received"});
        }
    }
}
