package com.android.app;

import android.app.Activity;

/**
 * Keeps the activity for the engine's ShareSNS helper.
 */
public class AppShareSNS {
    private static Activity activity_ = null;

    public static void setup(Activity activity) {
        activity_ = activity;
    }
}
