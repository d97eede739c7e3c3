// Stand-in for the Facebook Android SDK session (com.facebook.android.Facebook): sign-in goes to
// whatever activity answers LOGIN, or else signs in by itself; wall posts are kept in a list
// instead of being sent.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Facebook {

	/** Implicit action of the login screen; its result carries "access_token" and "expires_in" (seconds). */
	public static final String ACTION_LOGIN = "com.facebook.android.LOGIN";

	private static final List<Bundle> sPosts = Collections.synchronizedList(new ArrayList<Bundle>());

	private final String mAppId;
	private String mAccessToken;
	/** Milliseconds; 0 means the token does not expire. */
	private long mAccessExpires;
	private int mAuthRequestCode;
	private DialogListener mAuthListener;

	public interface DialogListener {

		void onComplete(Bundle values);

		void onError(Throwable error);

		void onCancel();
	}

	public interface ServiceListener {

		void onComplete(Bundle values);
	}

	public Facebook(String appId) {
		mAppId = appId;
	}

	/** Lifetime, in seconds, of a token this stand-in makes up when it signs in by itself. */
	private static final long OWN_TOKEN_EXPIRES_IN = 60L * 24 * 60 * 60;

	/**
	 * Starts the login screen for result; authorizeCallback finishes it. Without a login screen
	 * it signs in by itself, as the SDK's own login dialog would: a made-up token and expiry are
	 * kept and the listener gets onComplete with them.
	 */
	public void authorize(Activity activity, String[] permissions, int requestCode, DialogListener listener) {
		Intent login = new Intent(ACTION_LOGIN);
		login.putExtra("client_id", mAppId);
		login.putExtra("scope", TextUtils.join(",", permissions));
		if (activity.getPackageManager().resolveActivity(login, 0) == null) {
			Bundle values = new Bundle();
			values.putString("access_token", UUID.randomUUID().toString());
			values.putString("expires_in", String.valueOf(OWN_TOKEN_EXPIRES_IN));
			setAccessToken(values.getString("access_token"));
			setAccessExpires(System.currentTimeMillis() + OWN_TOKEN_EXPIRES_IN * 1000);
			listener.onComplete(values);
			return;
		}
		mAuthRequestCode = requestCode;
		mAuthListener = listener;
		activity.startActivityForResult(login, requestCode);
	}

	/**
	 * RESULT_OK with an "access_token" opens the session and calls onComplete with the result's
	 * extras; anything else calls onCancel.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		DialogListener listener = mAuthListener;
		if (requestCode != mAuthRequestCode || listener == null) {
			return;
		}
		mAuthListener = null;
		if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("access_token") != null) {
			Object expiresIn = data.getExtras().get("expires_in");
			setAccessToken(data.getStringExtra("access_token"));
			setAccessExpires(expiresIn == null ? 0
					: System.currentTimeMillis() + Long.parseLong(expiresIn.toString()) * 1000);
			listener.onComplete(data.getExtras());
		} else {
			listener.onCancel();
		}
	}

	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	/**
	 * Nothing to refresh here: a valid session stays as it is. Returns whether it is valid.
	 */
	public boolean extendAccessTokenIfNeeded(Context context, ServiceListener listener) {
		boolean valid = isSessionValid();
		if (valid && listener != null) {
			Bundle values = new Bundle();
			values.putString("access_token", mAccessToken);
			listener.onComplete(values);
		}
		return valid;
	}

	/**
	 * Records the call's params (plus the access token) in getPosts() and answers as the Graph
	 * API does, with the new object's id. Throws when the session is not valid.
	 */
	public String request(String graphPath, Bundle params, String method) {
		if (!isSessionValid()) {
			throw new IllegalStateException("No valid session for " + method + " " + graphPath);
		}
		Bundle post = new Bundle(params);
		post.putString("access_token", mAccessToken);
		sPosts.add(post);
		return "{\"id\":\"100_" + sPosts.size() + "\"}";
	}

	/** The posts made so far in this process, oldest first. */
	public static List<Bundle> getPosts() {
		return sPosts;
	}
}
