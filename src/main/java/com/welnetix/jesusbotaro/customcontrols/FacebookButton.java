/*
 * Lets a screen publish an IWallPost to the user's Facebook wall, logging in first when needed.
 * init must run before LogInAndPublish, because it stores the activity and request code that
 * authorize uses and loads the saved token and expiry into the shared Facebook object. A completed
 * login saves the new session to the default preferences and then calls publishOnWall.
 * publishOnWall packs the entry's five fields into a Bundle and sends it from a background
 * PostTask. A failed login or post shows the same error toast, while a cancelled login is only
 * logged.
 */
package com.welnetix.jesusbotaro.customcontrols;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.welnetix.jesusbotaro.R;
import com.welnetix.jesusbotaro.util.Debug;

/**
 * Button that publishes entries on the user's Facebook wall. The screen handles the click and
 * forwards the login result to getFacebookIntance().authorizeCallback.
 */
public class FacebookButton extends ImageButton implements ISocialContract {

	private static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	private static final String[] PERMISSIONS = { "publish_stream" };

	/* The session is kept in the default preferences so it survives between screens */
	private static final String PREF_ACCESS_TOKEN = "facebook_access_token";
	private static final String PREF_ACCESS_EXPIRES = "facebook_access_expires";

	/**
	 * One SDK object per button; init, the login listener and PostTask all read and write its
	 * session.
	 */
	private final Facebook mFacebook = new Facebook(FACEBOOK_APP_ID);
	private Activity mActivity;
	private int mRequestCode;

	public FacebookButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FacebookButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Keeps the screen that gets the login result under requestCode and restores the saved
	 * session.
	 */
	public void init(Activity activity, int requestCode) {
		mActivity = activity;
		mRequestCode = requestCode;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		mFacebook.setAccessToken(prefs.getString(PREF_ACCESS_TOKEN, null));
		// With nothing saved, the token is set to null and the expiry to 0.
		mFacebook.setAccessExpires(prefs.getLong(PREF_ACCESS_EXPIRES, 0));
	}

	public Facebook getFacebookIntance() {
		return mFacebook;
	}

	public boolean isSessionValid() {
		return mFacebook.isSessionValid();
	}

	public void LogInAndPublish(final IWallPost entry) {
		mFacebook.authorize(mActivity, PERMISSIONS, mRequestCode, new Facebook.DialogListener() {

			public void onComplete(Bundle values) {
				// The session is saved before publishing so that init on a later screen restores
				// it without another login.
				PreferenceManager.getDefaultSharedPreferences(mActivity).edit()
						.putString(PREF_ACCESS_TOKEN, mFacebook.getAccessToken())
						.putLong(PREF_ACCESS_EXPIRES, mFacebook.getAccessExpires()).commit();
				publishOnWall(entry);
			}

			public void onError(Throwable error) {
				Debug.LogError(error);
				showError();
			}

			// A cancelled login is only logged: no toast and no post.
			public void onCancel() {
				Debug.Log("Login de Facebook cancelado");
			}
		});
	}

	/**
	 * Posts the entry to the wall ("me/feed") off the main thread.
	 */
	public void publishOnWall(IWallPost entry) {
		Bundle params = new Bundle();
		params.putString("name", entry.getTitleInfo());
		params.putString("caption", entry.getSubtitleInfo());
		params.putString("description", entry.getDescriptionInfo());
		params.putString("picture", entry.getURLMainPictureInfo());
		params.putString("link", entry.getLinkInfo());
		// The request is network work, so it runs in PostTask; execute has to be called from the
		// main thread.
		new PostTask().execute(params);
	}

	private void showError() {
		Toast.makeText(getContext(), R.string.facebook_error, Toast.LENGTH_SHORT).show();
	}

	private class PostTask extends AsyncTask<Bundle, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Bundle... params) {
			// Any exception, not only network errors, becomes false, so onPostExecute can show the
			// toast on the main thread.
			try {
				Debug.Log("Publicado en Facebook: " + mFacebook.request("me/feed", params[0], "POST"));
				return true;
			} catch (Exception ex) {
				Debug.LogError(ex);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean published) {
			if (!published) {
				showError();
			}
		}
	}
}
