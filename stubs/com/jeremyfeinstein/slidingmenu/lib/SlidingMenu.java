/*
 * Stand-in for com.jeremyfeinstein.slidingmenu.lib.SlidingMenu, which no package registry
 * serves. It is a plain FrameLayout that takes over the window's content and shows the menu
 * layout over one side of it. Only the members BaseActivity calls are here; there are no touch
 * gestures and no sliding animation: the menu opens and closes through toggle().
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int RIGHT = 1;
	/** The stand-in has no touch gestures, so this is the only touch mode it knows. */
	public static final int TOUCHMODE_NONE = 2;
	/** The menu slides over the whole window, action bar included. */
	public static final int SLIDING_WINDOW = 0;

	public interface OnClosedListener {
		void onClosed();
	}

	private final FrameLayout behind;
	private View content;
	private float fadeDegree;
	private OnClosedListener onClosedListener;

	public SlidingMenu(Activity activity) {
		super(activity);
		behind = new FrameLayout(activity);
		behind.setVisibility(GONE);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMode(int mode) {
		((LayoutParams) behind.getLayoutParams()).gravity = mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT;
	}

	public void setTouchModeAbove(int touchMode) {
		// Nothing to set: the stand-in reacts to no touch, as TOUCHMODE_NONE asks.
	}

	/** The shadow is drawn as a strip of this width along the menu's inner edge. */
	public void setShadowWidthRes(int resId) {
		int width = getResources().getDimensionPixelSize(resId);
		behind.setPadding(width, 0, 0, 0);
	}

	public void setShadowDrawable(int resId) {
		behind.setBackgroundResource(resId);
	}

	/** The part of the content that stays visible beside the open menu. */
	public void setBehindOffsetRes(int resId) {
		((LayoutParams) behind.getLayoutParams()).leftMargin = getResources().getDimensionPixelSize(resId);
	}

	/** How much the content darkens while the menu is open, 0 to 1. */
	public void setFadeDegree(float fadeDegree) {
		this.fadeDegree = fadeDegree;
	}

	/** Moves the window's content into this view and puts this view in its place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		content = decor.getChildAt(0);
		decor.removeView(content);
		addView(content, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutResId) {
		LayoutInflater.from(getContext()).inflate(layoutResId, behind, true);
	}

	public void setOnClosedListener(OnClosedListener listener) {
		onClosedListener = listener;
	}

	public boolean isMenuShowing() {
		return behind.getVisibility() == VISIBLE;
	}

	public void toggle() {
		if (isMenuShowing()) {
			behind.setVisibility(GONE);
			content.setAlpha(1f);
			if (onClosedListener != null) {
				onClosedListener.onClosed();
			}
		} else {
			behind.setVisibility(VISIBLE);
			content.setAlpha(1f - fadeDegree);
		}
	}
}
