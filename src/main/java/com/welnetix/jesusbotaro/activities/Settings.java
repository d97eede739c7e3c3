package com.welnetix.jesusbotaro.activities;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.welnetix.jesusbotaro.R;
import com.welnetix.jesusbotaro.util.Utils;

/**
 * Clase Settings
 * 
 * <p>
 * Clase que gestiona las Preferencias del usuario.
 */
public class Settings extends PreferenceActivity implements OnClickListener {

	/** Texto de ayuda */
	private TextView mHelpTextView;
	
	private View mCloseHelpButton;

	/** Layout Cabecera */
	private View mHeadBarLogo;

	/** Layout Titulo */
	private TextView mTitleTextView;

	/** Layout ayuda */
	private View mHelpContainer;

	private SharedPreferences mPreferences;

	/**
	 * Metodo que sobreescribe al OnCreate().
	 * 
	 * @param savedInstanceState
	 *            Informacion del ultimo estado guardado.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must run before super.onCreate, which can already install a content view. Window
		// features are rejected once content exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Preferences are loaded before the layout is set. The settings layout must hold the list
		// with Android's list id, or getListView fails.
		addPreferencesFromResource(R.xml.preferences_options);
		setContentView(R.layout.settings);
		// A transparent cache hint keeps the list background from flashing dark while scrolling.
		getListView().setCacheColorHint(Color.TRANSPARENT);
		//Obtiene la preferencia del usuario
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// setupWidgets reads mPreferences, so it must be assigned first.
		setupWidgets();
	}

	/**
	 * Metodo que pone toda la configuracion de los Widgets a la clase.
	 */
	private void setupWidgets() {
		// configuracion de la cabecera
		mHeadBarLogo = findViewById(R.id.logoEmpresa);
		mTitleTextView = (TextView) findViewById(R.id.titleScreen);
		// configuracion Help Card
		mHelpTextView = (TextView) findViewById(R.id.txt_help);
		mHelpContainer = findViewById(R.id.help_container);
		mCloseHelpButton = findViewById(R.id.btn_close_help);
		
		//Si es la primera vez que accedemos al apartado de preferencias mostramos la ayuda
		if (mPreferences.getBoolean("preferences_first_run", true)) {
			//Se muestra la imagen de ayuda
			mHelpContainer.setVisibility(View.VISIBLE);
			//Modificamos la preferencia para no mostrarla cuando volvamos a entrar en preferencias
			SharedPreferences.Editor prefsEditor = mPreferences.edit();
			// The flag is cleared as soon as the help is shown, not when it is closed, so it
			// appears on the first visit only. commit writes synchronously.
			prefsEditor.putBoolean("preferences_first_run", false);
			prefsEditor.commit();
		}
		
		mTitleTextView.setText(R.string.menu_settings);
		mHelpTextView.setText(R.string.preferences_help);
		mHeadBarLogo.setOnClickListener(this);
		mCloseHelpButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {

		if (view == mHeadBarLogo) {
			closeActivity();
		} else if (view == mCloseHelpButton){
			Utils.hideAndAnimateView(this, mHelpContainer);
		}
	}

	/**
	 * Metodo que sobreescribe al OnBackPressed().
	 */
	@Override
	public void onBackPressed() {
		closeActivity();
	}

	/**
	 * Metodo que cierra la actividad actual.
	 */
	private void closeActivity() {
		this.finish();
		overridePendingTransition(0, R.anim.slideout_up_to_bottom);
	}
}
