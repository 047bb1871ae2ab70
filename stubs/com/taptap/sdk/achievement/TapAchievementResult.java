/*
 * Stand-in for the TapTap SDK 4.10.7 (tap-achievement): an achievement's state for one account.
 * The stand-in has no catalogue of achievements, so an achievement's name is its ID, and its type
 * is INCREMENTAL once it was incremented, NORMAL before.
 */
package com.taptap.sdk.achievement;

public final class TapAchievementResult {
	final String achievementId;
	final String achievementType;
	final int currentSteps;
	final boolean unlocked;

	TapAchievementResult(String achievementId, String achievementType, int currentSteps, boolean unlocked) {
		this.achievementId = achievementId;
		this.achievementType = achievementType;
		this.currentSteps = currentSteps;
		this.unlocked = unlocked;
	}

	public String getAchievementId() {
		return achievementId;
	}

	public String getAchievementName() {
		return achievementId;
	}

	public String getAchievementType() {
		return achievementType;
	}

	public int getCurrentSteps() {
		return currentSteps;
	}
}
