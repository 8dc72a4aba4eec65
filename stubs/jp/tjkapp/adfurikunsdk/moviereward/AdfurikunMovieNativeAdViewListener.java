/*
 * Stand-in for the Adfurikun ad SDK's native video ad listener (see AdfurikunMovieNativeAdView).
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public interface AdfurikunMovieNativeAdViewListener {
	void onNativeMovieAdViewLoadFinish(String appId);

	void onNativeMovieAdViewLoadError(AdfurikunMovieError error, String appId);
}
