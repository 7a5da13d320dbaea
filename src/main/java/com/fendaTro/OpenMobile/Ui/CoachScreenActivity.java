/*
 * Shows a full-screen, title-less screen with the brand icon and a message naming the entity,
 * closed by a single button. Everything is set up in onCreate.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lycadigital.lycawifi.R;

public class CoachScreenActivity extends BaseActivity{

	private static String TAG = "OM.CoachScreenActivity";
	private Context context;
	private ImageView coachImageView;

	private void setCoachImage()
	{
		// The icon comes from UiUtil and is loaded with the application context saved in onCreate.
		Bitmap b = UiUtil.loadBrandIcon(context);  
		coachImageView.setImageBitmap(b);	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		context = getApplicationContext();
		// Window flags and requestFeature come before super.onCreate and setContentView, because
		// requestFeature throws once content has been added.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coach_screen);
	
		coachImageView = (ImageView)findViewById(R.id.imageView3);
		setCoachImage();

		//Now set the text
		TextView messageView = (TextView) findViewById(R.id.textView2);
		String str = String.format(context
				.getString(R.string.high_confidence_networks), context.getResources().getString(
				com.bramevel.ui.R.string.entity_name));
		messageView.setText(str);

		((Button) findViewById(R.id.close_button))
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing just finishes the activity and returns no result.
				finish();
			}
		});
	}

}
