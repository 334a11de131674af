/*
 * Binds the GIF settings screen to the shared SettingsManager. Each seek bar and check box starts
 * from the stored value, writes every change straight back, and updates its text label. When the
 * user releases a bar or toggles a box, updateGifInfo asks the hosting MainActivity to recompute
 * the GIF details, and the size bar and auto-size box also display the string that comes back.
 * settingsManager is assigned in onCreateView before setUpViews runs, because every label needs
 * it. The activity can push values back into the screen through updateGifSettings.
 */
package net.calrinor.videotogifpro.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import net.calrinor.videotogifpro.R;
import net.calrinor.videotogifpro.VideoToGif;
import net.calrinor.videotogifpro.manager.SettingsManager;
import net.calrinor.videotogifpro.utils.Utils;

public class FragmentSettings extends Fragment {

	private SeekBar sk_fps, sk_quality, sk_repeat, sk_size, sk_speed;
	private CheckBox cb_auto, cb_loopback, cb_reverse;
	private TextView count_fps, count_quality, count_repeat, count_size, count_speed;
	/**
	 * Shared store taken from the application object; the controls read and write it directly, so
	 * this class has no separate save step.
	 */
	private SettingsManager settingsManager;
	private VideoToGif app;
	
	@Override
	public void onAttach(Activity activity) {
		// The flag is set on the whole activity window, and this class never clears it.
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the application class to be VideoToGif; its settings manager is
		// fetched later, in onCreateView.
		app = (VideoToGif) getActivity().getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		setHasOptionsMenu(true);
		
		View v = inflater.inflate(R.layout.fragment_settings, container,
				false);
		
		// Must come before setUpViews, which reads every initial label value through
		// settingsManager.
		settingsManager = app.getSettingsManager();
		
		setUpViews(v);
		
		return v;
	}

