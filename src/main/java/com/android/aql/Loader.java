package com.android.aql;

import android.app.Activity;

/**
 * Keeps the activity for the engine's loader.
 */
public class Loader {
	private static Activity activity_ = null;

	public static void setActivity(Activity activity) {
		activity_ = activity;
	}
}
