/*
 * Gives the Robolectric app tests a shared base. Before each test it marks external storage as
 * mounted, and it offers helpers to reach the application, start an activity, poll a condition and
 * write one-colour pictures. Background work is driven by idling the main looper with short sleeps
 * in between, so results that other threads post back get run. start idles after setup, so a test
 * sees the first load already applied.
 */
package net.calrinor.videotogifpro.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import net.calrinor.videotogifpro.VideoToGif;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** Helpers of the app tests: mounted storage, image files, and waiting for background work. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Set by mountStorage before each test; subclasses build their folders under it.
	 */
	protected File storage;

	@Before
	public void mountStorage() {
		// The mounted state is set first, so code that checks it treats storage as usable; mkdirs
		// makes the directory exist before tests write into it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
	}

	protected static VideoToGif app() {
		return (VideoToGif) RuntimeEnvironment.getApplication();
	}

	protected static <T extends MainActivity> ActivityController<T> start(Class<T> type) {
		// setup() drives the activity through create, start and resume, and idle then runs the
		// work those callbacks posted.
		ActivityController<T> controller = Robolectric.buildActivity(type).setup();
		idle();
		return controller;
	}

	/** Runs the main looper until the condition holds, letting background tasks finish. */
	protected static void waitFor(BooleanSupplier condition) {
		// The deadline is 30 s. Each round idles, checks, then sleeps 10 ms, so a condition that
		// already holds returns after one idle. A condition that never holds fails with "timed
		// out".
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets the background work that is already queued finish. */
	protected static void idle() {
		// Ten rounds of idle plus a 20 ms sleep give background threads about 200 ms to post
		// results. The last idle runs whatever was posted during the final sleep.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Writes a width x height picture of one colour, modified at the given time. */
	protected static File picture(File dir, String name, int width, int height, int color, long modified) throws Exception {
		dir.mkdirs();
		File file = new File(dir, name);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Only a .jpg name gets JPEG at quality 100; every other name, b.gif and d.bmp
			// included, gets PNG data.
			bitmap.compress(name.endsWith(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
		}
		// Set after the write, because writing the file updates its time.
		file.setLastModified(modified);
		return file;
	}

	protected static Fragment fragment(MainActivity activity, String tag) {
		return activity.getSupportFragmentManager().findFragmentByTag(tag);
	}
}
