/*
 * Stand-in for the TapTap SDK 4.10.7 (tap-share). The TapTap client that publishes a post is not
 * rebuilt: share hands the post to the system as an ACTION_SEND intent (ACTION_SEND_MULTIPLE with
 * more than one image) and answers 0 once it started, -1 when no app takes it.
 */
package com.taptap.sdk.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.taptap.sdk.core.TapTapSdk;

public final class TapTapShare {
	private final Intent intent;

	TapTapShare(TapTapShareBuilder post) {
		intent = new Intent(post.footerImageUrls.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
		intent.setType(post.footerImageUrls.isEmpty() ? "text/plain" : "image/*");
		intent.putExtra(Intent.EXTRA_TITLE, post.title);
		intent.putExtra(Intent.EXTRA_TEXT, post.contents);
		intent.putExtra("hashtagIds", post.hashtagIds);
		intent.putExtra("groupLabelId", post.groupLabelId);
		intent.putExtra("failUrl", post.failUrl);
		if (post.footerImageUrls.size() == 1) {
			intent.putExtra(Intent.EXTRA_STREAM, post.footerImageUrls.get(0));
		} else if (post.footerImageUrls.size() > 1) {
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, post.footerImageUrls);
		}
	}

	public int share(Activity activity) {
		TapTapSdk.requireContext();
		try {
			activity.startActivity(intent);
			return 0;
		} catch (ActivityNotFoundException error) {
			return -1;
		}
	}
}
