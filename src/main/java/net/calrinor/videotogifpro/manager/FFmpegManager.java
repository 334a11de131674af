/*
 * Wraps one FFmpegFrameGrabber for a single video at a time and serves frame previews to the UI.
 * setData has to run before the grab and preview calls. It releases any earlier grabber, starts a
 * new one and caches frame count, duration, size and frame rate, and it asks MediaPlayer for the
 * video size to catch portrait videos that the grabber reports with swapped sides. The preview
 * methods start AsyncTasks that seek the one grabber to milliseconds times 1000, grab a frame,
 * scale and rotate it through Utils, and hand it to an ImageView or a callback.
 */
package net.calrinor.videotogifpro.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.googlecode.javacv.FFmpegFrameGrabber;
import com.googlecode.javacv.FrameGrabber;
import com.googlecode.javacv.cpp.opencv_core;

import java.io.IOException;

import net.calrinor.videotogifpro.R;
import net.calrinor.videotogifpro.utils.Utils;

public class FFmpegManager {
	private Context context;
	private FFmpegFrameGrabber mGrabber;
	private String videoPath;
	private int deviceHeight;
	private int deviceWidth;
	private int numFrames;
	private long totalTime;
	private double videoFps;
	private int videoWidth;
	private int videoHeight;
	private int currentFrame;
	private long currentTime;
	/**
	 * Set when MediaPlayer sees a video taller than wide but the grabber reports it wider than
	 * tall; the stored width and height are then swapped, and the flag is passed to Utils whenever
	 * frames are converted.
	 */
	private boolean isVerticalVideoBugged;
	
	public FFmpegManager(Context context, int width, int height){
		this.context=context;
		deviceHeight = height;
		deviceWidth = width;
	}
	
	public void setData(String filepath) throws Exception, ExceptionInInitializerError, Error{
		// Stops any earlier grabber first; release also clears videoPath, which is set again just
		// below.
		release();
		isVerticalVideoBugged = false;
		videoPath = filepath;
		try{
			mGrabber = new FFmpegFrameGrabber(filepath);
			mGrabber.start();
		}catch(ExceptionInInitializerError e){
			throw e;
		}
		catch(Exception e){
			throw e;
		}catch(Error e){
			throw e;
		}
		
		// Read right after start, so currentFrame and currentTime hold the grabber's starting
		// position until the setters change them.
		numFrames = mGrabber.getLengthInFrames();
		totalTime = mGrabber.getLengthInTime();
		videoHeight = mGrabber.getImageHeight();
		videoWidth = mGrabber.getImageWidth();
		
		
		currentFrame = mGrabber.getFrameNumber();
		currentTime = mGrabber.getTimestamp();
		videoFps = mGrabber.getFrameRate();
		MediaPlayer mp = new MediaPlayer();
		// Any MediaPlayer failure is only logged and the grabber's own dimensions are kept; the
		// player is released in every case.
		try {
			mp.setDataSource(filepath);
			mp.prepare();
			// Portrait video reported as landscape by the grabber: swap dimensions
			if(mp.getVideoHeight()>mp.getVideoWidth()){
				if(videoHeight<videoWidth){
					// Example: MediaPlayer reports 720x1280 and the grabber 1280x720, so the
					// stored size becomes 720 wide and 1280 high.
					isVerticalVideoBugged  = true;
					int aux = videoHeight;
					videoHeight = videoWidth;
					videoWidth = aux;
				}
			}
		} catch (IllegalArgumentException e) {
			Log.e("MediaPlayer", "Error on MediaPlayer");
		} catch (SecurityException e) {
			Log.e("MediaPlayer", "Error on MediaPlayer");
		} catch (IllegalStateException e) {
			Log.e("MediaPlayer", "Error on MediaPlayer");
		} catch (IOException e) {
			Log.e("MediaPlayer", "Error on MediaPlayer");
		}finally{
			mp.release();
		}
	}
	
