/*
 * Stand-in for the TapTap SDK 4.10.7 (tap-review). The TapTap store is not rebuilt: openReview
 * opens the game's store page, where reviews are written, as an ACTION_VIEW intent.
 */
package com.taptap.sdk.review;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.taptap.sdk.core.TapTapSdk;

public final class TapTapReview {
	private TapTapReview() {
	}

	public static void openReview() {
		Context context = TapTapSdk.requireContext();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
		context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
