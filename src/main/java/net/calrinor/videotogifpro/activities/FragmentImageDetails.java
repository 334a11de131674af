/*
 * Shows one image file from a path passed in the fragment arguments, with its date, time, size and
 * resolution, and offers a share action. When the host is ImageDetailsActivity, files whose
 * lowercased name ends in "gif" are decoded on a LoadGifAsyncTask into a JavaGifDecode view, which
 * is added to gifFrame. Other files go through the activity's ImageResizer, which calls
 * onImageLoaded to hide the progress bar. JavaGifDecode animates by pairing a thread, which posts
 * a redraw after each frame delay, with onDraw, which draws the current frame and moves to the
 * next one.
 */
package net.calrinor.videotogifpro.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import net.calrinor.videotogifpro.R;
import net.calrinor.videotogifpro.utils.AsyncTask;
import net.calrinor.videotogifpro.utils.GifDecode;
import net.calrinor.videotogifpro.utils.ImageResizer;
import net.calrinor.videotogifpro.utils.ImageWorker;
import net.calrinor.videotogifpro.utils.Utils;

/**
 * Shows a single image or animated GIF together with its file details.
 */
public class FragmentImageDetails extends Fragment implements ImageWorker.ImageWorkerCallback {
	private static final String IMAGE_DATA_EXTRA = "extra_image_data";
	private String mImagePath;
	private ImageView mImageView;
	private ProgressBar pbLoader;
	private ImageResizer mImageResizer;
	private FrameLayout gifFrame;
	private TextView gifText;
	private LoadGifAsyncTask gifLoadTask;
	private FrameLayout.LayoutParams params;

	/**
	 * Factory method to generate a new instance of the fragment given an image
	 * path.
	 * 
	 * @param imagePath
	 *            The path of the image to load
	 * @return A new instance of FragmentImageDetails with the path as extra
	 */
	public static FragmentImageDetails newInstance(String imagePath) {
		final FragmentImageDetails f = new FragmentImageDetails();

		final Bundle args = new Bundle();
		args.putString(IMAGE_DATA_EXTRA, imagePath);
		f.setArguments(args);

		return f;
	}

