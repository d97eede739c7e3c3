/*
 * Runs the tutorial, a ViewPager of pages from TutorialPageAdapter with a row of dots that tracks
 * the selected page. onStart starts the push SDK, and onCreate builds the pager and shows a usage
 * toast 500 ms later. closeTutorial, bound from the layout, leaves for MainMenu. Only
 * pageChangeListener keeps the dot row in step with the pager, by remembering the last lit dot.
 */
package com.welnetix.jesusbotaro.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.welnetix.jesusbotaro.R;
import com.welnetix.jesusbotaro.adapters.TutorialPageAdapter;
import com.xtify.sdk.api.XtifySDK;

public class Tutorial extends Activity {
	
	private LinearLayout mDotsContainer;
	
	private ViewPager mViewPager;
	
	private ImageView mAuxDot;
	
	/**
	 * Index of the dot that is lit now; it starts at 0 because the pager opens on page 0.
	 */
	private int mLastVisibleDot = 0;
	
	/**
	 * Created with the activity on the main thread, so the delayed toast runnable runs there.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	protected void onStart() {
		super.onStart();
		//Inicializando las push de Xtify
		XtifySDK.start(
				getApplicationContext(),
				"YOUR_XTIFY_APP_KEY", "YOUR_SENDER_ID");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.tutorial);
		
		overridePendingTransition(R.anim.slidein_bottom_to_up_2, 0);
		
		setupWidgets();
		
		//Mostramos un Toast con la indicacion de uso
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(Tutorial.this, R.string.fingers_indication, Toast.LENGTH_SHORT).show();
			}
		}, 500L);
	}
	
	private void setupWidgets(){
		mDotsContainer = (LinearLayout) findViewById(R.id.dotsContainer);
		mViewPager = (ViewPager) findViewById(R.id.viewPager);
		//Seteando adapter a ViewPager
		mViewPager.setAdapter(new TutorialPageAdapter(this));
		//Seteando listener a ViewPager
		mViewPager.setOnPageChangeListener(pageChangeListener);
	}
	
	/**
	 * Metodo llamado desde el XML y que cierra el Tutorial
	 * @param view
	 */
	public void closeTutorial(View view){
		this.overridePendingTransition(0, R.anim.slideout_up_to_bottom);
		finish();
		Intent intent = new Intent(this, MainMenu.class);
		// Same extra that Splash sends on later runs, so leaving the tutorial also asks MainMenu
		// to sync at start.
		intent.putExtra("com.welnetix.publiapp.extra.force_sync", true);
		startActivity(intent);
	}
	
	/**
	 * OnPageChangeListener que escucha al ViewPager para cambiar el punto asociado
	 */
	private OnPageChangeListener pageChangeListener = new OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int arg0) {}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {}

		@Override
		public void onPageSelected(int visiblePage) {
			// Turns off the last lit dot, then lights the dot for the new page. For example,
			// moving from page 0 to 1 sets child 0 to dot_off and child 1 to dot_on, then stores
			// 1. The container needs at least one child per page, because getChildAt returns null
			// past the end.
			mAuxDot = (ImageView) mDotsContainer.getChildAt(mLastVisibleDot);
			mAuxDot.setImageResource(R.drawable.dot_off);
			mAuxDot = (ImageView) mDotsContainer.getChildAt(visiblePage);
			mAuxDot.setImageResource(R.drawable.dot_on);
			mLastVisibleDot = visiblePage;
		}
	};
	
}
