// Stand-in for the push SDK's entry point (com.xtify.sdk.api.XtifySDK): no push service is
// contacted; the registration is made up on the device and broadcast to the app itself.
package com.xtify.sdk.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class XtifySDK {

	private static final String PREFS = "xtify_sdk";

	private XtifySDK() {
	}

	/**
	 * Registers the app the first time: keeps a new XID and registration id and broadcasts the
	 * registration to the app's own package. Later calls do nothing.
	 */
	public static void start(Context context, String appKey, String senderId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs.getString("xid", null) != null) {
			return;
		}
		String registrationId = "APA91-" + UUID.randomUUID();
		prefs.edit().putString("xid", UUID.randomUUID().toString())
				.putString("registration_id", registrationId).commit();
		Intent registration = new Intent(XtifyBroadcastReceiver.ACTION_REGISTRATION);
		registration.setPackage(context.getPackageName());
		registration.putExtra("registration_id", registrationId);
		context.sendBroadcast(registration);
	}

	public static String getXidKey(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("xid", null);
	}

	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("registration_id", null);
	}
}
