/*
 * Builds a folder of two PNGs and a three-frame GIF, opens the gallery on it, taps or long-presses
 * one entry by file name, and starts the detail viewer from the intent the gallery emits. The
 * tests then check the GIF's details text, its frames drawn in turn, the delay used for each
 * frame, the share intent, that the animation thread ends with the viewer, and paging from a
 * picture to its neighbour. Each test calls openViewer first, since it sets viewerController.
 */
package net.calrinor.videotogifpro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.Date;

import net.calrinor.videotogifpro.R;
import net.calrinor.videotogifpro.utils.AnimatedGifEncoder;
import net.calrinor.videotogifpro.utils.GifDecode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

public class ViewerTest extends AppTestBase {

	/**
	 * Parallel to GIF_DELAYS: frame i is filled with GIF_COLOURS[i] and shown for GIF_DELAYS[i]
	 * ms, so tests index both with the same counter.
	 */
	private static final int[] GIF_COLOURS = { Color.RED, Color.GREEN, Color.BLUE };
	private static final int[] GIF_DELAYS = { 100, 100, 1000 };

	/**
	 * Set by openViewer; stopsRedrawingWhenTheViewerCloses drives its lifecycle to destroy.
	 */
	private ActivityController<ImageDetailsActivity> viewerController;

	/** Opens the gallery at a folder holding a.png, b.gif (40x30, GIF_COLOURS shown for GIF_DELAYS ms) and c.png, and presses on name. */
	private ImageDetailsActivity openViewer(String name, boolean longPress) throws Exception {
		File album = new File(storage, "album");
		picture(album, "a.png", 60, 20, Color.GREEN, 1000);
		AnimatedGifEncoder encoder = new AnimatedGifEncoder();
		encoder.start(new FileOutputStream(new File(album, "b.gif")));
		for (int i = 0; i < GIF_COLOURS.length; i++) {
			Bitmap frame = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
			frame.eraseColor(GIF_COLOURS[i]);
			encoder.setDelay(GIF_DELAYS[i]);
			encoder.addFrame(frame);
		}
		encoder.finish();
		// The tap test expects b.gif at pager item 1, the middle of the three pages.
		new File(album, "b.gif").setLastModified(2000);
		picture(album, "c.png", 10, 10, Color.WHITE, 3000);
		app().getSettingsManager().setFolder(album.getAbsolutePath());

		MainActivity main = start(MainActivity.class).get();
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		// The grid's children only exist once it has laid out all three entries, and the loop
		// below reads them.
		waitFor(() -> grid.getChildCount() == 3);
		for (int i = 0; i < 3; i++) {
			// Matches by the file held in each cell's ViewHolder, not by position, so the test
			// does not depend on the grid's sort order.
			if (((FragmentGallery.ViewHolder) grid.getChildAt(i).getTag()).file.getName().equals(name)) {
				if (longPress) {
					// Calls the long-click listener directly, passing the cell's position as both
					// position and id.
					grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(i), i, i);
				} else {
					grid.performItemClick(grid.getChildAt(i), i, i);
				}
			}
		}
		// The gallery starts the viewer itself; the test takes that intent, checks its extra holds
		// the file's absolute path, and builds the viewer from the same intent.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(new File(album, name).getAbsolutePath(), intent.getStringExtra("extra_image_pos"));
		viewerController = Robolectric.buildActivity(ImageDetailsActivity.class, intent).setup();
		idle();
		return viewerController.get();
	}

	private static FragmentImageDetails page(ImageDetailsActivity viewer) {
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
		// Asks the pager's adapter for the fragment shown at the current item.
		return (FragmentImageDetails) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
	}

	/** The page's animated GIF view, once it is attached and laid out. */
	private static View animation(FragmentImageDetails page) {
		ViewGroup frame = (ViewGroup) page.getView().findViewById(R.id.gif_frame);
		// Waits for a laid-out width, because drawCentre makes a bitmap of the view's size and a
		// zero width cannot be drawn into.
		waitFor(() -> frame.getChildCount() == 1 && frame.getChildAt(0).getWidth() > 0);
		return frame.getChildAt(0);
	}

	private static int drawCentre(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
	}

	@Test
	public void playsATappedGifWithItsDetailsAndSharesIt() throws Exception {
		ImageDetailsActivity viewer = openViewer("b.gif", false);
		assertEquals(1, ((ViewPager) viewer.findViewById(R.id.pager)).getCurrentItem());
		FragmentImageDetails page = page(viewer);
		File gif = new File(new File(storage, "album"), "b.gif");
		Date modified = new Date(gif.lastModified());
		// The expected text is the date and time of the last change, a newline, then the size and
		// the 40x30 frame size.
		String details = android.text.format.DateFormat.getDateFormat(viewer).format(modified) + " - "
				+ android.text.format.DateFormat.getTimeFormat(viewer).format(modified) + "\n"
				+ FragmentImageDetails.humanReadableByteCount(gif.length(), true) + " - 40x30";
		assertEquals(details, ((TextView) page.getView().findViewById(R.id.gif_textinfo)).getText().toString());

		View animation = animation(page);
		assertEquals(View.GONE, page.getView().findViewById(R.id.pbLoading).getVisibility());
		// Each draw moves the animation on one frame, so the fourth draw wraps back to red.
		assertEquals(Color.RED, drawCentre(animation));
		assertEquals(Color.GREEN, drawCentre(animation));
		assertEquals(Color.BLUE, drawCentre(animation));
		assertEquals(Color.RED, drawCentre(animation));

		// Sharing opens a chooser whose EXTRA_INTENT is the ACTION_SEND carrying the GIF's file
		// Uri.
		page.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
		Intent chooser = shadowOf(viewer).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(gif), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void sleepsTheDelayOfTheFrameItDraws() throws Exception {
		FragmentImageDetails page = page(openViewer("b.gif", false));
		View animation = animation(page);
		// The view's private frame index and decoder are read by reflection to learn which delay
		// is used next.
		Field index = animation.getClass().getDeclaredField("index");
		Field decode = animation.getClass().getDeclaredField("decode");
		index.setAccessible(true);
		decode.setAccessible(true);
		// Six draws are two passes over the frames; for example draw 2 must show blue with a delay
		// of 1000, and draw 3 red with 100.
		for (int draw = 0; draw < 2 * GIF_COLOURS.length; draw++) {
			// run() posts a redraw, then sleeps the delay of index: the frame that redraw shows
			int slept = ((GifDecode) decode.get(animation)).getDelay(index.getInt(animation));
			int shown = drawCentre(animation);
			assertEquals(GIF_COLOURS[draw % GIF_COLOURS.length], shown);
			assertEquals(GIF_DELAYS[draw % GIF_COLOURS.length], slept);
		}
	}

	@Test
	public void stopsRedrawingWhenTheViewerCloses() throws Exception {
		View animation = animation(page(openViewer("b.gif", false)));
		// The animation's private thread is read by reflection so its end can be awaited.
		Field field = animation.getClass().getDeclaredField("thread");
		field.setAccessible(true);
		Thread thread = (Thread) field.get(animation);
		assertTrue(thread.isAlive());
		viewerController.pause().stop().destroy();
		// Waits at most 5000 ms for the thread to finish after destroy.
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void showsALongPressedPictureAndPagesToItsNeighbour() throws Exception {
		ImageDetailsActivity viewer = openViewer("a.png", true);
		// A long press opens a.png as a plain picture, loaded through the viewer's image resizer.
		assertNotNull(viewer.getImageResizer());
		FragmentImageDetails page = page(viewer);
		ImageView image = (ImageView) page.getView().findViewById(R.id.imageView);
		waitFor(() -> page.getView().findViewById(R.id.pbLoading).getVisibility() == View.GONE);
		Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
		assertEquals(60, shown.getWidth());
		// (30, 10) is the centre of the 60x20 green picture.
		assertEquals(Color.GREEN, shown.getPixel(30, 10));

		((ViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(1);
		idle();
		TextView details = (TextView) page(viewer).getView().findViewById(R.id.gif_textinfo);
		assertTrue(details.getText().toString().endsWith(" - 40x30"));
	}
}
