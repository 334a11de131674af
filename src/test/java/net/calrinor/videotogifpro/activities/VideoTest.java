/*
 * Tests making a GIF from a video through MainActivity. Before each test it records a 2 s clip
 * with JavaCV and sets size 2 at 10 fps. pick hands the clip back as the video chooser's result,
 * and preview waits for the start or end image. waitForGif waits until the finished GIF is passed
 * to a started activity, then the GIF is read with GifDecoder. red tells the red half of the clip
 * from the blue half by the middle pixel.
 */
package net.calrinor.videotogifpro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.madgag.gif.fmsware.GifDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;

import net.calrinor.videotogifpro.R;
import net.calrinor.videotogifpro.manager.SettingsManager;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class VideoTest extends AppTestBase {

	private File video;
	private SettingsManager settings;

	/** A 2 s 64x48 video at 10 fps: ten red frames, then ten blue ones. */
	@Before
	public void makeVideo() throws Exception {
		video = new File(storage, "clip.mp4");
		FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(video, 64, 48);
		recorder.setFormat("mp4");
		recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
		recorder.setFrameRate(10);
		// Gop size 1 makes every frame a key frame, so each one decodes on its own, without
		// earlier frames.
		recorder.setGopSize(1);
		recorder.setVideoQuality(1);
		recorder.start();
		for (int i = 0; i < 20; i++) {
			Frame frame = new Frame(64, 48, Frame.DEPTH_UBYTE, 3);
			ByteBuffer pixels = (ByteBuffer) frame.image[0];
			for (int p = 0; p < 64 * 48; p++) {
				// A three-channel byte frame is taken by the recorder as BGR, so byte 0 is blue
				// and byte 2 is red. Frames 0 to 9 get red 255, frames 10 to 19 blue 255.
				pixels.put(p * 3, (byte) (i < 10 ? 0 : 255)).put(p * 3 + 2, (byte) (i < 10 ? 255 : 0));
			}
			recorder.record(frame);
		}
		recorder.stop();
		recorder.release();
		settings = app().getSettingsManager();
		// Size 2 halves the 64x48 clip to 32x24.
		settings.setSize(2);
		settings.setFps(10);
	}

	/** Picks the file as the video chooser would hand it back. */
	private static void pick(MainActivity activity, File file) {
		activity.findViewById(R.id.btn_load_video).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The chooser start is also queued as a plain started activity. Taking it off here means
		// waitForGif's peek sees only the later hand-off of the GIF.
		shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
		assertEquals("video/*", chooser.getType());
		// Delivers RESULT_OK with the file's URI, as the chooser would return it.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		idle();
	}

	private static Bitmap preview(MainActivity activity, int id) {
		ImageView view = (ImageView) activity.findViewById(id);
		waitFor(() -> view.getDrawable() != null);
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	private static String info(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.tv_gif_info)).getText().toString();
	}

	/** Waits until the finished GIF is handed on, to the gallery's viewer or to GalleryActivity. */
	private File waitForGif(MainActivity activity) {
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		File[] gifs = new File(new File(storage, Environment.DIRECTORY_PICTURES), "VideoToGif").listFiles();
		assertEquals(1, gifs.length);
		return gifs[0];
	}

	private static GifDecoder read(File gif) throws Exception {
		GifDecoder decoder = new GifDecoder();
		assertEquals(GifDecoder.STATUS_OK, decoder.read(new FileInputStream(gif)));
		return decoder;
	}

	/** True when frame n of the GIF is mostly red (else mostly blue). */
	private static boolean red(GifDecoder decoder, int n) {
		int rgb = decoder.getFrame(n).getRGB(decoder.getFrame(n).getWidth() / 2, decoder.getFrame(n).getHeight() / 2);
		// Red means the red channel is above 200 and the blue one below 60; anything else counts
		// as blue here.
		return (rgb >> 16 & 0xff) > 200 && (rgb & 0xff) < 60;
	}

	private static boolean red(Bitmap bitmap) {
		int color = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		return (color >> 16 & 0xff) > 200 && (color & 0xff) < 60;
	}

	@Test
	public void makesAGifOfTheWholeVideoAndShowsItInTheGallery() throws Exception {
		MainActivity activity = start(MainActivity.class).get();
		pick(activity, video);
		Bitmap start = preview(activity, R.id.iv_start), end = preview(activity, R.id.iv_end);
		assertEquals(64, start.getWidth());
		assertTrue(red(start));
		assertFalse(red(end));
		// The end bar's range is the clip length in ms, and 2 s at 10 fps gives the 20 frames in
		// the info.
		assertEquals(2000, ((SeekBar) activity.findViewById(R.id.sb_end)).getMax());
		assertEquals(activity.getString(R.string.gif_info, "32x24", 20), info(activity));

		activity.findViewById(R.id.btn_create).performClick();
		File gif = waitForGif(activity);
		GifDecoder decoder = read(gif);
		assertEquals(20, decoder.getFrameCount());
		assertEquals(32, decoder.getFrame(0).getWidth());
		assertEquals(24, decoder.getFrame(0).getHeight());
		// Frames 0 to 9 come from the red first second and 10 to 19 from the blue second.
		assertTrue(red(decoder, 0) && red(decoder, 9));
		assertFalse(red(decoder, 10) || red(decoder, 19));

		assertEquals(gif.getAbsolutePath(), shadowOf(activity).getNextStartedActivity().getStringExtra("extra_image_pos"));
		assertTrue(activity.isGalleryMode());
	}

	@Test
	public void makesAReversedLoopBackGifOfAStretchTurnedAQuarter() throws Exception {
		settings.setReverse(true);
		settings.setLoopBack(true);
		MainActivity activity = start(MainActivity.class).get();
		pick(activity, video);
		preview(activity, R.id.iv_end);
		for (int id : new int[] { R.id.sb_start, R.id.sb_end }) {
			SeekBar bar = (SeekBar) activity.findViewById(id);
			bar.setProgress(id == R.id.sb_start ? 500 : 1500);
			// setProgress alone does not apply the trim; the test also calls onStopTrackingTouch,
			// as the end of a drag would.
			shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		}
		activity.findViewById(R.id.btn_rotate).performClick();
		idle();
		assertEquals(90, settings.getAngle());
		// A quarter turn swaps the sides: the 64x48 preview is now 48 wide, and the GIF size reads
		// 24x32.
		assertEquals(48, preview(activity, R.id.iv_start).getWidth());
		assertEquals(activity.getString(R.string.gif_info, "24x32", 19), info(activity));

		activity.findViewById(R.id.btn_create).performClick();
		GifDecoder decoder = read(waitForGif(activity));
		// 1500 down to 600 ms, then back up without the turning frame.
		assertEquals(19, decoder.getFrameCount());
		assertEquals(24, decoder.getFrame(0).getWidth());
		assertEquals(32, decoder.getFrame(0).getHeight());
		// Frames 0 to 9 run from 1500 down to 600 ms, so frame 9 lies in the red first second
		// while the first and last frames, both at 1500 ms, are blue.
		assertFalse(red(decoder, 0) || red(decoder, 18));
		assertTrue(red(decoder, 9));
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeSettingsUpdateTheInfoAndTheGifOpensInGalleryActivity() throws Exception {
		MainActivity activity = start(MainActivity.class).get();
		pick(activity, video);
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		idle();
		// In landscape the size label shows the output pixels of the loaded video, 32x24 at size
		// 2, and auto size changes it to the full 64x48.
		assertEquals("32x24 ", ((TextView) activity.findViewById(R.id.tv_size_count)).getText().toString());
		activity.findViewById(R.id.cb_auto).performClick();
		assertEquals("64x48 ", ((TextView) activity.findViewById(R.id.tv_size_count)).getText().toString());
		SeekBar fps = (SeekBar) activity.findViewById(R.id.sb_framerate);
		fps.setProgress(5);
		// The info still shows 20 frames while the menu is open. Back closes it, and the info then
		// reads 10: 2 s at 5 fps.
		assertEquals(activity.getString(R.string.gif_info, "64x48", 20), info(activity));
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.gif_info, "64x48", 10), info(activity));

		activity.findViewById(R.id.btn_create).performClick();
		File gif = waitForGif(activity);
		assertEquals(10, read(gif).getFrameCount());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());

		// GalleryActivity is built in portrait with the intent the landscape screen sent. Its grid
		// must list only the new GIF.
		RuntimeEnvironment.setQualifiers("port");
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
		GridView grid = (GridView) gallery.findViewById(R.id.gridview);
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
		assertEquals(gif, grid.getAdapter().getItem(0));
	}

	@Test
	public void aFileThatIsNoVideoGivesTheErrorToast() throws Exception {
		MainActivity activity = start(MainActivity.class).get();
		File text = new File(storage, "notes.txt");
		java.nio.file.Files.write(text.toPath(), "not a video".getBytes());
		pick(activity, text);
		assertEquals(activity.getString(R.string.error_on_load_video_frame_or_video_unsupported),
				ShadowToast.getTextOfLatestToast());
		// A failed load leaves the info empty, and the create button then starts nothing.
		assertEquals("", info(activity));
		activity.findViewById(R.id.btn_create).performClick();
		idle();
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}
}
