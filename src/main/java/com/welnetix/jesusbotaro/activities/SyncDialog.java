/*
 * Shows four animated dots while it waits for a broadcast with the sync result, then returns that
 * broadcast as its result and closes. The receiver is registered in onCreate and unregistered in
 * onDestroy, and it only stores the intent and sets a flag. The dot runnable is posted on resume
 * and removed on pause; it reads the flag and ends the dialog. So the answer is acted on only
 * while the dialog is in front, and only at the end of a dot cycle.
 */
package com.welnetix.jesusbotaro.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welnetix.jesusbotaro.R;
import com.welnetix.jesusbotaro.util.Utils;

/**
 * 
 * <p>
 * Clase SyncDialog.
 * 
 */
public class SyncDialog extends Activity {
	
	private ViewGroup mLayoutRootNode;
	
	private Handler mHandler;
	private Runnable swapDots;
	
	private ContentSyncReceiver mContentSyncReceiver;
	
	/**
	 * Filled in setupWidgets during onCreate; swapDots uses them only after onResume posts it.
	 */
	private ImageView[] dots = new ImageView[4];
	private final long SWAP_IMG_DELAY = 400;
	private int index_dot = 0;
	
	private Intent syncData;
	
	private boolean receivedResponse;
	
	public SyncDialog(){
		super();
		mHandler = new Handler();
		receivedResponse = false;
		swapDots = new Runnable(){
			@Override
			public void run() {
				
				// Lights only the dot at index_dot and turns the other three off.
				dots[0].setImageResource((index_dot==0)?R.drawable.dot_on_1:R.drawable.dot_off);
				dots[1].setImageResource((index_dot==1)?R.drawable.dot_on_1:R.drawable.dot_off);
				dots[2].setImageResource((index_dot==2)?R.drawable.dot_on_1:R.drawable.dot_off);
				dots[3].setImageResource((index_dot==3)?R.drawable.dot_on_1:R.drawable.dot_off);
				
				// With the 400 ms delay the index steps 0, 1, 2, 3, lighting one dot per step. The
				// flag is checked only at step 3, so a result can wait about 1.6 s before
				// sendResponse; otherwise the cycle restarts at 0.
				if(index_dot==3){
					if(receivedResponse){
						sendResponse();
					} else{
						index_dot = 0;
					}
				} else{
					index_dot++;
				}
				
				mHandler.postDelayed(swapDots, SWAP_IMG_DELAY);
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sync_dialog);
		
		mContentSyncReceiver = new ContentSyncReceiver();
		registerReceiver(mContentSyncReceiver, new IntentFilter("com.welnetix.publiapp.action.ACTION_SYNC_RESULT"));
		
		setupWidgets();
	}

	private void setupWidgets() {
		// configuracion del nodo raiz de navegacion
		mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);
		
		dots[0] = (ImageView) findViewById(R.id.dot1);
		dots[1] = (ImageView) findViewById(R.id.dot2);
		dots[2] = (ImageView) findViewById(R.id.dot3);
		dots[3] = (ImageView) findViewById(R.id.dot4);
		
		// Change Typeface
		Utils.changeTypeFace(this, mLayoutRootNode);
	}
	
	private void sendResponse(){
		mHandler.removeCallbacks(swapDots);
		// Hands the stored broadcast intent back to the caller as result data with RESULT_OK.
		setResult(RESULT_OK, syncData);
		closeActivity();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mHandler.post(swapDots);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mHandler.removeCallbacks(swapDots);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//Liberamos referencias
		mHandler = null;
		//Desregistramos el BroadcastReceiver
		unregisterReceiver(mContentSyncReceiver);
	}

	private void closeActivity() {
		this.finish();
		overridePendingTransition(0, android.R.anim.fade_out);
	}
	
	public class ContentSyncReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Registered without a handler, so this runs on the main thread, the same thread as
			// swapDots, which reads these fields.
			syncData = intent;
			receivedResponse = true;
		}
	}
}
