package com.welnetix.jesusbotaro.imageutilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.LruCache;

import com.welnetix.jesusbotaro.components.AppGlobals;
import com.welnetix.jesusbotaro.util.Utils;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * The app-wide image cache: decoded bitmaps in memory, downloaded files on external storage
 * (memory alone without it).
 */
public class ImageCache {
	private final LruCache<String, Bitmap> mMemoryCache;
	private final File mDiskCacheDir;

	private ImageCache(File diskCacheDir) {
		mDiskCacheDir = diskCacheDir;
		// An eighth of the heap, in bytes
		mMemoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	/**
	 * Returns the cache held by AppGlobals, creating it on the first call with its files under
	 * .Sampleapp/name on external storage.
	 */
	public static synchronized ImageCache findOrCreateCache(Context context, String name) {
		AppGlobals globals = (AppGlobals) context.getApplicationContext();
		if (globals.getImageCache() == null) {
			File dir = null;
			if (Utils.isExternalStorageAvailable(true)) {
				dir = new File(new File(Environment.getExternalStorageDirectory(), ".Sampleapp"), name);
			}
			globals.setImageCache(new ImageCache(dir));
		}
		return globals.getImageCache();
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	public void addBitmapToCache(String key, Bitmap bitmap) {
		mMemoryCache.put(key, bitmap);
	}

	/**
	 * The file kept for the address, named by its MD5, or null without a disk cache. Creates the
	 * folder again, since it may have been deleted meanwhile.
	 */
	public File getDiskCacheFile(String key) {
		if (mDiskCacheDir == null) {
			return null;
		}
		mDiskCacheDir.mkdirs();
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			return new File(mDiskCacheDir, String.format("%032x", new BigInteger(1, digest)));
		} catch (Exception e) { // MD5 and UTF-8 always exist
			throw new RuntimeException(e);
		}
	}
}
