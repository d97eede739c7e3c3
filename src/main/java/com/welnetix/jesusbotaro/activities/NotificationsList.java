/*
 * Shows the notifications in the content provider that match a NotificationFilter passed in the
 * launching intent, and lets the user search, open, delete and refresh them. onCreate binds the
 * widgets and a quick-action menu, then LoadNotificationsTask fills the shared mNotificationsList
 * on a background thread and binds it to the list adapter and to the title suggestion adapter.
 * Search, edit mode and the rotating banner bar are toggled through boolean flags, each passed to
 * changeViewVisibleState as the new visible state. Deletions run in DeleteNotificationsTask, and
 * refreshes go through the sync service and a dialog activity that returns a result. Remote
 * deletions arrive through a broadcast receiver that is registered only between onResume and
 * onPause.
 */
package com.welnetix.jesusbotaro.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.welnetix.jesusbotaro.R;
import com.welnetix.jesusbotaro.adapters.NotificationsAdapter;
import com.welnetix.jesusbotaro.adapters.NotificationsTitleAdapter;
import com.welnetix.jesusbotaro.components.ContentSyncService;
import com.welnetix.jesusbotaro.components.provider.NotificationsContract;
import com.welnetix.jesusbotaro.data.Notification;
import com.welnetix.jesusbotaro.data.NotificationFilter;
import com.welnetix.jesusbotaro.quickaction.ActionItem;
import com.welnetix.jesusbotaro.quickaction.QuickAction;
import com.welnetix.jesusbotaro.util.Debug;
import com.welnetix.jesusbotaro.util.Utils;
import com.xtify.sdk.api.XtifySDK;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Displays the list of all notifications that match the given filter.
 */
public class NotificationsList extends Activity implements View.OnClickListener {

	/**
	 * Result codes returned by LoadNotificationsTask.doInBackground and handled in onPostExecute:
	 * -2 ends the activity, -1 shows the retry control, 0 shows the no-data label and 1 binds the
	 * list.
	 */
	private final int LOAD_TASK_FILTER_DESTROYED = -2;
	private final int LOAD_TASK_INTERNAL_ERROR = -1;
	private final int LOAD_TASK_NO_NOTIFICATIONS = 0;
	private final int LOAD_TASK_FOUND_NOTIFICATIONS = 1;
	/**
	 * Created on the main thread along with the activity, so every runnable posted here runs on
	 * the UI thread: banner flips, footer bar swaps, list removals after a deletion and reloads
	 * from the broadcast receiver.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Delay in milliseconds between banner flips, so each of the three banners stays up for about
	 * six seconds.
	 */
	protected static final long TIME_BETWEEN_BANNERS = 6000;
	/**
	 * Ids passed to showDialog. SYNC_PROGRESSBAR_DIALOG is also the request code for the sync
	 * dialog activity, and onActivityResult checks for it.
	 */
	private final int SYNC_PROGRESSBAR_DIALOG = 1;
	private final int DELETE_PROGRESSBAR_DIALOG = 2;
	/**
	 * Visibility flags for the search bar, the edit bar and the banner bar. The banner bar starts
	 * shown, and edit mode swaps it for the edit bar.
	 */
	private boolean isSearchBarOpen = false;
	private boolean isEditBarOpen = false;
	private boolean isAdvertiseBarOpen = true;
	private Context mContext;

	/**
	 * A single list instance shared by both adapters. It is cleared and refilled in place, so once
	 * the adapters exist, notifyDataSetChanged is enough to show a reload.
	 */
	private List<Notification> mNotificationsList;
	private NotificationsAdapter mNotificationsAdapter;
	private NotificationsTitleAdapter mNotificationsTitleAdapter;
	private ProgressDialog mProgressDialogPopup;
	private AutoCompleteTextView mSearchTextBox;
	private ListView mNotificationsListView;

