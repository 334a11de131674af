/*
 * Stand-in for com.googlecode.javacv.FFmpegFrameGrabber, the old JavaCV that no package registry
 * serves. It hands the decoding on to the served org.bytedeco.javacv.FFmpegFrameGrabber and
 * returns each video frame as a packed 3-channel IplImage. Times are in microseconds.
 *
 * The project turns a frame into a Bitmap with CV_RGB2BGRA and copyPixelsFromBuffer. On a device
 * a Bitmap keeps its bytes as R, G, B, A, so the old grabber handed out BGR24; under Robolectric's
 * host graphics a Bitmap keeps them as B, G, R, A, so this stand-in hands out RGB24, and the
 * project's conversion shows the video's own colours here as it did there.
 */
package com.googlecode.javacv;

import static com.googlecode.javacv.cpp.opencv_core.IPL_DEPTH_8U;

import com.googlecode.javacv.cpp.opencv_core.IplImage;

import java.nio.ByteBuffer;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.Frame;

public class FFmpegFrameGrabber extends FrameGrabber {

	private final org.bytedeco.javacv.FFmpegFrameGrabber grabber;

	public FFmpegFrameGrabber(String filename) {
		grabber = new org.bytedeco.javacv.FFmpegFrameGrabber(filename);
		grabber.setPixelFormat(avutil.AV_PIX_FMT_RGB24);
	}

	public void start() throws Exception {
		try {
			grabber.start();
		} catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
			throw new Exception(e.getMessage(), e);
		}
	}

	/** Closes the file; the grabber may be started again. */
	public void stop() throws Exception {
		try {
			grabber.stop();
		} catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
			throw new Exception(e.getMessage(), e);
		}
	}

	/** Drops the frames the decoder still holds. */
	public void flush() throws Exception {
		try {
			grabber.flush();
		} catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
			throw new Exception(e.getMessage(), e);
		}
	}

	/** The next video frame, or null at the end of the video. */
	public IplImage grab() throws Exception {
		Frame frame;
		try {
			frame = grabber.grabImage();
		} catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
			throw new Exception(e.getMessage(), e);
		}
		if (frame == null || frame.image == null) {
			return null;
		}
		IplImage image = IplImage.create(frame.imageWidth, frame.imageHeight, IPL_DEPTH_8U, 3);
		ByteBuffer src = (ByteBuffer) frame.image[0];
		ByteBuffer dst = image.getByteBuffer();
		byte[] row = new byte[frame.imageWidth * 3];
		for (int y = 0; y < frame.imageHeight; y++) {
			src.position(y * frame.imageStride);
			src.get(row);
			dst.put(row);
		}
		dst.rewind();
		return image;
	}

	public void setTimestamp(long timestamp) throws Exception {
		try {
			grabber.setTimestamp(timestamp);
		} catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
			throw new Exception(e.getMessage(), e);
		}
	}

	public long getTimestamp() {
		return grabber.getTimestamp();
	}

	public int getFrameNumber() {
		return grabber.getFrameNumber();
	}

	public int getLengthInFrames() {
		return grabber.getLengthInFrames();
	}

	public long getLengthInTime() {
		return grabber.getLengthInTime();
	}

	public int getImageWidth() {
		return grabber.getImageWidth();
	}

	public int getImageHeight() {
		return grabber.getImageHeight();
	}

	public double getFrameRate() {
		return grabber.getFrameRate();
	}
}
