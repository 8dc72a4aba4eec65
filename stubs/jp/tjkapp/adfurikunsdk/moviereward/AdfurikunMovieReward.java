/*
 * Stand-in for the Adfurikun ad SDK's reward video (the SDK is not served by the registries here,
 * and ad services are not rebuilt). No ad network is reached: the ad is prepared once made, and a
 * play goes start, finished, close on the UI thread, as an ad watched to the end does. The error
 * callbacks are the SDK's to send; this stand-in sends none.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;

public class AdfurikunMovieReward {
	private final Activity activity_;
	private AdfurikunMovieRewardListener listener_ = null;
	private boolean isPlaying_ = false;

	public AdfurikunMovieReward(String appId, Activity activity) {
		activity_ = activity;
	}

	public void setAdfurikunMovieRewardListener(AdfurikunMovieRewardListener listener) {
		listener_ = listener;
	}

	public boolean isPrepared() {
		return !isPlaying_;
	}

	public void play() {
		isPlaying_ = true;
		activity_.runOnUiThread(new Runnable() {
			public void run() {
				MovieRewardData data = new MovieRewardData();
				listener_.onStartPlaying(data);
				listener_.onFinishedPlaying(data);
				isPlaying_ = false;
				listener_.onAdClose(data);
			}
		});
	}

	public void onStart() {
	}

	public void onStop() {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onDestroy() {
	}
}
