package com.welnetix.jesusbotaro.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.welnetix.jesusbotaro.R;
import com.welnetix.jesusbotaro.components.ContentSyncService;
import com.welnetix.jesusbotaro.components.provider.NotificationsContract;
import com.welnetix.jesusbotaro.data.NotificationFilter;
import com.welnetix.jesusbotaro.util.Debug;
import com.welnetix.jesusbotaro.util.Utils;

import java.util.Locale;

/**
 * Pantalla del menu principal
 * 
 */
public class MainMenu extends Activity implements View.OnClickListener {

	/**
	 * Request code for SyncDialog; onActivityResult only handles results that carry this code.
	 */
	private final int SYNC_PROGRESSBAR_DIALOG = 1;

	private View mRecentsItemMenu;

	private View mNotificationsItemMenu;

	private View mCompanyItemMenu;

	private View mRefreshButton;

	private View mBackArrow;

	private View mSettingsItemMenu;
	
	private View mHeadBarIconContainer;

	private View mHelpContainer;
	
	private View mCloseHelpButton;
	
	private TextView mTitleTextView;

	private TextView mHelpTextView;
	
	private ViewGroup mLayoutRootNode;

	private ViewFlipper mBannerFlipper;

	private Context mContext;

	private SharedPreferences mPreferences;

	private Handler mHandler = new Handler();

	/**
	 * Método que es invocado la primera vez que se crea la actividad En este
	 * método se configura todo el layout y las propiedades iniciales del menu
	 * 
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because requesting a window feature after the content is
		// set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_menu);
		mContext = this;

		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		setupWidgets();
		
		// Checked only here, so the extra takes effect when the activity is created, not when an
		// existing instance is brought back.
		if (getIntent().getBooleanExtra("com.welnetix.publiapp.extra.force_sync", false)) {
			requestUpdateDataToServer();
		}

	}

	/**
	 * Método encargado de crear todos los componentes de la pantalla y
	 * establecer los valores iniciales de los mismos
	 */
	private void setupWidgets() {
		mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);
		mTitleTextView = (TextView) findViewById(R.id.titleScreen);
		mRecentsItemMenu = findViewById(R.id.recentsItemMenu);
		mNotificationsItemMenu = findViewById(R.id.notificationsItemMenu);
		mBannerFlipper = (ViewFlipper) findViewById(R.id.banner_flipper);
		mCompanyItemMenu = findViewById(R.id.companyItemMenu);
		mRefreshButton = findViewById(R.id.btnRefresh);
		mBackArrow = findViewById(R.id.back_arrow);
		mHeadBarIconContainer = findViewById(R.id.logoEmpresa);
		mSettingsItemMenu = findViewById(R.id.settingsItemMenu);
		mHelpTextView = (TextView) findViewById(R.id.txt_help);
		mHelpContainer = findViewById(R.id.help_container);
		mCloseHelpButton = findViewById(R.id.btn_close_help);
		
		// Setting the click listeners to the widgets

		mRecentsItemMenu.setOnClickListener(this);
		mNotificationsItemMenu.setOnClickListener(this);
		mCompanyItemMenu.setOnClickListener(this);
		mRefreshButton.setOnClickListener(this);
		mBannerFlipper.setOnClickListener(this);
		mSettingsItemMenu.setOnClickListener(this);
		mCloseHelpButton.setOnClickListener(this);
		
		// Showing the help if it is the first run of this screen
		if (mPreferences.getBoolean("main_menu_first_run", true)) {
			mHelpContainer.setVisibility(View.VISIBLE);
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean("main_menu_first_run", false);
			editor.commit();
		}
		
		// Giving values to the items
		mTitleTextView.setText(R.string.app_name);
		mHelpTextView.setText(R.string.menu_help);
		
		mRefreshButton.setVisibility(View.VISIBLE);
		mBackArrow.setVisibility(View.GONE);
		mHeadBarIconContainer.setClickable(false);

