/*
 * Stand-in for the TapTap SDK 4.10.7 (tap-compliance). TapTap's real-name and play-time service
 * is not rebuilt: startup passes any user and reports 500 to the registered callbacks; exit ends
 * the session and reports 1000. For the started user, the age range is 18 (an adult) and the
 * remaining time is Integer.MAX_VALUE seconds (no limit); with no user started both are -1
 * (unknown). Callbacks answer on the main looper, as a network reply would.
 */
package com.taptap.sdk.compliance;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.core.TapTapSdk;

import java.util.ArrayList;
import java.util.List;

public final class TapTapCompliance {
	private static final List<TapTapComplianceCallback> callbacks = new ArrayList<TapTapComplianceCallback>();
	private static Context session;
	private static String startedUser;

	private TapTapCompliance() {
	}

	public static synchronized void registerComplianceCallback(TapTapComplianceCallback callback) {
		ready();
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public static synchronized void unregisterComplianceCallback(TapTapComplianceCallback callback) {
		ready();
		callbacks.remove(callback);
	}

	public static synchronized void startup(Activity activity, String userIdentifier) {
		ready();
		startedUser = userIdentifier;
		report(500);
	}

	public static synchronized void exit() {
		ready();
		startedUser = null;
		report(1000);
	}

	public static synchronized int getAgeRange() {
		ready();
		return startedUser == null ? -1 : 18;
	}

	public static synchronized int getRemainingTime() {
		ready();
		return startedUser == null ? -1 : Integer.MAX_VALUE;
	}

	/**
	 * A new TapTapSdk.init starts a new session with no callbacks and no user.
	 */
	private static void ready() {
		Context context = TapTapSdk.requireContext();
		if (context != session) {
			session = context;
			callbacks.clear();
			startedUser = null;
		}
	}

	private static void report(final int code) {
		for (final TapTapComplianceCallback callback : new ArrayList<TapTapComplianceCallback>(callbacks)) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.onComplianceResult(code, null);
				}
			});
		}
	}
}
