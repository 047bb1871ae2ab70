/*
 * Robolectric tests for the cloud-save and achievement bridges, driven as the page drives them.
 * Each asynchronous call carries a request ID, and its reply is awaited on the matching resolve
 * hook. The cloud and achievement helpers bind the bridge and hook names, so tests pass only the
 * method, the ID and the arguments. Most cases sign in first through Harness.login, since the
 * refusal cases show that signed-out calls are rejected.
 */
package com.elriria.trial.testimonyafter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Harness.RecordingWebView.class)
public class TapTapCloudSaveAchievementTest {
	private static final String CLOUD = "TapTapCloudSaveBridge";
	private static final String ACHIEVEMENT = "TapTapAchievementBridge";

	private static JSONObject cloud(MainActivity activity, String method, Object... args) throws Exception {
		return Harness.request(activity, CLOUD, method, "__tapTapCloudSaveResolve", args);
	}

	private static JSONObject achievement(MainActivity activity, String method, Object... args) throws Exception {
		return Harness.request(activity, ACHIEVEMENT, method, "__tapTapAchievementResolve", args);
	}

	@Test
	public void uploadedSaveDownloadsAgainAndClears() throws Exception {
		MainActivity activity = Harness.launch(true).get();
		Harness.login(activity);
		String save = "{\"chapter\":3,\"note\":\"证词\"}";
		// After the ID come the save payload, a summary and a JSON string holding playtimeSeconds.
		// The reply echoes the summary under a fixed archive name.
		JSONObject uploaded = cloud(activity, "uploadSave", "up-1", save, "第三章", "{\"playtimeSeconds\":3600}");
		assertTrue(uploaded.getBoolean("ok"));
		assertEquals("onArchiveCreated", uploaded.getString("code"));
		assertEquals("testimony_after_playtest", uploaded.getJSONObject("data").getString("name"));
		assertEquals("第三章", uploaded.getJSONObject("data").getString("summary"));

		JSONObject downloaded = cloud(activity, "downloadLatest", "down-1");
		assertEquals("cloud_downloaded", downloaded.getString("code"));
		assertEquals(save, downloaded.getJSONObject("data").getString("payload"));

		// Clearing deletes the archive. A second clear with nothing left still reports ok, but
		// with code cloud_empty.
		assertEquals("onArchiveDeleted", cloud(activity, "clearCloudSave", "clear-1").getString("code"));
		assertEquals("cloud_empty", cloud(activity, "downloadLatest", "down-2").getString("code"));
		JSONObject clearedAgain = cloud(activity, "clearCloudSave", "clear-2");
		assertTrue(clearedAgain.getBoolean("ok"));
		assertEquals("cloud_empty", clearedAgain.getString("code"));
		assertTrue(Harness.callJson(activity, CLOUD, "getStatus").getBoolean("initialized"));
	}

	@Test
	public void uploadRules() throws Exception {
		MainActivity activity = Harness.launch(true).get();
		// Before login, upload fails with cloud_error_401 and download with cloud_list_failed.
		assertEquals("cloud_error_401", cloud(activity, "uploadSave", "up-0", "{}", "", "").getString("code"));
		assertEquals("cloud_list_failed", cloud(activity, "downloadLatest", "down-0").getString("code"));
		Harness.login(activity);
		assertEquals("cloud_payload_invalid", cloud(activity, "uploadSave", "up-1", "", "", "").getString("code"));
		// A payload of 2 × 1024 × 1024 + 1 characters is rejected with the same code as an empty
		// one.
		String tooLarge = new String(new char[2 * 1024 * 1024 + 1]).replace('\0', 'x');
		assertEquals("cloud_payload_invalid", cloud(activity, "uploadSave", "up-2", tooLarge, "", "").getString("code"));

		// A blank summary and null metadata fall back to the default summary.
		JSONObject first = cloud(activity, "uploadSave", "up-3", "{\"v\":1}", " ", null).getJSONObject("data");
		assertEquals("《证词之后》封测存档", first.getString("summary"));
		JSONObject second = cloud(activity, "uploadSave", "up-4", "{\"v\":2}", "", "").getJSONObject("data");
		// Only the data object of the second upload was kept, so its code is read again from the
		// recorded reply. The update keeps the archive uuid while the fileId changes, and no file
		// remains in the cache directory.
		assertEquals("onArchiveUpdated", Harness.resolved(activity, "__tapTapCloudSaveResolve", "up-4").getString("code"));
		assertEquals(first.getString("uuid"), second.getString("uuid"));
		assertNotEquals(first.getString("fileId"), second.getString("fileId"));
		assertEquals(0, activity.getCacheDir().list().length);
		assertEquals("{\"v\":2}", cloud(activity, "downloadLatest", "down-1").getJSONObject("data").getString("payload"));
	}

