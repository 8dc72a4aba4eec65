package com.android.aql;

import android.app.Activity;

/**
 * Keeps the activity for the engine's message dialogs.
 */
public class MsgDialog {
	private static Activity activity_ = null;

	public static void init(Activity activity) {
		activity_ = activity;
	}
}
