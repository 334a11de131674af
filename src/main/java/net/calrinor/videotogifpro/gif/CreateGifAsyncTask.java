/*
 * Builds an animated GIF from a list of image files on a background thread while a cancellable
 * progress dialog counts frames. doInBackground decodes each existing file, rotates it by its EXIF
 * orientation and feeds it to the encoder, optionally appending the frames again in reverse.
 * onPostExecute or onCancelled then deletes any partial output and shows a message chosen by
 * errorCode. errorCode is the state shared between the worker thread and those UI callbacks, and 0
 * means no error. A finished file is reported through CreateGifResponder.
 */
package net.calrinor.videotogifpro.gif;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import net.calrinor.videotogifpro.R;
import net.calrinor.videotogifpro.manager.SettingsManager;
import net.calrinor.videotogifpro.utils.AnimatedGifEncoder;
import net.calrinor.videotogifpro.utils.Utils;

public class CreateGifAsyncTask extends AsyncTask<Boolean, Integer, File> {
	private static final int OUT_OF_MEMORY = 100;
	private static final int FILE_NOT_FOUND = 200;
	private static final int IO_EXCEPTION = 300;
	/**
	 * Pixel budget for auto size: the sample factor grows until width times height divided by its
	 * square is at most this.
	 */
	static final int MAX_PIXELS = 30000;
	public static class MyProgressDialog extends ProgressDialog{
		public MyProgressDialog(Context context) {
			super(context);
		}


		@Override
		public void onBackPressed() {
			cancel();
			super.onBackPressed();
		}
	}
	private SettingsManager settings;
	private Context context;
	private ArrayList<String> files;
	private MyProgressDialog pDialog;
	private int errorCode;
	private CreateGifResponder responder;
	private File gif;
	
