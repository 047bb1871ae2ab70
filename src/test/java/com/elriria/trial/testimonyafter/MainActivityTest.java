/*
 * Robolectric tests of what MainActivity does that can be seen from outside. They cover the
 * first-run consent dialog and what agreeing or declining stores, and which URL the game WebView
 * loads. They also cover the privacy-policy dialog and its single reload, which links leave for a
 * browser, lifecycle scripts sent to the page, immersive mode, back handling and consent
 * withdrawal. The vibration and gyro bridges are tested too. Each test starts its own activity
 * through Harness, with or without the stored consent flag. It then checks the loads, interfaces
 * and scripts the recording shadow captured, calling bridges by reflection as the page would.
 */
package com.elriria.trial.testimonyafter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.login.TapTapLogin;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Harness.RecordingWebView.class)
public class MainActivityTest {
	/**
	 * The expected registration order of the JavaScript interfaces. The agreeing test compares the
	 * recorded list to this exactly, so adding or reordering a bridge means changing this array.
	 */
	private static final String[] BRIDGES = {"PrivacyControlBridge", "DeviceFeedbackBridge", "PanoramaGyroBridge",
			"TapTapComplianceBridge", "TapTapCloudSaveBridge", "TapTapSocialBridge", "TapTapAchievementBridge",
			"TapTapLoginBridge", "TapTapUpdateBridge"};

	/**
	 * Reads the same preference file and key that Harness.launch writes, and returns false when
	 * the key is absent.
	 */
	private static boolean consentStored(Context context) {
		return context.getSharedPreferences("identity_seventh_day_privacy", Context.MODE_PRIVATE)
				.getBoolean("privacy_policy_agreed_v4", false);
	}

	@Test
	public void firstLaunchAsksForConsentBeforeLoadingOrRegisteringAnything() {
		// Robolectric builds the application and the launcher activity from the manifest, so both
		// class names are checked against it.
		assertTrue(RuntimeEnvironment.getApplication() instanceof IdentitySeventhDayApplication);
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.elriria.trial.testimonyafter");
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());

