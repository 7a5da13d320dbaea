/*
 * Shows either the imprint or the data-privacy text as HTML in a web view, chosen by the Pageview
 * intent extra each time the screen resumes.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.fendaTro.OpenMobile.a.ImprintPrivacyDataUtil;
import com.lycadigital.lycawifi.R;
import com.sollevel.util.OmLogger;

public class ImprintDataPrivacyActivity extends BaseActivity 
{

	private static String TAG = "OM.ImprintDataPrivacyActivity";
	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.imprint_activity);
		webView = (WebView) findViewById(R.id.imprint_webView);
		// Caching is off and the background is transparent, so the content is drawn over the
		// layout behind the view.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setBackgroundColor(getResources().getColor(R.color.transparent));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		int tabNumber = 0;
		try 
		{
			Intent intent = getIntent();
			if (intent != null) 
			{
				// A missing extra yields 0, which matches no case, so the title stays unchanged
				// and nothing is loaded; 1 selects the imprint and 2 the data privacy page.
				tabNumber = intent.getIntExtra("Pageview", 0);
			}

			switch (tabNumber) 
			{
			case 1:
			{
				setTitle(R.string.option_imprint);
				webView.loadData(ImprintPrivacyDataUtil.getImprintFile(), "text/html; charset=UTF-8", null);
				break;
			}
			case 2:
			{
				setTitle(R.string.option_data_privacy);
				webView.loadData(ImprintPrivacyDataUtil.getDataPrivacyFile(), "text/html; charset=UTF-8", null);
				break;
			}
			default:break;			
			}
		} 
		catch (Exception e) 
		{
			// Any exception while reading the intent or loading the page is only logged, and the
			// screen stays as it was.
			OmLogger.error(TAG, e.getMessage());
		}

	}

}
