package com.welnetix.jesusbotaro.imageutilities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads bitmaps into ImageViews off the main thread. Memory cache hits are set at once; otherwise
 * the view shows the loading image until the task sets the bitmap, faded in if asked.
 */
public abstract class ImageWorker {
	private static final int FADE_IN_TIME = 200;

	private final Resources mResources;
	protected ImageCache mImageCache;
	private ImageWorkerAdapter mImageWorkerAdapter;
	private int mLoadingImageId;
	private boolean mFadeInBitmap = true;
	private volatile boolean mExitTasksEarly = false;

	protected ImageWorker(Context context) {
		mResources = context.getResources();
	}

	/**
	 * data is a position of the adapter when one is set, otherwise the image's address.
	 */
	public void loadImage(Object data, ImageView imageView) {
		if (mImageWorkerAdapter != null) {
			data = mImageWorkerAdapter.getItem((Integer) data);
		}
		Bitmap bitmap = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(String.valueOf(data));
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else if (cancelPotentialWork(data, imageView)) {
			BitmapWorkerTask task = new BitmapWorkerTask(data, imageView);
			imageView.setImageDrawable(new AsyncDrawable(getLoadingDrawable(), task));
			task.execute();
		}
	}

	public void setLoadingImage(int resId) {
		mLoadingImageId = resId;
	}

	public void setImageCache(ImageCache cacheCallback) {
		mImageCache = cacheCallback;
	}

	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	/** While true, pending tasks give up without loading. */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
	}

	public void setAdapter(ImageWorkerAdapter adapter) {
		mImageWorkerAdapter = adapter;
	}

	public ImageWorkerAdapter getAdapter() {
		return mImageWorkerAdapter;
	}

	/** Runs on a background thread; null leaves the loading image. */
	protected abstract Bitmap processBitmap(Object data);

	public static void cancelWork(ImageView imageView) {
		BitmapWorkerTask task = getBitmapWorkerTask(imageView);
		if (task != null) {
			task.cancel(true);
		}
	}

	/**
	 * Cancels the view's task for other data; false if the same data is already loading.
	 */
	private static boolean cancelPotentialWork(Object data, ImageView imageView) {
		BitmapWorkerTask task = getBitmapWorkerTask(imageView);
		if (task != null) {
			if (task.data.equals(data) && task.getStatus() != AsyncTask.Status.FINISHED) {
				return false;
			}
			task.cancel(true);
		}
		return true;
	}

	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null && imageView.getDrawable() instanceof AsyncDrawable) {
			return ((AsyncDrawable) imageView.getDrawable()).taskReference.get();
		}
		return null;
	}

	private Drawable getLoadingDrawable() {
		return mLoadingImageId == 0 ? new ColorDrawable(Color.TRANSPARENT) : mResources.getDrawable(mLoadingImageId);
	}

	private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
		Drawable drawable = new BitmapDrawable(mResources, bitmap);
		if (mFadeInBitmap) {
			TransitionDrawable transition = new TransitionDrawable(new Drawable[] { getLoadingDrawable(), drawable });
			imageView.setImageDrawable(transition);
			transition.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageDrawable(drawable);
		}
	}

	private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
		private final Object data;
		private final WeakReference<ImageView> imageViewReference;

		BitmapWorkerTask(Object data, ImageView imageView) {
			this.data = data;
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			if (mExitTasksEarly || isCancelled() || getAttachedImageView() == null) {
				return null;
			}
			Bitmap bitmap = processBitmap(data);
			if (bitmap != null && mImageCache != null) {
				mImageCache.addBitmapToCache(String.valueOf(data), bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView imageView = getAttachedImageView();
			if (bitmap != null && imageView != null) {
				setImageBitmap(imageView, bitmap);
			}
		}

		/** The view, while this task is still its work. */
		private ImageView getAttachedImageView() {
			ImageView imageView = imageViewReference.get();
			return getBitmapWorkerTask(imageView) == this ? imageView : null;
		}
	}

	/** Shows the loading image and keeps the view's task reachable. */
	private static class AsyncDrawable extends LayerDrawable {
		private final WeakReference<BitmapWorkerTask> taskReference;

		AsyncDrawable(Drawable loading, BitmapWorkerTask task) {
			super(new Drawable[] { loading });
			taskReference = new WeakReference<BitmapWorkerTask>(task);
		}
	}

	/** Gives the data of each position for loadImage. */
	public interface ImageWorkerAdapter {
		Object getItem(int num);

		int getSize();
	}
}
