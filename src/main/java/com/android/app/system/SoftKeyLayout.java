package com.android.app.system;

import android.app.Activity;
import android.graphics.Rect;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * The input strip. Each time it is measured it works out how much of the frame it sits in is left
 * above the soft keyboard, and tells the listener when that height has changed, so that the strip
 * can be moved to sit just above the keyboard.
 */
public class SoftKeyLayout extends LinearLayout {
	public interface OnMeasureChangeListener {
		void onMeasureChange(int height);
	}

	private final FrameLayout frame_;
	private OnMeasureChangeListener listener_ = null;
	private int height_ = -1;

	public SoftKeyLayout(Activity activity, FrameLayout frame) {
		super(activity);
		frame_ = frame;
	}

	public void setListener(OnMeasureChangeListener listener) {
		listener_ = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The visible part of the window ends where the keyboard starts.
		Rect visible = new Rect();
		frame_.getWindowVisibleDisplayFrame(visible);
		int[] location = new int[2];
		frame_.getLocationOnScreen(location);
		int height = visible.bottom - location[1];
		if (height != height_) {
			height_ = height;
			if (listener_ != null) {
				listener_.onMeasureChange(height);
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