	public CreateGifAsyncTask(Context context, ArrayList<String> files, File gif, CreateGifResponder responder, SettingsManager settings){
		this.context = context;
		this.files = files;
		this.settings = settings;
		this.responder = responder;
		this.gif = gif;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		pDialog.setProgress(pDialog.getProgress()+values[0]);
		super.onProgressUpdate(values);
	}
	
	
	@Override
	protected void onPreExecute() {
		errorCode = 0;
		pDialog = new MyProgressDialog(context);
		if(settings.isLoopBack()){
			// With loop back the forward pass adds N frames and the return pass adds N-1, because
			// the last frame is not repeated; 5 files give a maximum of 9.
			pDialog.setMax((files.size())*2-1);
		}else{
			pDialog.setMax(files.size());
		}
		pDialog.setCancelable(true);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setTitle(context.getString(R.string.gif));
		pDialog.setMessage(context.getString(R.string.creating)+" "+gif.getParent());
		pDialog.setIndeterminate(false);
		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pDialog.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_horizontal_holo_light));
		pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Toast.makeText(context, R.string.trying_to_cancel_process, Toast.LENGTH_SHORT).show();
				CreateGifAsyncTask.this.cancel(true);
			}
		});
		pDialog.show();
		super.onPreExecute();
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		// AsyncTask calls this instead of onPostExecute after cancel, so the partly written GIF is
		// removed here; with errorCode still 0 the message is the plain cancelled one.
		if(gif!=null&&gif.exists()){
			gif.delete();
		}
		if(pDialog!=null){
			pDialog.dismiss();
		}
		showErrorMsg();
	}
	
	@Override
	protected void onPostExecute(File result) {
		super.onPostExecute(result);
		if(pDialog!=null){
			try{
				pDialog.dismiss();
			}catch(IllegalArgumentException ex){
				
			}
		}
		if(result==null||isCancelled()||errorCode!=0){
			if(gif!=null&&gif.exists()){
				gif.delete();
			}
			showErrorMsg();
		}else{
			if(responder!=null)
				responder.gifCreated(gif);
			MediaScannerConnection.scanFile(context, new String[]{gif.getAbsolutePath()}, new String[]{"image/*"}, null);
		}
		
	}

	
	@Override
	protected File doInBackground(Boolean... params) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        Bitmap bitmap = null;
        float fps = settings.getFps()*Utils.parseSpeedSeekBarValues(settings.getSpeed());
        int size = settings.getSize();
        int quality = settings.getQuality();
        boolean isTurningBack = settings.isLoopBack();
        boolean isAutoSize = settings.isAutoSize();
        // This reverses the list passed to the constructor in place, so the caller's list changes
        // order too.
        if(settings.isReverse()){
        	Collections.reverse(files);
        }
        ArrayList<Bitmap> loopback = new ArrayList<Bitmap>();
        ArrayList<Integer> counter = new ArrayList<Integer>();
        int count = 0;
        int scale = size;
        // Map the quality percentage to the encoder's sampling factor (lower is better)
        quality = ( quality * 20 )/100;
        // Worked values: quality 50 gives 10, quality 0 gives 20, and quality 100 gives 0, which
        // the next check raises to 1.
        quality = 20 - quality;
        if(quality==0){
        	quality=1;
        }
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        encoder.setQuality(quality);
        encoder.setFrameRate(fps);
        encoder.setRepeat(settings.getRepeat());
        FileOutputStream fos = null;
		try {
			if(files!=null&&files.size()>1){
				fos = new FileOutputStream(gif);
				// If the encoder cannot start, clearing the list skips the frame loop, and the
				// early return below hands back the file with the error set.
				if(!encoder.start(fos)){
					errorCode = IO_EXCEPTION;
					files.clear();
				}
				for(String filename:files){
					if(filename != null && existFile(filename)&&errorCode==0){
						// The sample factor is worked out only while bitmap is still null, so it
						// comes from the first file that decodes, and later files reuse opt
						// unchanged.
						if (bitmap == null){
							if(isAutoSize){
								// Example: a 640x480 frame has 307200 pixels; factors 2 and 3
								// leave 76800 and 34133, still over MAX_PIXELS, so the loop stops
								// at 4 with 19200.
								scale = 1;
								// With inJustDecodeBounds the decode only fills outWidth and
								// outHeight and returns null, so bitmap stays null until the real
								// decode below.
								opt.inJustDecodeBounds = true;
								bitmap = BitmapFactory.decodeFile(filename, opt);
								while(opt.outWidth*opt.outHeight*(1/Math.pow(scale, 2))>MAX_PIXELS){
									scale++;
									if(isCancelled()){
										break;
									}
								}
								opt.inJustDecodeBounds = false;
							}
							opt.inSampleSize = scale;
						}
						int angle = calculateOrientationAngle(filename);
						bitmap = BitmapFactory.decodeFile(filename, opt);
						if(angle != 0 && bitmap != null){
							Matrix mat = new Matrix();
							mat.postRotate(angle);
							bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
						}
						if(bitmap != null){
							// Loop back keeps every frame's bitmap in memory until the return
							// pass; running out of memory is caught below as OUT_OF_MEMORY.
							if(isTurningBack){
								counter.add(count);
								loopback.add(Bitmap.createBitmap(bitmap));
								count++;	
							}
							if(!encoder.addFrame(bitmap)){
								errorCode = IO_EXCEPTION;
								break;
							}
							if(isCancelled()){
								break;
							}
						}
						// Progress advances for every existing file, even one that fails to
						// decode.
						publishProgress(1);
					}
				}
				// On error the file is returned without calling finish; onPostExecute sees
				// errorCode and deletes it.
				if(errorCode != 0){
					return gif;
				}
				
				// Dropping the last stored frame keeps the turning point from appearing twice, so
				// frames 1 to 5 are followed by 4, 3, 2, 1.
				if(!loopback.isEmpty()){
					loopback.remove(loopback.size()-1);
					counter.remove(counter.size()-1);
				}
				// counter holds 0 to N-1 in step with loopback and drives the walk from its end;
				// each frame is removed from loopback once encoded.
				for(int i=counter.size()-1;i>=0;i--){
					Bitmap bitmap2 = loopback.get(i);
					if(bitmap2 != null){
						if(!encoder.addFrame(bitmap2)){
							errorCode = IO_EXCEPTION;
							break;
						}
						if(isCancelled()){
							break;
						}
					}
					publishProgress(1);
	                loopback.remove(i);
				}
				if(!encoder.finish()){
					errorCode = IO_EXCEPTION;
				}
			}else{
				// With fewer than two files nothing is written, which is reported as an error.
				errorCode = FILE_NOT_FOUND;
			}
		} catch (FileNotFoundException e) {
			errorCode = FILE_NOT_FOUND;
		}catch (OutOfMemoryError e) {
			errorCode = OUT_OF_MEMORY;
		}catch (IOException e) {
			errorCode = IO_EXCEPTION;
		}finally{
			if(bitmap != null){
				bitmap.recycle();
			}
			loopback.clear();
			if(fos != null){
				try{
					fos.close();
				}catch(IOException e){
					errorCode = IO_EXCEPTION;
				}
			}
		}
		return gif;
	}
	
	/**
	 * Gives 90, 180 or 270 for the three rotation orientations, for use with Matrix.postRotate; a
	 * missing tag reads as 1, and every other value, mirrored ones included, gives 0.
	 */
	private static int calculateOrientationAngle(String filename) throws IOException {
	    File f = new File(filename);
	    ExifInterface exif = new ExifInterface(f.getPath());
	    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
	    int angle = 0;
	    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
	        angle = 90;
	    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
	        angle = 180;
	    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
	        angle = 270;
	    }
	    return angle;
	}
	
	
	private static boolean existFile(String filename){
		boolean exist = true;
		File f = new File(filename);
		if(!f.exists()){
			exist = false;
		}else{
			if(!f.isFile()){
				exist=false;
			}
		}
		return exist;
	}
	
	private void showErrorMsg(){
		switch(errorCode){
			case OUT_OF_MEMORY:
				Toast.makeText(context, R.string.error_out_of_memory, Toast.LENGTH_LONG).show();
				break;
			case FILE_NOT_FOUND:
				Toast.makeText(context, R.string.error_gif_file_not_found, Toast.LENGTH_LONG).show();
				break;
			case IO_EXCEPTION:
				Toast.makeText(context, R.string.error_io_during_process, Toast.LENGTH_LONG).show();
				break;
			default:
				Toast.makeText(context, R.string.process_cancelled, Toast.LENGTH_SHORT).show();
				break;
		}
	}
	
	/**
	 * Called from onPostExecute only after a run with no error and no cancellation.
	 */
	public interface CreateGifResponder{
		public void gifCreated(File gif);
	}
}