	private void setUpViews(View v) {
		count_fps = (TextView) v.findViewById(R.id.tv_framerate_count);
		count_fps.setText(settingsManager.getFps()+ " fps");
		
		count_quality = (TextView) v.findViewById(R.id.tv_quality_count);
		count_quality.setText(settingsManager.getQuality()+ " %");
		
		count_speed = (TextView) v.findViewById(R.id.tv_speed_count);
		count_speed.setText(Utils.parseSpeedSeekBarValues(settingsManager.getSpeed())+ "x");
		
		count_repeat = (TextView) v.findViewById(R.id.tv_repeat_count);
		
		// A stored repeat below 1 is shown as unlimited; for example, 0 shows the unlimited text
		// and 3 shows 3 followed by the times suffix.
		if(settingsManager.getRepeat()<1){
		count_repeat.setText(getString(R.string.unlimited)+ " ");
		}
		else{
		count_repeat.setText(settingsManager.getRepeat()+ getString(R.string._times));
		}
		
		count_size = (TextView) v.findViewById(R.id.tv_size_count);
		// Size is a divisor applied to the video dimensions, so a stored 2 reads 1/2.
		count_size.setText("1/"+settingsManager.getSize()+ " ");
		
		// XXX FPS
		sk_fps = (SeekBar) v.findViewById(R.id.sb_framerate);
		sk_fps.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Recomputing only when the bar is released means the activity is not called for
				// every intermediate progress step.
				updateGifInfo();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Writes on every step, including steps caused by the setProgress call below, so
				// the store always matches the bar.
				settingsManager.setFps(progress);
				count_fps.setText(settingsManager.getFps()+ " FPS");
			}
		});
		// Set after the listener is attached, so when the stored value differs from the bar's
		// starting progress, onProgressChanged also refreshes the label.
		sk_fps.setProgress(settingsManager.getFps());
		
		// XXX Quality 
		sk_quality = (SeekBar) v.findViewById(R.id.sb_quality);
		sk_quality.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				updateGifInfo();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				settingsManager.setQuality(progress);
				count_quality.setText(settingsManager.getQuality() + " %");
			}
		});
		sk_quality.setProgress(settingsManager.getQuality());
		
		//XXX Repeat
		sk_repeat = (SeekBar) v.findViewById(R.id.sb_repeat);
		sk_repeat.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				updateGifInfo();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				settingsManager.setRepeat(progress);
				if(settingsManager.getRepeat()<1){
				count_repeat.setText(getString(R.string.unlimited)+ " ");
				}
				else{
				count_repeat.setText(settingsManager.getRepeat() + getString(R.string._times));
				}
			}
		});
		sk_repeat.setProgress(settingsManager.getRepeat());
		
		//XXX Size
		sk_size = (SeekBar) v.findViewById(R.id.sb_size);
		sk_size.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				String infoSize = updateGifInfo();
				// Null when the fragment is no longer attached; the label then keeps its 1/N text.
				if (infoSize != null) {
					count_size.setText(infoSize + " ");
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Bar progress starts at zero while the divisor starts at 1: progress 0 stores 1
				// (full size) and progress 3 stores 4.
				settingsManager.setSize(progress + 1);
				count_size.setText("1/"+settingsManager.getSize()+ " ");
			}
			
		});
		// Reverses the +1 above, so a stored size of 2 places the bar at 1.
		sk_size.setProgress(settingsManager.getSize() - 1);
		
		//XXX Speed
		sk_speed = (SeekBar) v.findViewById(R.id.sb_speed);
		sk_speed.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				updateGifInfo();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				settingsManager.setSpeed(progress);
				count_speed.setText(Utils.parseSpeedSeekBarValues(settingsManager.getSpeed())+ "x");
			}});
		sk_speed.setProgress(settingsManager.getSpeed());
		
		// XXX Auto Size
		cb_auto = (CheckBox) v.findViewById(R.id.cb_auto);
		cb_auto.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// While auto size is checked, the size bar is disabled so the stored manual
				// divisor cannot be changed.
				if (cb_auto.isChecked()) {
					sk_size.setEnabled(false);
					settingsManager.setAutoSize(true);
				} else {
					sk_size.setEnabled(true);
					settingsManager.setAutoSize(false);
				}
				// Replaces the 1/N label with what the activity reports, since the bar's divisor
				// is not used while auto size is on.
				String infoSize = updateGifInfo();
				if (infoSize != null) {
					count_size.setText(infoSize + " ");
				}
			}
		});
		// setChecked fires the listener only when the state changes, so restoring true also
		// disables the size bar and refreshes the size label.
		cb_auto.setChecked(settingsManager.isAutoSize());
		
		// XXX LoopBack
		cb_loopback = (CheckBox) v.findViewById(R.id.cb_loopback);
		cb_loopback.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (cb_loopback.isChecked()) {
					settingsManager.setLoopBack(true);
				} else {
					settingsManager.setLoopBack(false);
				}
				updateGifInfo();
			}
		});
		cb_loopback.setChecked(settingsManager.isLoopBack());
		
		// XXX Reverse
		cb_reverse = (CheckBox) v.findViewById(R.id.cb_reverse);
		cb_reverse.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (cb_reverse.isChecked()) {
					settingsManager.setReverse(true);
				} else {
					settingsManager.setReverse(false);
				}
				updateGifInfo();
			}
		});
		cb_reverse.setChecked(settingsManager.isReverse());
	}
	
	/**
	 * Returns the activity's info string, or null when detached; the cast assumes the host is a
	 * MainActivity.
	 */
	private String updateGifInfo() {
		String videoInfo = null;
		MainActivity act = (MainActivity) getActivity();
		if (act != null) {
			videoInfo = act.updateGifInfo();
		}
		return videoInfo;
	}
	
	/**
	 * Re-syncs the frame-rate bar with the store and shows a new size string; the null checks
	 * cover calls made before onCreateView has built the views.
	 */
	protected void updateGifSettings(String size) {
		if (sk_fps != null) {
			sk_fps.setProgress(settingsManager.getFps());
		}

		if (size != null && count_size != null) {
			count_size.setText(size + " ");
		}
	}
}
