package com.android.aql;

/**
 * The engine's input entry points, fed by the activity.
 */
public class InputOutputDevices {
	/**
	 * action: 0 down, 1 move, 2 up, 3 cancel.
	 */
	public static native void onTouchEvent(int pointerId, int action, int flags, int x, int y);

	/**
	 * true when the engine has used the key, so the activity stays.
	 */
	public static native boolean onBackKeyDown();
}
