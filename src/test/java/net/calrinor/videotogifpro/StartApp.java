/*
 * A Robolectric test that starts MainActivity, runs its main looper for a while, then draws the
 * window's decor view into a bitmap and writes it as a PNG. The two tests differ only in
 * orientation qualifier and file name.
 */
package net.calrinor.videotogifpro;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import net.calrinor.videotogifpro.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app as Robolectric hosts it and saves each window as target/portrait.png and
 * target/landscape.png. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	@Config(qualifiers = "port")
	public void portrait() throws Exception {
		start("target/portrait.png");
	}

	@Test
	@Config(qualifiers = "land")
	public void landscape() throws Exception {
		start("target/landscape.png");
	}

	private void start(String png) throws Exception {
		// External storage is set to mounted before the activity starts, so code that checks the
		// storage state finds it available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Twenty rounds of idling the main looper with 50 ms pauses, about a second, let
		// background work post its results before the drawing.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		View window = activity.getWindow().getDecorView();
		// The bitmap takes the laid-out window's size; the NATIVE graphics mode lets drawing
		// produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + png);
	}
}
