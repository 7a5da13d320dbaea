/*
 * Shows terms of use and privacy policy HTML in one web view, switched by two buttons. The
 * selected button is drawn white with black text and the other transparent with white text. In
 * branded builds, a page whose file is absent loses its button and the remaining button is
 * disabled. Otherwise the Pageview extra picks the first page: 1 opens privacy and any other value
 * opens terms.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.a.LegalInfoUtil;
import com.lycadigital.lycawifi.R;
import com.sollevel.util.StringUtil2;

public class LegalActivity extends BaseActivity implements View.OnClickListener 
{

	Button privacyButton;
	Button termsButton;
	WebView webView;
	LinearLayout policyLayout;	

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.legal_information);
		setContentView(R.layout.legal_activity);

		policyLayout= (LinearLayout) findViewById(R.id.privacy_policy_layout);
		privacyButton = (Button) findViewById(R.id.btnPrivacy);
		termsButton = (Button) findViewById(R.id.btnTerms);
		webView = (WebView) findViewById(R.id.legal_webView);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setBackgroundColor(getResources().getColor(R.color.transparent));
		
		privacyButton.setOnClickListener(this);
		termsButton.setOnClickListener(this); 

		//Page requested by the previous screen, if any
		int tabNumber= 0;
		Intent intent = getIntent();
		if (intent != null)
			tabNumber = intent.getIntExtra("Pageview", 0);

		// Branded builds check which legal files exist before setting up buttons; unbranded builds
		// always keep both buttons.
		if(App.isBranded())
		{
			boolean isTermsAvailable= LegalInfoUtil.isTermsFilePresent();
			boolean isPrivacyAvailable= LegalInfoUtil.isPrivacyFilePresent();

			// With only terms present, the privacy button is removed and terms is shown selected
			// and disabled, so it cannot be pressed again.
			if(isTermsAvailable&&!isPrivacyAvailable)
			{
				policyLayout.removeView(privacyButton);
				termsButton.setBackgroundColor(getResources().getColor(R.color.white));
				termsButton.setTextColor(getResources().getColor(R.color.black));
				termsButton.setEnabled(false);
				loadHtml(adjustTextColor(LegalInfoUtil.getTermsFile()));
			}

			if(isPrivacyAvailable&&!isTermsAvailable)
			{
				policyLayout.removeView(termsButton);
				// The remaining privacy button is realigned: addRule with 0 clears its right-align
				// rule, and the next line aligns it to the left.
				RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) privacyButton.getLayoutParams();
				layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0); 
				layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				privacyButton.setBackgroundColor(getResources().getColor(R.color.white));
				privacyButton.setTextColor(getResources().getColor(R.color.black));
				privacyButton.setEnabled(false);
				loadHtml(LegalInfoUtil.getPrivacyFile());

			}
			// If neither file exists, no page is loaded and both buttons stay in place.
			if(isTermsAvailable&&isPrivacyAvailable)
			{
				if(tabNumber==1)
				{
					showPrivacyPage();
				}
				else 
				{
					loadHtml(adjustTextColor(LegalInfoUtil.getTermsFile()));
				}
			}
		}
		else
		{
			if(tabNumber == 1)
			{
				showPrivacyPage();
			}
			else 
			{
				loadHtml(adjustTextColor(LegalInfoUtil.getTermsFile()));
			}
		}

	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.btnTerms:
		{
			showTermsPage();
			break;
		}
		case R.id.btnPrivacy:
		{
			showPrivacyPage();
			break;
		}
		default: break;
		}
	}

	private void showTermsPage()
	{

		termsButton.setBackgroundColor(getResources().getColor(R.color.white));
		termsButton.setTextColor(getResources().getColor(R.color.black));
		// Terms HTML goes through adjustTextColor, while privacy HTML is loaded as it is.
		loadHtml(adjustTextColor(LegalInfoUtil.getTermsFile()));
		privacyButton.setBackgroundColor(getResources().getColor(R.color.transparent));
		privacyButton.setTextColor(getResources().getColor(R.color.white));
	}

	private void showPrivacyPage()
	{
		privacyButton.setBackgroundColor(getResources().getColor(R.color.white));
		privacyButton.setTextColor(getResources().getColor(R.color.black));
		loadHtml(LegalInfoUtil.getPrivacyFile());
		termsButton.setBackgroundColor(getResources().getColor(R.color.transparent));
		termsButton.setTextColor(getResources().getColor(R.color.white));
	}
	
	private void loadHtml(String loadFile)
	{
		// Null or empty content leaves the web view showing whatever it held before.
		if(!StringUtil2.isNullOrEmpty(loadFile))
			webView.loadData(loadFile, "text/html; charset=UTF-8", null);		
	}
	
	/**
	 * Only the exact attribute text color="white" is rewritten: for example, <font color="white">
	 * becomes <font color="black">, while other spellings of white are left alone. Null or empty
	 * input is returned unchanged.
	 */
	private String adjustTextColor(String file)
	{
		if(!StringUtil2.isNullOrEmpty(file))
		{
			//Render white text in black
			return(file.replace("color=\"white\"", "color=\"black\""));
		}
		return file;
	}

}
