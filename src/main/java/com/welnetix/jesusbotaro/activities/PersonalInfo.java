/*
 * Asks for a user name and phone number and returns them to the calling activity as its result.
 * Save checks that both fields are non-empty, then sets RESULT_OK with both values as extras and
 * finishes. Cancel and back finish without calling setResult, so the caller receives the default
 * cancelled result. The screen slides in from the right and slides out to the right.
 */
package com.welnetix.jesusbotaro.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.welnetix.jesusbotaro.R;
import com.welnetix.jesusbotaro.util.Utils;

public class PersonalInfo extends Activity implements View.OnClickListener {

	private EditText mUserNameInput;
	
	private EditText mUserPhoneNumberInput;
	
	private View mSaveButton;
	
	private View mCancelButton;
	
	private ViewGroup mLayoutRootNode;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_info);
		overridePendingTransition(R.anim.slidein_from_right, 0);

		// Creando todos los componentes de la pantalla
		setupWidgets();		
	}
	
	/**
	 * Metodo encargado de crear los componentes de este layout.
	 */
	private void setupWidgets() {
		
		// Elementos del layout
		
		mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);
		mSaveButton = findViewById(R.id.btnSave);
		mCancelButton = findViewById(R.id.btnCancel);
		
		mUserNameInput = (EditText) findViewById(R.id.txtUserName);
		mUserPhoneNumberInput = (EditText) findViewById(R.id.txtUserPhoneNumber);
		
		// Retrocompatibilidad
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
			// Only on versions above GINGERBREAD_MR1 do the two buttons get rounded-corner
			// backgrounds. The 11 dp vertical padding is applied after each background is set.
			int paddingVertical = Utils.convertFromDipToPixels(this, 11);
			mSaveButton.setBackgroundResource(R.drawable.bg_button_rounded_left_corners);
			mSaveButton.setPadding(0, paddingVertical, 0, paddingVertical);
			mCancelButton.setBackgroundResource(R.drawable.bg_button_rounded_right_corners);
			mCancelButton.setPadding(0, paddingVertical, 0, paddingVertical);
		}
		
		mSaveButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
		
		Utils.changeTypeFace(this, mLayoutRootNode);
	}
	
	@Override
	public void onClick(View view) {

		if (view == mCancelButton){
			
			closeActivity();
			
		}else if (view == mSaveButton){
			
			String userName = mUserNameInput.getText().toString();
			String userPhoneNumber = mUserPhoneNumberInput.getText().toString();
			
			// A field holding only spaces counts as filled, because the length is checked without
			// trimming.
			if(userName.length() == 0 || userPhoneNumber.length() == 0){
				Toast.makeText(this, R.string.error_user_data_required, Toast.LENGTH_SHORT).show();
			}else{
			
				Intent intentResponse = new Intent();
				intentResponse.putExtra("com.welnetix.publiapp.extra.user_name", userName);
				intentResponse.putExtra("com.welnetix.publiapp.extra.user_phone", userPhoneNumber);
				// The result must be set before closeActivity calls finish for the caller to
				// receive it.
				setResult(RESULT_OK, intentResponse);
				closeActivity();
				
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back goes through closeActivity to get the same exit animation, and it leaves the result
		// unset.
		closeActivity();
	}

	/**
	 * Metodo encargado cerrar esta actividad
	 */
	private void closeActivity() {
		finish();
		overridePendingTransition(0, R.anim.slideout_to_right);
	}
}
