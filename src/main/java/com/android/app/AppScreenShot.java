package com.android.app;

import android.app.Activity;

/**
 * Keeps the activity for the engine's ScreenShot helper.
 */
public class AppScreenShot {
    private static Activity activity_ = null;

    public static void setup(Activity activity) {
        activity_ = activity;
    }
}
