/*
 * Pages through a list of image paths from the intent using a ViewPager. A
 * FragmentStatePagerAdapter makes one FragmentImageDetails per path, and the pager opens at the
 * path named by the second extra. One ImageResizer, sized to the screen's longest side, is made in
 * onCreate; the page fragments can reach it through getImageResizer.
 */
package net.calrinor.videotogifpro.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;

import java.util.ArrayList;

import net.calrinor.videotogifpro.R;
import net.calrinor.videotogifpro.utils.ImageResizer;

/**
 * Pages through the images of a folder ("extra_image"), starting at the one in
 * "extra_image_pos".
 */
public class ImageDetailsActivity extends ActionBarActivity {

	private ImageResizer mImageResizer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);

		// The list order sets the page order, and the adapter below reads the list directly.
		final ArrayList<String> images = getIntent().getStringArrayListExtra("extra_image");
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Pictures are decoded at about the screen's longest side.
		mImageResizer = new ImageResizer(this, Math.max(metrics.widthPixels, metrics.heightPixels));

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		// The state adapter keeps only the fragments near the current page alive and saves the
		// others as state.
		pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return FragmentImageDetails.newInstance(images.get(position));
			}

			@Override
			public int getCount() {
				return images.size();
			}
		});
		// indexOf compares with equals, so the position extra must match a list entry exactly.
		pager.setCurrentItem(images.indexOf(getIntent().getStringExtra("extra_image_pos")));
	}

	public ImageResizer getImageResizer() {
		return mImageResizer;
	}
}
