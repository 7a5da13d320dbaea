/*
 * Shows license text and the state of the network directories. onCreate joins two HTML license
 * strings into one spanned text with tappable links. onResume rebuilds the directory text from the
 * app activation state each time the screen shows, then colors and bolds its leading label.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;

import com.fendaTro.OpenMobile.ViewUtil;
import com.fendaTro.OpenMobile.Ui.roboto.RobotoTextView;
import com.lycadigital.lycawifi.R;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.NetworkDirectoryParser;

import java.util.List;

public class MoreInfoActivity extends BaseActivity 
{
	private static String TAG = "OM.MoreInfoActivity";
	private RobotoTextView directoryView;
	private RobotoTextView licenseView;	
	private static int updateCount = 0;
	private static long lastUpdateTime = 0; 

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moreinfo_activity);
		setTitle(R.string.more_info);
		
		directoryView = (RobotoTextView) findViewById(R.id.moreinfo_directory);
		licenseView = (RobotoTextView) findViewById(R.id.more_info_license);	
		
		SpannableStringBuilder sb = new SpannableStringBuilder(); 
		Spanned masterLicense = Html.fromHtml(getString(R.string.license_body));
		Spanned openvpnLicense = Html.fromHtml(getString(R.string.openvpn_license_body));
		
		// Html.fromHtml results are appended in order, main license first, so both appear in one
		// view.
		if(masterLicense != null) {
			sb.append(masterLicense);
		}
		if(openvpnLicense != null) {
			sb.append(openvpnLicense);
		}
		
		if ((sb != null) && (sb.length() > 0)){
			// A LinkMovementMethod makes links inside the HTML respond to taps.
			licenseView.setMovementMethod(new LinkMovementMethod());
			licenseView.setText(sb);
		}
		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		String loadingDirectory = getString(R.string.moreinfo_directory);
		StringBuilder sb = new StringBuilder(loadingDirectory);
		// 2 = activated, 3 = suspended
		if(ApplicationPrefs.getInstance(getApplicationContext()).getAppActivatedState() == 2)
		{	        
			Context context = getApplicationContext();
			ConfigManager config = ConfigManager.getInstance(context);
			List<NetworkDirectoryParser> directories = config.getDirectoryXmlList();
			String networkDirectory = "";
			// Each directory adds a line with its id and bracketed version; for example, id A at
			// version 5 adds "\nA [5]". Together with the newline appended next, the label is
			// followed by an empty line and then one line per directory, and an empty list adds
			// only that newline.
			for(NetworkDirectoryParser d : directories){
				networkDirectory += "\n" + d.getId() + " " + "[" + d.getVersion() + "]";
			}
			sb.append("\n");
			sb.append(networkDirectory);
		}
		else
		{
			if(ApplicationPrefs.getInstance(getApplicationContext()).getAppActivatedState() == 3)
			{
				sb.append(" ").append(getString(R.string.aca_suspended));
			}
			else{
				sb.append(" ").append(getString(R.string.moreinfo_unactivated));
			}
		}
		
		// Only the label, from character 0 up to its length, is colored and bolded; the state text
		// appended after it keeps the default style.
		ViewUtil.setSpannableColor(directoryView,sb.toString(), getResources().getColor(R.color.ab_title_txt_color),
				0,loadingDirectory.length());
		ViewUtil.setSpannableStyle(directoryView, sb.toString(), Typeface.BOLD,
				0,loadingDirectory.length()); 
	}

}
