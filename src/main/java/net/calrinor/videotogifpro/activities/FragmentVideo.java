/*
 * Lets the user pick a video with a GET_CONTENT chooser, turns its Uri into a file path and loads
 * that into an FFmpegManager. Two seek bars then set a start and end time in milliseconds. Each
 * change of range or rotation asks the manager for preview frames, which come back through the
 * GetAllPreviewsCallback methods or setPreviewAtFrame, and rewrites the size and frame-count line.
 * The create button hands the range to CreateFFmpegGifAsyncTask, and its finish callback passes
 * the file to BaseActivity. The manager is made in onCreate, before any view or listener uses it,
 * and released in onDestroy.
 */
package net.calrinor.videotogifpro.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import net.calrinor.videotogifpro.R;
import net.calrinor.videotogifpro.VideoToGif;
import net.calrinor.videotogifpro.gif.CreateFFmpegGifAsyncTask;
import net.calrinor.videotogifpro.manager.FFmpegManager;
import net.calrinor.videotogifpro.manager.SettingsManager;

/**
 * Picks a video, shows the frames at the chosen start and end, and makes a GIF of that stretch.
 * Times here are milliseconds.
 */
public class FragmentVideo extends Fragment implements FFmpegManager.GetAllPreviewsCallback,
		CreateFFmpegGifAsyncTask.ShowResults {

	/**
	 * onActivityResult checks for this request code so it only reacts to the video picker's
	 * answer.
	 */
	private static final int PICK_VIDEO = 1;
	private FFmpegManager videoManager;
	private SettingsManager settingsManager;
	private ImageView ivStart, ivEnd;
	private ProgressBar pbStart, pbEnd;
	private SeekBar sbStart, sbEnd;
	private TextView tvInfo;
	/**
	 * Both times come from the seek bars, so start can be moved past end; getNumFrames takes the
	 * absolute difference to cope with that.
	 */
	private long timeStart, timeEnd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settingsManager = ((VideoToGif) getActivity().getApplication()).getSettingsManager();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The manager is made here, before onCreateView, because every button and bar listener
		// calls it; it gets the screen's pixel size.
		videoManager = new FFmpegManager(getActivity(), metrics.widthPixels, metrics.heightPixels);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_video, container, false);
		ivStart = (ImageView) v.findViewById(R.id.iv_start);
		ivEnd = (ImageView) v.findViewById(R.id.iv_end);
		pbStart = (ProgressBar) v.findViewById(R.id.pb_start);
		pbEnd = (ProgressBar) v.findViewById(R.id.pb_end);
		sbStart = (SeekBar) v.findViewById(R.id.sb_start);
		sbEnd = (SeekBar) v.findViewById(R.id.sb_end);
		tvInfo = (TextView) v.findViewById(R.id.tv_gif_info);

		v.findViewById(R.id.btn_load_video).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("video/*");
				// Calling startActivityForResult on the fragment routes the answer to this
				// fragment's onActivityResult with PICK_VIDEO.
				startActivityForResult(intent, PICK_VIDEO);
			}
		});
		v.findViewById(R.id.btn_rotate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The angle steps 0, 90, 180, 270 and back to 0, and is kept in the settings so
				// later previews and getSizeVideoInfo read the same value.
				settingsManager.setAngle((settingsManager.getAngle() + 90) % 360);
				if (videoManager.hasVideoLoaded()) {
					// Both previews are grabbed again at the new angle; with no video there is
					// nothing to redraw, but the info line is still refreshed.
					videoManager.setAllPreviewAtFrame(timeStart, timeEnd, settingsManager.getAngle(), FragmentVideo.this);
				}
				refreshGifInfo();
			}
		});
		v.findViewById(R.id.btn_create).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (videoManager.hasVideoLoaded()) {
					// The frame count is taken at the click, from the range and frame rate as they
					// are then; the two times go in as the task's execute parameters.
					new CreateFFmpegGifAsyncTask(getActivity(), settingsManager, videoManager, getNumFrames(),
							FragmentVideo.this).execute(timeStart, timeEnd);
				}
			}
		});
		sbStart.setOnSeekBarChangeListener(new TimeBarListener(true));
		sbEnd.setOnSeekBarChangeListener(new TimeBarListener(false));
		// With no video loaded this empties the info line.
		refreshGifInfo();
		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or one that returns no Uri, changes nothing.
		if (requestCode == PICK_VIDEO && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			loadVideo(getPath(data.getData()));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		videoManager.release();
	}

	/** A file: Uri gives its path, a content: Uri the file path MediaStore has for it. */
	private String getPath(Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		// Only the DATA column is asked for, so it is at index 0; a null or empty cursor leaves
		// path null.
		Cursor cursor = getActivity().getContentResolver().query(uri, new String[] { MediaStore.Video.Media.DATA },
				null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}

	private void loadVideo(String path) {
		try {
			videoManager.setData(path);
		} catch (Exception | Error e) {
			// Any Exception or Error from setData, native failures included, releases the manager
			// and shows a toast; the range and seek bars keep their old values.
			videoManager.release();
			Toast.makeText(getActivity(), R.string.error_on_load_video_frame_or_video_unsupported, Toast.LENGTH_SHORT).show();
			refreshGifInfo();
			return;
		}
		// The grabber's length is in microseconds.
		int length = (int) (videoManager.getTotalTime() / 1000);
		// The range resets to the whole video: a grabber length of 12500000 microseconds gives
		// 12500, so start is 0, end is 12500 and both bars run from 0 to 12500.
		timeStart = 0;
		timeEnd = length;
		sbStart.setMax(length);
		sbEnd.setMax(length);
		sbStart.setProgress(0);
		sbEnd.setProgress(length);
		// The new previews arrive through onPreGetPreviews and onGetAllPreviews, with this
		// fragment as the callback.
		videoManager.setAllPreviewAtFrame(timeStart, timeEnd, settingsManager.getAngle(), this);
		refreshGifInfo();
		((BaseActivity) getActivity()).updateGifSettings(getSizeVideoInfo());
	}

	/** Frames the chosen stretch gives at the frame rate setting. */
	private int getNumFrames() {
		// A stretch from 1000 to 3500 ms at 10 fps gives 2500 * 10 / 1000 = 25 frames; the int
		// cast drops any fraction.
		return (int) (Math.abs(timeEnd - timeStart) * settingsManager.getFps() / 1000);
	}

	/** The GIF's size as CreateFFmpegGifAsyncTask will make it, or null with no video. */
	public String getSizeVideoInfo() {
		if (!videoManager.hasVideoLoaded()) {
			return null;
		}
		int width = videoManager.getVideoWidth(), height = videoManager.getVideoHeight();
		// Without auto size, the divisor is taken straight from the settings.
		int divisor = settingsManager.getSize();
		if (settingsManager.isAutoSize()) {
			divisor = 1;
			// Auto size raises the divisor until the scaled area is at most 30000 pixels. A
			// 640x480 video has 307200 pixels; divisor 3 gives 34133, divisor 4 gives 19200, so
			// the result is 160x120.
			while (width * height * (1d / Math.pow(divisor, 2)) > 30000) {
				divisor++;
			}
		}
		// At 90 or 270 degrees the output is turned on its side, so width and height trade places
		// in the text.
		if (settingsManager.getAngle() % 180 != 0) {
			return height / divisor + "x" + width / divisor;
		}
		return width / divisor + "x" + height / divisor;
	}

	/** Shows the GIF's size and frame count (twice less one with loop back) for the current settings. */
	public void refreshGifInfo() {
		String size = getSizeVideoInfo();
		if (size == null) {
			tvInfo.setText("");
		} else {
			int frames = getNumFrames();
			// For example, 25 frames are shown as 49 when loop back is on.
			tvInfo.setText(getString(R.string.gif_info, size, settingsManager.isLoopBack() ? frames * 2 - 1 : frames));
		}
	}

	@Override
	public void onPreGetPreviews() {
		// The spinners stay on until onGetAllPreviews hides them.
		pbStart.setVisibility(View.VISIBLE);
		pbEnd.setVisibility(View.VISIBLE);
	}

	@Override
	public void onGetAllPreviews(Bitmap[] previews) {
		pbStart.setVisibility(View.GONE);
		pbEnd.setVisibility(View.GONE);
		// A null array means no frames could be grabbed; otherwise index 0 is the start frame and
		// index 1 the end frame.
		if (previews == null) {
			Toast.makeText(getActivity(), R.string.error_on_load_video_frame_or_video_unsupported, Toast.LENGTH_SHORT).show();
		} else {
			ivStart.setImageBitmap(previews[0]);
			ivEnd.setImageBitmap(previews[1]);
		}
	}

	/**
	 * CreateFFmpegGifAsyncTask calls this once the GIF is written, and BaseActivity decides how to
	 * show it.
	 */
	@Override
	public void onFinishGifCreation(File file) {
		((BaseActivity) getActivity()).showGif(file);
	}

	/** Moves the start or the end of the stretch when its bar is let go. */
	private class TimeBarListener implements OnSeekBarChangeListener {
		private final boolean isStart;

		TimeBarListener(boolean isStart) {
			this.isStart = isStart;
		}

		/**
		 * Only letting go of the thumb counts, so dragging grabs no frames until the bar is
		 * released.
		 */
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Before a video is loaded, moving a bar has no effect.
			if (!videoManager.hasVideoLoaded()) {
				return;
			}
			if (isStart) {
				timeStart = seekBar.getProgress();
				// Only the moved end's preview is grabbed again, with its own spinner.
				videoManager.setPreviewAtFrame(ivStart, timeStart, pbStart, settingsManager.getAngle());
			} else {
				timeEnd = seekBar.getProgress();
				videoManager.setPreviewAtFrame(ivEnd, timeEnd, pbEnd, settingsManager.getAngle());
			}
			refreshGifInfo();
		}
	}
}
