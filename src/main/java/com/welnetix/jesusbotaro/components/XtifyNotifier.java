package com.welnetix.jesusbotaro.components;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welnetix.jesusbotaro.util.Debug;
import com.xtify.sdk.api.XtifyBroadcastReceiver;
import com.xtify.sdk.api.XtifySDK;

/**
 * Push receiver that turns each message into a start of either the delete service or the sync
 * service, or of neither when it carries no payload key.
 */
public class XtifyNotifier extends XtifyBroadcastReceiver {

	private static final String NOTIFICATION_TITLE = "com.xtify.sdk.NOTIFICATION_TITLE";
	private static final String NOTIFICATION_CONTENT = "com.xtify.sdk.NOTIFICATION_CONTENT";

	private static final String PAYLOAD_DELETE_ID_NOTIFICATION = "data.deleteNotification";
	private static final String PAYLOAD_NEW_ID_NOTIFICATION = "data.newNotification";

	@Override
	public void onMessage(Context context, Bundle message) {

		Debug.Log("-- Notificacion recibida");
		Debug.Log("Titulo_Notificacion: " + message.getString(NOTIFICATION_TITLE));
		Debug.Log("Contenido_Notificacion: " + message.getString(NOTIFICATION_CONTENT));

		/* Iniciar el servicio asociado a la notificacion recibida */
		Intent intentService = getIntentService(context, message);
		// A message with neither payload key starts nothing.
		if (intentService.getComponent() != null)
			context.startService(intentService);
	}

	/**
	 * When both payload keys are present, the later setClass wins and ContentSyncService starts,
	 * still carrying the delete id extra. With neither key, the returned intent has no target
	 * class.
	 */
	private Intent getIntentService(Context context, Bundle message) {
		/* Se le envia a DeleteNotificationService el ID de la notificacion de eliminar */
		Intent intentService = new Intent();

		String idNotificationDelete = message.getString(PAYLOAD_DELETE_ID_NOTIFICATION);
		String idNotificationNew = message.getString(PAYLOAD_NEW_ID_NOTIFICATION);

		if (idNotificationDelete != null) {
			Debug.Log("Eliminar notificacion con id " + idNotificationDelete);
			
			intentService.setClass(context, DeleteNotificationService.class);
			// Long.parseLong throws NumberFormatException on a non-numeric id, and onMessage does
			// not catch it.
			intentService.putExtra("com.welnetix.publiapp.extra.notification_id", Long.parseLong(idNotificationDelete));
		}

		if (idNotificationNew != null) {
			Debug.Log("Descargar nueva notificacion con id " + idNotificationNew);
			
			// Started without EXTRA_ACTIVITY_REQUEST, so the sync takes the scheduled path and may
			// post a status bar notification.
			intentService.setClass(context, ContentSyncService.class);
		}

		return intentService;
	}

	@Override
	public void onRegistered(Context context) {
		
		Debug.Log("-- SDK registerd");
		Debug.Log("XID is: " + XtifySDK.getXidKey(context));
		Debug.Log("GCM registrationId is: " + XtifySDK.getRegistrationId(context));
	}

	@Override
	public void onC2dmError(Context context, String error) {
		Debug.Log("ErrorId: " + error);
	}
}
