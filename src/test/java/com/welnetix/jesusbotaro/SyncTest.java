/*
 * Runs the notification sync end to end under Robolectric. Each test starts StandInServer through
 * TestSupport.sync or runScheduled and lets ContentSyncService run until it stops itself. It then
 * checks provider row counts, preferences, broadcasts, alarms and status-bar notifications. Push
 * messages go out as broadcasts on the main looper through push, and run drives any service they
 * start to completion. The fields share the test's application, its default preferences and its
 * NotificationManager, and lastBroadcast and broadcasts read every intent recorded during the
 * test, so they also see those from earlier syncs.
 */
package com.welnetix.jesusbotaro;

import static com.welnetix.jesusbotaro.TestSupport.count;
import static com.welnetix.jesusbotaro.TestSupport.sync;
import static com.welnetix.jesusbotaro.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.welnetix.jesusbotaro.activities.DetailNotification;
import com.welnetix.jesusbotaro.activities.MainMenu;
import com.welnetix.jesusbotaro.activities.NotificationsList;
import com.welnetix.jesusbotaro.components.ContentSyncService;
import com.welnetix.jesusbotaro.components.ContentSyncService.SyncResult;
import com.welnetix.jesusbotaro.components.DeleteNotificationService;
import com.welnetix.jesusbotaro.components.UpdateProcessorService;
import com.welnetix.jesusbotaro.components.provider.NotificationsContract.Images;
import com.welnetix.jesusbotaro.components.provider.NotificationsContract.Locations;
import com.welnetix.jesusbotaro.components.provider.NotificationsContract.Notifications;
import com.welnetix.jesusbotaro.components.provider.NotificationsContract.Videos;
import com.welnetix.jesusbotaro.data.NotificationFilter;
import com.xtify.sdk.api.XtifySDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	/**
	 * Prefix of the service's extra keys; tests append the key name, as in EXTRA +
	 * "num_notifications".
	 */
	private static final String EXTRA = "com.welnetix.publiapp.extra.";
	/**
	 * Actions matched by lastBroadcast and broadcasts against the recorded broadcast intents.
	 */
	private static final String SYNC_RESULT = "com.welnetix.publiapp.action.ACTION_SYNC_RESULT";
	private static final String REMOTE_DELETE = "com.welnetix.publiapp.action.remote_delete_notification";

	/**
	 * Read per test instance from RuntimeEnvironment, so they refer to the application Robolectric
	 * set up for that test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final NotificationManager statusBar = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/** A screen's sync stores 101..103 with their media and places, purges 104 and reports the count. */
	@Test
	public void syncOnRequestStoresNotificationsAndReportsCount() {
		// sync returns only after the service has stopped itself, so every assertion below sees
		// the finished state.
		sync();
		assertEquals(3, count(Notifications.CONTENT_URI, null));
		// The LIKE pattern only checks that the stored cover path ends in that file name, whatever
		// directory comes before it.
		assertEquals(1, count(Notifications.CONTENT_URI, "_id = '101' AND cover_image LIKE '%portada.png'"));
		assertEquals(3, count(Images.CONTENT_URI, "id_notification = ?", "101"));
		// Four images in all, three of them 101's, so the other stored notifications hold one
		// between them.
		assertEquals(4, count(Images.CONTENT_URI, null));
		assertEquals(2, count(Videos.CONTENT_URI, "id_notification = ?", "101"));
		assertEquals(2, count(Locations.CONTENT_URI, "id_notification = ?", "101"));
		assertEquals(2, count(Locations.CONTENT_URI, null));
		// The version code is kept as a string; later tests write other values into it to make the
		// server answer differently.
		assertEquals("14", prefs.getString("last_version_code", null));
		Intent result = lastBroadcast(SYNC_RESULT);
		assertEquals(SyncResult.NEW_NOTIFICATIONS, result.getSerializableExtra(EXTRA + "sync_service_result"));
		// The broadcast reports 4 while only 3 rows remain, so the count includes 104 even though
		// it is purged.
		assertEquals(4, result.getIntExtra(EXTRA + "num_notifications", 0));
	}

	/** A start without the extra schedules the next sync a day later, syncs and posts a status-bar notification. */
	@Test
	public void scheduledSyncReschedulesAndNotifies() {
		// Taken before the run so the trigger time can be compared with a 5 s tolerance.
		long start = System.currentTimeMillis();
		runScheduled();
		ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(ContentSyncService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// 1440 minutes × 60000 ms = 86,400,000 ms, one day; the 5000 ms delta absorbs the time the
		// sync itself takes.
		assertEquals(start + 1440 * 60000L, alarm.triggerAtTime, 5000);
		assertEquals(3, count(Notifications.CONTENT_URI, null));
		// The notification posted with id 0 carries the same count of 4 as the sync broadcast.
		assertEquals(4, shadowOf(statusBar).getNotification(0).number);
	}

	/** A sticky restart, which brings no intent, takes the scheduled path. */
	@Test
	public void stickyRestartSyncsOnSchedule() {
		StandInServer.ensureStarted();
		ContentSyncService service = Robolectric.buildService(ContentSyncService.class).create().get();
		// A null intent is what a sticky restart delivers; flags 0 and start id 1 mirror a first
		// start.
		service.onStartCommand(null, 0, 1);
		waitUntil(() -> shadowOf(service).isStoppedBySelf());
		assertEquals(4, shadowOf(statusBar).getNotification(0).number);
	}

	/** A delete push removes the notification with its children and tells the app; a new push starts a sync. */
	@Test
	public void pushMessagesDeleteOrSync() {
		// Syncs first so 101 has images, videos and locations for the delete to remove.
		sync();
		// push idles the main looper, so the receiver has already queued DeleteNotificationService
		// when the next line takes it.
		push("data.deleteNotification", "101");
		run(DeleteNotificationService.class, shadowOf(app).getNextStartedService());
		assertEquals(2, count(Notifications.CONTENT_URI, null));
		assertEquals(0, count(Images.CONTENT_URI, "id_notification = ?", "101"));
		// Both videos and both locations belonged to 101 (their per-101 counts equalled the
		// totals), so deleting 101 empties both tables.
		assertEquals(0, count(Videos.CONTENT_URI, null) + count(Locations.CONTENT_URI, null));
		assertEquals(1, broadcasts(REMOTE_DELETE));
		push("data.newNotification", "105");
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ContentSyncService.class.getName(), started.getComponent().getClassName());
		// A message with only this title key must start no service.
		push("com.xtify.sdk.NOTIFICATION_TITLE", "Hola");
		// getNextStartedService takes intents off a queue, and the sync intent was already taken,
		// so null proves nothing further was started.
		assertNull(shadowOf(app).getNextStartedService());
	}

	/** Push registration logs the XID and the registration id the push service made. */
	@Test
	public void registrationLogsXidAndRegistrationId() {
		XtifySDK.start(app, "key", "sender");
		// The registration id is re-read on each poll because it may exist only once registration
		// has finished.
		waitUntil(() -> logged("GCM registrationId is: " + XtifySDK.getRegistrationId(app)));
		assertTrue(logged("XID is: " + XtifySDK.getXidKey(app)));
	}

	/** The app-update broadcast clears the image folder and schedules a sync one minute later. */
	@Test
	public void appUpdateClearsImagesAndSchedulesSync() throws Exception {
		// Storage is marked mounted before the folder is made under it; the nested file means the
		// folder can only disappear if its contents are removed too.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File folder = new File(Environment.getExternalStorageDirectory(), ".Sampleapp");
		new File(folder, "cache").mkdirs();
		assertTrue(new File(folder, "cache/thumb.png").createNewFile());
		long start = System.currentTimeMillis();
		// setPackage keeps the broadcast to the app's own receivers.
		app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
		// Idling runs the receiver, which queues UpdateProcessorService for the next line to run.
		shadowOf(Looper.getMainLooper()).idle();
		run(UpdateProcessorService.class, shadowOf(app).getNextStartedService());
		waitUntil(() -> !folder.exists());
		ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// 60000 ms is one minute after start, within the same 5 s tolerance.
		assertEquals(start + 60000L, alarm.triggerAtTime, 5000);
	}

	/** 204 gives no updates and still purges expired rows; another status (400) gives info not available. */
	@Test
	public void serverStatusesGiveTheirResults() {
		TestSupport.insertNotification("7", 7, 0, "Caducada", true);
		ContentValues expired = new ContentValues();
		// END_DATE of 1 ms replaces the Long.MAX_VALUE that insertNotification sets, making row 7
		// already expired.
		expired.put(Notifications.END_DATE, 1L);
		app.getContentResolver().update(Notifications.CONTENT_URI, expired, "_id = ?", new String[] { "7" });
		// With the code already at 14 the sync gets status 204; row 7 must still be purged, so 0
		// rows remain.
		prefs.edit().putString("last_version_code", "14").commit();
		sync();
		assertEquals(SyncResult.NO_UPDATES, lastBroadcast(SYNC_RESULT).getSerializableExtra(EXTRA + "sync_service_result"));
		assertEquals(0, count(Notifications.CONTENT_URI, null));
		// A non-numeric code gives the other status, and the stored value must stay "x"
		// afterwards.
		prefs.edit().putString("last_version_code", "x").commit();
		sync();
		assertEquals(SyncResult.INFO_NOT_AVAILABLE, lastBroadcast(SYNC_RESULT).getSerializableExtra(EXTRA + "sync_service_result"));
		assertEquals("x", prefs.getString("last_version_code", null));
		assertEquals(0, count(Notifications.CONTENT_URI, null));
	}

	/** Downloading the same notifications again updates them: no duplicate rows or children. */
	@Test
	public void repeatedDownloadDuplicatesNothing() {
		sync();
		// Code "0" makes the server send every notification again; totals equal to the first sync
		// show rows and children are updated in place.
		prefs.edit().putString("last_version_code", "0").commit();
		sync();
		assertEquals(3, count(Notifications.CONTENT_URI, null));
		assertEquals(4, count(Images.CONTENT_URI, null));
		assertEquals(2, count(Videos.CONTENT_URI, null));
		assertEquals(2, count(Locations.CONTENT_URI, null));
	}

	/** The status-bar notification: several open the main menu, one its detail; sound and vibration as set; none when off. */
	@Test
	public void statusBarNotificationFollowsCountAndSettings() {
		// From code 12 several notifications are new, so the status-bar notification opens
		// MainMenu; vibration is left at its default.
		prefs.edit().putString("last_version_code", "12").putBoolean("issue_sound", false).commit();
		runScheduled();
		Notification several = shadowOf(statusBar).getNotification(0);
		assertEquals(MainMenu.class.getName(), shadowOf(several.contentIntent).getSavedIntent().getComponent().getClassName());
		// defaults is a bit mask; ANDing with one flag isolates it, so 0 means sound is off while
		// vibration stays on.
		assertEquals(0, several.defaults & Notification.DEFAULT_SOUND);
		assertNotEquals(0, several.defaults & Notification.DEFAULT_VIBRATE);

		// Cleared so that getNotification(0) returns the next post, not this one.
		statusBar.cancelAll();
		// From code 13 only 104 is new, so the notification opens its detail with 104 parcelled in
		// the intent.
		prefs.edit().putString("last_version_code", "13").putBoolean("issue_sound", true).putBoolean("issue_vibration", false).commit();
		runScheduled();
		Notification one = shadowOf(statusBar).getNotification(0);
		Intent detail = shadowOf(one.contentIntent).getSavedIntent();
		assertEquals(DetailNotification.class.getName(), detail.getComponent().getClassName());
		assertTrue(detail.getBooleanExtra(EXTRA + "from_status_bar", false));
		assertEquals("104", detail.<com.welnetix.jesusbotaro.data.Notification>getParcelableExtra(EXTRA + "notification").get_id());
		assertNotEquals(0, one.defaults & Notification.DEFAULT_SOUND);
		assertEquals(0, one.defaults & Notification.DEFAULT_VIBRATE);

		statusBar.cancelAll();
		// With issue_notification off the sync still runs, but nothing is posted, so the shadow
		// holds 0 notifications.
		prefs.edit().putString("last_version_code", "13").putBoolean("issue_notification", false).commit();
		runScheduled();
		assertEquals(0, shadowOf(statusBar).size());
	}

	/** Offline, a scheduled start waits, ignores a lost-network broadcast and syncs once the network is back. */
	@Test
	public void offlineScheduledStartSyncsWhenNetworkReturns() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be restored once the service is waiting.
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// No active network puts the app offline before the service starts.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		StandInServer.ensureStarted();
		ServiceController<ContentSyncService> service = Robolectric
				.buildService(ContentSyncService.class, new Intent(app, ContentSyncService.class)).create().startCommand(0, 1);
		// EXTRA_NO_CONNECTIVITY true marks a lost network; the service must not start a download
		// on it.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		shadowOf(Looper.getMainLooper()).idle();
		// No service-URL log line proves no request was made while offline.
		assertFalse(logged("URL de servicio : https://www.sampleapp.example/api/Notification/40/0"));
		shadowOf(connectivity).setActiveNetworkInfo(online);
		// A plain connectivity broadcast with the network restored lets the waiting service sync.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		assertEquals(3, count(Notifications.CONTENT_URI, null));
	}

	/** A delete push tells an open list, which reloads with a toast; a push for an id already gone tells nothing. */
	@Test
	public void deletePushRefreshesOpenList() {
		sync();
		NotificationsList list = Robolectric.buildActivity(NotificationsList.class, new Intent(app, NotificationsList.class)
				.putExtra(EXTRA + "notification_filter", new NotificationFilter())).setup().get();
		ListView rows = list.findViewById(R.id.notificationsList);
		// The list fills asynchronously; it waits for the three rows the sync stored.
		waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
		push("data.deleteNotification", "102");
		run(DeleteNotificationService.class, shadowOf(app).getNextStartedService());
		waitUntil(() -> rows.getAdapter().getCount() == 2);
		// The toast text comes from the app's own string resource.
		assertEquals(app.getString(R.string.notify_deleted_notifications), ShadowToast.getTextOfLatestToast());
		assertEquals(0, count(Images.CONTENT_URI, "id_notification = ?", "102"));
		push("data.deleteNotification", "102");
		run(DeleteNotificationService.class, shadowOf(app).getNextStartedService());
		// The count is still 1: the second push, for an id already gone, broadcast nothing.
		assertEquals(1, broadcasts(REMOTE_DELETE));
	}

	/** Opening an older database keeps its lowest version - 1 as last_version_code and leaves empty, working tables. */
	@Test
	public void databaseUpgradeKeepsLowestVersionMinusOne() {
		// The database file is written before anything opens the provider, so the provider finds
		// it on first use.
		File file = app.getDatabasePath("puublix_notifications.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("CREATE TABLE tbl_notifications (_id TEXT PRIMARY KEY, version INTEGER)");
		old.execSQL("CREATE TABLE tbl_images (_id INTEGER PRIMARY KEY, id_notification TEXT, img_path TEXT)");
		// Versions 9 and 7: the lowest is 7, and 7 − 1 gives the "6" expected below.
		old.execSQL("INSERT INTO tbl_notifications VALUES ('1', 9), ('2', 7)");
		old.execSQL("INSERT INTO tbl_images VALUES (1, '1', 'a.png')");
		// Version 3 makes the provider treat this file as older and upgrade it.
		old.setVersion(3);
		old.close();
		// This first query opens the provider, which runs the upgrade; both tables come back
		// empty.
		assertEquals(0, count(Notifications.CONTENT_URI, null));
		assertEquals(0, count(Images.CONTENT_URI, null));
		assertEquals("6", prefs.getString("last_version_code", null));
		// A sync after the upgrade must fill the tables as a fresh install would.
		sync();
		assertEquals(3, count(Notifications.CONTENT_URI, null));
		assertEquals(4, count(Images.CONTENT_URI, null));
	}

	/**
	 * An intent without EXTRA_ACTIVITY_REQUEST takes the scheduled path, unlike TestSupport.sync.
	 */
	private void runScheduled() {
		StandInServer.ensureStarted();
		run(ContentSyncService.class, new Intent(app, ContentSyncService.class));
	}

	/**
	 * Builds a fresh service, sends it one start, waits for stopSelf and destroys it, so each call
	 * leaves no running instance behind.
	 */
	private static <T extends Service> void run(Class<T> type, Intent intent) {
		ServiceController<T> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
		waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
	}

	/**
	 * Sends the push receive action to the app's package only, then idles the looper so receivers
	 * have run before push returns.
	 */
	private void push(String key, String value) {
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtra(key, value));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Keeps overwriting the match so the latest one wins; returns null when no broadcast had the
	 * action.
	 */
	private Intent lastBroadcast(String action) {
		Intent last = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				last = intent;
			}
		}
		return last;
	}

	private int broadcasts(String action) {
		// Counts every recorded broadcast with the action, including those from earlier steps of
		// the same test.
		return (int) shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
	}

	private static boolean logged(String message) {
		// Exact match on the message of entries logged under the JesusBotaro tag.
		return ShadowLog.getLogsForTag("JesusBotaro").stream().anyMatch(log -> message.equals(log.msg));
	}
}
