/*
 * Stand-in for the Adfurikun ad SDK's data on one played reward ad (see AdfurikunMovieReward).
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public class MovieRewardData {
}