	// Empty constructor, required as per Fragment docs
	public FragmentImageDetails() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Without arguments the path is null, and onActivityCreated would then fail when it builds
		// a File from it.
		mImagePath = getArguments() != null ? getArguments().getString(
				IMAGE_DATA_EXTRA) : null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.fragment_details, container,
				false);
		mImageView = (ImageView) v.findViewById(R.id.imageView);
		pbLoader = (ProgressBar) v.findViewById(R.id.pbLoading);
		gifFrame = (FrameLayout) v.findViewById(R.id.gif_frame);
		gifText=(TextView) v.findViewById(R.id.gif_textinfo);
		params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		System.gc();
		if (ImageDetailsActivity.class.isInstance(getActivity())) {
			pbLoader.setVisibility(View.VISIBLE);
			File file = new File(mImagePath);
			if (file.exists() && !file.isDirectory()) {
				setGifTextInfo(file);
				
				// The check works on a lowercased name, so "clip.GIF" counts as a GIF. Any name
				// ending in those three letters matches, even without a dot before them.
				if (file.getName().toLowerCase(Locale.getDefault()).endsWith("gif")) {
					
					// A task that has not finished is cancelled before a new one starts, so two
					// decoders never add views to gifFrame for the same fragment.
					if(gifLoadTask!=null && gifLoadTask.getStatus()!=LoadGifAsyncTask.Status.FINISHED){
						gifLoadTask.cancel(true);
					}
					gifLoadTask = new LoadGifAsyncTask();
					gifLoadTask.execute(mImagePath);
					
				} else {
					// The resizer belongs to the host activity; this fragment is passed as the
					// callback that hides the progress bar when the image is ready.
					mImageResizer = ((ImageDetailsActivity) getActivity())
							.getImageResizer();
					mImageResizer.loadImage(mImagePath, mImageView, this);
				}
			}
		}

		// The image forwards clicks to the activity only when the activity is a click listener and
		// the device runs Honeycomb or later.
		if (View.OnClickListener.class.isInstance(getActivity())
				&& Utils.hasHoneycomb()) {
			mImageView
					.setOnClickListener((View.OnClickListener) getActivity());
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mImageView != null) {
			ImageWorker.cancelWork(mImageView);
			// Pending image work and the GIF task are both stopped before the drawable is cleared,
			// so neither can write into the view after it is released.
			if(gifLoadTask!=null && gifLoadTask.getStatus()!=LoadGifAsyncTask.Status.FINISHED)gifLoadTask.cancel(true);

			mImageView.setImageDrawable(null);
		}
		System.gc();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_viewer, menu);
	}
	
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_share:
			actionShare();
		    break;
		default:
			break;
		}
		// Every menu item counts as handled, including ones this fragment does not know.
		return true;
	}
	
	private void setGifTextInfo(File file) {
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		calendar.setTimeInMillis(file.lastModified());
		String dateText=DateFormat.getDateFormat(getActivity().getApplicationContext()).format(calendar.getTime());
		String timeText=DateFormat.getTimeFormat(getActivity().getApplicationContext()).format(calendar.getTime());
		String sizeText=humanReadableByteCount(file.length(), true);
		String imageResolution = getImageResolution(file);
		gifText.setText(dateText + " - " + timeText + "\n" + sizeText + " - " + imageResolution);
		
	}
	
	private void hideGifTextInfo(){
		if(gifText!=null)gifText.setVisibility(View.GONE);
	}
	private void showGifTextInfo(){
		if(gifText!=null)gifText.setVisibility(View.VISIBLE);
	}
	
	/**
	 * inJustDecodeBounds makes BitmapFactory read only the image dimensions into the options,
	 * without allocating pixels.
	 */
	private String getImageResolution(File file){
		BitmapFactory.Options options = new BitmapFactory.Options();  
		  options.inJustDecodeBounds = true;
		  BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		return options.outWidth + "x" + options.outHeight;
	}
	
	/**
	 * The unit is 1000 when si is true and 1024 otherwise, and the exponent picks the prefix
	 * letter. For example, 1500 bytes with si gives exp 1 and "1.5 kB"; 2048 bytes without si
	 * gives exp 1 and "2.0 KiB". Values below one unit are printed as plain bytes, such as "999
	 * B".
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
	    int unit = si ? 1000 : 1024;
	    if (bytes < unit) return bytes + " B";
	    // The log ratio is cut down to a whole number, so exp is the largest power of the unit
	    // that is not greater than the byte count.
	    int exp = (int) (Math.log(bytes) / Math.log(unit));
	    String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
	    return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}
	protected void actionShare() {
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);		    
		    	// The shared stream is a file URI to this same path.
		    	shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mImagePath)));
		    shareIntent.setType("image/*");
		    startActivity(Intent.createChooser(shareIntent , getResources().getText(R.string.send_to)));

	}

	@Override
	public void onImageLoaded() {
		pbLoader.setVisibility(View.GONE);
	}
	
	/**
	 * Decodes the GIF file off the UI thread. On success it adds the resulting view to gifFrame;
	 * an out-of-memory failure is shown to the user as a toast instead.
	 */
	protected class LoadGifAsyncTask extends AsyncTask<String, Void, JavaGifDecode>{

		private boolean isError=false;

		@Override
		protected JavaGifDecode doInBackground(String... url) {
			JavaGifDecode g = null;
			if (url != null) {
				try {
					g = new JavaGifDecode(getActivity(), url[0]);
				} catch (OutOfMemoryError e) {
					isError=true;
					g = null;
				}
			}
			return g;
		}
		
		@Override
		protected void onCancelled() {
			if(isError && getActivity()!=null){
				Toast.makeText(getActivity(), R.string.trying_to_cancel_process, Toast.LENGTH_LONG).show();
			}
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(JavaGifDecode result) {
			pbLoader.setVisibility(View.GONE);
			// A result that arrives after cancellation is thrown away rather than added.
			if(result!=null  && !isCancelled() ){
				gifFrame.addView(result, params);
			}
			else{
				if(isError && getActivity()!=null){
					Toast.makeText(getActivity(), R.string.out_of_memory_viewgif, Toast.LENGTH_LONG).show();
				}
				
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * A view that holds a fully decoded GIF. w and h come from onSizeChanged, and index tracks the
	 * frame whose delay the thread waits on.
	 */
	protected class JavaGifDecode extends View implements Runnable{

	private GifDecode decode;
	
	private int index;
	private int w;
	private int h;
	private int gifCount;
	private Bitmap frame;
	private Paint paint;
	private Thread thread;

	public JavaGifDecode(Context context, String path) {
		super(context);
		decode = new GifDecode();
		decode.read(path);
		index = 0;
		paint=new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		// The whole file is decoded here, during construction, which is why the task builds this
		// view in the background.
		gifCount = decode.getFrameCount();
		frame = decode.getFrame(0);
	}
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The redraw thread runs only while the view is in a window.
		thread=new Thread(this);
		thread.start();
	}
	@Override
	protected void onDetachedFromWindow() {
		// Interrupting the thread makes run return from its sleep, ending the redraw loop.
		thread.interrupt();
		super.onDetachedFromWindow();
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		this.w=w;
		this.h=h;
		
		super.onSizeChanged(w, h, oldw, oldh);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		if (frame != null) {
			int newW=0;
			int newH=0;
			float scaleW=0;
			float scaleH=0;
			
			int bw=frame.getWidth();
			int bh=frame.getHeight();
			// Each scale leaves 40 pixels of margin. For a 600x800 view and a 100x100 frame:
			// 600/140 is about 4.29, and 800/140 is about 5.71.
			scaleW=(float) w /(bw+40);
			scaleH=(float) h /(bh+40);
			
			// use the smaller of both scales so the frame fits the view
			if(scaleW>scaleH){
				scaleW=scaleH;
			}
			
			// Enlargement is capped at 3.5, so in the example above the frame is drawn at 350x350,
			// not about 429x429.
			if(scaleW>3.5f){
				scaleW=3.5f;
			}
			// The compound assignment drops the fractional part, leaving whole pixel sizes.
			bw *= scaleW;
			bh *= scaleW;
			
			// The frame is centred, with offsets left at 0 when it is wider or taller than the
			// view. For the example: (600-350)/2 = 125 across and (800-350)/2 = 225 down.
			if (w - bw> 0)newW=(w-bw)/2;
			
			if (h - bh > 0)newH = (h - bh) /2;
			
			canvas.drawBitmap(frame, null, new Rect(newW, newH , bw + newW, bh + newH), paint);
			// Each draw moves to the next frame, so the animation speed follows how often run
			// posts an invalidate; index wraps at gifCount to stay in step with the frames.
			frame = decode.next();
			index++;
			if (index == gifCount) {
				index = 0;
			}
		}

	}
	@Override
	public void run() {
		// redraw after each frame delay; errors are ignored and the loop goes on until the view
		// leaves its window and interrupts it
		while (true) {
				try {
					this.postInvalidate();
					// The wait uses the delay of the frame at the current index.
					Thread.sleep(decode.getDelay(index));
				} catch (InterruptedException e) {
					return;
				} catch (Exception e) {
				}
		}
	}
}
	
	
}
