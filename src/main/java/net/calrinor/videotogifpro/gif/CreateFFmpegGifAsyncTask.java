/*
 * Builds an animated GIF in the background from frames sampled at even steps between two video
 * times, using SettingsManager for quality, frame rate, repeat count, size, rotation, reverse and
 * loop-back. doInBackground seeks FFmpegManager to each time, converts and scales the frame with
 * OpenCV images, copies it into a Bitmap and passes it to AnimatedGifEncoder. When loop-back is
 * on, it then replays stored copies backwards. Failures are recorded in errorCode rather than
 * thrown. On the UI thread, onPostExecute or onCancelled reads errorCode to delete the partial
 * file and show a message, or on success hands the file to ShowResults and the media scanner.
 */
package net.calrinor.videotogifpro.gif;

import static com.googlecode.javacv.cpp.opencv_core.IPL_DEPTH_8U;
import static com.googlecode.javacv.cpp.opencv_core.cvFlip;
import static com.googlecode.javacv.cpp.opencv_core.cvTranspose;
import static com.googlecode.javacv.cpp.opencv_imgproc.CV_RGB2BGRA;
import static com.googlecode.javacv.cpp.opencv_imgproc.cvCvtColor;
import static com.googlecode.javacv.cpp.opencv_imgproc.cvResize;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.googlecode.javacv.cpp.opencv_core.IplImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.calrinor.videotogifpro.R;
import net.calrinor.videotogifpro.gif.CreateGifAsyncTask.MyProgressDialog;
import net.calrinor.videotogifpro.manager.FFmpegManager;
import net.calrinor.videotogifpro.manager.SettingsManager;
import net.calrinor.videotogifpro.utils.AnimatedGifEncoder;
import net.calrinor.videotogifpro.utils.Utils;

public class CreateFFmpegGifAsyncTask extends AsyncTask<Long, Integer, File> {
	
	public interface ShowResults {
		void onFinishGifCreation(File file);
	}
	
	/**
	 * Values for errorCode; 0 means no failure, and the sampling loop needs 0 to continue.
	 */
	private static final int OUT_OF_MEMORY = 100;
	private static final int FILE_NOT_FOUND = 200;
	private static final int IO_EXCEPTION = 300;
	private SettingsManager settingsManager;
	private int errorCode;
	private MyProgressDialog pDialog;
	private FFmpegManager videoManager;
	private Context context;
	private int numFrames;
	private File gif;
	private ShowResults myResults;

	public CreateFFmpegGifAsyncTask(Context context, SettingsManager settings,
			FFmpegManager video, int numFrames, ShowResults myResults) {
		this.context = context;
		this.settingsManager = settings;
		this.videoManager = video;
		this.myResults = myResults;
		this.numFrames = numFrames;

		// Guards the division in doInBackground; with 0, the task samples as if 2 frames were
		// requested.
		if (this.numFrames == 0) {
			this.numFrames = 2;
		}
	}

