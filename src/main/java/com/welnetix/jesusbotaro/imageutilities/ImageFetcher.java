/*
 * Loads the image at the address given as data, reusing the disk cache file when it exists.
 * Otherwise it streams the HTTP response into that file, or into a byte array when the cache has
 * no disk folder, and decodes the result sampled to the image size. Any IOException removes the
 * partial file and returns null.
 */
package com.welnetix.jesusbotaro.imageutilities;

import android.content.Context;
import android.graphics.Bitmap;

import com.welnetix.jesusbotaro.util.Debug;
import com.welnetix.jesusbotaro.util.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads images over HTTP into the disk cache (into memory without one), then decodes them.
 */
public class ImageFetcher extends ImageResizer {

	public ImageFetcher(Context context, int imageSize) {
		super(context, imageSize);
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		String address = String.valueOf(data);
		// Null when there is no cache or no disk folder, which selects the in-memory path below.
		File file = mImageCache == null ? null : mImageCache.getDiskCacheFile(address);
		if (file != null && file.exists()) {
			return decodeSampledBitmap(file.getPath(), null);
		}
		HttpURLConnection connection = null;
		OutputStream out = null;
		try {
			Utils.disableConnectionReuseIfNecessary();
			connection = (HttpURLConnection) new URL(address).openConnection();
			InputStream in = new BufferedInputStream(connection.getInputStream());
			out = file != null ? new FileOutputStream(file) : new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) != -1;) {
				out.write(buffer, 0, count);
			}
			// Closed here so that a failure to flush the file is caught and the file deleted; the
			// close in finally then has nothing left to do.
			out.close();
		} catch (IOException e) {
			Debug.LogError(e);
			if (file != null) {
				file.delete(); // no half file in the cache
			}
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
		// When file is null, out was the ByteArrayOutputStream, so the cast holds.
		return file != null ? decodeSampledBitmap(file.getPath(), null)
				: decodeSampledBitmap(null, ((ByteArrayOutputStream) out).toByteArray());
	}
}
