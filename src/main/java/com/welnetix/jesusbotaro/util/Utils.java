package com.welnetix.jesusbotaro.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.welnetix.jesusbotaro.R;

import java.text.DateFormat;
import java.text.Normalizer;
import java.util.Date;

/**
 * Helpers shared by the screens, the adapters and the services.
 */
public final class Utils {

	private static final long VIBRATION_MILLIS = 40;

	private Utils() {
	}

	/**
	 * Gives every TextView under root the app's font, keeping each one's bold or italic style.
	 */
	public static void changeTypeFace(Context context, ViewGroup root) {
		if (root == null) {
			return;
		}
		for (int i = 0; i < root.getChildCount(); i++) {
			View child = root.getChildAt(i);
			if (child instanceof ViewGroup) {
				changeTypeFace(context, (ViewGroup) child);
			} else if (child instanceof TextView) {
				TextView text = (TextView) child;
				int style = text.getTypeface() != null ? text.getTypeface().getStyle() : Typeface.NORMAL;
				text.setTypeface(Typeface.SANS_SERIF, style);
			}
		}
	}

	public static int convertFromDipToPixels(Context context, int dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Before Froyo, reusing a kept-alive HTTP connection could corrupt the next response.
	 */
	public static void disableConnectionReuseIfNecessary() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}

	/**
	 * The date of a list row, as in "May 31, 2012".
	 */
	public static String formatTimeString(long millis) {
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(millis));
	}

	public static int getLongestScreenDimension(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.max(metrics.widthPixels, metrics.heightPixels);
	}

	/**
	 * The thumbnail of a stored image lies beside it with "thumb_" before its file name:
	 * .../notifications/7/pic.jpg gives .../notifications/7/thumb_pic.jpg.
	 */
	public static String getUriForImageThumb(String imagePath) {
		int nameStart = imagePath.lastIndexOf('/') + 1;
		return imagePath.substring(0, nameStart) + "thumb_" + imagePath.substring(nameStart);
	}

	/**
	 * Plays the fade out on the view and sets it GONE when the animation ends.
	 */
	public static void hideAndAnimateView(Context context, final View view) {
		Animation fadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {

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
		view.startAnimation(fadeOut);
	}

	public static boolean isExternalStorageAvailable(boolean writable) {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state)
				|| (!writable && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
	}

	public static boolean networkAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	/**
	 * Texts from the server may come decomposed (an accent as its own mark) or padded; null gives
	 * an empty text.
	 */
	public static String normalizeText(String text) {
		return text == null ? "" : Normalizer.normalize(text, Normalizer.Form.NFC).trim();
	}

	/**
	 * Offers the mail apps through a chooser; with none installed, a toast says so. to may be
	 * null, to let the user pick the recipient.
	 */
	public static void requestSendMail(Context context, String to, String subject, String body) {
		Intent mail = new Intent(Intent.ACTION_SEND);
		mail.setType("message/rfc822");
		if (to != null) {
			mail.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		}
		mail.putExtra(Intent.EXTRA_SUBJECT, subject);
		mail.putExtra(Intent.EXTRA_TEXT, body);
		if (context.getPackageManager().queryIntentActivities(mail, 0).isEmpty()) {
			Toast.makeText(context, R.string.error_no_email_clients, Toast.LENGTH_SHORT).show();
		} else {
			context.startActivity(Intent.createChooser(mail, subject));
		}
	}

	public static void vibrate(Context context) {
		((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VIBRATION_MILLIS);
	}
}
