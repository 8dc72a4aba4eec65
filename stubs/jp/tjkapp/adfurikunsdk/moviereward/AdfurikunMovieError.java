/*
 * Stand-in for the Adfurikun ad SDK's native video ad error (see AdfurikunMovieNativeAdView).
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public class AdfurikunMovieError {
}
