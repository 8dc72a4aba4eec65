/*
 * Stand-in for the AppsFlyer attribution SDK (not served by the registries here). It keeps the
 * dev key it is started with and each event it is given, and logs them; nothing is sent anywhere.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AppsFlyerLib {
	private static final String TAG = "AppsFlyerLib";
	private static final AppsFlyerLib instance_ = new AppsFlyerLib();

	private String devKey_ = null;
	private final List<String> events_ = new ArrayList<String>();

	public static AppsFlyerLib getInstance() {
		return instance_;
	}

	public synchronized void start(Context context, String devKey) {
		devKey_ = devKey;
		Log.i(TAG, "start " + devKey);
	}

	/** Events before start are dropped, as the SDK does. */
	public synchronized void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
		if (devKey_ == null) {
			Log.w(TAG, "not started, dropped " + eventName);
			return;
		}
		String event = eventName + " " + new TreeMap<String, Object>(eventValues);
		events_.add(event);
		Log.i(TAG, "logEvent " + event);
	}

	public synchronized String getDevKey() {
		return devKey_;
	}

	/** Each event kept, as "name {key=value, ...}". */
	public synchronized List<String> getEvents() {
		return new ArrayList<String>(events_);
	}
}