	private View cancelSearchButton;
	private View lytSearchContainer;
	private View deleteButton;
	private View cancelEditButton;
	private View lytEditControlsContainer;
	private ViewFlipper mBannerFlipper;
	private ViewGroup mLayoutRootNode;
	private View mLoadingProgressbar;
	private View mNoDataLabel;
	private TextView mTitleTextView;
	private View btnMenuQA;
	private View btnRetryLoadingData;
	private View containerErrorControl;
	private View mHeadBarLogo;
	private TextView mFooterLeyendText;
	private TextView mHelpTextView;
	private View mHelpContainer;
	private View mCloseHelpButton;
	/**
	 * Read from the launching intent. When it is null, the load task closes the activity.
	 */
	private NotificationFilter queryFilter;
	private DeletedNotificationReceiver mDeletedReceiver;
	private SharedPreferences mPreferences;
	/**
	 * Action ids of the quick-action menu, matched in quickActionOnItemClickListener.
	 */
	private static final int QA_ID_REFRESH = 1;
	private static final int QA_ID_SEARCH = 2;
	private static final int QA_ID_ORGANIZE = 3;
	private QuickAction mQuickAction;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here: requestWindowFeature must come before setContentView, and the
		// widgets must be bound before the quick action and the load task use them.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notification_list);
		Debug.Log("entrada en onCreate() de NotificationsList");
		overridePendingTransition(android.R.anim.fade_in, 0);
		mContext = this;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		// A missing extra leaves queryFilter null, which LoadNotificationsTask turns into
		// LOAD_TASK_FILTER_DESTROYED, closing the screen.
		queryFilter = (NotificationFilter) getIntent().getSerializableExtra(
				"com.welnetix.publiapp.extra.notification_filter");
		setupWidgets();
		createQuickAction();
		new LoadNotificationsTask().execute();
	}

	private void setupWidgets() {
		mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);
		mNotificationsListView = (ListView) findViewById(R.id.notificationsList);
		deleteButton = findViewById(R.id.btnDelete);
		cancelEditButton = findViewById(R.id.btnCancelEdit);
		btnMenuQA = findViewById(R.id.qa_menu);
		mTitleTextView = (TextView) findViewById(R.id.titleScreen);
		cancelSearchButton = findViewById(R.id.btnCancelSearch);
		lytSearchContainer = findViewById(R.id.searchContainer);
		lytEditControlsContainer = findViewById(R.id.editControlsContainer);
		mLoadingProgressbar = findViewById(R.id.loadingProgressbar);
		mNoDataLabel = findViewById(R.id.txtNoData);
		btnRetryLoadingData = findViewById(R.id.btnRetryLoadingData);
		containerErrorControl = findViewById(R.id.containerErrorControl);
		mFooterLeyendText = (TextView) findViewById(R.id.txtFooterLeyend);
		mBannerFlipper = (ViewFlipper) findViewById(R.id.banner_flipper);
		mHeadBarLogo = findViewById(R.id.logoEmpresa);
		mHelpTextView = (TextView) findViewById(R.id.txt_help);
		mHelpContainer = findViewById(R.id.help_container);
		mCloseHelpButton = findViewById(R.id.btn_close_help);
		mSearchTextBox = (AutoCompleteTextView) findViewById(R.id.txtSearch);

		// Set Click Listeners
		cancelSearchButton.setOnClickListener(this);
		btnMenuQA.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		cancelEditButton.setOnClickListener(this);
		mNoDataLabel.setOnClickListener(this);
		btnRetryLoadingData.setOnClickListener(this);
		mBannerFlipper.setOnClickListener(this);
		mHeadBarLogo.setOnClickListener(this);
		mCloseHelpButton.setOnClickListener(this);

		// The rounded-corner backgrounds for the delete and cancel buttons are applied only on API
		// levels above 10.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			deleteButton.setBackgroundResource(R.drawable.bg_button_rounded_left_corners);
			cancelEditButton.setBackgroundResource(R.drawable.bg_button_rounded_right_corners);
		}

		// Shows the help panel on the first visit only. The flag is written as false right away,
		// so later launches skip the panel even if the user never closed it.
		if (mPreferences.getBoolean("notification_list_first_run", true)) {
			mHelpContainer.setVisibility(View.VISIBLE);
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean("notification_list_first_run", false);
			editor.commit();
		}

		mSearchTextBox.setOnItemClickListener(titleSuggestionsClickListener);
		mNotificationsListView.setOnItemClickListener(notificationClickListener);
		mNotificationsListView.setTextFilterEnabled(true);
		btnMenuQA.setVisibility(View.VISIBLE);
		// The title comes from a string resource id in the intent, falling back to
		// R.string.notifications.
		mTitleTextView.setText(getIntent().getIntExtra("com.welnetix.publiapp.extra.title_screen_res_id", R.string.notifications));
		mHelpTextView.setText(R.string.notifications_list_help);

		// Set up the banner flipper...
		mBannerFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
				R.anim.slidein_right_to_left));
		mBannerFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
				R.anim.slideout_right_to_left));
		setBannersLocalized();

		// toggle all TextView's typeface
		Utils.changeTypeFace(mContext, mLayoutRootNode);
	}

	/**
	 * Builds the three banner images and adds them to the flipper in order. The Spanish set is
	 * used when the default locale language is "es", and the English set otherwise.
	 */
	private void setBannersLocalized() {
		int[] resIds = new int[3];
		if (Locale.getDefault().getLanguage().equals("es")) {
			resIds[0] = R.drawable.banner1a_es;
			resIds[1] = R.drawable.banner1b_es;
			resIds[2] = R.drawable.banner1c_es;
		} else {
			resIds[0] = R.drawable.banner1a_en;
			resIds[1] = R.drawable.banner1b_en;
			resIds[2] = R.drawable.banner1c_en;
		}
		ImageView image;

		for (int i = 0; i < resIds.length; i++) {
			image = new ImageView(getApplicationContext());
			image.setBackgroundResource(resIds[i]);
			mBannerFlipper.addView(image);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// One ProgressDialog object serves both ids and only its message differs. The message is
		// set here, whenever the platform asks for the dialog to be created.
		Dialog dialog = null;

		switch (id) {
			case SYNC_PROGRESSBAR_DIALOG:
			case DELETE_PROGRESSBAR_DIALOG:
				if (mProgressDialogPopup == null) {
					mProgressDialogPopup = new ProgressDialog(this);
					mProgressDialogPopup.setCancelable(false);
					mProgressDialogPopup.setIndeterminate(true);
				}
				if (id == SYNC_PROGRESSBAR_DIALOG) {
					mProgressDialogPopup.setMessage(getResources().getString(
							R.string.synchronizing));
				} else if (id == DELETE_PROGRESSBAR_DIALOG) {
					mProgressDialogPopup.setMessage(getResources().getString(
							R.string.deleting));
				}
				dialog = mProgressDialogPopup;
				break;
		}
		return dialog;
	}

	/**
	 * Builds three quick-action items whose ids decide the branch taken in
	 * quickActionOnItemClickListener. The same popup is opened by the menu button and by the
	 * hardware menu key.
	 */
	private void createQuickAction() {
		Resources res = getResources();
		// create the quickaction items...
		ActionItem refreshItem = new ActionItem(QA_ID_REFRESH, res
				.getString(R.string.qa_refresh), res
				.getDrawable(R.drawable.ic_menu_refresh));
		ActionItem searchItem = new ActionItem(QA_ID_SEARCH, res
				.getString(R.string.qa_seacrh), res
				.getDrawable(R.drawable.ic_menu_search));
		ActionItem organizeItem = new ActionItem(QA_ID_ORGANIZE, res
				.getString(R.string.qa_organize), res
				.getDrawable(R.drawable.ic_menu_delete));

		// create the quickaction
		mQuickAction = new QuickAction(this, 1);
		mQuickAction.addActionItem(refreshItem);
		mQuickAction.addActionItem(searchItem);
		mQuickAction.addActionItem(organizeItem);

		mQuickAction.setOnActionItemClickListener(quickActionOnItemClickListener);

	}

	/**
	 * Without a network only a toast is shown. Otherwise the sync service is started and
	 * SyncDialog is opened for a result, which onActivityResult reads.
	 */
	private void requestUpdateDataToServer() {
		if (!Utils.networkAvailable(mContext)) {
			showToast(R.string.error_network_not_available);
		} else {
			// we try to sync resource data with backend...
			Intent intentService = new Intent(mContext, ContentSyncService.class);
			intentService.putExtra("intent.extra.activity_request", true);
			startService(intentService);
			Intent intentDialog = new Intent(mContext, SyncDialog.class);
			startActivityForResult(intentDialog, SYNC_PROGRESSBAR_DIALOG);
		}
	}

	/**
	 * Swaps the banner bar and the edit bar with a 600 ms gap. The two ifs never both run in one
	 * call, because the edit flag is toggled only inside the delayed runnable. From banner mode,
	 * the banner slides out, flipping stops, and 600 ms later the edit bar slides in. From edit
	 * mode, the edit bar slides out, flipping restarts at once, and the banner returns 600 ms
	 * later.
	 */
	private void switchFooterBar() {
		// realiza el efecto de Slideout de los widgets de la barra inferior.

		// advertising bar.
		if (isAdvertiseBarOpen) {
			changeViewVisibleState(mBannerFlipper, (isAdvertiseBarOpen = !isAdvertiseBarOpen),
					false);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					changeViewVisibleState(lytEditControlsContainer,
							(isEditBarOpen = !isEditBarOpen), false);
				}
			}, 600);
			mHandler.removeCallbacks(flipController);
		}

		// editmode bar.
		if (isEditBarOpen) {
			changeViewVisibleState(lytEditControlsContainer, (isEditBarOpen = !isEditBarOpen),
					false);
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					changeViewVisibleState(mBannerFlipper, (isAdvertiseBarOpen = !isAdvertiseBarOpen),
							false);
				}
			}, 600);
			flipController.run();
		}
	}

	/**
	 * Animates a view in or out, where state is the new visibility. Showing sets VISIBLE first,
	 * then slides the view up from its own height or fades it in. Hiding slides it down by its
	 * height or fades it out, and sets GONE only when the animation ends. Callers pass (flag =
	 * !flag), so a bar whose flag was false becomes true and is shown.
	 */
	private void changeViewVisibleState(final View view, boolean state, boolean applyFade) {
		Animation anim;
		if (state) {
			view.setVisibility(View.VISIBLE);
			if (applyFade) {
				// if View has Fade Animation...
				anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
			} else {
				// else...
				anim = new TranslateAnimation(0, 0, view.getHeight(), 0);
			}
		} else {
			if (applyFade) {
				anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
			} else {
				anim = new TranslateAnimation(0, 0, 0, view.getHeight());
			}
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(View.GONE);
				}
			});
		}
		// Do not apply this property to Fade Animation....
		if (!applyFade) {
			// Slides last 500 ms with acceleration, while fades keep the duration of the platform
			// animation.
			anim.setDuration(500);
			anim.setInterpolator(new AccelerateInterpolator(1.0F));
		}
		view.startAnimation(anim);
	}

	@Override
	public void onClick(View view) {
		// Cancelling flips isSearchBarOpen and fades the search container out. The footer, hidden
		// when the search opened, is shown again.
		if (view == cancelSearchButton) {
			changeViewVisibleState(lytSearchContainer,
					(isSearchBarOpen = !isSearchBarOpen), true);
			mSearchTextBox.setText("");
			// A filtered adapter keeps showing its own copy of the rows, so the list gets fresh
			// adapters over all of them.
			setAdapters();
			mFooterLeyendText.setVisibility(View.VISIBLE);
			// hide keyboard...
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchTextBox.getWindowToken(), 0);
		} else if (view == deleteButton) {
			new DeleteNotificationsTask().execute();
		} else if (view == btnMenuQA) {
			mQuickAction.show(view);
		} else if (view == cancelEditButton) {
			// Leaving edit mode swaps the edit bar back to the banners and redraws the rows
			// without edit controls.
			switchFooterBar();
			mNotificationsAdapter.deactivateEditMode();
			mNotificationsAdapter.notifyDataSetChanged();
		} else if (view == mNoDataLabel) {
			// Tapping the no-data label asks the server for new data.
			requestUpdateDataToServer();
		} else if (view == btnRetryLoadingData) {
			new LoadNotificationsTask().execute();
		} else if (view == mBannerFlipper) {
			// display the promotional web site.
			Intent intentLink = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.promo-site.example/"));
			intentLink.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intentLink);
		} else if (view == mHeadBarLogo) {
			// Behaves like the back key: the activity finishes with the slide-down animation.
			finish(); // ... and slide out...
			overridePendingTransition(0, R.anim.slideout_up_to_bottom);
		} else if (view == mCloseHelpButton) {
			Utils.hideAndAnimateView(mContext, mHelpContainer);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results from the sync dialog are handled, and each sync outcome maps to
		// a toast. Only NEW_NOTIFICATIONS reloads the list, and its count extra picks the plural
		// message: a count of 3 gives the quantity string for 3.
		if (requestCode == SYNC_PROGRESSBAR_DIALOG && resultCode == RESULT_OK) {
			Debug.Log("entrada en onActivityResult() de NotificationsList");
			if (data.getAction().equals("com.welnetix.publiapp.action.ACTION_SYNC_RESULT")) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					ContentSyncService.SyncResult syncResult = (ContentSyncService.SyncResult) extras
							.getSerializable("com.welnetix.publiapp.extra.sync_service_result");
					if (syncResult == ContentSyncService.SyncResult.NEW_NOTIFICATIONS) {
						// Hay notificaciones nuevas, informalo...
						int notificationCount =
								extras.getInt("com.welnetix.publiapp.extra.num_notifications");
						String message = getResources().getQuantityString(
								R.plurals.notifications_available, notificationCount,
								notificationCount);
						new LoadNotificationsTask().execute();
						Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
					} else if (syncResult == ContentSyncService.SyncResult.NO_UPDATES) {
						showToast(R.string.no_updates);
					} else if (syncResult == ContentSyncService.SyncResult.INFO_NOT_AVAILABLE) {
						showToast(R.string.info_not_available);
					}
				}
			}
		}
	}

	/**
	 * Counts all loaded notifications and those flagged new, and builds the footer from plural
	 * resources. For example, 5 loaded with 2 new gives the total text for 5 followed by the new
	 * text for 2, while 5 with none new shows only the total. At zero the no-data label is shown,
	 * but this method never hides it.
	 */
	private void updateFooterLeyend() {
		int countNotifications = 0;
		int countNews = 0;

		if (mNotificationsList != null) {
			// Notification Update Counter.
			for (int i = 0; i < mNotificationsList.size(); i++) {
				countNotifications++;
				Notification notification = mNotificationsList.get(i);
				if (notification.isNew()) {
					countNews++;
				}
			}
		}
		if (countNotifications == 0) {
			mNoDataLabel.setVisibility(View.VISIBLE);
		}

		String leyendString;
		leyendString = getResources().getQuantityString(
				R.plurals.totalNumberOfNotifications, countNotifications,
				countNotifications);
		if (countNews > 0) {
			leyendString += getResources().getQuantityString(
					R.plurals.numberOfNewNotifications, countNews, countNews);
		}

		mFooterLeyendText.setText(leyendString);
	}

	public void showToast(int resourceId) {
		Toast.makeText(mContext, resourceId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows the next banner and then reschedules itself, so one call starts a rotation that lasts
	 * until removeCallbacks runs in onPause or switchFooterBar. Each call also advances the banner
	 * immediately.
	 */
	private Runnable flipController = new Runnable() {
		@Override
		public void run() {
			mBannerFlipper.showNext();
			mHandler.postDelayed(flipController, TIME_BETWEEN_BANNERS);
		}
	};

	/**
	 * Choosing a suggestion filters the list adapter by the lowercased suggestion text, then hides
	 * the keyboard.
	 */
	private AdapterView.OnItemClickListener titleSuggestionsClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position,
				long id) {
			mNotificationsAdapter.getFilter().filter(
					adapterView.getItemAtPosition(position).toString().toLowerCase());
			// hide keyboard...
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchTextBox.getWindowToken(), 0);
		}
	};

	/**
	 * Opening a notification clears its new flag and persists it before the detail screen starts.
	 * 500 ms later the shared list is re-sorted, the rows are refreshed and the footer counts are
	 * rebuilt.
	 */
	private AdapterView.OnItemClickListener notificationClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// Click on the notification is displayed in the detail.
			Notification notification = (Notification) mNotificationsAdapter.getItem(position);
			if (notification.isNew()) {
				notification.isNew(false);
				notification.setContext(mContext);
				notification.update();
			}
			Utils.vibrate(mContext);
			Intent detailIntent = new Intent(mContext, DetailNotification.class);
			detailIntent.putExtra("com.welnetix.publiapp.extra.notification", notification);
			startActivity(detailIntent);

			// Allow time reset between the Selected notification and
			// returned from the Activity, for the animation to be displayed
			// correctly before refreshing the list adapter (rebuild)
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Collections.sort(mNotificationsList);
					mNotificationsAdapter.notifyDataSetChanged();
					updateFooterLeyend();
				}
			}, 500);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Banners rotate only while the activity is resumed and they are shown; leaving edit mode
		// starts them again.
		if (isAdvertiseBarOpen)
			flipController.run();
		// The receiver instance is created once and reused. It is registered on every resume and
		// unregistered on every pause, so the two calls stay paired.
		if (mDeletedReceiver == null) {
			mDeletedReceiver = new DeletedNotificationReceiver();
		}
		registerReceiver(mDeletedReceiver, new IntentFilter("com.welnetix.publiapp.action.remote_delete_notification"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the banner rotation and the remote-delete broadcasts while the screen is not in
		// the foreground.
		mHandler.removeCallbacks(flipController);
		unregisterReceiver(mDeletedReceiver);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Starts the imported push SDK with the application context each time the activity starts.
		XtifySDK.start(this.getApplicationContext(), "YOUR_XTIFY_APP_KEY",
				"YOUR_GOOGLE_PROJECT_NUMBER");
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hardware menu key opens the same quick-action popup, anchored to the menu button,
		// and the event is still passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			mQuickAction.show(btnMenuQA);
		}
		return super.onKeyUp(keyCode, event);
	}

	private QuickAction.OnActionItemClickListener quickActionOnItemClickListener = new QuickAction.OnActionItemClickListener() {

		@Override
		public void onItemClick(QuickAction source, int pos, int actionId) {
			// Refresh syncs with the server, search opens and focuses the search bar, and organize
			// enters edit mode.
			if (actionId == QA_ID_REFRESH) {
				requestUpdateDataToServer();
			} else if (actionId == QA_ID_SEARCH) {
				// test for empty resource list...
				if (mNotificationsList != null
						&& mNotificationsList.size() == 0) {
					showToast(R.string.no_data_2);
				} else {
					if (!isSearchBarOpen) {
						changeViewVisibleState(lytSearchContainer,
								(isSearchBarOpen = !isSearchBarOpen), true);
						mFooterLeyendText.setVisibility(View.GONE);
					}
					mSearchTextBox.requestFocus();
				}
			} else if (actionId == QA_ID_ORGANIZE) {
				// test for empty resource list...
				if (mNotificationsList != null
						&& mNotificationsList.size() != 0) {
					// Edit mode needs at least one loaded notification and is entered only when it
					// is not already open, so repeated taps do not swap the footer bars back.
					if (!isEditBarOpen) {
						switchFooterBar();
						mNotificationsAdapter.activateEditMode();
						mNotificationsAdapter.notifyDataSetChanged();
					}
				} else {
					showToast(R.string.no_data_2);
				}
			}
		}
	};

	/**
	 * Reloads the shared list from the content provider. onPreExecute clears the list and shows
	 * the progress bar. doInBackground queries with the filter's selection, arguments and sort
	 * order and maps each row into a Notification. onPostExecute picks what to show from the
	 * result code.
	 */
	private class LoadNotificationsTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			mNotificationsListView.setVisibility(View.GONE);
			mLoadingProgressbar.setVisibility(View.VISIBLE);
			if (containerErrorControl.getVisibility() == View.VISIBLE) {
				containerErrorControl.setVisibility(View.GONE); // Remove old
				// error...
			}
			mLoadingProgressbar.setVisibility(View.VISIBLE); // muestra barra
			// progreso...
			if (mNotificationsList == null) {
				mNotificationsList = new ArrayList<Notification>();
			} else {
				mNotificationsList.clear();
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Starts at LOAD_TASK_NO_NOTIFICATIONS, so an empty cursor also reports no
			// notifications. For example, 3 rows give LOAD_TASK_FOUND_NOTIFICATIONS, while 0 rows
			// keep 0.
			Integer result = 0;
			String[] projection = new String[] { "_id",
					"version", "id_category",
					"created_at",
					"start_date", "end_date",
					"cover_image",
					"title", "description",
					"is_new" };

			if (queryFilter == null) {
				return LOAD_TASK_FILTER_DESTROYED;
			}

			// Do a spot query on database to retrieve all notifications that match the given
			// filter and load the into the List.
			try {
				Cursor cursor = getContentResolver().query(NotificationsContract.Notifications.CONTENT_URI,
						projection, queryFilter.getSelection(), queryFilter.getSelectionArgs(),
						queryFilter.getSortOrder());
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						result = LOAD_TASK_FOUND_NOTIFICATIONS;
					}

					Notification notification;
					// Columns are looked up by name, so they must match the projection above.
					// is_new is read as an integer, and any value above 0 counts as new.
					while (cursor.moveToNext()) {
						notification = new Notification();
						notification.set_id(cursor.getString(cursor.getColumnIndex("_id")));
						notification.setVersionCode(cursor.getInt(cursor.getColumnIndex("version")));
						notification.setCategory(cursor.getInt(cursor.getColumnIndex("id_category")));
						notification.setCreationDate(cursor.getLong(cursor.getColumnIndex("created_at")));
						notification.setStartDate(cursor.getLong(cursor.getColumnIndex("start_date")));
						notification.setEndDate(cursor.getLong(cursor.getColumnIndex("end_date")));
						notification.setCoverImage(cursor.getString(cursor.getColumnIndex("cover_image")));
						notification.setTitle(cursor.getString(cursor.getColumnIndex("title")));
						notification.setDescription(cursor.getString(cursor.getColumnIndex("description")));
						notification.isNew(cursor.getInt(cursor.getColumnIndex("is_new")) > 0);
						mNotificationsList.add(notification);
					}
					cursor.close();
					// Finally sort the list to apply the criteria.
					Collections.sort(mNotificationsList);
				} else {
					result = LOAD_TASK_NO_NOTIFICATIONS;
				}
			} catch (Exception e) {
				// Any exception thrown during the query or the mapping is logged and reported as
				// LOAD_TASK_INTERNAL_ERROR.
				Debug.LogError(e);
				result = LOAD_TASK_INTERNAL_ERROR; // Ha habido un error en el
				// query
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			mLoadingProgressbar.setVisibility(View.INVISIBLE);
			// Only the found case shows the list view again. For no data or an error, the list
			// stays hidden as set in onPreExecute.
			if (result == LOAD_TASK_FILTER_DESTROYED) {
				// filter does not exists anymore, end activity...
				finish();
			} else {
				// Now that the List of notifications is loaded onto memory, do
				// operations depending on the search result.
				if (result == LOAD_TASK_INTERNAL_ERROR) {
					mNoDataLabel.setVisibility(View.GONE);
					containerErrorControl.setVisibility(View.VISIBLE);
				} else if (result == LOAD_TASK_NO_NOTIFICATIONS) {
					mNoDataLabel.setVisibility(View.VISIBLE);
				} else if (result == LOAD_TASK_FOUND_NOTIFICATIONS) {
					// Adapters are created on the first successful load only. Later loads reuse
					// them because they wrap the same list.
					if (mNotificationsAdapter == null) {
						setAdapters();
					} else {
						mNotificationsAdapter.notifyDataSetChanged();
					}
					if (mNoDataLabel.getVisibility() == View.VISIBLE) {
						mNoDataLabel.setVisibility(View.GONE);
					}
					if (containerErrorControl.getVisibility() == View.VISIBLE) {
						containerErrorControl.setVisibility(View.GONE);
					}
					mNotificationsListView.setVisibility(View.VISIBLE);
				}
				// Runs for the no-data, error and found results alike, so the footer always
				// matches the current list size.
				updateFooterLeyend();
			}
		}
	}

	private class DeleteNotificationsTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			showDialog(DELETE_PROGRESSBAR_DIALOG);
		}

		/**
		 * Deletes every notification whose selected flag is set and returns how many were deleted.
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			// Selected notifications are deleted from storage inside the loop, but they leave the
			// list only after it, on the main thread that the list's adapter reads from. This way
			// the indexed loop never runs over a list that is shrinking.
			final ArrayList<Notification> elementsToDelete = new ArrayList<Notification>();
			for (int i = 0; i < mNotificationsList.size(); i++) {
				Notification notification = mNotificationsList.get(i);
				if (notification.isSelected()) {
					notification.setContext(mContext);
					notification.delete();
					elementsToDelete.add(notification);
				}
			}

			// The removal runnable is posted to the main looper before doInBackground returns, and
			// AsyncTask delivers onPostExecute through that looper afterwards. So the list is
			// already trimmed when onPostExecute rebinds the adapters.
			Integer numItemsDeleted = elementsToDelete.size();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mNotificationsList.removeAll(elementsToDelete);
				}
			});
			return numItemsDeleted;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The progress dialog is removed rather than just dismissed, so the next showDialog
			// builds it again and sets its message.
			if (mProgressDialogPopup != null && mProgressDialogPopup.isShowing()) {
				NotificationsList.this.removeDialog(DELETE_PROGRESSBAR_DIALOG);
			}

			// Closed the search bar if it is open...
			if (isSearchBarOpen) {
				mSearchTextBox.setText("");
				mFooterLeyendText.setVisibility(View.VISIBLE);
				changeViewVisibleState(lytSearchContainer,
						(isSearchBarOpen = !isSearchBarOpen), true);
			}

			// Fresh adapters replace any filtered ones, over the trimmed list.
			setAdapters();

			// Now let's hide the buttons deactivating the mode edition.
			switchFooterBar();
			updateFooterLeyend();
			// For example, a result of 2 uses the plural text for two deleted notifications.
			String deleteConfirmationMsg = getResources().getQuantityString(
					R.plurals.deletedNotifications, result, result);
			Toast.makeText(mContext, deleteConfirmationMsg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Both adapters wrap the same mNotificationsList. The list view shows the full rows, and the
	 * search box uses the title adapter for its suggestions.
	 */
	private void setAdapters() {
		mNotificationsAdapter = new NotificationsAdapter(NotificationsList.this,
				mNotificationsList);
		mNotificationsTitleAdapter = new NotificationsTitleAdapter(NotificationsList.this,
				R.layout.custom_drop_down, mNotificationsList);
		mNotificationsListView.setAdapter(mNotificationsAdapter);
		mSearchTextBox.setAdapter(mNotificationsTitleAdapter);
	}

	@Override
	public void onBackPressed() {
		// Back finishes the activity with the slide-down exit animation, the same as tapping the
		// header logo.
		finish(); // ... and slide out...
		overridePendingTransition(0, R.anim.slideout_up_to_bottom);
	}

	/**
	 * Handles the remote-delete broadcast by reloading the list and showing a toast. Both steps
	 * are posted through mHandler, so they run on the UI thread.
	 */
	public class DeletedNotificationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Debug.Log("entrada en onReceive() de DeletedNotificationReceiver");
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					new LoadNotificationsTask().execute();
					showToast(R.string.notify_deleted_notifications);
				}
			});
		}
	}
}
