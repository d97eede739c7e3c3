/*
 * Shows a fading logo for 3.5 seconds. It then opens the tutorial on the app's first run, or the
 * main menu on later runs. onCreate reads the first-run flag once from the default shared
 * preferences. onResume starts the logo animation and the timer, and onPause cancels the timer.
 */
package com.welnetix.jesusbotaro.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.welnetix.jesusbotaro.R;

/**
 * Clase Splash
 */
public class Splash extends Activity{

	private Context mContext;
	private View imgLogoWelnetix;

	private Animation animation;
	private SharedPreferences preferences;
	private CountDownTimer countDownTimer;
	
	private boolean isFirstAppRun;
	
	@Override
	public void onCreate( Bundle saveInstace ) {
		
		super.onCreate( saveInstace );
		
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		
		setContentView( R.layout.splash );
		
		mContext = this;
		
		imgLogoWelnetix = findViewById(R.id.logo_welnetix);

		animation = AnimationUtils.loadAnimation(mContext,
				R.anim.fadein);

		preferences = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		
		// A missing key reads as true, so a fresh install counts as the first run.
		isFirstAppRun = preferences.getBoolean("is_first_app_run", true);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if(imgLogoWelnetix != null){
			imgLogoWelnetix.startAnimation(animation);
		}
		
	    // Ticks are ignored. Only the end of the 3500 ms wait matters, and the 1000 ms interval
	    // has no effect.
	    // Started on each resume and cancelled on pause, so the next screen opens once and only
	    // while the splash is shown.
	    countDownTimer = new CountDownTimer(3500L, 1000L) {
			
			@Override
			public void onTick(long millisUntilFinished) {
			}
			
			@Override
			public void onFinish() {
				Intent intentActivity;
				// On the first run the flag is committed as false right away, so the next launch
				// goes to MainMenu even if the tutorial is left early.
				if(isFirstAppRun){
					intentActivity = new Intent(mContext, Tutorial.class);
					SharedPreferences.Editor prefsEditor = preferences.edit();
					prefsEditor.putBoolean("is_first_app_run", false);
					prefsEditor.commit();
				} else{
					intentActivity = new Intent(mContext, MainMenu.class);
					// On later runs this extra asks MainMenu to sync content at start;
					// Tutorial.closeTutorial sends the same extra.
					intentActivity.putExtra("com.welnetix.publiapp.extra.force_sync", true);
				}
				startActivity(intentActivity);
				// Finishing removes the splash, so going back from the next screen does not return
				// here.
				finish();
			}
		};
		
		countDownTimer.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		countDownTimer.cancel();
	}

}
