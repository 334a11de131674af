package net.calrinor.videotogifpro.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads bitmaps into ImageViews off the main thread. While a bitmap loads, the view shows the
 * loading image; the cache, when one is added, is asked first and keeps each result.
 */
public abstract class ImageWorker {

	public interface ImageWorkerCallback {
		void onImageLoaded();
	}

	private final Object pauseWorkLock = new Object();
	protected final Resources mResources;
	private ImageCache mImageCache;
	private Bitmap mLoadingBitmap;
	private boolean mPauseWork = false;
	private boolean mExitTasksEarly = false;

	protected ImageWorker(Context context) {
		mResources = context.getResources();
	}

	/** Subclasses decode the bitmap for data here, on the worker thread. */
	protected abstract Bitmap processBitmap(Object data);

	/**
	 * Shows the bitmap for data in imageView, from the memory cache at once or else from a
	 * background task; the callback, if any, is told once the bitmap is shown.
	 */
	public void loadImage(Object data, ImageView imageView, ImageWorkerCallback callback) {
		if (data == null) {
			return;
		}
		Bitmap bitmap = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(String.valueOf(data));
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			if (callback != null) {
				callback.onImageLoaded();
			}
		} else if (cancelPotentialWork(data, imageView)) {
			BitmapWorkerTask task = new BitmapWorkerTask(data, imageView, callback);
			imageView.setImageDrawable(new AsyncDrawable(mResources, mLoadingBitmap, task));
			task.execute();
		}
	}

	public void setLoadingImage(int resId) {
		mLoadingBitmap = BitmapFactory.decodeResource(mResources, resId);
	}

	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
	}

	/** While true, waiting tasks hold off decoding, for example while the grid flings. */
	public void setPauseWork(boolean pauseWork) {
		synchronized (pauseWorkLock) {
			mPauseWork = pauseWork;
			if (!mPauseWork) {
				pauseWorkLock.notifyAll();
			}
		}
	}

	/** While true, tasks still running drop their result instead of showing it. */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
		setPauseWork(false);
	}

	public void flushCache() {
		if (mImageCache != null) {
			mImageCache.flush();
		}
	}

	public void closeCache() {
		if (mImageCache != null) {
			mImageCache.close();
		}
	}

	/** Cancels the load running for this view, if any. */
	public static void cancelWork(ImageView imageView) {
		BitmapWorkerTask task = getBitmapWorkerTask(imageView);
		if (task != null) {
			task.cancel(true);
		}
	}

	/** False when the view already loads this data; otherwise cancels its other load. */
	private static boolean cancelPotentialWork(Object data, ImageView imageView) {
		BitmapWorkerTask task = getBitmapWorkerTask(imageView);
		if (task != null) {
			if (data.equals(task.data)) {
				return false;
			}
			task.cancel(true);
		}
		return true;
	}

	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				return ((AsyncDrawable) drawable).taskReference.get();
			}
		}
		return null;
	}

	private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
		private final Object data;
		private final WeakReference<ImageView> imageViewReference;
		private final ImageWorkerCallback callback;

		BitmapWorkerTask(Object data, ImageView imageView, ImageWorkerCallback callback) {
			this.data = data;
			this.imageViewReference = new WeakReference<ImageView>(imageView);
			this.callback = callback;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			String key = String.valueOf(data);
			synchronized (pauseWorkLock) {
				while (mPauseWork && !isCancelled()) {
					try {
						pauseWorkLock.wait();
					} catch (InterruptedException e) {
						return null;
					}
				}
			}
			if (isCancelled() || getAttachedImageView() == null || mExitTasksEarly) {
				return null;
			}
			Bitmap bitmap = mImageCache == null ? null : mImageCache.getBitmapFromDiskCache(key);
			if (bitmap == null) {
				bitmap = processBitmap(data);
				if (bitmap != null && mImageCache != null) {
					mImageCache.addBitmapToCache(key, bitmap);
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView imageView = getAttachedImageView();
			if (bitmap != null && imageView != null && !isCancelled() && !mExitTasksEarly) {
				imageView.setImageBitmap(bitmap);
				if (callback != null) {
					callback.onImageLoaded();
				}
			}
		}

		@Override
		protected void onCancelled() {
			synchronized (pauseWorkLock) {
				pauseWorkLock.notifyAll();
			}
		}

		/** The view, while it still waits for this task and no other. */
		private ImageView getAttachedImageView() {
			ImageView imageView = imageViewReference.get();
			return getBitmapWorkerTask(imageView) == this ? imageView : null;
		}
	}

	/** The loading image, holding on to the task that loads the real one. */
	private static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<BitmapWorkerTask> taskReference;

		AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask task) {
			super(res, bitmap);
			taskReference = new WeakReference<BitmapWorkerTask>(task);
		}
	}
}
