/*
 * Lets the user pick a date and time and returns them to whichever screen started it for a result.
 * onCreate loads the layout and setupWidgets binds the pickers and buttons. On save, onClick
 * merges both pickers into one Calendar and hands it back as an OK result. Cancel and back just
 * close without setting a result, so the caller gets RESULT_CANCELED. closeActivity is the single
 * exit path and pairs its slide-out with the slide-in set in onCreate.
 */
package com.welnetix.jesusbotaro.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.welnetix.jesusbotaro.R;
import com.welnetix.jesusbotaro.util.Utils;

import java.util.Calendar;

/*
 * AlarmSettings 
 * Simple Activity that return user's alarm settings 
 */
public class AlarmSettings extends Activity implements View.OnClickListener{

	/*
	 * Widgets
	 */
	private ViewGroup mLayoutRootNode;
	private View mSaveButton;
	private View mCancelButton;
	private DatePicker mDateAlarm;
	private TimePicker mTimeAlarm;
	
	/*
	 * 
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_settings);
        overridePendingTransition(R.anim.slidein_from_right, 0);
        // Keeps the soft keyboard hidden when the screen opens, so the picker fields do not bring
        // it up.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setupWidgets();
    }
	
	
	/*
	 * Creates and setup all the widgets in this activity
	 */
	private void setupWidgets(){
		mLayoutRootNode =(ViewGroup)findViewById(R.id.rootNode);
		mSaveButton = findViewById(R.id.btnSave);
		mCancelButton = findViewById(R.id.btnCancel);
		mDateAlarm = (DatePicker)findViewById(R.id.dayAlarm);
		mTimeAlarm = (TimePicker)findViewById(R.id.timeAlarm);
		
		// API levels above 10 get the rounded left and right backgrounds with 11 dp vertical
		// padding, and the padding is set after the background so it is the value kept.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
			int paddingButtonPixels = Utils.convertFromDipToPixels(this, 11);
			mSaveButton.setBackgroundResource(R.drawable.bg_button_rounded_left_corners );
			mSaveButton.setPadding(0, paddingButtonPixels, 0, paddingButtonPixels);
			mCancelButton.setBackgroundResource(R.drawable.bg_button_rounded_right_corners );
			mCancelButton.setPadding(0, paddingButtonPixels, 0, paddingButtonPixels);
		}
		
		mSaveButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
		Utils.changeTypeFace(this, mLayoutRootNode);
		
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View view) {
		if (view==mCancelButton){
			closeActivity();
		}else if (view == mSaveButton){
			//Fill the time and date with the values picked on the dialog
			Calendar calendarDate = Calendar.getInstance();
			// DatePicker months are zero-based like Calendar's, so March arrives as 2 and needs no
			// shift, and the hour comes in 0 to 23 form; seconds and milliseconds keep the values
			// from the moment getInstance ran.
			calendarDate.set(mDateAlarm.getYear(), mDateAlarm.getMonth(), mDateAlarm.getDayOfMonth(), mTimeAlarm.getCurrentHour(), mTimeAlarm.getCurrentMinute());
			//Send the time and date picked to the home screen
			Intent intentResponse = new Intent();
			// The Calendar travels as a serializable extra, and the caller must read it back under
			// this same key.
			intentResponse.putExtra("com.welnetix.publiapp.extra.calendar_date", calendarDate);
			setResult(Activity.RESULT_OK, intentResponse);
			closeActivity();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	public void onBackPressed() {
		closeActivity();
	}

	/*
	 * Close the current activity
	 */
	private void closeActivity() {
		// The exit animation is set right after finish so it replaces the default close
		// transition.
		finish();
        overridePendingTransition(0,R.anim.slideout_to_right);	
	}

}
