/*
 * Stand-in for the TapTap SDK 4.10.7 (tap-achievement): the outcome of an unlock or increment.
 */
package com.taptap.sdk.achievement;

public interface TapAchievementCallback {
	void onAchievementSuccess(int code, TapAchievementResult result);

	void onAchievementFailure(String achievementId, int code, String message);
}
