/*
 * Stand-in for the Adfurikun ad SDK's native image ad (the SDK is not served by the registries
 * here, and ad services are not rebuilt). getNativeAd posts to the UI thread a finished load
 * with placeholder ad info; recClick logs the click. The error callback is the SDK's to send; this
 * stand-in sends none.
 */
package jp.tjkapp.adfurikunsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AdfurikunNativeAd {
	private static final String TAG = "AdfurikunNativeAd";

	public interface OnAdfurikunNativeAdListener {
		void onNativeAdLoadFinish(AdfurikunNativeAdInfo adInfo, String appId);

		void onNativeAdLoadError(int errorCode, String errorMessage);
	}

	public static class AdfurikunNativeAdInfo {
		public String title;
		public String text;
		public String img_url;
		public String link_url;
	}

	private final String appId_;
	private final OnAdfurikunNativeAdListener listener_;

	public AdfurikunNativeAd(Activity activity, String appId, OnAdfurikunNativeAdListener listener) {
		appId_ = appId;
		listener_ = listener;
	}

	public boolean getNativeAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				AdfurikunNativeAdInfo adInfo = new AdfurikunNativeAdInfo();
				adInfo.title = "Placeholder ad";
				adInfo.text = "No ad network is reached here.";
				adInfo.img_url = "about:blank";
				adInfo.link_url = "about:blank";
				listener_.onNativeAdLoadFinish(adInfo, appId_);
			}
		});
		return true;
	}

	public void recClick() {
		Log.i(TAG, "recClick " + appId_);
	}
}
