package net.calrinor.videotogifpro.activities;

import static org.junit.Assert.assertEquals;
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
import java.text.DateFormat;
import java.util.Date;

import net.calrinor.videotogifpro.R;
import net.calrinor.videotogifpro.utils.AnimatedGifEncoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class ViewerTest extends AppTestBase {

	/** Opens the gallery at a folder holding a.png, b.gif (red then blue, 40x30) and c.png, and presses on name. */
	private ImageDetailsActivity openViewer(String name, boolean longPress) throws Exception {
		File album = new File(storage, "album");
		picture(album, "a.png", 60, 20, Color.GREEN, 1000);
		AnimatedGifEncoder encoder = new AnimatedGifEncoder();
		encoder.setFrameRate(10);
		encoder.start(new FileOutputStream(new File(album, "b.gif")));
		for (int color : new int[] { Color.RED, Color.BLUE }) {
			Bitmap frame = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
			frame.eraseColor(color);
			encoder.addFrame(frame);
		}
		encoder.finish();
		new File(album, "b.gif").setLastModified(2000);
		picture(album, "c.png", 10, 10, Color.WHITE, 3000);
		app().getSettingsManager().setFolder(album.getAbsolutePath());

		MainActivity main = start(MainActivity.class).get();
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		waitFor(() -> grid.getChildCount() == 3);
		for (int i = 0; i < 3; i++) {
			if (((FragmentGallery.ViewHolder) grid.getChildAt(i).getTag()).file.getName().equals(name)) {
				if (longPress) {
					grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(i), i, i);
				} else {
					grid.performItemClick(grid.getChildAt(i), i, i);
				}
			}
		}
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(new File(album, name).getAbsolutePath(), intent.getStringExtra("extra_image_pos"));
		ImageDetailsActivity viewer = Robolectric.buildActivity(ImageDetailsActivity.class, intent).setup().get();
		idle();
		return viewer;
	}

	private static FragmentImageDetails page(ImageDetailsActivity viewer) {
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
		return (FragmentImageDetails) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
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
		String details = android.text.format.DateFormat.getDateFormat(viewer).format(modified) + " - "
				+ android.text.format.DateFormat.getTimeFormat(viewer).format(modified) + "\n"
				+ FragmentImageDetails.humanReadableByteCount(gif.length(), true) + " - 40x30";
		assertEquals(details, ((TextView) page.getView().findViewById(R.id.gif_textinfo)).getText().toString());

		ViewGroup frame = (ViewGroup) page.getView().findViewById(R.id.gif_frame);
		waitFor(() -> frame.getChildCount() == 1 && frame.getChildAt(0).getWidth() > 0);
		assertEquals(View.GONE, page.getView().findViewById(R.id.pbLoading).getVisibility());
		View animation = frame.getChildAt(0);
		assertEquals(Color.RED, drawCentre(animation));
		assertEquals(Color.BLUE, drawCentre(animation));
		assertEquals(Color.RED, drawCentre(animation));

		page.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
		Intent chooser = shadowOf(viewer).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(gif), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void showsALongPressedPictureAndPagesToItsNeighbour() throws Exception {
		ImageDetailsActivity viewer = openViewer("a.png", true);
		assertNotNull(viewer.getImageResizer());
		FragmentImageDetails page = page(viewer);
		ImageView image = (ImageView) page.getView().findViewById(R.id.imageView);
		waitFor(() -> page.getView().findViewById(R.id.pbLoading).getVisibility() == View.GONE);
		Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
		assertEquals(60, shown.getWidth());
		assertEquals(Color.GREEN, shown.getPixel(30, 10));

		((ViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(1);
		idle();
		TextView details = (TextView) page(viewer).getView().findViewById(R.id.gif_textinfo);
		assertTrue(details.getText().toString().endsWith(" - 40x30"));
	}
}