	@Override
	protected File doInBackground(Long... params) {
		// params[0] and params[1] are the start and end times; reverse mode swaps them and walks
		// backwards.
		long timeStart = params[0], timeEnd = params[1], aux;
		if (settingsManager.isReverse()) {
			aux = timeStart;
			timeStart = timeEnd;
			timeEnd = aux;
		}
		
		// Integer step between sampled times; for example, start 0, end 1000 and 10 frames give
		// 100, sampling 0, 100, ..., 900.
		long frameStep = Math.abs(timeEnd - timeStart)/numFrames;

		IplImage scaled = null, tmpImage = null;
		IplImage transposed = null;
		ArrayList<Bitmap> loopback = new ArrayList<Bitmap>();
		ArrayList<Integer> counter = new ArrayList<Integer>();
		int count = 0;
		FileOutputStream fos = null;
		Bitmap result = null;
		AnimatedGifEncoder encoder = new AnimatedGifEncoder();
		
		// Map the quality percentage (0-100) to the encoder sample factor (20-1)
		int quality=settingsManager.getQuality()*20/100;
		// Worked values: 0% gives 20, 50% gives 10, and 100% gives 0, which the check below raises
		// to 1.
		quality=20-quality;
		if(quality==0){
			quality=1;
		}
		
		encoder.setQuality(quality);
		// The encoder's frame rate is the chosen fps multiplied by the factor Utils derives from
		// the speed setting.
		encoder.setFrameRate(settingsManager.getFps() * Utils.parseSpeedSeekBarValues(settingsManager.getSpeed()));
		encoder.setRepeat(settingsManager.getRepeat());
		try {
			int windW = -1, windH = -1;
			if (settingsManager.isAutoSize()) {
				int i = 1;
				// Finds the smallest divisor i with width*height/i² ≤ MAX_PIXELS (30000). For example,
				// 640x480 = 307200 needs i = 4 (19200).
				while (((videoManager.getVideoWidth()
						* videoManager.getVideoHeight() * (1d / Math.pow(i, 2))) > CreateGifAsyncTask.MAX_PIXELS)) {
					i++;
				}
				windW = videoManager.getVideoWidth() / i;
				windH = videoManager.getVideoHeight() / i;
			} else {
				// Manual size divides both sides by the stored divisor; for example, 640x480 with
				// size 2 gives 320x240.
				windW = videoManager.getVideoWidth()
						/ settingsManager.getSize();
				windH = videoManager.getVideoHeight()
						/ settingsManager.getSize();
			}

			gif = getOutputMediaFile();
			
			fos = new FileOutputStream(gif);
			// A failed start only records the error; the loop below still runs once, because the
			// do-while tests errorCode after the first pass.
			if (!encoder.start(fos)) {
				errorCode = IO_EXCEPTION;
			}

			// For these videos the decoded frame is videoHeight wide, so the buffers are sized the
			// other way round and the scaled frame is transposed back afterwards.
			if ((windH > windW) & videoManager.isVerticalBuggedVideo()) {
				// XXX Special case vertical buggy video
				tmpImage = IplImage.create(videoManager.getVideoHeight(), videoManager.getVideoWidth(),
						IPL_DEPTH_8U, 4);
				scaled = IplImage.create(windH, windW, IPL_DEPTH_8U, 4);
				transposed = IplImage.create(windW, windH, IPL_DEPTH_8U, 4);
			} else {
				// XXX Normal case
				scaled = IplImage.create(windW, windH, IPL_DEPTH_8U, 4);
				tmpImage = IplImage.create(videoManager.getVideoWidth(), videoManager.getVideoHeight(),
						IPL_DEPTH_8U, 4);
			}

			boolean loopCheck;
			do {
				try {

					videoManager.setCurrentTime(timeStart * 1000);
					IplImage image = videoManager.getCurrentImage();
					// Converts into the 4-channel buffer that matches the ARGB_8888 bitmap's 4
					// bytes per pixel, then scales it to the output size.
					cvCvtColor(image, tmpImage, CV_RGB2BGRA);
					cvResize(tmpImage, scaled);

					if ((windH > windW) & videoManager.isVerticalBuggedVideo()) {
						// XXX Special case vertical buggy video
						cvTranspose(scaled, transposed);
						// A transpose followed by a flip around the vertical axis turns the windH
						// x windW frame a quarter turn into windW x windH.
						cvFlip(transposed, null, 1);
						result = Bitmap.createBitmap(windW, windH,
								Config.ARGB_8888);
						result.copyPixelsFromBuffer(transposed.getByteBuffer());
					} else {
						// XXX Normal case
						result = Bitmap.createBitmap(windW, windH,
								Config.ARGB_8888);
						result.copyPixelsFromBuffer(scaled.getByteBuffer());
					}
					
					result = Utils.getRotatedImage(result,
							settingsManager.getAngle());
				} catch (OutOfMemoryError e) {
					result = null;
					// Running out of memory stops sampling entirely, while any other exception
					// below drops only this frame and the loop moves on.
					errorCode = OUT_OF_MEMORY;
					break;
				} catch (Exception e) {
					result = null;
					Log.e("GifCreator", "Error on channel parsing");
				}

				if (result != null) {
					// XXX Add to loop back
					if (settingsManager.isLoopBack()) {
						counter.add(count++);
						// A copy is kept because result is recycled after encoding.
						loopback.add(Bitmap.createBitmap(result));
					}
					// XXX Add to encoder
					if (!encoder.addFrame(result)) {
						errorCode = IO_EXCEPTION;
					}

					if (this.isCancelled())
						break;

					// XXX Free bitmap of memory
					result.recycle();
				}

				if (settingsManager.isReverse()) {
					timeStart -= frameStep;
					// Reverse mode counts down from the swapped end toward the original start.
					loopCheck = timeStart > timeEnd;
				} else {
					timeStart += frameStep;
					loopCheck = timeStart < timeEnd;
				}

				// XXX Update progress bar
				publishProgress(1);

			} while (loopCheck && errorCode == 0);
			
			// XXX Drop the last captured frame so it is not repeated
			if (!loopback.isEmpty()) {
				loopback.remove(loopback.size() - 1);
				counter.remove(counter.size() - 1);
			}
			
			// XXX Add loop back
			for (int i = counter.size() - 1; i>= 0; i--) {
				result = loopback.get(i);
				if (result != null) {
					if (!encoder.addFrame(result)) {
						errorCode = IO_EXCEPTION;
						break;
					}

					if (this.isCancelled())
						break;

				}
				// XXX Update progress bar
				publishProgress(1);
				// Drops the list's reference once a copy is encoded, so it can be reclaimed while
				// the loop continues.
				loopback.remove(i);
			}
			
			if (!encoder.finish()) {
				errorCode = IO_EXCEPTION;
			}

		} catch (FileNotFoundException e) {
			errorCode = FILE_NOT_FOUND;
		} catch (IOException e) {
			errorCode = IO_EXCEPTION;
		} catch (OutOfMemoryError e) {
			errorCode = OUT_OF_MEMORY;
		} finally {
			// The native OpenCV images are released here on every path, including errors and
			// cancellation.
			if (scaled != null) {
				scaled.release();
			}

			if (tmpImage != null) {
				tmpImage.release();
			}

			if (transposed != null) {
				transposed.release();
			}

			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					errorCode = IO_EXCEPTION;
				}
			}
		}

		// The file is returned even on failure; onPostExecute checks errorCode to decide whether
		// to keep it.
		return gif;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Each published value adds one step toward the maximum set in onPreExecute.
		pDialog.setProgress(pDialog.getProgress() + values[0]);
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPreExecute() {
		errorCode = 0;
		pDialog = new MyProgressDialog(context);
		if (settingsManager.isLoopBack()) {
			// Loop-back replays every frame except the last, so 10 frames give 19 steps.
			pDialog.setMax(numFrames * 2 - 1);
		} else {
			pDialog.setMax(numFrames);
		}
		pDialog.setCancelable(true);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setTitle(R.string.gif);
		pDialog.setMessage(context.getString(R.string.creating));
		pDialog.setIndeterminate(false);
		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pDialog.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_horizontal_holo_light));
		pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				Toast.makeText(context, R.string.trying_to_cancel_process_, Toast.LENGTH_SHORT).show();
				// Makes isCancelled true, which the frame loops check; onCancelled then runs
				// instead of onPostExecute.
				CreateFFmpegGifAsyncTask.this.cancel(true);
			}
		});
		pDialog.show();

		super.onPreExecute();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();

		// Removes the partly written GIF; if errorCode is still 0, the message shown is the
		// cancelled one.
		if (gif != null && gif.exists()) {
			gif.delete();
		}
		if (pDialog != null) {
			pDialog.dismiss();
		}

		showErrorMsg();
	}

	@Override
	protected void onPostExecute(File result) {
		super.onPostExecute(result);
		pDialog.dismiss();
		// Any recorded error discards the file, even if encoding reached the end.
		if (result == null || isCancelled() || errorCode != 0) {
			// XXX Error
			if (gif != null && gif.exists()) {
				gif.delete();
			}
			showErrorMsg();
		} else {
			myResults.onFinishGifCreation(result);
			// Registers the new file with the media scanner so gallery apps can list it.
			MediaScannerConnection.scanFile(context,
					new String[] { gif.getAbsolutePath() },
					new String[] { "image/*" }, null);
		}
		System.gc();
	}

	private void showErrorMsg() {
		switch (errorCode) {
		case OUT_OF_MEMORY:
			Toast.makeText(context, R.string.error_out_of_memory,
					Toast.LENGTH_LONG).show();
			break;

		case FILE_NOT_FOUND:
			Toast.makeText(context, R.string.error_gif_file_not_found,
					Toast.LENGTH_LONG).show();
			break;

		case IO_EXCEPTION:
			Toast.makeText(context, R.string.error_io_during_process,
					Toast.LENGTH_LONG).show();
			break;

		// Among the calls shown, errorCode is 0 here only after a cancellation.
		default:
			Toast.makeText(context, R.string.process_cancelled, Toast.LENGTH_SHORT).show();
			break;
		}
	}

	private File getOutputMediaFile() throws IOException {
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "VideoToGif");
		// When external storage is mounted, prefers Pictures/VideoToGif under the external storage
		// root, and falls back to the public pictures directory if that folder cannot be created.
		if (Environment.getExternalStorageState().contentEquals(
				Environment.MEDIA_MOUNTED)) {
			File externalDir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
			File publicDir = new File(externalDir, "VideoToGif");

			if (publicDir.exists() || publicDir.mkdirs()) {
				mediaStorageDir = publicDir;
			}
		}

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				throw new IOException("Fail to create File");
			}
		}

		// Create a media file name
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
		String timeStamp = dateFormat.format(new Date());
		File mediaFile = new File(mediaStorageDir.getPath() + File.separator
				+ "GIF_" + timeStamp + ".gif");

		return mediaFile;
	}
}
