/*
 * Stand-in for the Adfurikun ad SDK's native video ad view (the SDK is not served by the
 * registries here, and ad services are not rebuilt). It shows a plain dark grey box where the ad
 * would play; load reports a finished load on the UI thread. The error callback is the SDK's to
 * send; this stand-in sends none.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdfurikunMovieNativeAdView extends FrameLayout {
	private final String appId_;
	private AdfurikunMovieNativeAdViewListener listener_ = null;

	public AdfurikunMovieNativeAdView(Context context, String appId) {
		super(context);
		appId_ = appId;
		setBackgroundColor(Color.DKGRAY);
	}

	public void setAdfurikunMovieNativeAdViewListener(AdfurikunMovieNativeAdViewListener listener) {
		listener_ = listener;
	}

	public void load() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener_ != null) {
					listener_.onNativeMovieAdViewLoadFinish(appId_);
				}
			}
		});
	}

	public void onPause() {
	}

	public void onResume() {
	}

	/** Releases the ad: no callback follows. */
	public void remove() {
		listener_ = null;
	}
}
