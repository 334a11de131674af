package net.calrinor.videotogifpro.utils;

import static com.googlecode.javacv.cpp.opencv_core.IPL_DEPTH_8U;
import static com.googlecode.javacv.cpp.opencv_core.cvFlip;
import static com.googlecode.javacv.cpp.opencv_core.cvTranspose;
import static com.googlecode.javacv.cpp.opencv_imgproc.CV_RGB2BGRA;
import static com.googlecode.javacv.cpp.opencv_imgproc.cvCvtColor;
import static com.googlecode.javacv.cpp.opencv_imgproc.cvResize;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Matrix;
import android.os.Build;

import com.googlecode.javacv.cpp.opencv_core.IplImage;

/**
 * Helpers shared by the settings, the video previews and the GIF tasks.
 */
public class Utils {

	/**
	 * Speed factor of the speed bar: progress 5 is 1.0x, lower steps slow down by 0.1x each (0.5x
	 * at 0), higher ones speed up by 0.5x each.
	 */
	public static float parseSpeedSeekBarValues(int progress) {
		if (progress < 5) {
			return (progress + 5) / 10f;
		}
		return (progress - 3) / 2f;
	}

	/**
	 * The smallest divisor that makes a video frame fit inside the screen.
	 */
	public static int getImageSize(int deviceWidth, int deviceHeight, int videoWidth, int videoHeight) {
		int size = 1;
		while (videoWidth / size > deviceWidth || videoHeight / size > deviceHeight) {
			size++;
		}
		return size;
	}

	/**
	 * Turns a grabbed BGR frame into a newWidth x newHeight bitmap, as CreateFFmpegGifAsyncTask
	 * does: a vertical video that the grabber decodes on its side is scaled in that form and then
	 * turned upright. The angle is applied afterwards by getRotatedImage.
	 */
	public static Bitmap getBitmapFromVideo(IplImage image, int videoWidth, int videoHeight,
			int newWidth, int newHeight, int angle, boolean isVerticalBugged) {
		boolean vertical = newHeight > newWidth && isVerticalBugged;
		IplImage tmpImage = vertical ? IplImage.create(videoHeight, videoWidth, IPL_DEPTH_8U, 4)
				: IplImage.create(videoWidth, videoHeight, IPL_DEPTH_8U, 4);
		IplImage scaled = vertical ? IplImage.create(newHeight, newWidth, IPL_DEPTH_8U, 4)
				: IplImage.create(newWidth, newHeight, IPL_DEPTH_8U, 4);
		cvCvtColor(image, tmpImage, CV_RGB2BGRA);
		cvResize(tmpImage, scaled);
		if (vertical) {
			IplImage transposed = IplImage.create(newWidth, newHeight, IPL_DEPTH_8U, 4);
			cvTranspose(scaled, transposed);
			cvFlip(transposed, null, 1);
			scaled.release();
			scaled = transposed;
		}
		Bitmap bitmap = Bitmap.createBitmap(newWidth, newHeight, Config.ARGB_8888);
		bitmap.copyPixelsFromBuffer(scaled.getByteBuffer());
		tmpImage.release();
		scaled.release();
		return bitmap;
	}

	/**
	 * The bitmap turned clockwise by angle degrees; angle 0 returns it as it is.
	 */
	public static Bitmap getRotatedImage(Bitmap bitmap, int angle) {
		if (angle % 360 == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean hasJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}
}
