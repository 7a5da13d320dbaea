/*
 * Shows an arithmetic captcha and reports SUCCESS, FAILED or TIMEOUT to the callback passed in the
 * launching intent, which also carries the retry limit, the logger and a network name for the
 * description. The Done button and the keyboard's Done action both go through submitAnswer, which
 * redraws the captcha after each wrong answer and ends the activity on success or once the attempt
 * limit is reached. A CountDownTimer ends the screen with TIMEOUT, and onDestroy reports FAILED
 * unless resultSent shows a result was already delivered.
 */
package com.renberen.captcha;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renberen.Res.IdRes;
import com.renberen.Res.LayoutRes;
import com.renberen.Res.StringRes;
import com.renberen.captcha.ArithmeticCaptcha.CaptchaType;
import com.renberen.captcha.OnCaptchaResultCallback.CaptchaResult;
import com.renberen.log.Logger;

public class CaptchaActivity extends Activity {
	private static String TAG = "SMC.CaptchaActivity";
	
	private ImageView captchaImageView;
	private ImageView doneButton;
	private ImageView closeButton;
	private EditText inputField;
	private TextView errorTextView;
	private ImageView refreshButton;
	private ArithmeticCaptcha captcha;
	/**
	 * attempts counts from 1; maxAttempts comes from EXTRA_MAXRETRY and falls back to
	 * defaultMaxAttempts.
	 */
	private int defaultMaxAttempts = 5;
	private int maxAttempts;
	private int attempts = 1;
	private Logger logger;
	private CaptchaTimer timer;
	/**
	 * onTick does nothing, so only timeoutMs (5 minutes) matters: when it runs out the timer
	 * reports TIMEOUT.
	 */
	private final long tickIntervalMs = 20 * 1000;
	private final long timeoutMs = 5 * 60 * 1000;
	/**
	 * Set whenever a result reaches the callback; cancelAndFail reads it so onDestroy does not
	 * report FAILED after another result.
	 */
	private boolean resultSent = false;
	
	/**
	 * EXTRA_CAPTCHA_RESULT and EXTRA_LOGGER must hold Parcelables that implement
	 * OnCaptchaResultCallback and Logger, since onCreate casts them.
	 */
	public static String EXTRA_CAPTCHA_RESULT = "com.renberen.captcha.EXTRA_CAPTCHA_RESULT";
	public static String EXTRA_LOGGER         = "com.renberen.captcha.EXTRA_LOGGER";
	public static String EXTRA_MAXRETRY       = "com.renberen.captcha.EXTRA_MAXRETRY";
	public static String EXTRA_NETWORKNAME    = "com.renberen.captcha.EXTRA_NETWORKNAME";
	
	
	/**
	 * Back is ignored, so the screen ends only through Close, an answer, the timeout or
	 * destruction.
	 */
	@Override 
	public void onBackPressed() {}
	
	/**
	 * Each call makes a new captcha with a new answer, so an earlier answer no longer matches; the
	 * view is sized in pixels to twice the captcha, 600 by 200 for 300 by 100.
	 */
	private void refreshCaptcha() {
		captcha = new ArithmeticCaptcha(300, 100, CaptchaType.PLUS_MINUS);
		captchaImageView.setImageBitmap(captcha.bitmap);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(captcha.width*2, captcha.height*2);
        layoutParams.gravity = Gravity.CENTER;
        captchaImageView.setLayoutParams(layoutParams); 
	}
	
	/**
	 * With the default limit of 5, each wrong answer redraws and increments attempts from 1, and
	 * the fourth wrong answer brings it to 5, which meets attempts >= maxAttempts and ends with
	 * FAILED.
	 */
	private void submitAnswer(OnCaptchaResultCallback callback) {
		String userInputAnswer = inputField.getText().toString();
        CaptchaResult result = null;
        boolean success = captcha.checkAnswer(userInputAnswer);
        logMessage(logger,"user input answer is " + userInputAnswer);
        if (!success && attempts <= maxAttempts) {
        	errorTextView.setVisibility(View.VISIBLE);
        	inputField.getText().clear();
        	refreshCaptcha();
        	attempts++;
        }
        
        if (success) {
        	logMessage(logger,"captcha success");
        	timer.cancel();
        	result = CaptchaResult.SUCCESS;
        } else if (attempts >= maxAttempts) {
        	logMessage(logger,"captcha failed after max attempts");
        	timer.cancel();
        	result = CaptchaResult.FAILED;
        }
        // The activity finishes even without a callback; resultSent is set only when the callback
        // actually got the result.
        if (result != null) {
        	errorTextView.setVisibility(View.INVISIBLE);
        	if(callback != null) {
        		callback.onCaptchaResult(result);
        		resultSent = true;
        	}
        	finish();
        }
		
	}
	
