// Stand-in for the push SDK's receiver base class (com.xtify.sdk.api.XtifyBroadcastReceiver):
// turns the push broadcasts into the three callbacks the app implements.
package com.xtify.sdk.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class XtifyBroadcastReceiver extends BroadcastReceiver {

	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	/**
	 * A message goes to onMessage with its extras; a registration to onRegistered, or to
	 * onC2dmError when it carries an "error" extra.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_RECEIVE.equals(intent.getAction())) {
			onMessage(context, intent.getExtras());
		} else if (ACTION_REGISTRATION.equals(intent.getAction())) {
			String error = intent.getStringExtra("error");
			if (error != null) {
				onC2dmError(context, error);
			} else {
				onRegistered(context);
			}
		}
	}

	public abstract void onMessage(Context context, Bundle extras);

	public abstract void onRegistered(Context context);

	public abstract void onC2dmError(Context context, String error);
}
