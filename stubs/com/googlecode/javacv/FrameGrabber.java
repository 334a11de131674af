/*
 * Stand-in for com.googlecode.javacv.FrameGrabber, the old JavaCV that no package registry
 * serves: only its Exception, which FFmpegFrameGrabber throws.
 */
package com.googlecode.javacv;

public abstract class FrameGrabber {

	public static class Exception extends java.lang.Exception {
		public Exception(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
