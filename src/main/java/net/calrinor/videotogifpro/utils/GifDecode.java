package net.calrinor.videotogifpro.utils;

import android.graphics.Bitmap;

import com.madgag.gif.fmsware.GifDecoder;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Decodes a GIF file into Bitmaps, one for each frame as it is shown (colour tables, LZW,
 * transparency and disposal handled by the served decoder), and steps through them.
 */
public class GifDecode {

	private final GifDecoder decoder = new GifDecoder();
	private Bitmap[] frames = new Bitmap[0];
	private int current;

	/**
	 * Returns GifDecoder's status: STATUS_OK, STATUS_FORMAT_ERROR or STATUS_OPEN_ERROR.
	 */
	public int read(String path) {
		int status;
		try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(path))) {
			status = decoder.read(in);
		} catch (IOException e) {
			status = GifDecoder.STATUS_OPEN_ERROR;
		}
		frames = new Bitmap[decoder.getFrameCount()];
		for (int i = 0; i < frames.length; i++) {
			BufferedImage image = decoder.getFrame(i);
			int width = image.getWidth(), height = image.getHeight();
			int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
			frames[i] = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		}
		current = 0;
		return status;
	}

	public int getFrameCount() {
		return frames.length;
	}

	public Bitmap getFrame(int n) {
		return n >= 0 && n < frames.length ? frames[n] : null;
	}

	/** The frame after the last one returned by next (the first call gives frame 1), wrapping round. */
	public Bitmap next() {
		if (frames.length == 0) {
			return null;
		}
		current = (current + 1) % frames.length;
		return frames[current];
	}

	/** Delay of frame n in milliseconds, -1 when there is no such frame. */
	public int getDelay(int n) {
		return decoder.getDelay(n);
	}
}
