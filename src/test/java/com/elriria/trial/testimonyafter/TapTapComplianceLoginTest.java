/*
 * Robolectric tests for the compliance and login bridges and how they interact. A compliance
 * startup needs a user identifier and tracks which user owns the session, and an exit or a change
 * of user resets that session. Login goes through an authorization dialog and caches the account
 * in preferences, and a full logout also ends compliance. Replies arrive on resolve hooks keyed by
 * request ID, while account resets are also reported on an event hook with no ID. The last test
 * shows the bridges refusing once consent is revoked or the client ID meta-data is removed.
 */
package com.elriria.trial.testimonyafter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.core.TapTapSdk;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Harness.RecordingWebView.class)
public class TapTapComplianceLoginTest {
	private static final String COMPLIANCE = "TapTapComplianceBridge";
	private static final String LOGIN = "TapTapLoginBridge";
	private static final String RESOLVE = "__tapTapComplianceResolve";

	private static JSONObject startup(MainActivity activity, String requestId, String user) throws Exception {
		return Harness.request(activity, COMPLIANCE, "startup", RESOLVE, requestId, user);
	}

	@Test
	public void complianceStartupPassesTheUser() throws Exception {
		MainActivity activity = Harness.launch(true).get();
		assertEquals(Boolean.TRUE, Harness.call(activity, COMPLIANCE, "isAvailable"));
		// Spaces around the user identifier do not trigger the blank-user refusal. Code 500 with
		// age range 18 marks a passed check, and getStatus then reports Integer.MAX_VALUE
		// remaining time.
		JSONObject result = startup(activity, "start-1", " user-1 ");
		assertTrue(result.getBoolean("ok"));
		assertEquals(500, result.getInt("code"));
		assertEquals("合规认证通过", result.getString("message"));
		assertEquals(18, result.getInt("ageRange"));
		JSONObject status = Harness.callJson(activity, COMPLIANCE, "getStatus");
		assertTrue(status.getBoolean("initialized"));
		assertEquals(Integer.MAX_VALUE, status.getInt("remainingTime"));
	}

	@Test
	public void complianceSessionRules() throws Exception {
		MainActivity activity = Harness.launch(true).get();
		// A blank user is refused with a message. A blank request ID gets no reply at all, which
		// resolved confirms by returning null.
		assertEquals("缺少 TapTap 用户标识，无法开始防沉迷认证", startup(activity, "blank", "  ").getString("message"));
		Harness.call(activity, COMPLIANCE, "startup", " ", "user-1");
		Harness.idle();
		assertNull(Harness.resolved(activity, RESOLVE, " "));

		startup(activity, "start-1", "user-1");
		// The same user again succeeds with a different message. A new user is refused while the
		// old session resets, which reports code 1000 on the event hook and drops the age range to
		// -1. Afterwards the new user succeeds.
		JSONObject again = startup(activity, "start-2", "user-1");
		assertTrue(again.getBoolean("ok"));
		assertEquals("合规认证已通过", again.getString("message"));

		JSONObject other = startup(activity, "start-3", "user-2");
		assertFalse(other.getBoolean("ok"));
		assertEquals("TapTap 账号已变化，防沉迷状态正在重置，请稍后重试", other.getString("message"));
		assertEquals(1000, Harness.resolved(activity, "__tapTapComplianceEvent", null).getInt("code"));
		assertEquals(-1, TapTapCompliance.getAgeRange());
		assertTrue(startup(activity, "start-4", "user-2").getBoolean("ok"));

		// Exit waits for the SDK's 1000; a startup in between is asked to retry.
		Harness.call(activity, COMPLIANCE, "exit");
		// There is no idle between exit and this startup, so it arrives while the reset is still
		// pending.
		Harness.call(activity, COMPLIANCE, "startup", "start-5", "user-2");
		assertEquals("防沉迷状态正在重置，请稍后重试", Harness.awaitResolve(activity, RESOLVE, "start-5").getString("message"));
		assertTrue(startup(activity, "start-6", "user-2").getBoolean("ok"));

		// Cancelling the pending startup exits it, so that request is never resolved.
		Harness.call(activity, COMPLIANCE, "exit");
		// This idle lets the exit finish first, so the startup below is not refused as a retry.
		Harness.idle();
		Harness.call(activity, COMPLIANCE, "startup", "start-7", "user-3");
		Harness.call(activity, COMPLIANCE, "cancelStartup", "start-7");
		Harness.idle();
		assertNull(Harness.resolved(activity, RESOLVE, "start-7"));
		assertEquals(-1, TapTapCompliance.getAgeRange());
	}

