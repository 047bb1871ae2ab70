/*
 * Stand-in for the TapTap SDK 4.10.7 (tap-update). The TapTap store is not rebuilt: it knows no
 * newer version, so checkForceUpdate forces nothing; updateGame opens the app's store page as an
 * ACTION_VIEW intent, and calls onCancel when no app can open it.
 */
package com.taptap.sdk.update;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.taptap.sdk.core.TapTapSdk;

public final class TapTapUpdate {
	private TapTapUpdate() {
	}

	public static void checkForceUpdate() {
		TapTapSdk.requireContext();
	}

	public static void updateGame(Activity activity, TapTapUpdateCallback callback) {
		TapTapSdk.requireContext();
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
		} catch (ActivityNotFoundException error) {
			callback.onCancel();
		}
	}
}
