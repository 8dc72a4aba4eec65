/*
 * Requests a single native image ad and exposes its fields. Callers poll isFinish and isFailure
 * after load; the getters return null until the finish callback stores the ad info.
 */
package com.android.app;

import android.util.Log;

import jp.tjkapp.adfurikunsdk.AdfurikunNativeAd;

public class AppAdfurikunNativeImage implements AdfurikunNativeAd.OnAdfurikunNativeAdListener {

    // AdfurikunID
    private static final String ADFURIKUN_NATIVE_IMAGE_APPID = "YOUR_ADFURIKUN_NATIVE_IMAGE_APP_ID";

	private AdfurikunNativeAd nativeImage_ = null;
	private AdfurikunNativeAd.AdfurikunNativeAdInfo nativeImageAdInfo_ = null;
	private boolean isFinish_ = false;
	private boolean isFailure_ = false;

	public String getImageUrl() {
		return (nativeImageAdInfo_ != null) ? nativeImageAdInfo_.img_url : null;
	}

	public String getLinkUrl() {
		return (nativeImageAdInfo_ != null) ? nativeImageAdInfo_.link_url : null;
	}

	public String getText() {
		return (nativeImageAdInfo_ != null) ? nativeImageAdInfo_.text : null;
	}

	public String getTitle() {
		return (nativeImageAdInfo_ != null) ? nativeImageAdInfo_.title : null;
	}

	public boolean isFailure() {
		return isFailure_;
	}

	public boolean isFinish() {
		return isFinish_;
	}

	/**
	 * Creates a new ad object on every call using AndroidApp.activity_, so setupLayout must have
	 * run first. A false request result marks the load finished and failed at once; otherwise both
	 * flags wait for a callback.
	 */
	public void load() {
		nativeImage_ = new AdfurikunNativeAd(AndroidApp.activity_, ADFURIKUN_NATIVE_IMAGE_APPID, this);
		boolean isLoad = nativeImage_.getNativeAd();
        isFinish_ = !isLoad;
        if (isFinish_) {
            isFailure_ = true;
        } else {
            isFailure_ = false;
        }
		nativeImageAdInfo_ = null;
		Log.d("aql_debug", "AppAdfurikunNativeImage load isLoad:" + isLoad);
	}

	@Override
	public void onNativeAdLoadError(int error_code, String error_message) {
        // Both flags are set, so pollers stop waiting and see the failure.
        isFinish_ = true;
        isFailure_ = true;
		Log.d("aql_debug", "onNativeAdLoadError error:" + error_code);
	}

	@Override
	public void onNativeAdLoadFinish(AdfurikunNativeAd.AdfurikunNativeAdInfo adInfo, String appId) {
		nativeImageAdInfo_ = adInfo;
		isFinish_ = true;
       	Log.d("aql_debug","onNativeAdLoadFinish");
	}

	/**
	 * Forwards the click record to the ad object created by the last load.
	 */
	public void recClick() {
		nativeImage_.recClick();
	}

}
