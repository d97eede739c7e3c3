/*
 * Deletes one stored notification by the id carried in the intent and, when a row was actually
 * removed, broadcasts so the app can react. IntentService handles each start on a worker thread,
 * one intent at a time.
 */
package com.welnetix.jesusbotaro.components;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;

import com.welnetix.jesusbotaro.components.provider.NotificationsContract;
import com.welnetix.jesusbotaro.util.Debug;

public class DeleteNotificationService extends IntentService {
	

	public DeleteNotificationService() {
		super("DeleteNotificationService");
		Debug.Log("Iniciando DeleteNotificationService...");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		try {
			// -1 marks a missing id; an intent without the extra does nothing.
			long idNotification = intent.getLongExtra("com.welnetix.publiapp.extra.notification_id", -1);
			
			if (idNotification != -1) {
				Uri uri = ContentUris.withAppendedId(NotificationsContract.Notifications.CONTENT_URI, idNotification);
				ContentResolver resolver = getApplicationContext().getContentResolver();
				int resultDelete = resolver.delete(uri, null, null);
				
				// No broadcast when no row was removed, for example when it was already gone.
				if (resultDelete > 0) {
					/* Avisar a la aplicacion sobre el evento borrado */
					Intent intentBroadcast = new Intent("com.welnetix.publiapp.action.remote_delete_notification");
					sendBroadcast(intentBroadcast);
				}
				
				Debug.Log((resultDelete > 0) ? "Notificacion eliminada" : "La notificacion no ha sido eliminada. Es posibble que ya no existiera en el telefono");
			}
			
		} catch (Exception ex) {
			// Any failure is only logged; the intent is dropped.
			Debug.LogError(ex);
		}
	}
	
	
}
