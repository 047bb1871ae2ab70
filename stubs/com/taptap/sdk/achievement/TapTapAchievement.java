/*
 * Stand-in for the TapTap SDK 4.10.7 (tap-achievement). TapTap's achievement server is replaced by
 * a small working one in memory, per signed-in account of the login stand-in: unlock marks an
 * achievement unlocked (70001), increment adds steps (70002, with the new total); with nobody
 * signed in both fail with 80002. Replies come on the main looper; showAchievements and, while
 * toasts are enabled, each success show a plain toast. The state lasts until the next
 * TapTapSdk.init.
 */
package com.taptap.sdk.achievement;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TapTapAchievement {
	private static final List<TapAchievementCallback> callbacks = new ArrayList<TapAchievementCallback>();
	private static final Map<String, Map<String, TapAchievementResult>> achievementsByOpenId = new HashMap<String, Map<String, TapAchievementResult>>();
	private static Context session;
	private static boolean toastEnabled = true;

	private TapTapAchievement() {
	}

	public static synchronized void registerCallback(TapAchievementCallback callback) {
		ready();
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public static synchronized void setToastEnable(boolean enabled) {
		ready();
		toastEnabled = enabled;
	}

	public static synchronized void unlock(String achievementId) {
		Map<String, TapAchievementResult> achievements = accountAchievements(achievementId);
		if (achievements != null) {
			TapAchievementResult old = achievements.get(achievementId);
			succeed(achievements, 70001, new TapAchievementResult(achievementId, old == null ? "NORMAL" : old.achievementType, old == null ? 0 : old.currentSteps, true), "成就已解锁：" + achievementId);
		}
	}

	public static synchronized void increment(String achievementId, int steps) {
		Map<String, TapAchievementResult> achievements = accountAchievements(achievementId);
		if (achievements != null) {
			TapAchievementResult old = achievements.get(achievementId);
			int total = (old == null ? 0 : old.currentSteps) + steps;
			succeed(achievements, 70002, new TapAchievementResult(achievementId, "INCREMENTAL", total, old != null && old.unlocked), "成就进度：" + achievementId + " " + total);
		}
	}

	public static synchronized void showAchievements() {
		ready();
		TapTapAccount account = TapTapLogin.getCurrentTapAccount();
		StringBuilder text = new StringBuilder();
		if (account == null) {
			text.append("请先登录 TapTap");
		} else {
			Map<String, TapAchievementResult> achievements = achievementsByOpenId.get(account.getOpenId());
			text.append("我的成就");
			if (achievements == null || achievements.isEmpty()) {
				text.append("\n暂无成就");
			} else {
				for (TapAchievementResult achievement : achievements.values()) {
					text.append("\n").append(achievement.achievementId).append("：")
							.append(achievement.unlocked ? "已解锁" : "未解锁").append("，")
							.append(achievement.currentSteps).append(" 步");
				}
			}
		}
		toast(text.toString());
	}

	/**
	 * A new TapTapSdk.init starts a new session with no callbacks, no achievements and toasts on.
	 */
	private static void ready() {
		Context context = TapTapSdk.requireContext();
		if (context != session) {
			session = context;
			callbacks.clear();
			achievementsByOpenId.clear();
			toastEnabled = true;
		}
	}

	/**
	 * The signed-in account's achievements, or null after reporting 80002 when nobody is signed in.
	 */
	private static Map<String, TapAchievementResult> accountAchievements(final String achievementId) {
		ready();
		TapTapAccount account = TapTapLogin.getCurrentTapAccount();
		if (account == null) {
			for (final TapAchievementCallback callback : new ArrayList<TapAchievementCallback>(callbacks)) {
				post(new Runnable() {
					@Override
					public void run() {
						callback.onAchievementFailure(achievementId, 80002, "请先登录 TapTap");
					}
				});
			}
			return null;
		}
		Map<String, TapAchievementResult> achievements = achievementsByOpenId.get(account.getOpenId());
		if (achievements == null) {
			achievements = new LinkedHashMap<String, TapAchievementResult>();
			achievementsByOpenId.put(account.getOpenId(), achievements);
		}
		return achievements;
	}

	private static void succeed(Map<String, TapAchievementResult> achievements, final int code, final TapAchievementResult result, String toastText) {
		achievements.put(result.achievementId, result);
		for (final TapAchievementCallback callback : new ArrayList<TapAchievementCallback>(callbacks)) {
			post(new Runnable() {
				@Override
				public void run() {
					callback.onAchievementSuccess(code, result);
				}
			});
		}
		if (toastEnabled) {
			toast(toastText);
		}
	}

	private static void toast(final String text) {
		final Context context = session;
		post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	private static void post(Runnable reply) {
		new Handler(Looper.getMainLooper()).post(reply);
	}
}
