/*
 * Stand-in for the Adfurikun ad SDK's reward video (the SDK is not served by the registries here,
 * and ad services are not rebuilt). No ad network is reached: the ad is prepared once made, and a
 * play goes start, finished, close on the UI thread, as an ad watched to the end does. The error
 * callbacks are the SDK's to send; this stand-in sends none.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class AdfurikunMovieReward {
	private AdfurikunMovieRewardListener listener_ = null;
	private boolean isPlaying_ = false;

	public AdfurikunMovieReward(String appId, Activity activity) {
	}

	public void setAdfurikunMovieRewardListener(AdfurikunMovieRewardListener listener) {
		listener_ = listener;
	}

	public boolean isPrepared() {
		return !isPlaying_;
	}

	public void play() {
		isPlaying_ = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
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
