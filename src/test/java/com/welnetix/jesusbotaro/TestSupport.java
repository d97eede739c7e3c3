package com.welnetix.jesusbotaro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.welnetix.jesusbotaro.components.ContentSyncService;
import com.welnetix.jesusbotaro.components.provider.NotificationsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * What the tests share: waiting on the app's background work, a sync against the stand-in
 * server, and rows put straight into the provider.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/**
	 * Runs the main looper, giving background work (tasks, threads, the stand-in server) real
	 * time, until done holds; fails after 10 s.
	 */
	public static void waitUntil(BooleanSupplier done) {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}

	/**
	 * Runs ContentSyncService as a screen asks for it, against the stand-in server, until it
	 * stops itself.
	 */
	public static ContentSyncService sync() {
		StandInServer.ensureStarted();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentSyncService.class)
				.putExtra(ContentSyncService.EXTRA_ACTIVITY_REQUEST, true);
		final ServiceController<ContentSyncService> service = Robolectric.buildService(ContentSyncService.class, intent)
				.create().startCommand(0, 1);
		waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		return service.get();
	}

	public static void insertNotification(String id, int version, long createdAt, String title, boolean isNew) {
		ContentValues values = new ContentValues();
		values.put(NotificationsContract.Notifications._ID, id);
		values.put(NotificationsContract.Notifications.VERSION_CODE, version);
		values.put(NotificationsContract.Notifications.CREATED_AT, createdAt);
		values.put(NotificationsContract.Notifications.START_DATE, createdAt);
		values.put(NotificationsContract.Notifications.END_DATE, Long.MAX_VALUE);
		values.put(NotificationsContract.Notifications.TITLE, title);
		values.put(NotificationsContract.Notifications.DESCRIPTION, "Descripcion de " + title);
		values.put(NotificationsContract.Notifications.IS_NEW, isNew ? 1 : 0);
		RuntimeEnvironment.getApplication().getContentResolver()
				.insert(NotificationsContract.Notifications.CONTENT_URI, values);
	}

	public static int count(Uri uri, String selection, String... selectionArgs) {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
				.query(uri, new String[] { "_id" }, selection, selectionArgs.length == 0 ? null : selectionArgs, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
}