		MainActivity activity = Harness.launch(false).get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("隐私政策提示", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("欢迎使用《证词之后》"));
		// Back must leave the consent dialog showing, so the user can only answer through its
		// buttons.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		WebView webView = Harness.webView(activity);
		// Before consent the WebView has only its black background: no URL is loaded and no
		// interface is registered.
		assertEquals(Color.BLACK, shadowOf(webView).getBackgroundColor());
		assertNull(shadowOf(webView).getLastLoadedUrl());
		assertTrue(Harness.recorder(webView).interfaces.isEmpty());
	}

	@Test
	public void agreeingStoresConsentRegistersTheBridgesAndLoadsTheGame() {
		MainActivity activity = Harness.launch(false).get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.idle();

		// Agreeing commits the flag, registers all nine bridges in BRIDGES order and loads the
		// packaged index page exactly once.
		assertTrue(consentStored(activity));
		Harness.RecordingWebView recorder = Harness.recorder(Harness.webView(activity));
		assertEquals(List.of(BRIDGES), recorder.interfaces);
		assertEquals(List.of("file:///android_asset/www/index.html"), recorder.loads);
	}

	@Test
	public void storedConsentLoadsAtOnceAndDevLoginNeedsADebuggableBuildAndTheFlag() {
		MainActivity activity = Harness.launch(true).get();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("file:///android_asset/www/index.html", shadowOf(Harness.webView(activity)).getLastLoadedUrl());

		// The package info is changed in place, so every later launch in this test sees it.
		// Setting the DEV_LOGIN flag alone still loads the plain URL.
		ApplicationInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo;
		info.metaData.putBoolean("com.elriria.playtest.DEV_LOGIN", true);
		activity = Harness.launch(true).get();
		assertEquals("file:///android_asset/www/index.html", shadowOf(Harness.webView(activity)).getLastLoadedUrl());

		// FLAG_DEBUGGABLE is set both on the package manager's copy and on the running activity's
		// ApplicationInfo. Only with that flag and DEV_LOGIN together does the load gain
		// ?devLogin=1.
		info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		activity = Harness.launch(true).get();
		assertEquals("file:///android_asset/www/index.html?devLogin=1", shadowOf(Harness.webView(activity)).getLastLoadedUrl());
	}

	@Test
	public void decliningStoresRefusalAndFinishesWithNothingRegistered() {
		MainActivity activity = Harness.launch(false).get();
		// The flag is set to true first, so the test shows that declining overwrites it with false
		// rather than just leaving it unset.
		activity.getSharedPreferences("identity_seventh_day_privacy", Context.MODE_PRIVATE)
				.edit().putBoolean("privacy_policy_agreed_v4", true).commit();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Harness.idle();

		assertFalse(consentStored(activity));
		assertTrue(activity.isFinishing());
		assertTrue(Harness.recorder(Harness.webView(activity)).interfaces.isEmpty());
		assertNull(shadowOf(Harness.webView(activity)).getLastLoadedUrl());
	}

	@Test
	public void privacyPolicyOpensOverTheConsentDialogAndFallsBackOnce() {
		Harness.launch(false);
		AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
		// The neutral button opens the policy dialog on top while the consent dialog stays
		// showing.
		consent.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

		AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(consent.isShowing());
		assertTrue(policy != consent && policy.isShowing());
		assertEquals("《证词之后》隐私政策", shadowOf(policy).getTitle().toString());
		WebView policyView = (WebView) shadowOf(policy).getView();
		List<String> loads = Harness.recorder(policyView).loads;
		assertEquals(List.of("file:///android_asset/www/privacy-policy.html"), loads);

		WebViewClient client = shadowOf(policyView).getWebViewClient();
		// Only main-frame errors on the policy page reload it, and only once. The subresource
		// error adds nothing and the first main-frame error adds one load. A second main-frame
		// error and the older four-argument callback add none, which leaves exactly two loads.
		client.onReceivedError(policyView, request("https://cdn.example/style.css", false), null);
		assertEquals(1, loads.size());
		client.onReceivedError(policyView, request("file:///android_asset/www/privacy-policy.html", true), null);
		client.onReceivedError(policyView, request("file:///android_asset/www/privacy-policy.html", true), null);
		client.onReceivedError(policyView, -2, "failed", "file:///android_asset/www/privacy-policy.html");
		assertEquals(2, loads.size());
		assertEquals("file:///android_asset/www/privacy-policy.html", loads.get(1));
	}

	@Test
	public void onlyHttpAndHttpsLinksLeaveForTheBrowser() {
		MainActivity activity = Harness.launch(false).get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		WebView policyView = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		WebView gameView = Harness.webView(activity);
		WebViewClient game = shadowOf(gameView).getWebViewClient();
		WebViewClient policy = shadowOf(policyView).getWebViewClient();

		// The URL is trimmed and its scheme is matched regardless of case, while the Intent's data
		// keeps the original case.
		assertTrue(game.shouldOverrideUrlLoading(gameView, request(" HTTPS://example.com/news ", true)));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("HTTPS://example.com/news", opened.getData().toString());
		assertTrue(policy.shouldOverrideUrlLoading(policyView, "http://example.com/terms"));
		assertEquals("http://example.com/terms", shadowOf(activity).getNextStartedActivity().getData().toString());

		// Any other scheme returns false so the WebView handles it itself, including file pages
		// and mailto. Null requests or URLs also return false instead of throwing, and no activity
		// is started.
		assertFalse(game.shouldOverrideUrlLoading(gameView, "file:///android_asset/www/chapter2.html"));
		assertFalse(game.shouldOverrideUrlLoading(gameView, "mailto:support@example.com"));
		assertFalse(policy.shouldOverrideUrlLoading(policyView, (WebResourceRequest) null));
		assertFalse(game.shouldOverrideUrlLoading(gameView, (String) null));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void lifecycleReachesThePageAndTearsDown() throws Exception {
		ActivityController<MainActivity> controller = Harness.launch(true);
		MainActivity activity = controller.get();
		WebView webView = Harness.webView(activity);
		List<String> scripts = Harness.recorder(webView).scripts;
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// A game-rotation sensor is added before start so that a listener registers. Pausing must
		// then unregister it.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR));
		Harness.call(activity, "PanoramaGyroBridge", "start");
		Harness.idle();
		assertEquals(1, shadowOf(sensors).getListeners().size());

		// Cleared so that the indexes below count only lifecycle scripts. Index 0 is sent by pause
		// and index 1 by resume. The fourth script, sent while pausing and stopping again, also
		// calls hook.pause().
		scripts.clear();
		controller.pause();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		assertTrue(scripts.get(0).contains("window.__identitySeventhDayLifecycle") && scripts.get(0).contains("hook.pause()"));
		controller.resume();
		assertTrue(scripts.get(1).contains("hook.resume()"));
		controller.pause().stop();
		assertTrue(scripts.get(3).contains("hook.pause()"));

		// Visibility is zeroed first, so the check proves that regaining focus sets the
		// immersive-sticky, hide-navigation and fullscreen bits again.
		activity.getWindow().getDecorView().setSystemUiVisibility(0);
		activity.onWindowFocusChanged(true);
		int immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
		assertEquals(immersive, activity.getWindow().getDecorView().getSystemUiVisibility() & immersive);

		// Back steps through WebView history while it can go back, and finishes the activity only
		// when it cannot.
		shadowOf(webView).setCanGoBack(true);
		activity.onBackPressed();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		shadowOf(webView).setCanGoBack(false);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		// A compliance session with age range 18 is started so that destroy can be seen resetting
		// it to -1 and destroying the WebView.
		Harness.request(activity, "TapTapComplianceBridge", "startup", "__tapTapComplianceResolve", "start-1", "user-1");
		assertEquals(18, TapTapCompliance.getAgeRange());
		controller.destroy();
		assertEquals(-1, TapTapCompliance.getAgeRange());
		assertTrue(shadowOf(webView).wasDestroyCalled());
	}

	@Test
	public void withdrawingConsentSignsOutWipesTheCacheAndEndsTheProcess() throws Exception {
		MainActivity activity = Harness.launch(true).get();
		// Login and compliance startup create state, including the cached login preferences, so
		// withdrawal can be seen clearing each of them.
		Harness.login(activity);
		Harness.request(activity, "TapTapComplianceBridge", "startup", "__tapTapComplianceResolve", "start-1", "user-1");
		Context app = RuntimeEnvironment.getApplication();
		assertFalse(app.getSharedPreferences("identity_seventh_day_taptap_login", Context.MODE_PRIVATE).getAll().isEmpty());

		Harness.call(activity, "PrivacyControlBridge", "withdrawConsent");
		Harness.idle();
		assertFalse(consentStored(app));
		assertNull(TapTapLogin.getCurrentTapAccount());
		assertEquals(-1, TapTapCompliance.getAgeRange());
		assertTrue(app.getSharedPreferences("identity_seventh_day_taptap_login", Context.MODE_PRIVATE).getAll().isEmpty());
		assertTrue(activity.isFinishing());
		// The process is killed only after a delay. It is still alive right after the call and
		// counts as killed once 250 ms of delayed tasks have run.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void vibrationPatternIsParsedClampedAndCapped() throws Exception {
		MainActivity activity = Harness.launch(true).get();
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		// Rules these cases pin down: an unparsable entry becomes 0, values above 500 become 500
		// and negatives become 0. At most eight entries are kept. Blank or all-empty input falls
		// back to the default 0,80,45,110.
		Map<String, long[]> cases = Map.of(
				"100,abc,900", new long[]{100, 0, 500},
				" ", new long[]{0, 80, 45, 110},
				",,,", new long[]{0, 80, 45, 110},
				"-5,1,2,3,4,5,6,7,8,9", new long[]{0, 1, 2, 3, 4, 5, 6, 7});
		for (Map.Entry<String, long[]> entry : cases.entrySet()) {
			Harness.call(activity, "DeviceFeedbackBridge", "vibrate", entry.getKey());
			assertArrayEquals(entry.getKey(), entry.getValue(), shadowOf(vibrator).getPattern());
		}
		// Casting null to Object passes one null argument instead of a null varargs array, so the
		// arity check in Harness.call still matches.
		Harness.call(activity, "DeviceFeedbackBridge", "vibrate", (Object) null);
		assertArrayEquals(new long[]{0, 80, 45, 110}, shadowOf(vibrator).getPattern());
	}

	@Test
	public void gyroSendsThrottledMatricesRelativeToTheStartHeading() throws Exception {
		MainActivity activity = Harness.launch(true).get();
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
		shadowOf(sensors).addSensor(sensor);
		// isAvailable reports true only once a rotation sensor exists, as the next test shows from
		// the other side.
		assertEquals(Boolean.TRUE, Harness.call(activity, "PanoramaGyroBridge", "isAvailable"));
		Harness.call(activity, "PanoramaGyroBridge", "start");
		Harness.idle();
		List<String> scripts = Harness.recorder(Harness.webView(activity)).scripts;
		// Cleared so that sizes and indexes below count only gyro updates.
		scripts.clear();

		// Upright and turned 90 degrees to the right: the start heading reads as straight ahead.
		sendUprightHeading(sensors, sensor, 90);
		// The first event's 90-degree heading becomes the reference, so its matrix is the
		// identity. SENSOR_STATUS_ACCURACY_HIGH is reported as accuracy 3.
		float[] matrix = lastGyroMatrix(scripts);
		assertArrayEquals(new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1}, matrix, 1e-4f);
		assertTrue(scripts.get(0).contains("accuracy:3"));

		// Updates are throttled. An event at the same clock time as the last sent one adds no
		// script, and one sent 16 ms later does. Against the 90-degree reference, heading 0 gives
		// a matrix with 1 in its third entry.
		sendUprightHeading(sensors, sensor, 0);
		assertEquals(1, scripts.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		sendUprightHeading(sensors, sensor, 0);
		assertEquals(2, scripts.size());
		assertEquals(1f, lastGyroMatrix(scripts)[2], 1e-4f);

		// recenter makes the current heading, 0, the new reference, so the next matrix is the
		// identity again. That update is sent even though the clock has not moved since the last
		// one.
		Harness.call(activity, "PanoramaGyroBridge", "recenter");
		Harness.idle();
		sendUprightHeading(sensors, sensor, 0);
		assertEquals(3, scripts.size());
		assertArrayEquals(new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1}, lastGyroMatrix(scripts), 1e-4f);

		Harness.call(activity, "PanoramaGyroBridge", "stop");
		Harness.idle();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void gyroTellsThePageWhenNoSensorCanBeUsed() throws Exception {
		MainActivity activity = Harness.launch(true).get();
		List<String> scripts = Harness.recorder(Harness.webView(activity)).scripts;
		// With no sensor registered, isAvailable is false and start answers with the unavailable
		// hook instead of listening.
		assertEquals(Boolean.FALSE, Harness.call(activity, "PanoramaGyroBridge", "isAvailable"));
		Harness.call(activity, "PanoramaGyroBridge", "start");
		Harness.idle();
		assertTrue(scripts.get(scripts.size() - 1).contains("window.__beforeSummerDoorNativeGyroUnavailable"));

		scripts.clear();
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// A plain rotation-vector sensor is present but listener registration is forced to fail.
		// start must then report unavailable, in exactly one script.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
		shadowOf(sensors).setForceListenersToFail(true);
		Harness.call(activity, "PanoramaGyroBridge", "start");
		Harness.idle();
		assertEquals(1, scripts.size());
		assertTrue(scripts.get(0).contains("window.__beforeSummerDoorNativeGyroUnavailable"));
	}

	/**
	 * A rotation-vector event of a device held upright (screen facing the user) and turned
	 * headingDegrees to the right of north.
	 */
	private static void sendUprightHeading(SensorManager sensors, Sensor sensor, double headingDegrees) {
		// The quaternion, in Android's x, y, z, w order, is a rotation by minus the heading about
		// the vertical z axis, applied after a 90-degree tilt about x. With k = √0.5, heading 0
		// gives (k, 0, 0, k): just the tilt that stands a flat device upright. A turn to the right
		// is negative about z, hence the sign.
		double half = Math.toRadians(-headingDegrees) / 2;
		float s = (float) Math.sqrt(0.5);
		float[] values = {(float) Math.cos(half) * s, (float) Math.sin(half) * s, (float) Math.sin(half) * s, (float) Math.cos(half) * s};
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensor).setValues(values).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
		Harness.idle();
	}

	private static float[] lastGyroMatrix(List<String> scripts) {
		// Parses the comma-separated numbers inside matrix:[...] of the newest script. The assert
		// fails the test if that script carries no matrix.
		Matcher matcher = Pattern.compile("matrix:\\[([^\\]]*)\\]").matcher(scripts.get(scripts.size() - 1));
		assertTrue(matcher.find());
		String[] parts = matcher.group(1).split(",");
		float[] matrix = new float[parts.length];
		for (int i = 0; i < parts.length; i++) {
			matrix[i] = Float.parseFloat(parts[i]);
		}
		return matrix;
	}

	/**
	 * A minimal WebResourceRequest for calling WebViewClient callbacks directly. Only the URL and
	 * the main-frame flag vary.
	 */
	private static WebResourceRequest request(final String url, final boolean mainFrame) {
		return new WebResourceRequest() {
			public Uri getUrl() {
				return Uri.parse(url);
			}

			public boolean isForMainFrame() {
				return mainFrame;
			}

			public boolean isRedirect() {
				return false;
			}

			public boolean hasGesture() {
				return true;
			}

			public String getMethod() {
				return "GET";
			}

			public Map<String, String> getRequestHeaders() {
				return Map.of();
			}
		};
	}
}
