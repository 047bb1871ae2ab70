/*
 * Robolectric tests that drive the app's TapTap social and update bridges through Harness, as page
 * script would, and check both the JSON each call resolves and the intents the app starts in
 * response. Each test launches its own MainActivity with Harness.launch(true), with
 * Harness.RecordingWebView installed as a shadow. Sharing is expected to start an ACTION_SEND
 * intent built from the options, while review and game update both view the same store page.
 */
package com.elriria.trial.testimonyafter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Harness.RecordingWebView.class)
public class TapTapSocialUpdateTest {
	private static final String SOCIAL = "TapTapSocialBridge";
	/**
	 * The store URI that both openReview and updateGame are expected to open with ACTION_VIEW.
	 */
	private static final String STORE_PAGE = "market://details?id=com.elriria.trial.testimonyafter";

	/**
	 * Calls the social bridge's share method and returns what it resolves for requestId through
	 * __tapTapSocialResolve; options is the JSON text a page would pass, or null for none.
	 */
	private static JSONObject share(MainActivity activity, String requestId, String options) throws Exception {
		return Harness.request(activity, SOCIAL, "share", "__tapTapSocialResolve", requestId, options);
	}

	@Test
	public void shareHandsThePostOnAndReviewOpensTheStorePage() throws Exception {
		MainActivity activity = Harness.launch(true).get();
		JSONObject shared = share(activity, "s-1", "{\"title\":\"第三章\",\"content\":\"真相\"}");
		assertTrue(shared.getBoolean("ok"));
		assertEquals(0, shared.getInt("resultCode"));
		assertEquals("分享成功", shared.getString("message"));
		// getNextStartedActivity removes the intent it returns, so each later call in these tests
		// sees only what the latest call started.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("第三章", intent.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals("真相", intent.getStringExtra(Intent.EXTRA_TEXT));

		assertTrue(Harness.callJson(activity, SOCIAL, "openReview").getBoolean("ok"));
		Intent review = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, review.getAction());
		assertEquals(STORE_PAGE, review.getDataString());
	}

	@Test
	public void shareOptionRules() throws Exception {
		MainActivity activity = Harness.launch(true).get();
		// With no options at all, share falls back to a fixed default title and text.
		share(activity, "s-1", null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("证词之后", intent.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals("我在一场关键证词之后，重新推开了案卷。", intent.getStringExtra(Intent.EXTRA_TEXT));

		// hashtag and group are passed on as the hashtagIds and groupLabelId extras.
		share(activity, "s-2", "{\"hashtag\":\"101\",\"group\":\"7\"}");
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("101", intent.getStringExtra("hashtagIds"));
		assertEquals("7", intent.getStringExtra("groupLabelId"));
		// When both hashtagIds and hashtag are given, hashtagIds wins.
		share(activity, "s-3", "{\"hashtagIds\":\"202\",\"hashtag\":\"101\"}");
		assertEquals("202", shadowOf(activity).getNextStartedActivity().getStringExtra("hashtagIds"));

		// Options that are not valid JSON resolve with ok false and resultCode -99.
		JSONObject malformed = share(activity, "s-4", "{title:");
		assertFalse(malformed.getBoolean("ok"));
		assertEquals(-99, malformed.getInt("resultCode"));

		// Builds eleven entries: one content URI, one empty string, then /sdcard/shot2.png through
		// /sdcard/shot10.png.
		StringBuilder paths = new StringBuilder("[\"content://media/1\",\"\"");
		for (int i = 2; i < 11; i++) {
			paths.append(",\"/sdcard/shot").append(i).append(".png\"");
		}
		share(activity, "s-5", "{\"imagePaths\":" + paths + "]}");
		List<Uri> images = shadowOf(activity).getNextStartedActivity().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// Traced from the eleven entries: the empty one is dropped, leaving ten; only the first
		// eight are kept, so the list is the content URI followed by shot2 to shot8, and shot9 and
		// shot10 are lost. The content URI stays as given, while bare paths become file URIs.
		assertEquals(8, images.size());
		assertEquals("content://media/1", images.get(0).toString());
		assertEquals("file:///sdcard/shot2.png", images.get(1).toString());
		assertEquals("file:///sdcard/shot8.png", images.get(7).toString());
	}

	@Test
	public void launchChecksForUpdateAndUpdateGameOpensTheStorePage() throws Exception {
		MainActivity activity = Harness.launch(true).get();
		// Runs the main looper for 500 ms so the update check begun at launch can finish before
		// its status is read.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		JSONObject status = Harness.callJson(activity, "TapTapUpdateBridge", "getStatus");
		assertTrue(status.getBoolean("launchCheckStarted"));
		assertTrue(status.getBoolean("initialized"));
		assertEquals("", status.getString("error"));

		// updateGame resolves through __tapTapUpdateResolve; the result is not cancelled, and the
		// activity opens the store page.
		JSONObject updated = Harness.request(activity, "TapTapUpdateBridge", "updateGame", "__tapTapUpdateResolve", "u-1");
		assertTrue(updated.getBoolean("ok"));
		assertFalse(updated.getBoolean("cancelled"));
		assertEquals(STORE_PAGE, shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(Harness.callJson(activity, "TapTapUpdateBridge", "checkForceUpdate").getBoolean("ok"));
	}
}