		// Setting the animation and the actions for the banners
		mBannerFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
				R.anim.slidein_right_to_left));
		mBannerFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
				R.anim.slideout_right_to_left));
		// Appends three pages to the flipper. It runs once from onCreate; a second call would add
		// the banners again.
		setBannersLocalized();
		
		Utils.changeTypeFace(this, mLayoutRootNode);

	}

	/**
	 * Graficando el numero de notificaciones en cada item del menu
	 * 
	 * @param resId
	 * @param numNotifications
	 */
	private void setTextToView(int resId, int numNotifications) {
		// resId must name a TextView in this layout. The count is written as plain digits, e.g. 4
		// becomes "4".
		TextView txtNumNotifications = (TextView) findViewById(resId);
		txtNumNotifications.setText(String.valueOf(numNotifications));
	}

	/**
	 * Implementación del método de la interfaz OnClickListener Este método es
	 * invocado al momento de la interacción del usuario con los items del menu
	 * 
	 * @param view
	 */
	@Override
	public void onClick(View view) {
		Intent intent = new Intent();

		if (view == mRecentsItemMenu) {

			// Same unread filter as tag -1 in loadNumberOfNotificationsTask, so the list matches
			// the count shown on the menu.
			NotificationFilter filter = new NotificationFilter();
			filter.setSelection("is_new = ?");
			filter.setSelectionArgs(new String[] { "1" });

			intent.setClass(mContext, NotificationsList.class);
			intent.putExtra("com.welnetix.publiapp.extra.notification_filter",
					filter);
			intent.putExtra("com.welnetix.publiapp.extra.title_screen_res_id",
					R.string.unread_notifications);
			// If a NotificationsList is already on the back stack, the screens above it are closed
			// instead of stacking another copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			Utils.vibrate(this);

		} else if (view == mNotificationsItemMenu) {

			intent.setClass(mContext, NotificationsList.class);
			intent.putExtra("com.welnetix.publiapp.extra.notification_filter",
					new NotificationFilter());
			intent.putExtra("com.welnetix.publiapp.extra.title_screen_res_id",
					R.string.all_notifications);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			Utils.vibrate(this);
		} else if (view == mCompanyItemMenu) {
			intent.setClass(mContext, Info.class);
			intent.putExtra("com.welnetix.publiapp.extra.title_screen_res_id",
					R.string.contact);
			startActivity(intent);
			Utils.vibrate(this);
		} else if (view == mSettingsItemMenu) {
			intent.setClass(mContext, Settings.class);
			startActivity(intent);
			Utils.vibrate(this);
		} else if (view == mCloseHelpButton) {
			Utils.hideAndAnimateView(mContext, mHelpContainer);
		} else if (view == mRefreshButton) {
			requestUpdateDataToServer();
		} else if (view == mBannerFlipper) {
			intent.setAction(Intent.ACTION_VIEW);
			Uri uri = Uri.parse("http://www.banner-site.example/");
			intent.setData(uri);
			// The browser is started in its own task rather than on top of this one.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			Utils.vibrate(this);
		}
	}

	/**
	 * Método encargado de solicitarle el servicio obtener la información más
	 * reciente desde el servidor
	 */
	private void requestUpdateDataToServer() {

		// Without a network neither the service nor the dialog starts, so no result comes back and
		// the counts are not reloaded.
		if (!Utils.networkAvailable(mContext)) {
			showToast(R.string.error_network_not_available);
		} else {
			// Le decimos al servicio que necesitamos actualizar la
			// información desde la activity
			Intent intentService = new Intent(mContext,
					ContentSyncService.class);
			// Marks the sync as requested from this screen.
			intentService.putExtra("intent.extra.activity_request",
					true);
			startService(intentService);

			Intent intentDialog = new Intent(mContext, SyncDialog.class);
			startActivityForResult(intentDialog, SYNC_PROGRESSBAR_DIALOG);
		}
	}

	/**
	 * Reception of the result of the dialog
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == SYNC_PROGRESSBAR_DIALOG) {

			// Only RESULT_OK from the sync dialog is handled; any other result leaves the counts
			// as they were.
			if (resultCode == RESULT_OK) {

				// Now we are going to process the returned intent
				// by our sync dialog which contains the result
				// from the ContentSyncService

				if (data.getAction().equals(
						"com.welnetix.publiapp.action.ACTION_SYNC_RESULT")) {

					Bundle extras = data.getExtras();

					if (extras != null) {

						// Any other SyncResult value, or a missing one, shows no toast.
						ContentSyncService.SyncResult result = (ContentSyncService.SyncResult) extras
								.getSerializable("com.welnetix.publiapp.extra.sync_service_result");

						if (result == ContentSyncService.SyncResult.NEW_NOTIFICATIONS) {

							int numberOfNews = extras
									.getInt("com.welnetix.publiapp.extra.num_notifications");
							// numberOfNews both picks the plural form and fills the placeholder,
							// e.g. 1 selects the singular text and 5 gives the plural text with
							// "5".
							String message = getResources()
									.getQuantityString(
											R.plurals.notifications_available,
											numberOfNews, numberOfNews);

							Toast.makeText(mContext, message,
									Toast.LENGTH_SHORT).show();

						} else if (result == ContentSyncService.SyncResult.NO_UPDATES) {
							showToast(R.string.no_updates);
						} else if (result == ContentSyncService.SyncResult.INFO_NOT_AVAILABLE) {
							showToast(R.string.info_not_available);
						}
					}
				}

				// Once done, we start again our work (establishing "New" items,
				// etc)

				Thread threadWork = new Thread(loadNumberOfNotificationsTask);
				threadWork.start();
			}
		}

	}

	/**
	 * Detección del idioma seleccionado por el usuario y localización de los
	 * banner
	 */
	private void setBannersLocalized() {

		// One slot per banner; the flipper cycles through the three.
		int[] banners = new int[3];

		// Any language other than Spanish gets the English banners.
		if (Locale.getDefault().getLanguage().equals("es")) {
			banners[0] = R.drawable.banner1a_es;
			banners[1] = R.drawable.banner1b_es;
			banners[2] = R.drawable.banner1c_es;
		} else {
			banners[0] = R.drawable.banner1a_en;
			banners[1] = R.drawable.banner1b_en;
			banners[2] = R.drawable.banner1c_en;
		}

		for (int i = 0; i < banners.length; i++) {
			ImageView image = new ImageView(getApplicationContext());
			image.setBackgroundResource(banners[i]);
			mBannerFlipper.addView(image);
		}

	}

	/**
	 * Runnable que es lanzado desde un thread que cuenta las notificaciones
	 * disponibles de acuerdo al criterio seleccionado que se encuentran en la
	 * base de datos.
	 */
	private Runnable loadNumberOfNotificationsTask = new Runnable() {

		@Override
		public void run() {
			// Runs off the main thread. It only reads the view tree and queries the provider, and
			// every text change is posted to mHandler.
			checkWidgetTree(mLayoutRootNode);
		}

		/**
		 * Metodo encargado de recorrer el arbol de widgets y mostrar en cada
		 * widget con tag el numero de notificaciones de su categoria.
		 * 
		 * @param layoutRootNode
		 *            : Contenedor principal de todos los componentes.
		 */
		public void checkWidgetTree(final ViewGroup layoutRootNode) {
			// Walks the tree depth-first and counts only leaf views, so a ViewGroup's own tag is
			// ignored. A tagged leaf must be a TextView with an id and a String tag holding an
			// integer; a non-numeric tag throws NumberFormatException.
			for (int i = 0; i < layoutRootNode.getChildCount(); i++) {

				final View view = layoutRootNode.getChildAt(i);

				if (view instanceof ViewGroup) {
					checkWidgetTree((ViewGroup) view);
				} else {

					if (view.getTag() != null) {
						int widgetTagCategory = Integer.valueOf((String) view
								.getTag());
						NotificationFilter filter = new NotificationFilter();

						// -1 counts unread, -2 counts all, and a positive value counts that
						// category. A tag of 0 or any other negative value leaves the filter
						// empty, which also counts all.
						if (widgetTagCategory == -1) {

							// Solo las notificaciones no leidas
							filter.setSelection("is_new = ?");
							filter.setSelectionArgs(new String[] { "1" });

						} else if (widgetTagCategory == -2) {

							// Todas las notificaciones, sin filtro

						} else if (widgetTagCategory > 0) {

							filter.setSelection("id_category = ?");
							filter.setSelectionArgs(new String[] { String
									.valueOf(widgetTagCategory) });
						}

						final int numNotifications = getNumOfNotifications(filter);

						// View text may only be changed on the main thread, so the update goes
						// through mHandler.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								setTextToView(view.getId(), numNotifications);
							}
						});
					}
				}
			}
		}

		/**
		 * Método que obtiene como parámetro una condicion de filtro y devuelve
		 * cuantas notificaciones estan disponibles con ese criterio.
		 * 
		 * @param queryFilter
		 * @return Numero de notificaciones
		 */
		private int getNumOfNotifications(NotificationFilter queryFilter) {
			int notificationsAvailable = 0;

			// Only the row count is needed, so the single _id column is enough.
			String[] projection = new String[] { "_id" };

			Cursor cursor = null;

			try {
				cursor = getContentResolver().query(
						NotificationsContract.Notifications.CONTENT_URI,
						projection,
						queryFilter.getSelection(),
						queryFilter.getSelectionArgs(),
						queryFilter.getSortOrder());

				// A null cursor or any exception leaves the count at 0; the exception is only
				// logged.
				if (cursor != null) {
					notificationsAvailable = cursor.getCount();
					cursor.close();
				}

			} catch (Exception ex) {
				Debug.LogError(ex);
			}

			return notificationsAvailable;
		}
	};

	/**
	 * Controlador de movimiento de los banners
	 */
	private Runnable flipController = new Runnable() {
		@Override
		public void run() {
			mBannerFlipper.showNext();
			// Reposts itself, so the flipper advances every 6000 ms until onPause removes it.
			mHandler.postDelayed(flipController, NotificationsList.TIME_BETWEEN_BANNERS);
		}
	};

	public void showToast(int resId) {
		Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the banner loop. onResume starts a new one, so a single chain runs at a time.
		mHandler.removeCallbacks(flipController);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Counts reload on every resume, so reads made in other screens are reflected.
		Thread threadWork = new Thread(loadNumberOfNotificationsTask);
		threadWork.start();

		// Called directly, so the next banner shows at once and then every 6 s.
		flipController.run();
	}
}
