package com.welnetix.jesusbotaro.util;

import android.util.Log;

import com.welnetix.jesusbotaro.BuildConfig;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logging of the app, written only while BuildConfig.DEBUG is set.
 */
public final class Debug {

	private static final String TAG = "JesusBotaro";

	private Debug() {
	}

	public static void Log(String message) {
		if (BuildConfig.DEBUG) {
			Log.d(TAG, String.valueOf(message));
		}
	}

	public static void LogError(Throwable error) {
		if (BuildConfig.DEBUG) {
			Log.e(TAG, String.valueOf(error), error);
		}
	}

	public static final class TimeUtil {

		private TimeUtil() {
		}

		/**
		 * style is a java.text.DateFormat style (FULL to SHORT); any other value gives the date
		 * and time to the second, as in 2012-05-31 18:04:10.
		 */
		public static String formatTimeString(long millis, int style) {
			DateFormat format = (style >= DateFormat.FULL && style <= DateFormat.SHORT)
					? DateFormat.getDateTimeInstance(style, style)
					: new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return format.format(new Date(millis));
		}
	}
}
