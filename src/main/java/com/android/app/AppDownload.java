package com.android.app;

import android.app.Activity;

/**
 * Keeps the activity for the engine's Download helper.
 */
public class AppDownload {
    private static Activity activity_ = null;

    public static void init(Activity activity) {
        activity_ = activity;
    }
}
