/*
 * Shows a small options sheet that slides up from the bottom. It offers three choices: cancel,
 * open the dialer with a fixed number, or save that number as a contact. Every button goes to the
 * single onClick, and each choice or a back press ends in closeActivity.
 */
package com.welnetix.jesusbotaro.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.welnetix.jesusbotaro.R;
import com.welnetix.jesusbotaro.util.Utils;

public class PhoneOptions extends Activity implements OnClickListener {

	private ViewGroup mLayoutRootNode;
	
	private View mCancelButton;
	private View callTextView;
	private View saveTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.phone_options);
		//Animacion de entrada de las opciones de telefono
		overridePendingTransition(R.anim.slidein_bottom_to_up_2, 0);
		setupWidgets();
	}

	private void setupWidgets() {
		// configuracion del nodo raiz de navegacion
		mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);

		// Header Layout
		mCancelButton = findViewById(R.id.btnCancel);
		callTextView = findViewById(R.id.txtCall);
		saveTextView = findViewById(R.id.txtSave);
		
		mCancelButton.setOnClickListener(this);
		callTextView.setOnClickListener(this);
		saveTextView.setOnClickListener(this);

		// Change Typeface
		Utils.changeTypeFace(this, mLayoutRootNode);
	}

	/**
	 * Tells the buttons apart by identity against the fields set in setupWidgets; any other view
	 * does nothing.
	 */
	@Override
	public void onClick(View view) {
		if (view == mCancelButton) {
			closeActivity();
		} else if(view == callTextView) {
			// ACTION_DIAL only opens the dialer with the number filled in, and the user still
			// places the call.
			Intent intentRequestCall = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+34 600 000 000"));
			startActivity(intentRequestCall);
			closeActivity();
		} else if (view == saveTextView) {
			
			// SHOW_OR_CREATE_CONTACT looks the number up in the contacts. For the create case, the
			// extras below prefill a work phone type and the app name as the contact name.
			Intent newContactIntent = new Intent(
					ContactsContract.Intents.SHOW_OR_CREATE_CONTACT,
					Uri.parse("tel:+34 600 000 000"));
			// Datos del contacto a crear
			newContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
					ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
			newContactIntent
					.putExtra(
							ContactsContract.Intents.Insert.NAME,
							getResources().getString(
									R.string.app_name));
			newContactIntent
					.putExtra(
							"com.android.contacts.action.FORCE_CREATE",
							true);
			newContactIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(newContactIntent);
			closeActivity();
		}
	}

	@Override
	public void onBackPressed() {
		closeActivity();
	}

	/**
	 * Finishes with no enter animation and the slide-down exit, so the sheet leaves the way it
	 * came in.
	 */
	private void closeActivity() {
		this.finish();
		//Animacion de salida al que se esconden las opciones
		overridePendingTransition(0,R.anim.slideout_up_to_bottom);
	}
}