	@Test
	public void loginThroughTheAuthorizationDialogReturnsTheAccount() throws Exception {
		MainActivity activity = Harness.launch(true).get();
		assertEquals(Boolean.TRUE, Harness.call(activity, LOGIN, "isAvailable"));
		Harness.call(activity, LOGIN, "login", "login-1", "[]");
		Harness.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// For an empty scope array, the dialog message includes public_profile.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("public_profile"));
		assertEquals("授权", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		JSONObject account = Harness.awaitResolve(activity, "__tapTapLoginResolve", "login-1");
		assertTrue(account.getBoolean("loggedIn"));
		assertTrue(account.getBoolean("hasAccessToken"));
		assertEquals("sdk", account.getString("source"));
		// The openId is expected to be 32 characters long. Signing out of the account only and
		// signing in again yields a different one.
		assertEquals(32, account.getString("openId").length());
		JSONObject current = Harness.callJson(activity, LOGIN, "getCurrentAccount");
		assertEquals(account.getString("openId"), current.getString("openId"));
		assertEquals(account.getString("name"), current.getString("name"));

		Harness.call(activity, LOGIN, "logoutAccountOnly");
		Harness.idle();
		assertNotEquals(account.getString("openId"), Harness.login(activity).getString("openId"));
	}

	@Test
	public void loginCancelBusyAndLogoutRules() throws Exception {
		MainActivity activity = Harness.launch(true).get();
		// A scope string that is not JSON still opens the dialog. A second login while it is open
		// is refused at once as busy, and the negative button then resolves the first with
		// cancelled true.
		Harness.call(activity, LOGIN, "login", "login-1", "not json");
		Harness.call(activity, LOGIN, "login", "login-2", "[]");
		assertEquals("TapTap 登录正在处理中", Harness.awaitResolve(activity, "__tapTapLoginResolve", "login-2").getString("error"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		JSONObject cancelled = Harness.awaitResolve(activity, "__tapTapLoginResolve", "login-1");
		assertTrue(cancelled.getBoolean("cancelled"));
		assertFalse(cancelled.getBoolean("loggedIn"));

		Harness.login(activity);
		startup(activity, "start-1", "user-1");
		// logoutAccountOnly keeps the compliance session, so the age range stays 18. logout ends
		// it, clears the cached login preferences and leaves getCurrentAccount signed out.
		Harness.call(activity, LOGIN, "logoutAccountOnly");
		Harness.idle();
		assertEquals(18, TapTapCompliance.getAgeRange());
		Harness.login(activity);
		Harness.call(activity, LOGIN, "logout");
		Harness.idle();
		assertEquals(-1, TapTapCompliance.getAgeRange());
		assertTrue(activity.getSharedPreferences("identity_seventh_day_taptap_login", Context.MODE_PRIVATE).getAll().isEmpty());
		assertFalse(Harness.callJson(activity, LOGIN, "getCurrentAccount").getBoolean("loggedIn"));
	}

	@Test
	public void currentAccountFallsBackToTheCacheWhenTheSdkFails() throws Exception {
		MainActivity activity = Harness.launch(true).get();
		JSONObject account = Harness.login(activity);
		Field context = TapTapSdk.class.getDeclaredField("context");
		context.setAccessible(true);
		Object sdkContext = context.get(null);
		// Nulling TapTapSdk's static context by reflection makes the SDK path fail.
		// getCurrentAccount then answers from the cached account, marked cached, with source
		// cache, no access token and a warning.
		context.set(null, null);

		JSONObject cached = Harness.callJson(activity, LOGIN, "getCurrentAccount");
		assertTrue(cached.getBoolean("cached"));
		assertEquals("cache", cached.getString("source"));
		assertEquals(account.getString("openId"), cached.getString("openId"));
		assertFalse(cached.getBoolean("hasAccessToken"));
		assertTrue(cached.getString("warning").length() > 0);

		// The context is restored so logout can run and clear the cache, then removed again. With
		// neither the SDK nor the cache, the reply has ok false.
		context.set(null, sdkContext);
		Harness.call(activity, LOGIN, "logoutAccountOnly");
		Harness.idle();
		context.set(null, null);
		JSONObject failed = Harness.callJson(activity, LOGIN, "getCurrentAccount");
		assertFalse(failed.getBoolean("ok"));
		assertFalse(failed.getBoolean("loggedIn"));
	}

	@Test
	public void bridgesRefuseWithoutConsentOrClientId() throws Exception {
		MainActivity activity = Harness.launch(true).get();
		// Consent is revoked after launch, so the bridges are registered but now refuse:
		// isAvailable is false and calls return the consent message.
		activity.getSharedPreferences("identity_seventh_day_privacy", Context.MODE_PRIVATE)
				.edit().putBoolean("privacy_policy_agreed_v4", false).commit();
		assertEquals(Boolean.FALSE, Harness.call(activity, LOGIN, "isAvailable"));
		assertEquals("请先阅读并同意《隐私政策》和《第三方 SDK 情况说明》", Harness.callJson(activity, LOGIN, "getCurrentAccount").getString("error"));

		Bundle metaData = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
		// Removing the client ID meta-data before a new launch makes compliance report
		// unavailable. Both startup and login then answer with the not-configured message.
		metaData.remove("com.elriria.taptap.CLIENT_ID");
		activity = Harness.launch(true).get();
		assertEquals(Boolean.FALSE, Harness.call(activity, COMPLIANCE, "isAvailable"));
		assertEquals("TapTap Client ID/Token is not configured.", startup(activity, "start-1", "user-1").getString("message"));
		assertEquals("TapTap Client ID/Token is not configured.", Harness.request(activity, LOGIN, "login", "__tapTapLoginResolve", "login-1", "[]").getString("error"));
	}
}
