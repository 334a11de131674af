/*
 * Tests the gallery of MainActivity against an album in external storage: two subfolders, four
 * pictures with set modification times, and a text file that never appears in the expected lists.
 * Helpers read file names from the grid's adapter, find a cell's ViewHolder among the laid-out
 * children, and tap or long-press it through the grid's own listeners. Further helpers read the
 * private action mode by reflection and list the GIFs written to Pictures/VideoToGif. Loading runs
 * in the background, so each test waits for the first listing before acting.
 */
package net.calrinor.videotogifpro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v7.view.ActionMode;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.madgag.gif.fmsware.GifDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.calrinor.videotogifpro.R;
import net.calrinor.videotogifpro.gif.CreateGifAsyncTask;
import net.calrinor.videotogifpro.manager.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class GalleryTest extends AppTestBase {

	private File album;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void makeAlbum() throws Exception {
		album = new File(storage, "album");
		// The two folders each hold one picture, so a long press on a folder has something to add
		// and opening one shows a single entry.
		picture(new File(album, "y"), "inner.png", 8, 8, Color.RED, 1000);
		picture(new File(album, "x"), "inner.png", 8, 8, Color.RED, 1000);
		// Times run c 1000, b 2000, a 3000, d 4000. In date-ascending order with folders first
		// this gives y, x, c.jpg, b.gif, a.png, d.bmp.
		picture(album, "c.jpg", 40, 30, Color.RED, 1000);
		picture(album, "b.gif", 40, 30, Color.GREEN, 2000);
		picture(album, "a.png", 40, 30, Color.BLUE, 3000);
		picture(album, "d.bmp", 40, 30, Color.WHITE, 4000);
		new File(album, "notes.txt").createNewFile();
		// The folder times are set after their pictures are written, since writing inside a folder
		// changes its time: y is 2000 and x is 5000.
		new File(album, "y").setLastModified(2000);
		new File(album, "x").setLastModified(5000);
		// Stored before the activity starts, so its first listing is the album.
		app().getSettingsManager().setFolder(album.getAbsolutePath());
		controller = start(MainActivity.class);
		activity = controller.get();
	}

	private GridView grid() {
		return (GridView) activity.findViewById(R.id.gridview);
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		GridView grid = grid();
		// The null check runs on each pass, so an unset adapter yields an empty list instead of
		// failing.
		for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
			names.add(((File) grid.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	private void waitForNames(String... expected) {
		// Compares the whole list, so both order and count must match. Called with no names, it
		// waits for an empty grid.
		waitFor(() -> names().equals(Arrays.asList(expected)));
	}

	/** The cell showing this file, after a layout pass of the grid at its real size. */
	private FragmentGallery.ViewHolder holder(String name) {
		GridView grid = grid();
		// The idle gives the grid its layout pass. Only laid-out children are searched, so a file
		// scrolled out of view fails the test.
		idle();
		for (int i = 0; i < grid.getChildCount(); i++) {
			FragmentGallery.ViewHolder holder = (FragmentGallery.ViewHolder) grid.getChildAt(i).getTag();
			if (holder.file.getName().equals(name)) {
				return holder;
			}
		}
		fail(name + " is not shown");
		return null;
	}

	private FragmentGallery.ViewHolder cell(String name, boolean longPress) {
		FragmentGallery.ViewHolder holder = holder(name);
		GridView grid = grid();
		int index = 0;
		while (grid.getChildAt(index).getTag() != holder) {
			index++;
		}
		// The child index is relative to the first visible row. Adding getFirstVisiblePosition
		// gives the adapter position, which is passed as both position and id.
		int position = grid.getFirstVisiblePosition() + index;
		if (longPress) {
			// The long-press listener is called directly, with the same view and position a real
			// press would give.
			grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(index), position, position);
		} else {
			grid.performItemClick(grid.getChildAt(index), position, position);
		}
		idle();
		return holder;
	}

	private String badge(FragmentGallery.ViewHolder holder) {
		// Returns null while the badge is hidden, so an unpicked cell compares equal to null.
		return holder.count.getVisibility() == View.VISIBLE ? holder.count.getText().toString() : null;
	}

	private ActionMode actionMode() throws Exception {
		// The field is private, so it is read by reflection. null means no action mode is running.
		Field field = FragmentGallery.class.getDeclaredField("actionMode");
		field.setAccessible(true);
		return (ActionMode) field.get(fragment(activity, "gallery"));
	}

	private void action(int id) throws Exception {
		actionMode().getMenu().performIdentifierAction(id, 0);
		idle();
	}

	private File[] gifs() {
		File dir = new File(new File(storage, Environment.DIRECTORY_PICTURES), "VideoToGif");
		File[] files = dir.listFiles();
		// listFiles returns null while the folder does not exist yet, which is read as no GIFs.
		return files == null ? new File[0] : files;
	}

	@Test
	public void listsFoldersFirstThenPicturesInEachOrder() {
		waitForNames("y", "x", "c.jpg", "b.gif", "a.png", "d.bmp");
		shadowOf(activity).clickMenuItem(R.id.sort_date_desc);
		// Date descending puts x (5000) before y (2000), then d, a, b, c. Folders stay ahead of
		// pictures in every order.
		waitForNames("x", "y", "d.bmp", "a.png", "b.gif", "c.jpg");
		shadowOf(activity).clickMenuItem(R.id.sort_name_asc);
		waitForNames("x", "y", "a.png", "b.gif", "c.jpg", "d.bmp");
		shadowOf(activity).clickMenuItem(R.id.sort_name_desc);
		waitForNames("y", "x", "d.bmp", "c.jpg", "b.gif", "a.png");
		shadowOf(activity).clickMenuItem(R.id.sort_date_asc);
		waitForNames("y", "x", "c.jpg", "b.gif", "a.png", "d.bmp");
		// The last choice is kept in the settings.
		assertEquals(SettingsManager.DATE_ORDER_ASC, app().getSettingsManager().getOrder());
	}

	@Test
	public void browsesFoldersAndRemembersTheLastOne() throws Exception {
		waitForNames("y", "x", "c.jpg", "b.gif", "a.png", "d.bmp");
		// Removing x's only picture makes x empty when it opens, which shows the empty-folder
		// view.
		new File(album, "x/inner.png").delete();
		cell("x", false);
		waitForNames();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_folder).getVisibility());

		activity.onBackPressed();
		waitForNames("y", "x", "c.jpg", "b.gif", "a.png", "d.bmp");
		assertEquals(View.GONE, activity.findViewById(R.id.empty_folder).getVisibility());

		cell("y", false);
		waitForNames("inner.png");
		// The crumb of the album's parent opens it.
		TextView bar = (TextView) activity.findViewById(R.id.tv_explorer);
		Spannable crumbs = (Spannable) bar.getText();
		// lastIndexOf finds the crumb that names the album's parent, the storage directory;
		// clicking its span lists that directory.
		int start = crumbs.toString().lastIndexOf(storage.getName());
		crumbs.getSpans(start, start + 1, ClickableSpan.class)[0].onClick(bar);
		waitFor(() -> names().contains("album"));

		cell("album", false);
		waitForNames("y", "x", "c.jpg", "b.gif", "a.png", "d.bmp");
		controller.pause().stop().destroy();
		// Dropping the in-memory settings makes the next start read the remembered folder back
		// from storage.
		app().setSettingsManager(null);
		activity = start(MainActivity.class).get();
		waitForNames("y", "x", "c.jpg", "b.gif", "a.png", "d.bmp");

		// A remembered folder that has gone opens the external storage instead.
		app().getSettingsManager().setFolder(new File(album, "gone").getAbsolutePath());
		activity = start(MainActivity.class).get();
		waitFor(() -> names().contains("album"));
	}

	@Test
	public void opensMyGifsAndCameraPictures() throws Exception {
		// Robolectric makes the camera folder on each look-up, so it is never missing here.
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		picture(dcim, "cam.jpg", 8, 8, Color.RED, 1000);
		shadowOf(activity).clickMenuItem(R.id.action_camera_pictures);
		waitForNames("cam.jpg");

		shadowOf(activity).clickMenuItem(R.id.action_my_gifs);
		// The crumb text ending in VideoToGif shows that the folder opened; it holds no GIF yet.
		waitFor(() -> ((TextView) activity.findViewById(R.id.tv_explorer)).getText().toString().endsWith("VideoToGif")
				&& names().isEmpty());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_folder).getVisibility());
	}

	@Test
	public void numbersPicksAndSelectsAFolderOnLongPress() throws Exception {
		waitForNames("y", "x", "c.jpg", "b.gif", "a.png", "d.bmp");
		// The first pick starts the action mode, and the last one taken back ends it.
		cell("c.jpg", false);
		assertNotNull(actionMode());
		cell("c.jpg", false);
		assertNull(actionMode());
		FragmentGallery.ViewHolder c = cell("c.jpg", false), a = cell("a.png", false), d = cell("d.bmp", false);
		assertNotNull(actionMode());
		assertEquals(Arrays.asList("1", "2", "3"), Arrays.asList(badge(c), badge(a), badge(d)));
		// Taking back a.png leaves a gap: c keeps 1 and d keeps 3.
		cell("a.png", false);
		assertEquals(Arrays.asList("1", null, "3"), Arrays.asList(badge(c), badge(a), badge(d)));
		// With a selection a tap on a GIF picks it, into the free slot.
		assertEquals("2", badge(cell("b.gif", false)));

		cell("x", true);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// Long-pressing folder x adds its one picture, inner.png, so the toast counts 1.
		assertEquals("1 " + activity.getString(R.string.pictures_added), ShadowToast.getTextOfLatestToast());

		// Long-press x again: its picture is still selected, so nothing is added.
		cell("x", true);
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("0 "));
	}

	/**
	 * Fails the test unless the whole stream decodes with status OK.
	 */
	private static GifDecoder read(File gif) throws Exception {
		GifDecoder decoder = new GifDecoder();
		assertEquals(GifDecoder.STATUS_OK, decoder.read(new FileInputStream(gif)));
		return decoder;
	}

	/** The colour of the middle of frame n, as 0xRRGGBB with each channel rounded to 0 or 255. */
	private static int colour(GifDecoder decoder, int n) {
		java.awt.image.BufferedImage frame = decoder.getFrame(n);
		int rgb = frame.getRGB(frame.getWidth() / 2, frame.getHeight() / 2);
		int rounded = 0;
		// Only the three low bytes are visited, so alpha is dropped. Each channel above 127
		// becomes 255, so for example 0xFE0A03 rounds to 0xFF0000.
		for (int shift = 0; shift < 24; shift += 8) {
			rounded |= ((rgb >> shift & 0xff) > 127 ? 0xff : 0) << shift;
		}
		return rounded;
	}

	@Test
	public void createsAGifFromThePicksAndOpensIt() throws Exception {
		waitForNames("y", "x", "c.jpg", "b.gif", "a.png", "d.bmp");
		SettingsManager settings = app().getSettingsManager();
		// These values give 10 fps, speed step 7 (2.0x), three repeats and size 2, which halves
		// 40x30 to 20x15.
		settings.setFps(10);
		settings.setSpeed(7);
		settings.setRepeat(3);
		settings.setSize(2);
		cell("c.jpg", false);
		action(R.id.action_create_gif);
		// A single pick is refused before any task starts, with a toast and no file.
		assertEquals(activity.getString(R.string.at_least_take_two_pictures), ShadowToast.getTextOfLatestToast());
		assertEquals(0, gifs().length);
		// The task itself writes no GIF of one picture, and reports that as an error.
		ArrayList<String> one = new ArrayList<String>(Arrays.asList(new File(album, "c.jpg").getAbsolutePath()));
		new CreateGifAsyncTask(activity, one, new File(album, "one.gif"), gif -> fail("no GIF was made"), settings)
				.execute(true);
		idle();
		assertEquals(activity.getString(R.string.error_gif_file_not_found), ShadowToast.getTextOfLatestToast());

		// c.jpg is still picked from before, so the GIF takes c, a and d in pick order: red, blue,
		// white.
		cell("a.png", false);
		cell("d.bmp", false);
		action(R.id.action_create_gif);
		// Waits until the file exists and the gallery lists it.
		waitFor(() -> gifs().length == 1 && names().contains(gifs()[0].getName()));
		File gif = gifs()[0];
		GifDecoder decoder = read(gif);
		assertEquals(3, decoder.getFrameCount());
		// 10 fps at speed 2.0x: 50 ms a frame.
		assertEquals(50, decoder.getDelay(0));
		assertEquals(3, decoder.getLoopCount());
		assertEquals(20, decoder.getFrame(0).getWidth());
		assertEquals(15, decoder.getFrame(0).getHeight());
		assertEquals(Arrays.asList(0xff0000, 0x0000ff, 0xffffff),
				Arrays.asList(colour(decoder, 0), colour(decoder, 1), colour(decoder, 2)));
		// Creating the GIF ends the selection.
		assertNull(actionMode());

		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageDetailsActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(gif.getAbsolutePath(), viewer.getStringExtra("extra_image_pos"));
		assertEquals(Arrays.asList(gif.getAbsolutePath()), viewer.getStringArrayListExtra("extra_image"));
	}

	@Test
	public void createsReversedLoopBackAutoSizedGifsAndCancels() throws Exception {
		waitForNames("y", "x", "c.jpg", "b.gif", "a.png", "d.bmp");
		SettingsManager settings = app().getSettingsManager();
		// Repeat 0 gives loop count 0. Reversing c, a, d gives d, a, c, and looping back adds a
		// and d without repeating c: five frames.
		settings.setRepeat(0);
		settings.setAutoSize(true);
		settings.setLoopBack(true);
		settings.setReverse(true);
		cell("c.jpg", false);
		cell("a.png", false);
		cell("d.bmp", false);
		// No idle comes between the action and the cancel, so the progress dialog is cancelled
		// before the work can finish.
		actionMode().getMenu().performIdentifierAction(R.id.action_create_gif, 0);
		ShadowDialog.getLatestDialog().cancel();
		idle();
		assertEquals(activity.getString(R.string.process_cancelled), ShadowToast.getTextOfLatestToast());
		assertEquals(0, gifs().length);

		action(R.id.action_create_gif);
		waitFor(() -> gifs().length == 1 && names().contains(gifs()[0].getName()));
		GifDecoder decoder = read(gifs()[0]);
		assertEquals(0, decoder.getLoopCount());
		// Auto size keeps 40x30: it is under the pixel budget.
		assertEquals(40, decoder.getFrame(0).getWidth());
		List<Integer> colours = new ArrayList<Integer>();
		for (int i = 0; i < decoder.getFrameCount(); i++) {
			colours.add(colour(decoder, i));
		}
		assertEquals(Arrays.asList(0xffffff, 0x0000ff, 0xff0000, 0x0000ff, 0xffffff), colours);
	}

	@Test
	public void sharesThePicks() throws Exception {
		waitForNames("y", "x", "c.jpg", "b.gif", "a.png", "d.bmp");
		cell("c.jpg", false);
		action(R.id.action_share_selected);
		// The started activity is a chooser; the send intent travels inside it as EXTRA_INTENT.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/c.jpg"));

		// A second pick switches the share from SEND with one stream to SEND_MULTIPLE with a list
		// of two.
		cell("a.png", false);
		action(R.id.action_share_selected);
		send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
	}

	@Test
	public void deletesThePicksAfterAsking() throws Exception {
		waitForNames("y", "x", "c.jpg", "b.gif", "a.png", "d.bmp");
		cell("c.jpg", false);
		cell("a.png", false);
		cell("d.bmp", false);
		// The second tap takes d back, so only c and a are deleted and the dialog title counts 2.
		cell("d.bmp", false);
		action(R.id.action_delete_selected);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(String.format(activity.getString(R.string.delete_images), 2), shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForNames("y", "x", "b.gif", "d.bmp");
		assertFalse(new File(album, "a.png").exists());
		assertFalse(new File(album, "c.jpg").exists());
		assertTrue(new File(album, "d.bmp").exists());
		// The GIF now sits in a cell that showed a still picture, and keeps its mark.
		FragmentGallery.ViewHolder gif = holder("b.gif");
		assertEquals(View.VISIBLE, gif.text.getVisibility());
		assertEquals("GIF", gif.text.getText().toString());
	}

	@Test
	public void backReturnsToTheScrolledPlace() throws Exception {
		waitForNames("y", "x", "c.jpg", "b.gif", "a.png", "d.bmp");
		for (int i = 10; i < 30; i++) {
			// Adds 20 empty folders f10 to f29, so x lists 21 entries and the grid can scroll.
			new File(album, "x/f" + i).mkdirs();
		}
		cell("x", false);
		waitFor(() -> names().size() == 21);
		// The grid scrolls to entry 15. The entry at the first visible position, which is above 0,
		// is then opened, and it proves empty.
		grid().setSelection(15);
		idle();
		int first = grid().getFirstVisiblePosition();
		assertTrue(first > 0);
		cell(names().get(first), false);
		waitForNames();
		activity.onBackPressed();
		waitFor(() -> names().size() == 21);
		idle();
		// After Back, the parent listing must come back scrolled to the same first visible
		// position.
		assertEquals(first, grid().getFirstVisiblePosition());
	}

	@Test
	public void loadsThumbnailsThroughTheCaches() throws Exception {
		waitForNames("y", "x", "c.jpg", "b.gif", "a.png", "d.bmp");
		FragmentGallery.ViewHolder a = holder("a.png");
		// Waits for the real 40-wide bitmap of a.png, not a placeholder. Its middle pixel must be
		// blue.
		waitFor(() -> a.image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) a.image.getDrawable()).getBitmap().getWidth() == 40);
		assertEquals(Color.BLUE, ((BitmapDrawable) a.image.getDrawable()).getBitmap().getPixel(20, 15));
		controller.pause().stop().destroy();
		File[] cached = new File(activity.getCacheDir(), FragmentGallery.IMAGE_CACHE_DIR).listFiles();
		// The journal and one file for each of the four pictures.
		assertEquals(5, cached.length);
	}
}
