/*
 * Shows the what's-new screen with a logo and a feature line naming the entity. It decides whether
 * the screen appears at the next launch through the whats-new launch flag in UserPreferences. The
 * continue button, the back key and onStop all clear the flag, and onDestroy then writes true
 * unless back was pressed. Continue also opens the networks activity and resets App's
 * whats-new-displayed flag.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendaTro.OpenMobile.App;
import com.lycadigital.lycawifi.R;
import com.sollevel.aca.AcaMigrationManager;
import com.sollevel.config.AcaPreference;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;
import com.sollevel.util.OmLogger;

/**
 * This class displays the What's New page and is displayed when
 * the user upgrades the app to a new version.
 */
public class WhatsNewActivity extends BaseActivity
{
	/**
	 * Application context taken in onCreate and used for strings and the ACA state lookup.
	 */
	private Context context;
	/**
	 * Clears the launch flag, finishes this screen, starts the networks activity through the base
	 * class, then resets App's displayed flag.
	 */
	private View.OnClickListener continueClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			OmLogger.info("OM.WhatsNewActivity", "Clicking continue button. Finish displaying whats new for this upgrade");
			UserPreferences.getInstance(App.getContext()).setWhatsNewDisplayLaunchPreference(false);
			finish();
			WhatsNewActivity.super.launchNetworksActivity();
			OmLogger.info("OM.WhatsNewActivity", "setting whats new to false");
			App.setWhatsNewDisplayed(false);
		}	
	};
	/**
	 * Set by onBackPressed and read by onDestroy to choose the flag value it writes.
	 */
	private boolean backPressed = false;
	private ImageView logoView;
	private Button continueButton;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = this.getApplicationContext();
		// Records that this screen was entered before its layout is built.
		App.setEnteredWhatsNewDisplayed(true);
		setContentView(R.layout.whats_new);
		
		logoView = (ImageView)findViewById(R.id.logoimage);
		loadLogo();
		
		// The first feature line is a format string filled with the entity_name string.
		String firstFeature = String.format(context.getString(R.string.new_features_text_line1),
											context.getResources().getString(com.bramevel.ui.R.string.entity_name));
		((TextView)findViewById(R.id.new_feature1)).setText(firstFeature);
		continueButton = (Button)findViewById(R.id.btn_continue);
		continueButton.setOnClickListener(continueClickListener);
	}
	
	/**
	 * An empty logo name uses the launcher icon. Otherwise the file of that name in the private
	 * Profile directory is decoded, and if decoding returns null the view keeps its layout image.
	 */
	private void loadLogo()
	{
		String logoImage = ConfigManager.getInstance(this.getApplicationContext()).getLogoImage();
		if (logoImage.length() > 0)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bm = BitmapFactory.decodeFile(getDir("Profile",
						MODE_PRIVATE) + "/" + ConfigManager.getInstance(this.getApplicationContext()).getLogoImage(),
						options);
			if (bm != null)
			{
				logoView.setImageBitmap(bm);
			}
		}
		else
		{
			logoView.setImageResource(R.drawable.launcher_icon);
		}
	}

	@Override
	public void onBackPressed()
	{
		OmLogger.error("OM.WhatsNewActivity", "BACK key pressed");
		UserPreferences.getInstance(App.getContext()).setWhatsNewDisplayLaunchPreference(false);
		backPressed = true;
		// App's displayed flag is reset only when the ACA UI state is anything other than NONE.
		int acaUIState = AcaPreference.getAcaUIState(context);
		if (acaUIState != AcaMigrationManager.AcaUiState.NONE.ordinal())
		{
			OmLogger.info("OM.WhatsNewActivity", "setting whats new to false, acaState:", acaUIState);
			App.setWhatsNewDisplayed(false);
		}
		super.onBackPressed(); 
	}

	@Override
	protected void onDestroy()
	{
		OmLogger.debug("OM.WhatsNewActivity", "onDestroy()");
		super.onDestroy();
		
		// Runs after onStop, so the value written here replaces the false written there: true
		// unless back was pressed.
		if (backPressed)
		{
			UserPreferences.getInstance(App.getContext()).setWhatsNewDisplayLaunchPreference(false);	
		}
		else
		{
			UserPreferences.getInstance(App.getContext()).setWhatsNewDisplayLaunchPreference(true);
		}
	}

	@Override
	protected void onResume()
	{
		// Cleared before super.onResume so the base implementation runs with it already false.
		refreshOnResume = false;
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		OmLogger.info("OM.WhatsNewActivity", "onPause()");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		OmLogger.info("OM.WhatsNewActivity", "onStop()");
		UserPreferences.getInstance(App.getContext()).setWhatsNewDisplayLaunchPreference(false);
	}

}
