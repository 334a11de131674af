/*
 * Tests the settings of MainActivity: the info dialog shown on the first start only, each seek bar
 * and box updating SettingsManager and its label, values kept across a restart, the speed steps,
 * an unknown stored order, and the sliding menu in landscape. restart destroys the activity and
 * clears the app's settings object, so the next start has to read every value back from stored
 * preferences.
 */
package net.calrinor.videotogifpro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import net.calrinor.videotogifpro.R;
import net.calrinor.videotogifpro.manager.SettingsManager;
import net.calrinor.videotogifpro.utils.Utils;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;


public class SettingsTest extends AppTestBase {

	/** Ends the activity and drops the settings in memory, as a new process would start. */
	private static void restart(ActivityController<MainActivity> controller) {
		controller.pause().stop().destroy();
		app().setSettingsManager(null);
	}

	private static String label(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void move(MainActivity activity, int id, int progress) {
		SeekBar bar = (SeekBar) activity.findViewById(id);
		// setProgress alone notifies the bar's change listener, so the label updates without a
		// touch.
		bar.setProgress(progress);
	}

	@Test
	public void showsTheInfoOnlyOnTheFirstStart() {
		ActivityController<MainActivity> controller = start(MainActivity.class);
		DialogFragment info = (DialogFragment) fragment(controller.get(), "info");
		assertTrue(info instanceof InfoDialogFragment);
		assertTrue(info.getDialog().isShowing());
		// The second start shows no info fragment, so the first start must have stored that the
		// info was shown.
		restart(controller);

		controller = start(MainActivity.class);
		assertNull(fragment(controller.get(), "info"));
	}

	@Test
	public void everyBarAndBoxChangesItsSettingAndIsSavedOnPause() {
		ActivityController<MainActivity> controller = start(MainActivity.class);
		MainActivity activity = controller.get();
		// Opening settings leaves gallery mode.
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		idle();
		assertTrue(fragment(activity, "settings").isVisible());
		assertFalse(activity.isGalleryMode());
		SettingsManager settings = activity.getSettingsManager();

		move(activity, R.id.sb_framerate, 20);
		assertEquals("20 FPS", label(activity, R.id.tv_framerate_count));
		move(activity, R.id.sb_quality, 80);
		assertEquals("80 %", label(activity, R.id.tv_quality_count));
		move(activity, R.id.sb_repeat, 3);
		assertEquals("3" + activity.getString(R.string._times), label(activity, R.id.tv_repeat_count));
		// Progress 0 on the repeat bar reads as unlimited.
		move(activity, R.id.sb_repeat, 0);
		assertEquals(activity.getString(R.string.unlimited) + " ", label(activity, R.id.tv_repeat_count));
		move(activity, R.id.sb_size, 1);
		// Size progress 1 shows 1/2 and is stored as size 2, as the string below shows.
		assertEquals("1/2 ", label(activity, R.id.tv_size_count));
		move(activity, R.id.sb_speed, 7);
		// Speed step 7 is 2.0x and step 0 is 0.5x; the stored speed is the step, as the "speed-0"
		// in the string shows.
		assertEquals("2.0x", label(activity, R.id.tv_speed_count));
		move(activity, R.id.sb_speed, 0);
		assertEquals("0.5x", label(activity, R.id.tv_speed_count));
		((CheckBox) activity.findViewById(R.id.cb_auto)).performClick();
		// Ticking auto size disables the manual size bar.
		assertFalse(activity.findViewById(R.id.sb_size).isEnabled());
		((CheckBox) activity.findViewById(R.id.cb_loopback)).performClick();
		((CheckBox) activity.findViewById(R.id.cb_reverse)).performClick();
		// The string reflects the last value of each bar: repeat 0 and speed 0, not the earlier 3
		// and 7.
		assertEquals("fps20 quality-80 size2 repeat0 speed-0", settings.toString());
		assertTrue(settings.isAutoSize() && settings.isLoopBack() && settings.isReverse());

		// The settings item toggles: the first click returns to the gallery, the second reopens
		// settings, and Back closes them again.
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		idle();
		assertTrue(activity.isGalleryMode());
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		idle();
		assertFalse(activity.isGalleryMode());
		activity.onBackPressed();
		idle();
		assertTrue(activity.isGalleryMode());
		restart(controller);

		// After restart every value comes back from storage, and the views are set from it: size 2
		// puts the bar at progress 1.
		activity = start(MainActivity.class).get();
		settings = activity.getSettingsManager();
		assertEquals("fps20 quality-80 size2 repeat0 speed-0", settings.toString());
		assertTrue(settings.isAutoSize() && settings.isLoopBack() && settings.isReverse());
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		idle();
		assertEquals("20 FPS", label(activity, R.id.tv_framerate_count));
		assertEquals(1, ((SeekBar) activity.findViewById(R.id.sb_size)).getProgress());
		assertTrue(((CheckBox) activity.findViewById(R.id.cb_reverse)).isChecked());
	}

	@Test
	public void everySpeedStepIsAPositiveFactor() {
		// The default step maps to exactly 1.0, and each step from 0 to 10 maps to a factor above
		// zero.
		assertEquals(1.0f, Utils.parseSpeedSeekBarValues(SettingsManager.DEFAULT_SPEED), 0f);
		for (int progress = 0; progress <= 10; progress++) {
			assertTrue(Utils.parseSpeedSeekBarValues(progress) > 0);
		}
	}

	@Test
	public void anUnknownStoredOrderIsReadAsDateAscending() {
		// Writes a value under "order" that matches no known order. Clearing the settings object
		// makes the next start read it.
		app().getSharedPreferences("Videotogif", Context.MODE_PRIVATE).edit().putString("order", "XYZ").commit();
		app().setSettingsManager(null);
		MainActivity activity = start(MainActivity.class).get();
		assertEquals(SettingsManager.DATE_ORDER_ASC, activity.getSettingsManager().getOrder());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeKeepsTheSettingsInTheSlidingMenu() {
		MainActivity activity = start(MainActivity.class).get();
		// The landscape layout has no container for settings fragments: settings sit in the
		// sliding menu, and My GIFs is hidden from the menu.
		assertNull(activity.findViewById(R.id.framelayout_container));
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.action_settings).isVisible());
		assertFalse(menu.findItem(R.id.action_my_gifs).isVisible());

		// The sliding menu is the first child of the window's decor view.
		SlidingMenu slidingMenu = (SlidingMenu) ((ViewGroup) activity.getWindow().getDecorView()).getChildAt(0);
		assertFalse(slidingMenu.isMenuShowing());
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		idle();
		assertTrue(slidingMenu.isMenuShowing());
		View settings = fragment(activity, "settings").getView();
		assertNotNull(settings);
		assertTrue(settings.isShown());

		// The first Back only closes the menu; the second finishes the activity.
		activity.onBackPressed();
		assertFalse(slidingMenu.isMenuShowing());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
