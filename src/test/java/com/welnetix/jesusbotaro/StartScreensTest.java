/*
 * Robolectric tests for the splash, tutorial, main menu, contact info, phone options and settings
 * screens. Screens are built with Robolectric.buildActivity, and the intents they start are read
 * from their shadows instead of being launched, so a null intent means no screen was opened.
 * syncThrough runs one full sync round: it checks the service intent, builds SyncDialog from the
 * intent the menu started for a result, runs ContentSyncService, idles until the dialog finishes,
 * and hands the dialog's result back to the menu. The splash timing tests depend on idleFor moving
 * the main looper clock by exact milliseconds.
 */
package com.welnetix.jesusbotaro;

import static com.welnetix.jesusbotaro.TestSupport.count;
import static com.welnetix.jesusbotaro.TestSupport.insertNotification;
import static com.welnetix.jesusbotaro.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnetix.jesusbotaro.activities.Info;
import com.welnetix.jesusbotaro.activities.MainMenu;
import com.welnetix.jesusbotaro.activities.NotificationsList;
import com.welnetix.jesusbotaro.activities.PhoneOptions;
import com.welnetix.jesusbotaro.activities.Settings;
import com.welnetix.jesusbotaro.activities.Splash;
import com.welnetix.jesusbotaro.activities.SyncDialog;
import com.welnetix.jesusbotaro.activities.Tutorial;
import com.welnetix.jesusbotaro.components.ContentSyncService;
import com.welnetix.jesusbotaro.components.provider.NotificationsContract;
import com.welnetix.jesusbotaro.data.NotificationFilter;
import com.xtify.sdk.api.XtifySDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

	/**
	 * The extra keys the screens read; the tests pass and check values under these strings.
	 */
	private static final String FORCE_SYNC = "com.welnetix.publiapp.extra.force_sync";
	private static final String FILTER = "com.welnetix.publiapp.extra.notification_filter";
	private static final String TITLE = "com.welnetix.publiapp.extra.title_screen_res_id";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The app's default preferences, which the tests read and write for flags such as
	 * is_first_app_run.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Returns the intent the activity started next, or null when it started none; several asserts
	 * rely on that null.
	 */
	private static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	private static Intent click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		return next(activity);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Runs the full setup lifecycle; a null intent is passed for screens that need no extras.
	 */
	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private MainMenu menu(boolean forceSync) {
		return open(MainMenu.class, new Intent(app, MainMenu.class).putExtra(FORCE_SYNC, forceSync));
	}

	private String toast(int resId) {
		return app.getString(resId);
	}

	private void syncThrough(MainMenu menu) {
		// The sync must already have been requested, by force_sync or by the refresh button, so
		// the service intent is present.
		Intent service = shadowOf(app).getNextStartedService();
		assertTrue(service.getBooleanExtra(ContentSyncService.EXTRA_ACTIVITY_REQUEST, false));
		// SyncDialog is built from the exact intent the menu asked a result for, so the result can
		// be matched back to it.
		ShadowActivity.IntentForResult asked = shadowOf(menu).getNextStartedActivityForResult();
		ActivityController<SyncDialog> dialog = Robolectric.buildActivity(SyncDialog.class, asked.intent).setup();
		// Started before the service runs, so the sync has a server to talk to.
		StandInServer.ensureStarted();
		// Runs the service's start command with flags 0 and start id 1.
		Robolectric.buildService(ContentSyncService.class, service).create().startCommand(0, 1);
		waitUntil(() -> {
			// Each poll advances 400 ms of looper time, so the dialog's delayed steps can run
			// until it finishes.
			idle(400);
			return dialog.get().isFinishing();
		});
		// Delivers the dialog's result code and data to the menu, as the framework would through
		// onActivityResult.
		shadowOf(menu).receiveResult(asked.intent, shadowOf(dialog.get()).getResultCode(),
				shadowOf(dialog.get()).getResultIntent());
	}

	/** Launch: the logo fades in; the first launch opens Tutorial at 3.5 s and clears the flag; later ones open MainMenu with force_sync. */
	@Test
	public void splashOpensTutorialOnceThenMainMenu() {
		Splash first = Robolectric.buildActivity(Splash.class).create().start().resume().get();
		// The logo has an animation set when the splash starts.
		assertNotNull(first.findViewById(R.id.logo_welnetix).getAnimation());
		// At 3499 ms nothing has started and the flag is still absent; one more millisecond opens
		// Tutorial and stores the flag as false.
		idle(3499);
		assertNull(next(first));
		assertFalse(prefs.contains("is_first_app_run"));
		idle(1);
		assertEquals(Tutorial.class.getName(), next(first).getComponent().getClassName());
		assertTrue(first.isFinishing());
		assertFalse(prefs.getBoolean("is_first_app_run", true));
		// The second launch sees the stored false flag and opens MainMenu with force_sync.
		Splash later = Robolectric.buildActivity(Splash.class).setup().get();
		idle(3500);
		Intent menu = next(later);
		assertEquals(MainMenu.class.getName(), menu.getComponent().getClassName());
		assertTrue(menu.getBooleanExtra(FORCE_SYNC, false));
		assertFalse(prefs.getBoolean("is_first_app_run", true));
	}

	/** Launch: leaving and coming back within 3.5 s opens the next screen once, 3.5 s after the return; backing out opens none. */
	@Test
	public void splashOpensNextScreenOnceAndNotAfterLeaving() {
		// Marks the app as already run, so the next screen is MainMenu.
		prefs.edit().putBoolean("is_first_app_run", false).commit();
		ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
		// One second in, the splash leaves for a second and then returns; the 3.5 s count starts
		// again on the return.
		idle(1000);
		splash.pause().stop();
		idle(1000);
		splash.restart().resume();
		idle(3499);
		assertNull(next(splash.get()));
		idle(1);
		assertNotNull(next(splash.get()));
		// A second poll is null, so only one screen was started.
		assertNull(next(splash.get()));
		ActivityController<Splash> left = Robolectric.buildActivity(Splash.class).setup();
		idle(1000);
		// Backing out and destroying at 1 s must keep any screen from starting, even 5 s later.
		left.get().onBackPressed();
		left.pause().stop().destroy();
		idle(5000);
		assertNull(next(left.get()));
	}

	/** Tutorial: three pages, the dot of the shown page lit, the swipe hint, push registration, close to MainMenu. */
	@Test
	public void tutorialPagesDotsAndClose() {
		Tutorial tutorial = Robolectric.buildActivity(Tutorial.class).setup().get();
		// A push registration id exists once the tutorial has been created.
		assertNotNull(XtifySDK.getRegistrationId(app));
		idle(500);
		// The swipe hint toast shows within 500 ms.
		assertEquals(toast(R.string.fingers_indication), ShadowToast.getTextOfLatestToast());
		ViewPager pager = tutorial.findViewById(R.id.viewPager);
		ViewGroup dots = tutorial.findViewById(R.id.dotsContainer);
		assertEquals(3, pager.getAdapter().getCount());
		for (int page = 0; page < 3; page++) {
			pager.setCurrentItem(page);
			idle(1000);
			// Only the dot whose index equals the page uses dot_on.
			for (int i = 0; i < dots.getChildCount(); i++) {
				assertEquals(i == page ? R.drawable.dot_on : R.drawable.dot_off,
						shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId());
			}
		}
		Intent menu = click(tutorial, R.id.btnClose);
		assertEquals(MainMenu.class.getName(), menu.getComponent().getClassName());
		assertTrue(menu.getBooleanExtra(FORCE_SYNC, false));
		assertTrue(tutorial.isFinishing());
	}

	/** Tutorial pages are kept per position: after a rotation on the last page, paging back and forth still works. */
	@Test
	public void tutorialPagesSurviveRotationOnLastPage() {
		ActivityController<Tutorial> controller = Robolectric.buildActivity(Tutorial.class).setup();
		((ViewPager) controller.get().findViewById(R.id.viewPager)).setCurrentItem(2);
		controller.recreate();
		ViewPager pager = controller.get().findViewById(R.id.viewPager);
		for (int page : new int[] { 1, 0, 1, 2 }) {
			pager.setCurrentItem(page);
			idle(1000);
		}
		// After paging 1, 0, 1, 2 the last page is shown again with its close button.
		assertNotNull(pager.findViewById(R.id.btnClose));
	}

	/** Main menu: force_sync runs a sync with SyncDialog; its result gives the new-count toast and the counts. */
	@Test
	public void mainMenuForceSyncFillsCounts() {
		MainMenu menu = menu(true);
		syncThrough(menu);
		// The sync result toast uses the notifications_available plural with 4.
		assertEquals(app.getResources().getQuantityString(R.plurals.notifications_available, 4, 4),
				ShadowToast.getTextOfLatestToast());
		// The counts load in the background, so the test polls for them.
		waitUntil(() -> "3".equals(text(menu, R.id.num_not_2)));
		assertEquals("3", text(menu, R.id.num_not_1));
	}

	/** Menu items open the unread list, the full list, Settings; the banner opens its site. */
	@Test
	public void mainMenuItemsOpenTheirScreens() {
		MainMenu menu = menu(false);
		Intent unread = click(menu, R.id.recentsItemMenu);
		assertEquals(NotificationsList.class.getName(), unread.getComponent().getClassName());
		// The title extra is a string resource id, different for each item.
		assertEquals(R.string.unread_notifications, unread.getIntExtra(TITLE, 0));
		Intent all = click(menu, R.id.notificationsItemMenu);
		assertEquals(NotificationsList.class.getName(), all.getComponent().getClassName());
		assertEquals(R.string.all_notifications, all.getIntExtra(TITLE, 0));
		// The all-notifications filter has a null selection, so it adds no condition.
		assertNull(((NotificationFilter) all.getSerializableExtra(FILTER)).getSelection());
		assertEquals(Settings.class.getName(), click(menu, R.id.settingsItemMenu).getComponent().getClassName());
		Intent banner = click(menu, R.id.banner_flipper);
		assertEquals(Intent.ACTION_VIEW, banner.getAction());
		assertEquals("http://www.banner-site.example/", banner.getDataString());
	}

	/** Tag -1 counts the provider's unread rows, -2 all; the unread item's filter picks the same rows; resume recounts. */
	@Test
	public void taggedCountsComeFromTheProvider() {
		// One unread row and three rows in total.
		insertNotification("1", 1, 1000L, "A", true);
		insertNotification("2", 2, 2000L, "B", false);
		insertNotification("3", 3, 3000L, "C", false);
		ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class).setup();
		MainMenu menu = controller.get();
		waitUntil(() -> "3".equals(text(menu, R.id.num_not_2)));
		assertEquals("1", text(menu, R.id.num_not_1));
		NotificationFilter unread = (NotificationFilter) click(menu, R.id.recentsItemMenu).getSerializableExtra(FILTER);
		// The unread item's filter, run against the provider, counts the same 1 row the menu
		// shows.
		assertEquals(1, count(NotificationsContract.Notifications.CONTENT_URI, unread.getSelection(), unread.getSelectionArgs()));
		insertNotification("4", 4, 4000L, "D", true);
		// Pause and resume make the menu recount: 4 in total and 2 unread after the insert.
		controller.pause().resume();
		waitUntil(() -> "4".equals(text(menu, R.id.num_not_2)));
		assertEquals("2", text(menu, R.id.num_not_1));
	}

	/** Offline (no network or a disconnected one) force_sync and refresh only toast; no sync, no dialog. */
	@Test
	public void offlineRefreshOnlyToasts() {
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		// A network is present but disconnected.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		MainMenu menu = menu(true);
		assertEquals(toast(R.string.error_network_not_available), ShadowToast.getTextOfLatestToast());
		// Then no active network at all; both cases give the same toast.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		ShadowToast.reset();
		menu.findViewById(R.id.btnRefresh).performClick();
		assertEquals(toast(R.string.error_network_not_available), ShadowToast.getTextOfLatestToast());
		// Neither a service nor a SyncDialog was started.
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(menu).getNextStartedActivityForResult());
	}

	/** Refresh's sync toasts: no updates once all are stored, info not available when the server refuses. */
	@Test
	public void refreshToastsNoUpdatesAndNotAvailable() {
		// The store already holds everything, so the refresh sync reports no updates.
		TestSupport.sync();
		MainMenu menu = menu(false);
		menu.findViewById(R.id.btnRefresh).performClick();
		syncThrough(menu);
		assertEquals(toast(R.string.no_updates), ShadowToast.getTextOfLatestToast());
		// With this stored version code, the sync ends with info not available.
		prefs.edit().putString("last_version_code", "x").commit();
		menu.findViewById(R.id.btnRefresh).performClick();
		syncThrough(menu);
		assertEquals(toast(R.string.info_not_available), ShadowToast.getTextOfLatestToast());
	}

	/** Help of the main menu, Info and Settings: shown on the first visit only, closed to GONE after the fade. */
	@Test
	public void helpShownOnceAndClosable() {
		for (Class<? extends Activity> screen : Arrays.asList(MainMenu.class, Info.class, Settings.class)) {
			// The first visit to each screen shows its help.
			Activity first = open(screen, null);
			View help = first.findViewById(R.id.help_container);
			assertEquals(View.VISIBLE, help.getVisibility());
			first.findViewById(R.id.btn_close_help).performClick();
			// The help stays visible right after the click while it fades, and is GONE after 1 s.
			assertEquals(View.VISIBLE, help.getVisibility());
			idle(1000);
			assertEquals(View.GONE, help.getVisibility());
			// A second visit to the same screen starts with the help GONE.
			assertEquals(View.GONE, open(screen, null).findViewById(R.id.help_container).getVisibility());
		}
	}

	/** Contact from the menu: title, version; rate, developer and home links open their pages. */
	@Test
	public void infoShowsVersionAndLinks() {
		// Info is built from the intent the company item started.
		Info info = open(Info.class, click(menu(false), R.id.companyItemMenu));
		assertEquals(app.getString(R.string.contact), text(info, R.id.titleScreen));
		assertEquals(app.getString(R.string.msg_app_version, "1.0"), text(info, R.id.txtAppVersion));
		assertEquals("http://play.google.com/store/apps/details?id=com.example.app",
				click(info, R.id.btnRateIt).getDataString());
		assertEquals("http://www.developer.example", click(info, R.id.linkToDev).getDataString());
		Intent home = click(info, R.id.linkHomePage);
		assertEquals(Intent.ACTION_VIEW, home.getAction());
		assertEquals(text(info, R.id.txtAdvertiserHomePage), home.getDataString());
	}

	/** The phone entry opens PhoneOptions: dial and save hand the shown number on, cancel only closes. */
	@Test
	public void phoneOptionsDialSaveCancel() {
		Info info = open(Info.class, null);
		Intent options = click(info, R.id.contact_telephone);
		// Dial and save must both carry "tel:" plus the number shown on Info.
		String tel = "tel:" + text(info, R.id.txtAdvertiserPhoneNumber);
		PhoneOptions phone = open(PhoneOptions.class, options);
		Intent dial = click(phone, R.id.txtCall);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(tel, dial.getDataString());
		assertTrue(phone.isFinishing());
		phone = open(PhoneOptions.class, options);
		Intent save = click(phone, R.id.txtSave);
		assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, save.getAction());
		assertEquals(tel, save.getDataString());
		assertEquals(app.getString(R.string.app_name), save.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertTrue(phone.isFinishing());
		phone = open(PhoneOptions.class, options);
		// Cancel starts nothing but still finishes the screen.
		assertNull(click(phone, R.id.btnCancel));
		assertTrue(phone.isFinishing());
	}

	/** Contact mail: without a mail app a toast; with one, a chooser of a mail to the advertiser; share by mail too. */
	@Test
	public void contactMailNeedsAMailApp() {
		Info info = open(Info.class, null);
		// With no app to handle mail, a toast appears and nothing is started.
		assertNull(click(info, R.id.contact_mail));
		assertEquals(toast(R.string.error_no_email_clients), ShadowToast.getTextOfLatestToast());
		ResolveInfo mailApp = new ResolveInfo();
		mailApp.activityInfo = new ActivityInfo();
		mailApp.activityInfo.packageName = "mail.app";
		mailApp.activityInfo.name = "mail.app.Send";
		// Registers an app for ACTION_SEND with type message/rfc822, so the mail check finds a
		// handler.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("message/rfc822"), mailApp);
		Intent chooser = click(info, R.id.contact_mail);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the mail intent in EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { text(info, R.id.txtAdvertiserEmail) },
				mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The subject is the contact string, ":" and the app name.
		assertEquals(app.getString(R.string.contact) + ":" + app.getString(R.string.app_name),
				mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// Share by mail is also a chooser; its mail has no recipients, and its text starts with
		// the intro.
		Intent share = click(info, R.id.btnShareByMail).getParcelableExtra(Intent.EXTRA_INTENT);
		assertNull(share.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(app.getString(R.string.subject_share_mail), share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.app_intro)));
	}

	/** Settings from the menu: receive notifications, sound, vibration, on by default; a tap turns one off in the prefs. */
	@Test
	public void settingsListsThreePreferencesOnByDefault() {
		Settings settings = open(Settings.class, click(menu(false), R.id.settingsItemMenu));
		ListView list = settings.getListView();
		// Exactly three preferences are listed.
		assertEquals(3, list.getAdapter().getCount());
		for (String key : new String[] { "issue_notification", "issue_sound", "issue_vibration" }) {
			assertTrue(((CheckBoxPreference) settings.findPreference(key)).isChecked());
			assertTrue(prefs.getBoolean(key, false));
		}
		// A click on item 1 turns issue_sound off and leaves issue_vibration on.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertFalse(prefs.getBoolean("issue_sound", true));
		assertTrue(prefs.getBoolean("issue_vibration", false));
	}
}
