package net.calrinor.videotogifpro.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.LruCache;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Memory and disk cache of decoded bitmaps. The memory part lives in a retained fragment, so it
 * survives a configuration change; the disk part keeps PNG copies in the cache folder that
 * ImageCacheParams names, opened on first use.
 */
public class ImageCache {
	private static final String TAG = "ImageCache";
	private static final long DISK_CACHE_SIZE = 10 * 1024 * 1024;

	private final LruCache<String, Bitmap> memoryCache;
	private final File diskCacheDir;
	private DiskLruCache diskCache;

	public static class ImageCacheParams {
		private final File diskCacheDir;
		private int memCacheSizeKb = 5 * 1024;

		public ImageCacheParams(Context context, String diskCacheDirectoryName) {
			diskCacheDir = new File(context.getCacheDir(), diskCacheDirectoryName);
		}

		/** The memory cache gets this share (0 to 1) of the memory the app may use. */
		public void setMemCacheSizePercent(float percent) {
			memCacheSizeKb = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}

	private ImageCache(ImageCacheParams params) {
		diskCacheDir = params.diskCacheDir;
		memoryCache = new LruCache<String, Bitmap>(params.memCacheSizeKb) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
	}

	/** The cache kept by the retained fragment of this fragment manager, made on the first call. */
	public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams params) {
		RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
		if (retainFragment == null) {
			retainFragment = new RetainFragment();
			fragmentManager.beginTransaction().add(retainFragment, TAG).commitAllowingStateLoss();
		}
		if (retainFragment.imageCache == null) {
			retainFragment.imageCache = new ImageCache(params);
		}
		return retainFragment.imageCache;
	}

	public Bitmap getBitmapFromMemCache(String data) {
		return memoryCache.get(data);
	}

	/** Reads the bitmap from disk, off the main thread; null when it is not there. */
	public synchronized Bitmap getBitmapFromDiskCache(String data) {
		try {
			DiskLruCache.Snapshot snapshot = openDiskCache().get(hashKeyForDisk(data));
			if (snapshot != null) {
				try (InputStream in = snapshot.getInputStream(0)) {
					return BitmapFactory.decodeStream(in);
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "getBitmapFromDiskCache", e);
		}
		return null;
	}

	public synchronized void addBitmapToCache(String data, Bitmap bitmap) {
		memoryCache.put(data, bitmap);
		try {
			DiskLruCache.Editor editor = openDiskCache().edit(hashKeyForDisk(data));
			if (editor != null) {
				try (OutputStream out = editor.newOutputStream(0)) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				editor.commit();
			}
		} catch (IOException e) {
			Log.e(TAG, "addBitmapToCache", e);
		}
	}

	public synchronized void flush() {
		if (diskCache != null) {
			try {
				diskCache.flush();
			} catch (IOException e) {
				Log.e(TAG, "flush", e);
			}
		}
	}

	/** Closes the disk cache; the next read or write opens it again. */
	public synchronized void close() {
		if (diskCache != null) {
			try {
				diskCache.close();
			} catch (IOException e) {
				Log.e(TAG, "close", e);
			}
			diskCache = null;
		}
	}

	private DiskLruCache openDiskCache() throws IOException {
		if (diskCache == null) {
			diskCache = DiskLruCache.open(diskCacheDir, 1, 1, DISK_CACHE_SIZE);
		}
		return diskCache;
	}

	/** Disk cache keys allow only [a-z0-9_-], so the path goes in as its MD5 in hex. */
	private static String hashKeyForDisk(String data) {
		try {
			StringBuilder key = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data.getBytes())) {
				key.append(String.format("%02x", b));
			}
			return key.toString();
		} catch (NoSuchAlgorithmException e) {
			return String.valueOf(data.hashCode()).replace('-', '_');
		}
	}

	public static class RetainFragment extends Fragment {
		private ImageCache imageCache;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}
	}
}
