/*
 * Downloads notifications from a remote endpoint, stores them through the notifications content
 * provider and reports the outcome, either as a broadcast to the app or as a status bar
 * notification. Every start reschedules a one-shot alarm that starts the service again. The sync
 * itself runs in SyncTask: onPreExecute builds the URL from the stored last_version_code,
 * doInBackground fetches, parses, saves and prunes expired rows, and onPostExecute reports and
 * stops the service. A scheduled start without network waits up to ten minutes for a connectivity
 * broadcast. mControlledShutdown separates planned stops from other destroys, after which
 * onDestroy starts the service again.
 */
package com.welnetix.jesusbotaro.components;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.welnetix.jesusbotaro.R;
import com.welnetix.jesusbotaro.activities.DetailNotification;
import com.welnetix.jesusbotaro.activities.MainMenu;
import com.welnetix.jesusbotaro.components.provider.NotificationsContract;
import com.welnetix.jesusbotaro.data.Notification;
import com.welnetix.jesusbotaro.util.Debug;
import com.welnetix.jesusbotaro.util.Utils;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentSyncService extends Service {

	private final String ACTION_NETWORK_STATE_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

	/**
	 * Boolean extra that marks a start from the app; such a start syncs at once and answers with a
	 * broadcast instead of a status bar notification.
	 */
	public static final String EXTRA_ACTIVITY_REQUEST = "intent.extra.activity_request";

	/**
	 * Minutes until the next scheduled sync when scheduledContentSync receives 0; 1440 minutes is
	 * 24 hours.
	 */
	public static final int TIME_BETWEEN_SYNC_REQUEST = 1440;

	public enum SyncResult {

		NEW_NOTIFICATIONS, NO_UPDATES, INFO_NOT_AVAILABLE
	}

	/**
	 * Set just before each stopSelf call; onDestroy restarts the service whenever it is still
	 * false.
	 */
	boolean mControlledShutdown = false;
	/**
	 * Read again in onPostExecute to choose between the app broadcast and the status bar path.
	 */
	boolean isExternalRequest;

	/**
	 * Size of the last parsed batch, counting updated items as well as newly saved ones; sent as
	 * the count extra.
	 */
	private int mNumberOfNewNotifications;

	/**
	 * Filled in doInBackground and read in onPostExecute; it holds at least one item whenever the
	 * result is NEW_NOTIFICATIONS.
	 */
	private List<Notification> mNotificationsDownloaded;
	private Context mContext;
	private SharedPreferences mPreferences;

	/**
	 * Created with the service on the main thread and used only for the ten-minute stop timer.
	 */
	private Handler mTimerHandler = new Handler();
	/**
	 * Guards unregisterReceiver in onDestroy, which throws for a receiver that was never
	 * registered.
	 */
	private boolean isRegisteredNetworkListener = false;

	@Override
	public IBinder onBind(Intent arg0) {
		// Started service only; binding returns no interface.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Debug.Log("Iniciando servicio de sincronizacion ContentSyncService...");
		mContext = getApplicationContext();
		// The same default preferences hold last_version_code and the issue_* switches read later.
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Starts without this extra, such as alarms and push-triggered starts, take the scheduled
		// path and may post a status bar notification. So does a sticky restart, whose intent is
		// null.
		isExternalRequest = intent != null && intent.getBooleanExtra(EXTRA_ACTIVITY_REQUEST,
				false);

		/* Programo la proxima actualizacion */
		scheduledContentSync(mContext, 0);

		// The alarm was just moved 24 hours ahead, so the scheduled sync counts from the latest
		// start. App requests sync right away even without network; the request then fails and the
		// broadcast carries INFO_NOT_AVAILABLE.
		if (isExternalRequest) {
			requestSyncContent();
		} else {
			if (!Utils.networkAvailable(mContext)) {
				// Regsitro el listener de la red
				IntentFilter filter = new IntentFilter(
						ACTION_NETWORK_STATE_CHANGE);
				// The receiver stays registered until onDestroy; any sync it starts ends the
				// service through onPostExecute.
				registerReceiver(networkStateListener, filter);
				isRegisteredNetworkListener = true;

				/* Si no ha habido conexion en el tiempo X detengo el servicio */
				mTimerHandler.postDelayed(destroyAfterWait, 10 * 60 * 1000);
			} else {
				requestSyncContent();
			}
		}
		// START_STICKY lets the system recreate the service after its process is killed.
		return START_STICKY;
	}

	/**
	 * Each call runs a new SyncTask: doInBackground on a background thread, onPostExecute back on
	 * the main thread.
	 */
	private void requestSyncContent() {
		SyncTask syncContentTask = new SyncTask();
		syncContentTask.execute();
	}

	/**
	 * Sets one RTC_WAKEUP alarm; 0 means the default 1440 minutes, any other value is used as
	 * given, for example 1 gives now plus one minute.
	 */
	public static void scheduledContentSync(Context context,
			int minutesFromNow) {
		Debug.Log("Programando proxima sincronizacion...");
		
		Calendar timeToExec = Calendar.getInstance();
		timeToExec.add(Calendar.MINUTE, (minutesFromNow == 0) ? TIME_BETWEEN_SYNC_REQUEST
				: minutesFromNow);

		Intent intent = new Intent(context, ContentSyncService.class);
		// Request code 0 and an intent without extras give the same PendingIntent on every call,
		// so each set replaces the previous alarm instead of adding one. The alarm start carries
		// no EXTRA_ACTIVITY_REQUEST, so it takes the scheduled path.
		PendingIntent pIntent = PendingIntent.getService(context, 0, intent, 0);
		AlarmManager alarm = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// Single sync request after X minutes (minutesFromNow)
		alarm.set(AlarmManager.RTC_WAKEUP, timeToExec.getTimeInMillis(), pIntent);

		Debug.Log("Fecha de proxima sincronizacion: "
				+ Debug.TimeUtil.formatTimeString(timeToExec.getTimeInMillis(), 4));
	}

	@Override
	public void onDestroy() {
		if (isRegisteredNetworkListener) {
			unregisterReceiver(networkStateListener);
			networkStateListener = null;
		}

		mTimerHandler.removeCallbacks(destroyAfterWait);

		// Planned stops set mControlledShutdown first; any other destroy starts a fresh service
		// without extras, which takes the scheduled path.
		if (!mControlledShutdown) {
			/* La aplicacion se ha cerrado de manera inesperada */
			Intent intent = new Intent(this, ContentSyncService.class);
			startService(intent);
		}
		Debug.Log("Finalizada ejecucion de ContextSyncService");
		super.onDestroy();
	}

	private BroadcastReceiver networkStateListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// EXTRA_NO_CONNECTIVITY is true only when no network is left at all; a missing extra
			// counts as connected.
			boolean noConnection = intent.getBooleanExtra(
					ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

			if (noConnection) {
				Debug.Log("(networkListener) Se ha perdido la conexion de red");
			} else {
				Debug.Log("(networkListener) Se ha establecido la conexion de red");

				// Realizo el SYNC remoto
				requestSyncContent();
			}
		}
	};

	/* Si no ha habido conexion en el tiempo X detengo el servicio */
	private Runnable destroyAfterWait = new Runnable() {

		@Override
		public void run() {

			// Marking the stop as planned keeps onDestroy from starting the service again.
			mControlledShutdown = true;
			stopSelf();
		}
	};

	private class SyncTask extends AsyncTask<Void, Void, SyncResult> {

		/**
		 * Built on the main thread in onPreExecute before doInBackground reads it.
		 */
		StringBuilder uriSyncService;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			uriSyncService = new StringBuilder();
			uriSyncService.append("https://www.sampleapp.example/api/Notification/");
			// The URL ends in /40/ plus last_version_code: with nothing stored it ends in /40/0,
			// after a batch whose highest versionCode was 12 it ends in /40/12.
			uriSyncService.append("40").append("/");
			uriSyncService.append(mPreferences
					.getString("last_version_code", "0"));

			Debug.Log("URL de servicio : " + uriSyncService.toString());
		}

		@Override
		protected SyncResult doInBackground(Void... arg0) {

			HttpResponse remoteResponse;

			// Kept for a null response, for status codes not handled below, and for a 200 or 410
			// body that fails to read, parse or store.
			SyncResult result = SyncResult.INFO_NOT_AVAILABLE;

			remoteResponse = requestUpdateToServer();

			if (remoteResponse != null) {

				int statusCode = remoteResponse.getStatusLine().getStatusCode();

				switch (statusCode) {
				// 204 means nothing newer than the version code sent in the URL.
				case HttpStatus.SC_NO_CONTENT:
					/* No hay nuevas notificaciones disponibles */
					Debug.Log("No hay nuevas notificaciones disponibles");
					result = SyncResult.NO_UPDATES;
					break;

				// 200 and 410 fall through to the same body handling.
				case HttpStatus.SC_OK:

				case HttpStatus.SC_GONE:

					Debug.Log("Hay nuevas notificaciones disponibles");

					HttpEntity httpEntity = remoteResponse.getEntity();
					if (httpEntity != null) {
						try {
							String content = convertStreamToString(httpEntity
									.getContent());
							if (content != null) {
								// A null list from a JSON error skips storing and leaves the
								// result at INFO_NOT_AVAILABLE.
								mNotificationsDownloaded = getNoticationsFromJson(content);

								if (mNotificationsDownloaded != null) {
									mNumberOfNewNotifications = mNotificationsDownloaded
											.size();

									// Tracks the highest versionCode in the batch. An empty
									// notifications array keeps the stored last_version_code.
									int lastVersionCode = -1;

									/* Procesar las nuevas notificaciones */
									for (Notification notification : mNotificationsDownloaded) {

										Debug.Log("lastVersionCode: "
												+ lastVersionCode
												+ ", actualVersionCode: "
												+ notification.getVersionCode()
												+ "actual bigger: "
												+ (notification.getVersionCode() > lastVersionCode));

										// Example: versionCodes 5, 9 and 7 leave lastVersionCode
										// at 9, which becomes the last URL segment of the next
										// request.
										if (notification.getVersionCode() > lastVersionCode)
											lastVersionCode = notification
													.getVersionCode();

										notification.setContext(mContext);

										// Each item is updated or saved according to alreadyExist,
										// so a resent item goes through update rather than save.
										if (notification.alreadyExist())
											notification.update();
										else
											notification.save();
									}

									// Saved only after every notification in the batch was stored.
									// An exception earlier leaves the previous value, so the next
									// request asks from the old version again. An empty batch
									// brings no updates.
									if (mNotificationsDownloaded.isEmpty()) {
										result = SyncResult.NO_UPDATES;
									} else {
										updateLastVersionCode(lastVersionCode);
										result = SyncResult.NEW_NOTIFICATIONS;
									}
								}
							}

						} catch (Exception ex) {
							// Any failure while reading, parsing or storing lands here and the
							// result keeps its default; Gson errors are not JSONExceptions, so
							// they pass through getNoticationsFromJson to this catch.
							Debug.LogError(ex);
						} finally {
							try {
								// Runs after success or failure, releasing whatever is left of the
								// response body.
								httpEntity.consumeContent();
							} catch (IOException ex) {
								Debug.LogError(ex);
							}
						}
					}
					break;

				// 423 is reported the same way as no answer.
				case HttpStatus.SC_LOCKED:

					result = SyncResult.INFO_NOT_AVAILABLE;
					break;
				}

			} else {
				result = SyncResult.INFO_NOT_AVAILABLE;
			}

			// Expired rows are pruned on every run, whatever the server returned.
			deleteExpiredNotifications();

			return result;
		}

		@Override
		protected void onPostExecute(SyncResult result) {
			// The count extra is added only for NEW_NOTIFICATIONS; other results send just the
			// result value.
			if (isExternalRequest) {
				/*
				 * El servicio de sincronizacion ha sido invocado desde la
				 * aplicacion
				 */
				Intent intentBroadcast = new Intent(
						"com.welnetix.publiapp.action.ACTION_SYNC_RESULT");
				Bundle extras = new Bundle();
				extras.putSerializable("com.welnetix.publiapp.extra.sync_service_result",
						result);
				if (result == SyncResult.NEW_NOTIFICATIONS) {
					extras.putInt("com.welnetix.publiapp.extra.num_notifications",
							mNumberOfNewNotifications);
				}
				intentBroadcast.putExtras(extras);
				sendBroadcast(intentBroadcast);
			} else {
				/*
				 * El servicio de sincronizacion ha sido invocado por el
				 * programador automatico
				 */
				if (result == SyncResult.NEW_NOTIFICATIONS) {

					Intent notificationIntent;
					// Several items open the main menu; exactly one opens its detail screen, and
					// get(0) is reached only with a non-empty list.
					if (mNotificationsDownloaded.size() > 1) {
						notificationIntent = new Intent(mContext,
								MainMenu.class);
						notificationIntent
								.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					} else {
						Notification notification = mNotificationsDownloaded
								.get(0);
						notificationIntent = new Intent(mContext,
								DetailNotification.class);
						notificationIntent.putExtra(
								"com.welnetix.publiapp.extra.notification", notification);
						notificationIntent.putExtra(
								"com.welnetix.publiapp.extra.from_status_bar", true);
					}

					// issue_notification defaults to true, so the status bar notification is
					// posted unless that preference is off.
					if (mPreferences
							.getBoolean(
									"issue_notification",
									true)) {
						createStatusBarNotification(notificationIntent,
								mNotificationsDownloaded.size());
					}
				}
			}
			// Both report paths end here; flagging the stop as planned keeps onDestroy from
			// restarting the service.
			mControlledShutdown = true;
			stopSelf();
		}

		private void deleteExpiredNotifications() {
			Cursor cursor = null;

			String[] projection = new String[] {
					NotificationsContract.Notifications._ID,
					"end_date" };

			try {
				// Selects rows whose end_date is before the current time in milliseconds; each is
				// then deleted through its own id URI.
				cursor = getContentResolver().query(
						NotificationsContract.Notifications.CONTENT_URI,
						projection,
						"end_date < ?",
						new String[] { String.valueOf(System
								.currentTimeMillis()) }, null);
				if (cursor != null) {

					if (cursor.getCount() > 0)
						Debug.Log("Eliminar notificaciones caducadas...");

					while (cursor.moveToNext()) {
						long deleteId = cursor.getLong(cursor
								.getColumnIndex(NotificationsContract.Notifications._ID));
						Uri uri = ContentUris.withAppendedId(
								NotificationsContract.Notifications.CONTENT_URI,
								deleteId);

						if (getContentResolver().delete(uri, null, null) > 0)
							Debug.Log("Eliminada la notificacion con id "
									+ deleteId);
					}
				}

			} catch (Exception ex) {
				Debug.Log("Se ha producido una excepcion intentando eliminar las notificaciones caducadas");
				Debug.LogError(ex);
			} finally {
				// The cursor is closed even when the query or a delete threw.
				if (cursor != null)
					cursor.close();
			}
		}

		private void createStatusBarNotification(Intent notificationIntent,
				int numberNotifications) {

			// nextInt(Integer.MAX_VALUE) gives 0 to MAX_VALUE-1, so adding 1 yields 1 to
			// MAX_VALUE; as the request code it gives each call its own PendingIntent, leaving the
			// extras of earlier ones untouched.
			int idStatusBarNotification = new Random()
					.nextInt(Integer.MAX_VALUE) + 1;

			int icon = R.drawable.ic_launcher;
			// The plural resource picks its form by the count and also formats the count into the
			// text.
			String tickerText = getResources().getQuantityString(
					R.plurals.ticker_new_update, numberNotifications,
					numberNotifications);
			long when = System.currentTimeMillis();

			PendingIntent contentIntent = PendingIntent.getActivity(mContext,
					idStatusBarNotification, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			android.app.Notification notif = new android.app.Notification(icon,
					getResources().getString(R.string.app_name) + ": "
							+ tickerText, when);
			notif.flags |= android.app.Notification.FLAG_AUTO_CANCEL;
			// Lights are always set; sound and vibration are added below when their preferences,
			// both true by default, allow it.
			notif.defaults = android.app.Notification.DEFAULT_LIGHTS;

			if (mPreferences.getBoolean(
					"issue_sound",
					true)) {
				notif.defaults |= android.app.Notification.DEFAULT_SOUND;
			}

			if (mPreferences.getBoolean(
					"issue_vibration",
					true)) {
				notif.defaults |= android.app.Notification.DEFAULT_VIBRATE;
			}

			notif.setLatestEventInfo(mContext,
					getResources().getString(R.string.app_name), tickerText,
					contentIntent);
			// number shows the batch size; the fixed notify id 0 below makes each new notification
			// replace the previous status bar entry.
			notif.number = numberNotifications;

			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
					.notify(0, notif);
		}

		/**
		 * Stored as a string because onPreExecute reads it with getString; commit writes before
		 * the task continues.
		 */
		private void updateLastVersionCode(int newLastVersionCode) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putString("last_version_code",
					String.valueOf(newLastVersionCode));
			editor.commit();

			Debug.Log("Nuevo last_version_code registrado: "
					+ newLastVersionCode);
		}

		private HttpResponse requestUpdateToServer() {

			Utils.disableConnectionReuseIfNecessary();

			HttpGet getRequest = new HttpGet(uriSyncService.toString());

			HttpParams httpParameters = new BasicHttpParams();
			// 5000 ms each for connecting and for waiting on data from the socket.
			int timeoutConnection = 5000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			int timeoutSocket = 5000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			HttpClient httpClient = new DefaultHttpClient(httpParameters);

			HttpResponse response = null;

			try {

				// Any exception, timeouts included, aborts the request and returns null, which
				// doInBackground reports as INFO_NOT_AVAILABLE.
				response = httpClient.execute(getRequest);

			} catch (Exception ex) {
				getRequest.abort();
				Debug.LogError(ex);
			}
			return response;
		}

		/**
		 * readLine drops line breaks, so a multi-line body is joined without separators, read with
		 * the platform default charset. An IOException returns null; the stream is closed in every
		 * case.
		 */
		private String convertStreamToString(InputStream is) {

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is));

			StringBuilder sb = new StringBuilder();

			try {
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}

			} catch (IOException e) {
				Debug.LogError(e);
				sb = null;
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					Debug.LogError(e);
				}
			}
			return sb != null ? sb.toString() : null;
		}

		/**
		 * Returns one Notification per element of the top-level notifications array; invalid JSON
		 * or a missing array returns null.
		 */
		public List<Notification> getNoticationsFromJson(String jsonContent) {
			List<Notification> notifications = new ArrayList<Notification>();

			try {
				// Renombrar la clave "id" a "_id" antes de parsear con Gson
				jsonContent = jsonContent.replace("\"id\":", "\"_id\":");

				// The key rename above is a plain text replace over the whole body, so it also
				// changes nested objects and any string value containing that sequence.
				JSONObject jsonObject = new JSONObject(jsonContent);
				JSONArray jsonArray = jsonObject.getJSONArray("notifications");

				Gson jsonParser = new Gson();

				// An empty array gives an empty list, which doInBackground reports as NO_UPDATES.
				for (int i = 0; i < jsonArray.length(); i++) {

					// getString gives the element's JSON text, which Gson maps onto the
					// Notification fields.
					Notification notification = jsonParser.fromJson(
							jsonArray.getString(i), Notification.class);

					notifications.add(notification);
				}

			} catch (JSONException ex) {
				Debug.LogError(ex);
				notifications = null;
			}

			return notifications;
		}
	}
}