	@Test
	public void playtimeIsReadFromPlaytimeSeconds() throws Exception {
		MainActivity activity = Harness.launch(true).get();
		Object bridge = org.robolectric.Shadows.shadowOf(Harness.webView(activity)).getJavascriptInterface(CLOUD);
		// cloudPlaytimeSeconds has no JavaScript annotation to go through, so it is reached by
		// reflection with setAccessible. It yields 0 for a negative value, for JSON that is not an
		// object, and for null.
		Method playtime = bridge.getClass().getDeclaredMethod("cloudPlaytimeSeconds", String.class);
		playtime.setAccessible(true);
		assertEquals(3600L, playtime.invoke(bridge, "{\"playtimeSeconds\":3600}"));
		assertEquals(0L, playtime.invoke(bridge, "{\"playtimeSeconds\":-5}"));
		assertEquals(0L, playtime.invoke(bridge, "3600"));
		assertEquals(0L, playtime.invoke(bridge, (Object) null));
	}

	@Test
	public void achievementsUnlockAndCountSteps() throws Exception {
		MainActivity activity = Harness.launch(true).get();
		Harness.login(activity);
		JSONObject unlocked = achievement(activity, "unlock", "a-1", "first_testimony");
		assertTrue(unlocked.getBoolean("ok"));
		// Unlock replies with code 70001, and the unlocked achievement's ID appears in a toast.
		assertEquals(70001, unlocked.getInt("code"));
		assertEquals("成就已解锁", unlocked.getString("message"));
		assertEquals("first_testimony", unlocked.getJSONObject("result").getString("achievementId"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("first_testimony"));

		JSONObject incremented = achievement(activity, "increment", "a-2", "clues", 3);
		assertEquals(70002, incremented.getInt("code"));
		assertEquals(3, incremented.getJSONObject("result").getInt("currentSteps"));
		// Steps accumulate, and an increment of 0 still adds one: 3, then 0, gives 4.
		assertEquals(4, achievement(activity, "increment", "a-3", "clues", 0).getJSONObject("result").getInt("currentSteps"));

		// The call replies at once. The toast listing each achievement's state and steps appears
		// only after the looper runs.
		assertTrue(Harness.callJson(activity, ACHIEVEMENT, "showAchievements").getBoolean("ok"));
		Harness.idle();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("clues：未解锁，4 步"));
		Harness.call(activity, ACHIEVEMENT, "setToastEnable", false);
		// With toasts disabled, a later unlock leaves the shown-toast count unchanged.
		int toasts = ShadowToast.shownToastCount();
		achievement(activity, "unlock", "a-4", "clues");
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void achievementRefusals() throws Exception {
		MainActivity activity = Harness.launch(true).get();
		// No one is signed in here, yet a blank ID gets 80020 rather than 80002, so the ID is
		// checked before the login. A signed-out increment gets 80002 and the reply carries the
		// achievementId.
		JSONObject blank = achievement(activity, "unlock", "a-1", "  ");
		assertEquals(80020, blank.getInt("code"));
		assertEquals("缺少 TapTap 成就 ID", blank.getString("message"));
		JSONObject signedOut = achievement(activity, "increment", "a-2", "clues", 2);
		assertFalse(signedOut.getBoolean("ok"));
		assertEquals(80002, signedOut.getInt("code"));
		assertEquals("clues", signedOut.getString("achievementId"));
	}
}
