/*
 * Stand-in for the TapTap SDK 4.10.7 (tap-share): collects a post for TapTapShare.
 */
package com.taptap.sdk.share;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public final class TapTapShareBuilder {
	String title = "";
	String contents = "";
	String hashtagIds = "";
	String groupLabelId = "";
	String failUrl = "";
	final ArrayList<Uri> footerImageUrls = new ArrayList<Uri>();

	public TapTapShareBuilder addTitle(String title) {
		this.title = title;
		return this;
	}

	public TapTapShareBuilder addContents(String contents) {
		this.contents = contents;
		return this;
	}

	public TapTapShareBuilder addHashtagIds(String hashtagIds) {
		this.hashtagIds = hashtagIds;
		return this;
	}

	public TapTapShareBuilder addGroupLabelId(String groupLabelId) {
		this.groupLabelId = groupLabelId;
		return this;
	}

	public TapTapShareBuilder addFailUrl(String failUrl) {
		this.failUrl = failUrl;
		return this;
	}

	public TapTapShareBuilder addFooterImageUrls(List<Uri> footerImageUrls) {
		this.footerImageUrls.addAll(footerImageUrls);
		return this;
	}

	public TapTapShare build() {
		return new TapTapShare(this);
	}
}
