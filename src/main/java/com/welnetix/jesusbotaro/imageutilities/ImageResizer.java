package com.welnetix.jesusbotaro.imageutilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes images sampled down so both sides stay at least the image size.
 */
public abstract class ImageResizer extends ImageWorker {
	protected int mImageSize;

	public ImageResizer(Context context, int imageSize) {
		super(context);
		mImageSize = imageSize;
	}

	/** Decodes the file, or data when fileName is null. */
	protected Bitmap decodeSampledBitmap(String fileName, byte[] data) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decode(fileName, data, options);
		// Largest power of two that keeps both sides at least mImageSize
		options.inSampleSize = 1;
		while (options.outWidth / (options.inSampleSize * 2) >= mImageSize
				&& options.outHeight / (options.inSampleSize * 2) >= mImageSize) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return decode(fileName, data, options);
	}

	private static Bitmap decode(String fileName, byte[] data, BitmapFactory.Options options) {
		return fileName != null ? BitmapFactory.decodeFile(fileName, options)
				: BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}