	@Override
	public String toString() {
		return "path-"+videoPath+" numFrames-"+numFrames+" totalTime-"+totalTime+" height-"+videoHeight+" width-"+videoWidth+" currentFrame-"+currentFrame+" currentTime-"+currentTime+" fps-"+videoFps;
	}
	
	/**
	 * Grabs the next frame from wherever the grabber currently stands, which advances it.
	 */
	public opencv_core.IplImage getCurrentImage() throws FrameGrabber.Exception{
		return mGrabber.grab();
	}
	
	public String getVideoPath() {
		return videoPath;
	}
	
	public boolean hasVideoLoaded(){
		return mGrabber!=null;
	}
	
	public boolean isVerticalBuggedVideo(){
		return isVerticalVideoBugged;
	}
	
	public int getCurrentFrame() {
		return currentFrame;
	}
	/**
	 * Only stores the number; unlike setCurrentTime it does not move the grabber.
	 */
	public void setCurrentFrame(int currentFrame) {
		this.currentFrame = currentFrame;
	}
	public long getCurrentTime() {
		return currentTime;
	}
	/**
	 * Takes microseconds, like getTotalTime and the grabber; callers multiply their milliseconds
	 * by 1000.
	 */
	public void setCurrentTime(long currentTime) throws FrameGrabber.Exception {
		this.currentTime = currentTime;
		mGrabber.setTimestamp(currentTime);
	}
	public int getNumFrames() {
		return numFrames;
	}
	public long getTotalTime() {
		return totalTime;
	}
	public int getVideoWidth() {
		return videoWidth;
	}
	public int getVideoHeight() {
		return videoHeight;
	}

	
	/**
	 * The grabber is dropped even if stopping it throws, so hasVideoLoaded turns false; cached
	 * sizes and times stay until the next setData.
	 */
	public void release() {
		if(mGrabber!=null){
			try {
				mGrabber.flush();
				mGrabber.stop();
			} catch (FrameGrabber.Exception e) {
				Log.e("Error", "Error on release video");
			}finally{
				mGrabber = null;
				videoPath = null;
			}
		}
		videoPath = null;
	}

	public double getVideoFps() {
		return videoFps;
	}
	
	/**
	 * time is in milliseconds; pb is shown while the task works and hidden when it finishes or is
	 * cancelled.
	 */
	public void setPreviewAtFrame(ImageView img, long time, ProgressBar pb, int angle){
		new GetBitmapAsyncTask(img, pb, angle).execute(time);
	}
	
	/**
	 * Both times are in milliseconds; responder first gets onPreGetPreviews and then a single
	 * onGetAllPreviews call with the start and end frames, or with null.
	 */
	public void setAllPreviewAtFrame(long timeStart,long timeEnd, int angle, GetAllPreviewsCallback responder){
		new GetAllBitmapAsyncTask(responder, angle).execute(timeStart,timeEnd);
	}
	
	private class GetAllBitmapAsyncTask extends AsyncTask<Long, Void, Bitmap[]>{
		private GetAllPreviewsCallback responder;
		private int angle;
		public GetAllBitmapAsyncTask(GetAllPreviewsCallback responder, int angle){
			this.responder = responder;
			this.angle = angle;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			responder.onPreGetPreviews();
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// A cancelled run still answers the callback, with null.
			responder.onGetAllPreviews(null);
		}
		
