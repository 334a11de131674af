/*
 * Stand-in for com.googlecode.javacv.cpp.opencv_core, the old JavaCV that no package registry
 * serves: an IplImage of packed 8-bit pixels in a Java buffer, and the transpose and flip the
 * project calls, done on those pixels in plain Java.
 */
package com.googlecode.javacv.cpp;

import java.nio.ByteBuffer;

public class opencv_core {

	public static final int IPL_DEPTH_8U = 8;

	public static class IplImage {
		final int width;
		final int height;
		final int channels;
		private ByteBuffer buffer;

		private IplImage(int width, int height, int channels) {
			this.width = width;
			this.height = height;
			this.channels = channels;
			buffer = ByteBuffer.allocate(width * height * channels);
		}

		/** Only IPL_DEPTH_8U images exist here: one byte a channel, rows packed. */
		public static IplImage create(int width, int height, int depth, int channels) {
			if (depth != IPL_DEPTH_8U) {
				throw new IllegalArgumentException("depth " + depth);
			}
			return new IplImage(width, height, channels);
		}

		/** The pixels, from the first byte. */
		public ByteBuffer getByteBuffer() {
			buffer.rewind();
			return buffer;
		}

		public void release() {
			buffer = null;
		}

		byte[] pixels() {
			return buffer.array();
		}
	}

	/** dst, height by width, gets src with rows and columns swapped. */
	public static void cvTranspose(IplImage src, IplImage dst) {
		byte[] s = src.pixels(), d = dst.pixels();
		int c = src.channels;
		for (int y = 0; y < src.height; y++) {
			for (int x = 0; x < src.width; x++) {
				System.arraycopy(s, (y * src.width + x) * c, d, (x * dst.width + y) * c, c);
			}
		}
	}

	/**
	 * Mirrors src into dst, or into src itself when dst is null: flipMode 0 around the x axis, a
	 * positive one around the y axis, a negative one around both.
	 */
	public static void cvFlip(IplImage src, IplImage dst, int flipMode) {
		byte[] s = src.pixels().clone(), d = (dst == null ? src : dst).pixels();
		int c = src.channels;
		for (int y = 0; y < src.height; y++) {
			int sy = flipMode > 0 ? y : src.height - 1 - y;
			for (int x = 0; x < src.width; x++) {
				int sx = flipMode == 0 ? x : src.width - 1 - x;
				System.arraycopy(s, (sy * src.width + sx) * c, d, (y * src.width + x) * c, c);
			}
		}
	}
}
