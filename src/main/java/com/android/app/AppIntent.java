package com.android.app;

/**
 * What the deep links hand to the engine. jizen_st sets the flag and the URL, and the activity's
 * next onRestart opens it; misp goes to the engine at once.
 */
public class AppIntent {
    public static boolean newIntentFlag = false;
    public static String jizenStUrl = "";

    public static native void receiveMispIntent(String id, String accessToken, String idToken);
}
