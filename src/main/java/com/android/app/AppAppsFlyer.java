/*
 * Forwards game events to the AppsFlyer SDK as named events with small value maps, and starts the
 * SDK with a fixed dev key. processStart must run first, because it stores the activity that
 * processRegisterGUIDMainThread later passes on, since that method takes none. Each public process
 * method builds its own fresh map and sends it through logEvent, which logs the event name and
 * hands the activity, name and map to the SDK's shared instance.
 */
package com.android.app;

import android.app.Activity;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

/**
 * Attribution tracking: starts the AppsFlyer SDK when the activity is created, and logs the
 * game's events with their values. The process*MainThread calls run on the UI thread.
 */
public class AppAppsFlyer {
    private static String TAG = "AppAppsFlyer";

    // AppsFlyer dev key
    private static final String APPSFLYER_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    /**
     * Set only by processStart; until then it is null, and processRegisterGUIDMainThread would
     * pass that null to the SDK.
     */
    private static Activity activity_ = null;

    /**
     * Common path for every event; the callers here always pass a map, which may be empty.
     */
    private static void logEvent(Activity activity, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "AppAppsFlyer::logEvent() " + eventName);
        AppsFlyerLib.getInstance().logEvent(activity, eventName, eventValues);
    }

    public static void processLevelAchievedMainThread(Activity activity, int level) {
        Map<String, Object> eventValues = new HashMap<String, Object>();
        // The int is boxed, so a level of 3 shows up as af_level=3.
        eventValues.put("af_level", level);
        logEvent(activity, "af_level_achieved", eventValues);
    }

    public static void processPurchaseMainThread(Activity activity, String productId, int price) {
        Map<String, Object> eventValues = new HashMap<String, Object>();
        eventValues.put("af_content_id", productId);
        // The price goes in as the int it was given, with no currency or scaling, so 120 is logged
        // as af_revenue=120.
        eventValues.put("af_revenue", price);
        logEvent(activity, "af_purchase", eventValues);
    }

    /**
     * Called without an activity, so it uses the one that processStart was given.
     */
    public static void processRegisterGUIDMainThread() {
        logEvent(activity_, "af_complete_registration", new HashMap<String, Object>());
    }

    public static void processStart(Activity activity) {
        // Stored before the SDK starts, so the registration event has an activity from here on.
        activity_ = activity;
        AppsFlyerLib.getInstance().start(activity, APPSFLYER_DEV_KEY);
    }

    public static void processTutorialCompletionMainThread(Activity activity, int step) {
        Map<String, Object> eventValues = new HashMap<String, Object>();
        // The tutorial step goes under af_content_id, the same key the purchase event uses for the
        // product id.
        eventValues.put("af_content_id", step);
        logEvent(activity, "af_tutorial_completion", eventValues);
    }

    public static void processTutorialEndMainThread(Activity activity) {
        logEvent(activity, "tutorial_end", new HashMap<String, Object>());
    }

    public static void processTutorialStartMainThread(Activity activity) {
        logEvent(activity, "tutorial_start", new HashMap<String, Object>());
    }
}