	private void logMessage(Logger logger, String msg) {
		if(logger!=null)
			logger.info(msg);
	}
	
	private void hideKeyboard() {
        InputMethodManager inputManager = 
            (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
        inputManager.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.captcha_view);
        
        captchaImageView = (ImageView) findViewById(IdRes.imageView1);
        doneButton = (ImageView) findViewById(IdRes.buttonDone);
        closeButton = (ImageView) findViewById(IdRes.buttonClose);
        errorTextView = (TextView) findViewById(IdRes.errorTextView);
        inputField = (EditText) findViewById(IdRes.inputTextView1);
        refreshButton = (ImageView) findViewById(IdRes.buttonRefresh);
        
        refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshCaptcha();
			}
		});
        
        setTitle(StringRes.captcha);
        
        Intent intent = getIntent();
        String networkName = intent.getStringExtra(EXTRA_NETWORKNAME);
        TextView tvDescription = (TextView)findViewById(IdRes.text_description);
        // A missing network name is formatted in as an empty string.
        tvDescription.setText(String.format(getString(StringRes.captcha_description), (networkName == null? "" : networkName)));
        // Final so the listeners below can use it; the same callback is also handed to the timer.
        final OnCaptchaResultCallback callback = (OnCaptchaResultCallback) intent.getParcelableExtra(EXTRA_CAPTCHA_RESULT);
        maxAttempts = intent.getIntExtra(EXTRA_MAXRETRY, defaultMaxAttempts);
        logger = (Logger) intent.getParcelableExtra(EXTRA_LOGGER);
        ArithmeticCaptcha.setLogger(logger);
        
        refreshCaptcha();
        
        inputField.setOnEditorActionListener(new EditText.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action submits; other actions return false and keep their default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (v == inputField) {
                        submitAnswer(callback);
                        hideKeyboard();
                    }
                    handled = true;
                }
                return handled;
            }
        });
            
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logMessage(logger,"user clicked (Close)");
                hideKeyboard();
	        	// The timer is cancelled and FAILED sent only when a callback exists; resultSent
	        	// then keeps onDestroy from sending FAILED again.
	        	if(callback != null) {
	        		timer.cancel();
		            callback.onCaptchaResult(CaptchaResult.FAILED);
		            resultSent = true;
	        	}
	        	finish();
            }
        });	        

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				submitAnswer(callback);
				hideKeyboard();
            }
        });
         
        // Start captcha timer
        timer = new CaptchaTimer(timeoutMs, tickIntervalMs, callback);
        timer.start();
    }
	
	@Override
    protected void onDestroy() {
        // sends a failed result if none was sent yet
        logMessage(logger,"onDestroy");
    	// Cancels the countdown and sends FAILED through the callback unless resultSent is already
    	// true.
    	timer.cancelAndFail();
    	super.onDestroy();
    }
    
    /**
     * Inner, non-static class so it can set the activity's resultSent and call its finish and
     * logMessage.
     */
    private class CaptchaTimer extends CountDownTimer {
    	private OnCaptchaResultCallback callback;
    	
		private CaptchaTimer(long millisInFuture, long countDownInterval, OnCaptchaResultCallback callback) {
	       super(millisInFuture, countDownInterval);
	       this.callback = callback;
	    }

		@Override
		public void onFinish() {
			if(callback != null) {
              callback.onCaptchaResult(CaptchaResult.TIMEOUT);
              resultSent = true;
          }
      	logMessage(logger, "captcha timeout, finishing activity");
			finish();
		}

		@Override
		public void onTick(long millisUntilFinished) {}

		private void cancelAndFail() {
			if (callback != null && !resultSent) {
				logMessage(logger, "captcha destroyed, sending failed result");
				callback.onCaptchaResult(CaptchaResult.FAILED);
			}

			cancel();
	    }
	}

}
