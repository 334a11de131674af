/*
 * Stand-in for com.googlecode.javacv.cpp.opencv_imgproc, the old JavaCV that no package registry
 * serves: the colour conversion and the resize the project calls, on opencv_core's IplImage
 * pixels in plain Java.
 */
package com.googlecode.javacv.cpp;

import com.googlecode.javacv.cpp.opencv_core.IplImage;

public class opencv_imgproc {

	public static final int CV_RGB2BGRA = 2;

	/** Only CV_RGB2BGRA: the first and third channels swap and an opaque alpha is added. */
	public static void cvCvtColor(IplImage src, IplImage dst, int code) {
		if (code != CV_RGB2BGRA) {
			throw new IllegalArgumentException("conversion " + code);
		}
		byte[] s = src.pixels(), d = dst.pixels();
		for (int i = 0, j = 0; i < src.width * src.height * 3; i += 3, j += 4) {
			d[j] = s[i + 2];
			d[j + 1] = s[i + 1];
			d[j + 2] = s[i];
			d[j + 3] = (byte) 255;
		}
	}

	/** Scales src to dst's size, taking for each pixel of dst the nearest one of src. */
	public static void cvResize(IplImage src, IplImage dst) {
		byte[] s = src.pixels(), d = dst.pixels();
		int c = src.channels;
		for (int y = 0; y < dst.height; y++) {
			int sy = y * src.height / dst.height;
			for (int x = 0; x < dst.width; x++) {
				int sx = x * src.width / dst.width;
				System.arraycopy(s, (sy * src.width + sx) * c, d, (y * dst.width + x) * c, c);
			}
		}
	}
}
