package net.calrinor.videotogifpro.activities;

import android.view.Menu;
import android.view.MenuItem;

import net.calrinor.videotogifpro.R;
import net.calrinor.videotogifpro.manager.SettingsManager;

/**
 * The launcher. Its options menu swaps settings and gallery (or opens the sliding settings),
 * opens the GIF and camera folders and sorts the gallery.
 */
public class MainActivity extends BaseActivity {

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		// The folder and sort items act on the gallery, which only the single-pane layout holds.
		boolean hasGallery = findViewById(R.id.framelayout_container) != null;
		menu.findItem(R.id.action_my_gifs).setVisible(hasGallery);
		menu.findItem(R.id.action_camera_pictures).setVisible(hasGallery);
		menu.findItem(R.id.action_sort).setVisible(hasGallery);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_settings:
			startTransaction(!isGalleryMode());
			return true;
		case R.id.action_my_gifs:
			showMyGifs();
			return true;
		case R.id.action_camera_pictures:
			showCameraPictures();
			return true;
		case R.id.sort_date_asc:
			sortGalleryBy(SettingsManager.DATE_ORDER_ASC);
			return true;
		case R.id.sort_date_desc:
			sortGalleryBy(SettingsManager.DATE_ORDER_DESC);
			return true;
		case R.id.sort_name_asc:
			sortGalleryBy(SettingsManager.NAME_ORDER_ASC);
			return true;
		case R.id.sort_name_desc:
			sortGalleryBy(SettingsManager.NAME_ORDER_DESC);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