		@Override
		protected Bitmap[] doInBackground(Long... time) {
			Bitmap[] result = new Bitmap[2];
			opencv_core.IplImage image;
			long timeEnd = time[1];
			long timeStart = time[0];
			Bitmap curBitmap = null;
			// The result is used as a divisor, so a value of 2 turns a 1280x720 video into 640x360
			// previews.
			int size = Utils.getImageSize(deviceWidth, deviceHeight, videoWidth, videoHeight);
			int newWidth = videoWidth/size;
			int newHeight =videoHeight/size;
			try {
				if(timeStart==0){
					timeStart+=10;
				}
				mGrabber.setTimestamp(timeStart*1000);
				// If the grabber reports an earlier position than requested, that position is used
				// and sought again; asking for 12000 ms with the grabber at 11960000 µs seeks to
				// 11960 ms.
				if(timeStart*1000>mGrabber.getTimestamp()){
					timeStart = mGrabber.getTimestamp()/1000;
					mGrabber.setTimestamp(timeStart*1000);
				}
				image = mGrabber.grab();
				curBitmap = Utils.getBitmapFromVideo(image, videoWidth, videoHeight, newWidth, newHeight, angle, isVerticalVideoBugged);
				curBitmap = Utils.getRotatedImage(curBitmap, angle);
				// Slot 0 holds the start frame and slot 1 the end frame; any exception, including
				// one from a null grabber, replaces the whole array with null.
				result[0] = curBitmap;
				mGrabber.setTimestamp(timeEnd*1000);
				if(timeEnd*1000>mGrabber.getTimestamp()){
					timeEnd = mGrabber.getTimestamp()/1000;
					mGrabber.setTimestamp(timeEnd*1000);
				}
				image = mGrabber.grab();
				curBitmap = Utils.getBitmapFromVideo(image, videoWidth, videoHeight, newWidth, newHeight, angle, isVerticalVideoBugged);
				curBitmap = Utils.getRotatedImage(curBitmap, angle);
				result[1] = curBitmap;
			} catch (FrameGrabber.Exception e) {
				Log.e("GetBitmapPreview", "Error on get frame",e);
				result=null;
			} catch (Exception e) {
				Log.e("GetBitmapPreview", "Error on decode image",e);
				result=null;
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Bitmap[] result) {
			super.onPostExecute(result);
			responder.onGetAllPreviews(result);
		}
		
	}
	
	public interface GetAllPreviewsCallback{
		public void onGetAllPreviews(Bitmap[] previews);
		public void onPreGetPreviews(); 
	}
	
	private class GetBitmapAsyncTask extends AsyncTask<Long, Void, Bitmap>{
		private ImageView imgView;
		private ProgressBar pb;
		private int angle;
		
		public GetBitmapAsyncTask(ImageView imgView, ProgressBar pb, int angle){
			this.imgView = imgView;
			this.pb = pb;
			this.angle = angle;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pb.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onCancelled() {
			pb.setVisibility(View.GONE);
			super.onCancelled();
		}
		
		@Override
		protected Bitmap doInBackground(Long... time) {
			opencv_core.IplImage image;
			long timeToGet = time[0];
			Bitmap curBitmap = null;
			int size = Utils.getImageSize(deviceWidth, deviceHeight, videoWidth, videoHeight);
			int newWidth = videoWidth/size;
			int newHeight =videoHeight/size;
			try {
				mGrabber.setTimestamp(timeToGet*1000);
				// The same clamp as in GetAllBitmapAsyncTask: a seek that lands earlier than asked
				// takes the grabber's reported time.
				if(timeToGet*1000>mGrabber.getTimestamp()){
					timeToGet = mGrabber.getTimestamp()/1000;
					mGrabber.setTimestamp(timeToGet*1000);
				}
				image = mGrabber.grab();
				curBitmap = Utils.getBitmapFromVideo(image, videoWidth, videoHeight, newWidth, newHeight, angle, isVerticalVideoBugged);
				curBitmap = Utils.getRotatedImage(curBitmap, angle);
			} catch (FrameGrabber.Exception e) {
				Log.e("GetBitmapPreview", "Error on get frame");
				curBitmap = null;
			}
			catch (Exception e) {
				Log.e("GetBitmapPreview", "Error on get frame");
				curBitmap = null;
			}
			
			return curBitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			pb.setVisibility(View.GONE);
			// A null result means the frame could not be read or converted and is reported with a
			// toast; the ImageView may be null.
			if(result!=null){
				if(imgView!=null)
					imgView.setImageBitmap(result);
			}else{
				Toast.makeText(context, R.string.error_on_load_video_frame_or_video_unsupported, Toast.LENGTH_SHORT).show();
			}
		}
		
		
	}

	
}
