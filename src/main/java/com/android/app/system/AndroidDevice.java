package com.android.app.system;

import android.content.Context;

/**
 * The device the app runs on. AndroidApp's constructor gives it the activity.
 */
public class AndroidDevice {
	public Context context = null;
}
