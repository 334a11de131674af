package net.calrinor.videotogifpro.utils;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;

/**
 * GIF89a writer for Android bitmaps. The served encoder does the work: the size comes from the
 * first frame, each frame gets its own palette sampled with the quality as step (1 to 20, lower is
 * better), the delay comes from the frame rate and the NETSCAPE2.0 loop count from the repeat
 * setting, 0 looping forever. start, addFrame and finish return false on failure.
 */
public class AnimatedGifEncoder extends com.madgag.gif.fmsware.AnimatedGifEncoder {

	public boolean addFrame(Bitmap frame) {
		int width = frame.getWidth(), height = frame.getHeight();
		int[] pixels = new int[width * height];
		frame.getPixels(pixels, 0, width, 0, 0, width, height);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
		image.setRGB(0, 0, width, height, pixels, 0, width);
		return addFrame(image);
	}
}
