/*
 * Removes the hidden image folder on external storage, then runs a throwaway query against the
 * notifications provider, then moves the next content sync to one minute from now. Each step runs
 * on the IntentService worker thread, once per start.
 */
package com.welnetix.jesusbotaro.components;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

import com.welnetix.jesusbotaro.components.provider.NotificationsContract;
import com.welnetix.jesusbotaro.util.Debug;
import com.welnetix.jesusbotaro.util.Utils;

import java.io.File;

public class UpdateProcessorService extends IntentService {

	/**
	 * Set at the start of each onHandleIntent, before the helpers that read it.
	 */
	private Context mContext;
	
	public UpdateProcessorService() {
		super("UpdateProcessorService");
		Debug.Log("Iniciando UpdateProcessorService...");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		mContext = getApplicationContext();

		/* Eliminar el directorio de imagenes */
		deleteImageFolder();
		
		/* Verificar la actualizacion de la base de datos */
		verifyDatabaseUpdate();
		
		/* Programo la proxima actualizacion*/
		ContentSyncService.scheduledContentSync(mContext, 1);		
	}	
	
	private void deleteImageFolder() {
		
		if (Utils.isExternalStorageAvailable(true)) {
			
			File storageDirectory = Environment.getExternalStorageDirectory();
		    File downloadDirectory = new File(storageDirectory, ".Sampleapp");
		    
			if (downloadDirectory.exists()) {
				// exec launches rm -r as a separate process without waiting for it, so the log
				// line below marks the launch, not the finished deletion.
				String deleteCmd = "rm -r " + downloadDirectory.getPath();
				Runtime runtime = Runtime.getRuntime();
				
				try {
					runtime.exec(deleteCmd);
					Debug.Log("Directorio de imagenes eliminado");
				} catch (Exception ex) {
					Debug.LogError(ex);
				}
			}
		}
	}
	
	private void verifyDatabaseUpdate() {
		
		// Only the query is needed; the cursor is closed unread.
		Cursor cursor = mContext.getContentResolver().query(NotificationsContract.Notifications.CONTENT_URI,
				new String[]{NotificationsContract.Notifications._ID}, null, null, null);
		if (cursor != null)
			cursor.close();
	}
}
