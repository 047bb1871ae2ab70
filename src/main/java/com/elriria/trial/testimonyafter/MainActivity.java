/*
 * Hosts a full-screen WebView game loaded from bundled assets and gives its JavaScript access to
 * native features through bridge objects. A stored privacy-consent flag gates everything: until
 * the user agrees in a dialog, no bridge is registered and no page is loaded. After consent,
 * setupGameWebView creates the compliance bridge first, because the login, cloud-save, social,
 * achievement and update bridges each refuse to initialize until it has initialized the TapTap
 * SDK. The bridges reach the SDK only through reflection and dynamic proxies, and answer
 * asynchronous requests by evaluating a window resolver function with a request id and a JSON
 * string. Activity lifecycle callbacks pause page audio, stop the rotation sensor and tear the
 * bridges down.
 */
package com.elriria.trial.testimonyafter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
	/**
	 * Consent is stored under this preferences file and key. Withdrawing consent writes false
	 * here, so the consent dialog appears again on the next launch.
	 */
	private static final String PRIVACY_PREFS = "identity_seventh_day_privacy";
	private static final String PRIVACY_CONSENT_KEY = "privacy_policy_agreed_v4";
	/**
	 * The policy dialog loads PRIVACY_POLICY_URL first and loads LOCAL_PRIVACY_POLICY_URL once if
	 * the main frame fails. Here both constants hold the same bundled asset address.
	 */
	private static final String PRIVACY_POLICY_URL = "file:///android_asset/www/privacy-policy.html";
	private static final String LOCAL_PRIVACY_POLICY_URL = "file:///android_asset/www/privacy-policy.html";
	/**
	 * Manifest meta-data flag that adds devLogin=1 to the game page URL, but only together with a
	 * debuggable build.
	 */
	private static final String PLAYTEST_DEV_LOGIN_META = "com.elriria.playtest.DEV_LOGIN";

	private WebView webView;
	/**
	 * Set once the bridges are registered and the page load has started. It keeps setupGameWebView
	 * from running twice.
	 */
	private boolean gameWebViewLoaded = false;
	private Sensor panoramaSensor;
	private SensorManager panoramaSensorManager;
	/**
	 * Active is true only while the listener is registered. The base flag and yaw hold the heading
	 * captured from the first event after start or recenter, and later matrices are expressed
	 * relative to that heading.
	 */
	private boolean panoramaGyroActive = false;
	private boolean panoramaHasBaseRotation = false;
	/**
	 * Uptime in milliseconds of the last event forwarded to JavaScript. Resetting it to 0 lets the
	 * first event after start or recenter always pass the 16 ms throttle.
	 */
	private long lastPanoramaGyroDispatchAt = 0L;
	private float panoramaBaseYawRadians = 0f;
	/**
	 * Scratch matrices are reused for every sensor event and filled in this order: raw rotation,
	 * display-remapped, up-axis-remapped, base-yaw-removed. The angle array receives azimuth,
	 * pitch and roll in radians.
	 */
	private final float[] panoramaRotationMatrix = new float[9];
	private final float[] panoramaAdjustedRotationMatrix = new float[9];
	private final float[] panoramaGravityRotationMatrix = new float[9];
	private final float[] panoramaRelativeRotationMatrix = new float[9];
	private final float[] panoramaOrientationAngles = new float[3];
	/**
	 * The bridge references let bridges call each other (login logout resets compliance and cloud
	 * state) and let onDestroy dispose and drop them. They stay null until consent is given.
	 */
	private TapTapCloudSaveBridge tapTapCloudSaveBridge;
	private TapTapComplianceBridge tapTapComplianceBridge;
	private TapTapLoginBridge tapTapLoginBridge;
	private TapTapSocialBridge tapTapSocialBridge;
	private TapTapAchievementBridge tapTapAchievementBridge;
	private TapTapUpdateBridge tapTapUpdateBridge;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Remote WebView debugging is enabled only when the manifest marks the build debuggable.
		WebView.setWebContentsDebuggingEnabled(isAppDebuggable());

		// requestWindowFeature must run before setContentView, otherwise the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		window.setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
		);
		// The display-cutout mode field exists from API 28. Short-edges mode lets the full-screen
		// page draw into cutout areas on the short edges of the screen.
		if (Build.VERSION.SDK_INT >= 28) {
			WindowManager.LayoutParams windowParams = window.getAttributes();
			windowParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			window.setAttributes(windowParams);
		}
		enterImmersiveMode();

		webView = new WebView(this);
		webView.setBackgroundColor(Color.BLACK);
		webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		setContentView(webView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
		));

		// The game page is a local file. File access, plus universal access from file URLs, let
		// its scripts read other bundled assets, and autoplay without a user gesture lets audio
		// start from script.
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setAllowContentAccess(true);
		settings.setAllowFileAccessFromFileURLs(true);
		settings.setAllowUniversalAccessFromFileURLs(true);
		settings.setMediaPlaybackRequiresUserGesture(false);
		// Wide viewport and overview mode are off and text zoom is fixed at 100%, so the page lays
		// out at the view's own width and its text is not scaled.
		settings.setLoadWithOverviewMode(false);
		settings.setUseWideViewPort(false);
		settings.setTextZoom(100);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setDisplayZoomControls(false);
		// No HTTP cache is used, and the in-memory cache is cleared (false leaves disk files), so
		// resources are fetched fresh rather than from cache.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.clearCache(false);

		// Both overloads send navigation through openExternalUrl. http and https links are handed
		// to an external app and cancelled here. Any other scheme, such as the game's own file
		// URLs, returns false and loads in this WebView.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// A null request stays in the WebView. A request with a null URL is checked as an
				// empty string, which has no http scheme, so it also stays.
				return request != null && openExternalUrl(request.getUrl() == null ? "" : request.getUrl().toString());
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return openExternalUrl(url);
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				if (consoleMessage != null) {
					// Forwards page console output to logcat with its source and line. Calling
					// super keeps the default handling.
					Log.d("BeforeSummerDoorWeb", consoleMessage.message() + " @ " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber());
				}
				return super.onConsoleMessage(consoleMessage);
			}
		});

		// Without stored consent nothing is registered or loaded; the dialog's agree button calls
		// setupGameWebView later.
		if (hasPrivacyConsent()) {
			setupGameWebView();
		} else {
			showPrivacyConsentDialog();
		}
	}

	private void setupGameWebView() {
		// Runs only once: the flag stops a second pass from adding the interfaces again and
		// creating a second set of bridges.
		if (gameWebViewLoaded || webView == null) {
			return;
		}
		gameWebViewLoaded = true;
		webView.addJavascriptInterface(new PrivacyControlBridge(), "PrivacyControlBridge");
		webView.addJavascriptInterface(new DeviceFeedbackBridge(), "DeviceFeedbackBridge");
		webView.addJavascriptInterface(new PanoramaGyroBridge(), "PanoramaGyroBridge");
		// Compliance is created and initialized before the other bridges, because each of their
		// initializeIfPossible methods returns false until this bridge reports initialized.
		// initializeOnMain can succeed here because onCreate and dialog clicks run on the main
		// thread.
		tapTapComplianceBridge = new TapTapComplianceBridge();
		tapTapComplianceBridge.initializeOnMain();
		webView.addJavascriptInterface(tapTapComplianceBridge, "TapTapComplianceBridge");
		tapTapCloudSaveBridge = new TapTapCloudSaveBridge();
		webView.addJavascriptInterface(tapTapCloudSaveBridge, "TapTapCloudSaveBridge");
		tapTapSocialBridge = new TapTapSocialBridge();
		webView.addJavascriptInterface(tapTapSocialBridge, "TapTapSocialBridge");
		tapTapAchievementBridge = new TapTapAchievementBridge();
		webView.addJavascriptInterface(tapTapAchievementBridge, "TapTapAchievementBridge");
		tapTapLoginBridge = new TapTapLoginBridge();
		webView.addJavascriptInterface(tapTapLoginBridge, "TapTapLoginBridge");
		// The launch update check is posted 500 ms later on the main handler, so it runs after
		// this method returns and the page load has begun.
		tapTapUpdateBridge = new TapTapUpdateBridge();
		tapTapUpdateBridge.checkForceUpdateOnLaunch();
		webView.addJavascriptInterface(tapTapUpdateBridge, "TapTapUpdateBridge");
		// Interfaces added with addJavascriptInterface become visible to the page on its next
		// load, so all of them are registered before loadUrl.
		loadGameIndex();
	}

	private void loadGameIndex() {
		// devLogin=1 is appended only when isPlaytestDevLoginEnabled holds; what the query does is
		// up to the page.
		String url = isPlaytestDevLoginEnabled()
				? "file:///android_asset/www/index.html?devLogin=1"
				: "file:///android_asset/www/index.html";
		webView.loadUrl(url);
	}

	/**
	 * Reads a whole asset into memory in 8 KB chunks and decodes it as UTF-8. Both streams are
	 * closed in finally even when opening or reading throws, and the exception still reaches the
	 * caller.
	 */
	private String readAssetText(String assetPath) throws Exception {
		InputStream input = null;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			input = getAssets().open(assetPath);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = input.read(buffer)) != -1) {
				output.write(buffer, 0, count);
			}
			return new String(output.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			if (input != null) {
				input.close();
			}
			output.close();
		}
	}

	private boolean hasPrivacyConsent() {
		// Returns false when the flag was never written, so a fresh install shows the consent
		// dialog.
		return getSharedPreferences(PRIVACY_PREFS, MODE_PRIVATE).getBoolean(PRIVACY_CONSENT_KEY, false);
	}

	private boolean isAppDebuggable() {
		return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	private boolean isPlaytestDevLoginEnabled() {
		// Requires both the debuggable flag and a true meta-data boolean. Any lookup failure
		// counts as disabled, so a non-debuggable build never adds the query.
		try {
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			return isAppDebuggable()
					&& appInfo.metaData != null
					&& appInfo.metaData.getBoolean(PLAYTEST_DEV_LOGIN_META, false);
		} catch (Exception error) {
			return false;
		}
	}

	private void setPrivacyConsent(boolean agreed) {
		// commit writes synchronously, so the flag is on disk before finish() on decline and
		// before the SDK bridges start on agree.
		getSharedPreferences(PRIVACY_PREFS, MODE_PRIVATE)
				.edit()
				.putBoolean(PRIVACY_CONSENT_KEY, agreed)
				.commit();
	}

	private String privacyConsentRequiredMessage() {
		// Every bridge stores this text as lastError when consent is missing, so the page sees the
		// same message from each.
		return "请先阅读并同意《隐私政策》和《第三方 SDK 情况说明》";
	}

	private String getAppDisplayName() {
		try {
			// Falls back to a fixed label when the application label is empty or loading it
			// throws.
			CharSequence label = getApplicationInfo().loadLabel(getPackageManager());
			if (label != null && label.length() > 0) {
				return label.toString();
			}
		} catch (Exception ignored) {
		}
		return "本游戏";
	}

	private void showPrivacyConsentDialog() {
		final String appDisplayName = getAppDisplayName();
		String message = "欢迎使用《" + appDisplayName + "》。在您同意前，本游戏不会初始化 TapSDK。\n\n"
				+ "同意后，易玩（上海）网络科技有限公司提供的 TapSDK（含 TapDB、OpenLog、GID）将通过 SDK 自动读取并经网络传输 AndroidID、Google 广告标识符（GAID/Google Advertising ID）、设备型号、系统版本、CPU/内存信息及网络类型/状态，用于 TapTap 登录、实名认证与防沉迷、设备与会话关联、安全反作弊、稳定性诊断和技术日志。当前送检包为免费游戏，不包含正版购买校验或广告 SDK，GAID 不用于本游戏广告投放。\n\n"
				+ "剧情存档默认保存在本机，只有你主动使用云存档时才会上传到 TapTap。若不同意，我们不会初始化 TapSDK，游戏将退出。点击“同意并继续”即表示你同意上述处理。详情请阅读《隐私政策》和《第三方 SDK 清单》。";
		final AlertDialog consentDialog = new AlertDialog.Builder(this)
				.setTitle("隐私政策提示")
				.setMessage(message)
				.setPositiveButton("同意并继续", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setPrivacyConsent(true);
						setupGameWebView();
					}
				})
				.setNegativeButton("不同意并退出", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setPrivacyConsent(false);
						finish();
					}
				})
				.setNeutralButton("查看隐私政策", null)
				.create();
		// Not cancelable: back presses and outside taps do not dismiss it, so one of the two
		// choices is required.
		consentDialog.setCancelable(false);
		consentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				consentDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showPrivacyPolicyDialog();
					}
				});
			}
		});
		consentDialog.show();
	}

	private void showPrivacyPolicyDialog() {
		final WebView policyWebView = new WebView(this);
		policyWebView.setBackgroundColor(Color.WHITE);
		WebSettings settings = policyWebView.getSettings();
		// The policy view runs no script and has no DOM storage. File access stays on because the
		// policy is a bundled asset.
		settings.setJavaScriptEnabled(false);
		settings.setDomStorageEnabled(false);
		settings.setAllowFileAccess(true);
		settings.setAllowContentAccess(false);
		settings.setTextZoom(100);
		policyWebView.setWebViewClient(new WebViewClient() {
			// Per-dialog flag, so the fallback page is loaded at most once, even if it fails too
			// and raises another error.
			private boolean fallbackLoaded = false;

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return request != null && openExternalUrl(request.getUrl() == null ? "" : request.getUrl().toString());
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return openExternalUrl(url);
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// Only main-frame failures trigger the fallback; a failed image or stylesheet does
				// not replace the page.
				if (request != null && request.isForMainFrame()) {
					loadLocalFallback(view);
				}
			}

			@Override
			@SuppressWarnings("deprecation")
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// The older callback reports only main-frame errors, so it needs no frame check.
				loadLocalFallback(view);
			}

			private void loadLocalFallback(WebView view) {
				if (fallbackLoaded) {
					return;
				}
				fallbackLoaded = true;
				view.loadUrl(LOCAL_PRIVACY_POLICY_URL);
			}
		});
		policyWebView.loadUrl(PRIVACY_POLICY_URL);

		new AlertDialog.Builder(this)
				.setTitle("《" + getAppDisplayName() + "》隐私政策")
				.setView(policyWebView)
				.setPositiveButton("关闭", null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Destroying the view on dismiss frees its renderer; a new WebView is
						// built each time the dialog opens.
						policyWebView.destroy();
					}
				})
				.show();
	}

	private boolean openExternalUrl(String url) {
		try {
			// Returns true only when an http or https URI was handed to an activity. Null becomes
			// empty text. Other schemes, or a failed startActivity (for example when no app
			// handles the intent), return false, which lets the WebView load the address itself.
			Uri uri = Uri.parse(url == null ? "" : url.trim());
			String scheme = uri.getScheme();
			if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
				return true;
			}
		} catch (Exception error) {
			Log.w("BeforeSummerDoorWeb", "Unable to open external URL", error);
		}
		return false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Immersive flags can be lost when a dialog or the system bars take focus, so they are
		// applied again whenever the window regains focus.
		if (hasFocus) {
			enterImmersiveMode();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (webView != null) {
			webView.onResume();
			// The audio hook is called after the WebView resumes. onPause does the reverse and
			// calls the hook before pausing.
			dispatchWebAudioLifecycle(true);
		}
	}

	@Override
	protected void onPause() {
		// The sensor is stopped on every pause and not restarted on resume; the page has to call
		// start again.
		stopPanoramaGyro();
		if (webView != null) {
			dispatchWebAudioLifecycle(false);
			webView.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		// The pause hook is sent again on stop, so the page may receive pause both here and in
		// onPause.
		dispatchWebAudioLifecycle(false);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Compliance is disposed first, so its SDK callback is unregistered and its session exited
		// before the page is destroyed. The other bridges only lose their references; calls that
		// still reach them find webView null and send nothing.
		if (tapTapComplianceBridge != null) {
			tapTapComplianceBridge.dispose();
		}
		tapTapLoginBridge = null;
		tapTapComplianceBridge = null;
		tapTapCloudSaveBridge = null;
		tapTapSocialBridge = null;
		tapTapAchievementBridge = null;
		tapTapUpdateBridge = null;
		stopPanoramaGyro();
		if (webView != null) {
			// webView is set to null after destroy. Every send method checks it both before
			// posting and inside the posted runnable.
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	private void dispatchWebAudioLifecycle(boolean resume) {
		if (webView == null) {
			return;
		}
		// Builds a self-invoking script that calls window.__identitySeventhDayLifecycle.resume or
		// .pause only if the page defined it. Script errors are swallowed, so a missing or
		// throwing hook has no effect.
		String method = resume ? "resume" : "pause";
		String js = "(function(){try{var hook=window.__identitySeventhDayLifecycle;"
				+ "if(hook&&typeof hook."
				+ method
				+ "==='function')hook."
				+ method
				+ "();}catch(e){}})();";
		webView.evaluateJavascript(js, null);
	}

	private void enterImmersiveMode() {
		View decorView = getWindow().getDecorView();
		// Sticky immersive mode hides the status and navigation bars. A swipe shows them for a
		// moment and they hide again without these flags being cleared.
		decorView.setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN
		);
	}

	@Override
	public void onBackPressed() {
		// Back first moves through the page history and leaves the activity only when the page
		// cannot go back.
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
			return;
		}
		super.onBackPressed();
	}

	private final class PrivacyControlBridge {
		@android.webkit.JavascriptInterface
		public void withdrawConsent() {
			// JavaScript interface methods run on a WebView background thread, so the work is
			// moved to the UI thread, where the other bridges' state is changed.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Consent is cleared first. The login bridge's logout then posts its own work
					// (compliance exit, SDK logout, cloud reset). When no login bridge exists, the
					// same compliance and cloud steps run directly.
					setPrivacyConsent(false);
					if (tapTapLoginBridge != null) {
						tapTapLoginBridge.logout();
					} else {
						if (tapTapComplianceBridge != null) {
							tapTapComplianceBridge.exitCompliance();
						}
						if (tapTapCloudSaveBridge != null) {
							tapTapCloudSaveBridge.resetCloudCallback();
						}
					}
					// commit() writes synchronously, so the wipe is on disk before the process is
					// killed.
					getSharedPreferences(TapTapLoginBridge.LOGIN_PREFS, MODE_PRIVATE).edit().clear().commit();
					finishAndRemoveTask();
					// The kill is posted 250 ms later on the main looper. The logout runnable was
					// posted just before it with no delay, so logout runs first, and
					// finishAndRemoveTask has already started removing the task.
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					}, 250L);
				}
			});
		}
	}

	private final class DeviceFeedbackBridge {
		/**
		 * Takes either a kind word or a comma-separated pattern. A word without numbers falls back
		 * to the default pattern in parseVibrationPattern.
		 */
		@android.webkit.JavascriptInterface
		public void vibrate(String kindOrPattern) {
			try {
				Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				// A device without a vibrator returns silently. Any exception, such as a missing
				// vibrate permission, is swallowed, so the call always returns normally to the
				// page.
				if (vibrator == null || !vibrator.hasVibrator()) {
					return;
				}
				long[] pattern = parseVibrationPattern(kindOrPattern);
				// The pattern alternates wait and vibrate durations, starting with a wait, and -1
				// means play once without repeating. From API 26 it is passed as a waveform
				// effect. For the default {0, 80, 45, 110}: start at once, buzz 80 ms, pause 45
				// ms, buzz 110 ms.
				if (Build.VERSION.SDK_INT >= 26) {
					vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
				} else {
					vibrator.vibrate(pattern, -1);
				}
			} catch (Exception ignored) {
			}
		}

		/**
		 * Parses a comma-separated list of millisecond durations. At most 8 entries are used, each
		 * clamped to 0..500, and a non-numeric entry becomes 0. Example: "100,abc,900" gives {100,
		 * 0, 500}. Null or blank input gives the default pattern. So does a string of only commas,
		 * because split drops trailing empty strings and returns zero parts, and so does input with
		 * no number at all, such as the kind word "light".
		 */
		private long[] parseVibrationPattern(String kindOrPattern) {
			if (kindOrPattern == null || kindOrPattern.trim().length() == 0) {
				return new long[]{0L, 80L, 45L, 110L};
			}
			String[] parts = kindOrPattern.split(",");
			int count = Math.min(parts.length, 8);
			long[] pattern = new long[count];
			boolean numeric = false;
			for (int i = 0; i < count; i++) {
				try {
					pattern[i] = Math.max(0L, Math.min(Long.parseLong(parts[i].trim()), 500L));
					numeric = true;
				} catch (Exception ignored) {
					pattern[i] = 0L;
				}
			}
			return numeric ? pattern : new long[]{0L, 80L, 45L, 110L};
		}
	}

	/**
	 * start, stop and recenter are posted to the UI thread, so sensor registration and the shared
	 * panorama fields change on the same thread that receives sensor events.
	 */
	private final class PanoramaGyroBridge {
		@android.webkit.JavascriptInterface
		public boolean isAvailable() {
			// Runs on the WebView's bridge thread and may be the first caller to look up and cache
			// the sensor. Returns true when either rotation-vector sensor exists.
			return getPanoramaSensor() != null;
		}

		@android.webkit.JavascriptInterface
		public void start() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					startPanoramaGyro();
				}
			});
		}

		@android.webkit.JavascriptInterface
		public void stop() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopPanoramaGyro();
				}
			});
		}

		@android.webkit.JavascriptInterface
		public void recenter() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					recenterPanoramaGyro();
				}
			});
		}
	}

	/**
	 * Handles login through the TapTap SDK, reached by reflection. Requests are posted to the main
	 * thread and results return through window.__tapTapLoginResolve. The last signed-in account is
	 * copied to a private preferences file, so getCurrentAccount can answer from that cache when
	 * the SDK call throws.
	 */
	private final class TapTapLoginBridge {
		/**
		 * This preferences file holds only the cached account fields below. clearCachedAccount
		 * wipes it whole, and so does consent withdrawal.
		 */
		private static final String LOGIN_PREFS = "identity_seventh_day_taptap_login";
		private static final String LOGIN_KEY_OPEN_ID = "open_id";
		private static final String LOGIN_KEY_UNION_ID = "union_id";
		private static final String LOGIN_KEY_NAME = "name";
		private static final String LOGIN_KEY_AVATAR = "avatar";
		private static final String LOGIN_KEY_UPDATED_AT = "updated_at";
		private static final String META_CLIENT_ID = "com.elriria.taptap.CLIENT_ID";
		private static final String META_CLIENT_TOKEN = "com.elriria.taptap.CLIENT_TOKEN";
		private static final String META_REGION = "com.elriria.taptap.REGION";
		private static final String META_DEBUG = "com.elriria.taptap.DEBUG";

		private final Handler mainHandler = new Handler(Looper.getMainLooper());
		private boolean initialized = false;
		/**
		 * True from a login call until the SDK reports success, cancel or failure, or until the
		 * call itself throws. A second login in that window gets an immediate busy error.
		 */
		private boolean loginBusy = false;
		/**
		 * Text of the most recent failure, returned to the page inside error payloads; it is empty
		 * after a successful initialization.
		 */
		private String lastError = "";

		@android.webkit.JavascriptInterface
		public boolean isAvailable() {
			// Called from the bridge thread. While compliance is not yet initialized this returns
			// false, because compliance initialization refuses to run off the main thread.
			return ensureInitialized();
		}

		/**
		 * Runs synchronously on the bridge thread. A live SDK account is returned and cached. No
		 * account clears the cache and reports loggedIn false. An exception returns the cached
		 * account with the error as a warning, or an error payload when nothing is cached.
		 */
		@android.webkit.JavascriptInterface
		public String getCurrentAccount() {
			try {
				if (!ensureInitialized()) {
					return errorPayload(lastError, false).toString();
				}
				Object account = invoke(Class.forName("com.taptap.sdk.login.TapTapLogin"), "getCurrentTapAccount");
				if (account != null) {
					JSONObject payload = accountPayload(true, account, "");
					saveCachedAccount(payload);
					return payload.toString();
				}
				clearCachedAccount();
				return accountPayload(true, null, "").toString();
			} catch (Exception error) {
				String message = error.getMessage() == null ? String.valueOf(error) : error.getMessage();
				JSONObject cached = cachedAccountPayload(message);
				return (cached != null ? cached : errorPayload(message, true)).toString();
			}
		}

		/**
		 * Posted to the main thread, where loginBusy is read and written, so two quick calls run
		 * one after the other.
		 */
		@android.webkit.JavascriptInterface
		public void login(final String requestId, final String scopesJson) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					loginOnMain(requestId, scopesJson);
				}
			});
		}

		@android.webkit.JavascriptInterface
		public void logout() {
			// logout also exits the compliance session; logoutAccountOnly leaves it running.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					logoutOnMain(true);
				}
			});
		}

		@android.webkit.JavascriptInterface
		public void logoutAccountOnly() {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					logoutOnMain(false);
				}
			});
		}

		/**
		 * Order: exit compliance if asked, SDK logout, clear the cache, then drop the cloud
		 * callback and temp files so the next cloud call registers again for the new account. If
		 * the SDK logout throws, the cache is still cleared and the message is kept in lastError,
		 * but the cloud reset is skipped.
		 */
		private void logoutOnMain(boolean clearComplianceState) {
			try {
				if (clearComplianceState && tapTapComplianceBridge != null) {
					tapTapComplianceBridge.exitCompliance();
				}
				invoke(Class.forName("com.taptap.sdk.login.TapTapLogin"), "logout");
				clearCachedAccount();
				if (tapTapCloudSaveBridge != null) {
					tapTapCloudSaveBridge.resetCloudCallback();
				}
			} catch (Exception error) {
				clearCachedAccount();
				lastError = error.getMessage() == null ? String.valueOf(error) : error.getMessage();
			}
		}

		/**
		 * Success is cached; a failure is retried on every call, so the bridge can start working
		 * once consent is given or compliance initializes.
		 */
		private boolean ensureInitialized() {
			if (initialized) {
				return true;
			}
			return initializeIfPossible();
		}

		private boolean initializeIfPossible() {
			try {
				if (!hasPrivacyConsent()) {
					lastError = privacyConsentRequiredMessage();
					return false;
				}
				// Login depends on the compliance bridge having run the SDK init. When it has not,
				// that bridge's own lastError is passed through, so the page sees the underlying
				// cause.
				if (tapTapComplianceBridge == null || !tapTapComplianceBridge.ensureInitialized()) {
					lastError = tapTapComplianceBridge == null
							? "TapTap Compliance SDK is not initialized."
							: tapTapComplianceBridge.lastError;
					return false;
				}
				// Only checks that the login class is present. ClassNotFoundException maps to a
				// fixed message for builds without the SDK.
				Class.forName("com.taptap.sdk.login.TapTapLogin");
				initialized = true;
				lastError = "";
				return true;
			} catch (ClassNotFoundException err) {
				lastError = "TapTap Login SDK classes are missing. Add tap-core and tap-login 4.10.7 before building the release APK.";
				initialized = false;
				return false;
			} catch (Exception error) {
				lastError = error.getMessage() == null ? String.valueOf(error) : error.getMessage();
				initialized = false;
				return false;
			}
		}

		private void loginOnMain(final String requestId, String scopesJson) {
			// A blank request id is dropped without any callback, since the resolver could not
			// match a reply to it.
			if (requestId == null || requestId.trim().length() == 0) {
				return;
			}
			if (loginBusy) {
				sendLoginCallback(requestId, errorPayload("TapTap 登录正在处理中", true));
				return;
			}
			if (!ensureInitialized()) {
				sendLoginCallback(requestId, errorPayload(lastError, false));
				return;
			}
			// Set before the SDK call; only the proxy's three events and the catch below clear it.
			loginBusy = true;
			try {
				Class<?> callbackClass = Class.forName("com.taptap.sdk.kit.internal.callback.TapTapCallback");
				// Builds a dynamic proxy for the SDK's callback interface. Object methods are
				// answered locally, and every other call is passed by name to handleLoginEvent,
				// which acts on onSuccess, onCancel and onFail.
				Object callback = Proxy.newProxyInstance(getClassLoader(), new Class<?>[]{callbackClass}, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getDeclaringClass() == Object.class) {
							return handleProxyObjectMethod(proxy, method, args);
						}
						handleLoginEvent(requestId, method.getName(), args);
						return null;
					}
				});
				Class<?> tapTapLoginClass = Class.forName("com.taptap.sdk.login.TapTapLogin");
				// Arguments are this activity, the scope array and the proxy; invoke matches them
				// to a public loginWithScopes method of that arity.
				invoke(tapTapLoginClass, "loginWithScopes", MainActivity.this, parseScopes(scopesJson), callback);
			} catch (Exception error) {
				loginBusy = false;
				sendLoginCallback(requestId, errorPayload(error.getMessage() == null ? String.valueOf(error) : error.getMessage(), true));
			}
		}

		/**
		 * Builds the scope array from a JSON array and always creates at least one slot. "[]"
		 * gives one slot filled with the public-profile scope, ["a","b"] gives {"a","b"}, and null
		 * or invalid JSON gives the single default scope.
		 */
		private String[] parseScopes(String scopesJson) {
			try {
				JSONArray array = new JSONArray(scopesJson);
				String[] scopes = new String[Math.max(1, array.length())];
				for (int i = 0; i < scopes.length; i++) {
					scopes[i] = array.optString(i, publicProfileScope());
				}
				return scopes;
			} catch (Exception ignored) {
				return new String[]{publicProfileScope()};
			}
		}

		/**
		 * Reads the SDK's SCOPE_PUBLIC_PROFILE constant reflectively and falls back to a literal
		 * when the class or field is missing.
		 */
		private String publicProfileScope() {
			try {
				Class<?> scopesClass = Class.forName("com.taptap.sdk.login.Scopes");
				Object value = scopesClass.getField("SCOPE_PUBLIC_PROFILE").get(null);
				return String.valueOf(value);
			} catch (Exception ignored) {
				return "public_profile";
			}
		}

		/**
		 * Each handled event clears loginBusy first; events with other names are ignored and leave
		 * it set. A failure's message comes from calling getMessage on the first argument, with a
		 * generic login-failed text as the default.
		 */
		private void handleLoginEvent(String requestId, String eventName, Object[] args) {
			if ("onSuccess".equals(eventName)) {
				loginBusy = false;
				JSONObject payload = accountPayload(true, args != null && args.length > 0 ? args[0] : null, "");
				saveCachedAccount(payload);
				sendLoginCallback(requestId, payload);
			} else if ("onCancel".equals(eventName)) {
				loginBusy = false;
				JSONObject payload = new JSONObject();
				try {
					payload.put("available", true);
					payload.put("loggedIn", false);
					payload.put("cancelled", true);
					payload.put("error", "用户取消 TapTap 登录");
				} catch (Exception ignored) {
				}
				sendLoginCallback(requestId, payload);
			} else if ("onFail".equals(eventName)) {
				loginBusy = false;
				String message = "TapTap 登录失败";
				if (args != null && args.length > 0 && args[0] != null) {
					Object value = tryInvoke(args[0], "getMessage");
					message = value == null ? message : String.valueOf(value);
				}
				sendLoginCallback(requestId, errorPayload(message, true));
			}
		}

		/**
		 * Account fields are read through getters by name, and each is empty when its getter is
		 * missing or returns null. Only whether an access token exists is reported; the token
		 * itself is never put in the payload.
		 */
		private JSONObject accountPayload(boolean available, Object account, String error) {
			JSONObject payload = new JSONObject();
			try {
				payload.put("available", available);
				payload.put("loggedIn", account != null);
				payload.put("ok", account != null);
				if (account != null) {
					payload.put("openId", safeInvokeString(account, "getOpenId"));
					payload.put("unionId", safeInvokeString(account, "getUnionId"));
					payload.put("name", safeInvokeString(account, "getName"));
					payload.put("avatar", safeInvokeString(account, "getAvatar"));
					payload.put("hasAccessToken", tryInvoke(account, "getAccessToken") != null);
					payload.put("cached", false);
					payload.put("source", "sdk");
				}
				if (error != null && error.length() > 0) {
					payload.put("error", error);
				}
			} catch (Exception ignored) {
			}
			return payload;
		}

		/**
		 * Empty or null error text is replaced by a generic login-failed message, so the page
		 * always has text to show.
		 */
		private JSONObject errorPayload(String error, boolean available) {
			JSONObject payload = new JSONObject();
			try {
				payload.put("available", available);
				payload.put("loggedIn", false);
				payload.put("ok", false);
				payload.put("error", error == null || error.length() == 0 ? "TapTap 登录失败" : error);
			} catch (Exception ignored) {
			}
			return payload;
		}

		private SharedPreferences loginPrefs() {
			return getSharedPreferences(LOGIN_PREFS, MODE_PRIVATE);
		}

		/**
		 * Only logged-in payloads with an openId or unionId are stored. apply writes
		 * asynchronously, and the time stored is the moment of saving, later returned as
		 * updatedAt.
		 */
		private void saveCachedAccount(JSONObject payload) {
			if (payload == null || !payload.optBoolean("loggedIn", false)) {
				return;
			}
			String openId = payload.optString("openId", "");
			String unionId = payload.optString("unionId", "");
			if ((openId == null || openId.length() == 0) && (unionId == null || unionId.length() == 0)) {
				return;
			}
			loginPrefs().edit()
					.putString(LOGIN_KEY_OPEN_ID, openId)
					.putString(LOGIN_KEY_UNION_ID, unionId)
					.putString(LOGIN_KEY_NAME, payload.optString("name", ""))
					.putString(LOGIN_KEY_AVATAR, payload.optString("avatar", ""))
					.putLong(LOGIN_KEY_UPDATED_AT, System.currentTimeMillis())
					.apply();
		}

		/**
		 * Returns null when neither id is stored, which makes getCurrentAccount fall back to an
		 * error payload. Cached entries always report hasAccessToken false and source "cache".
		 */
		private JSONObject cachedAccountPayload(String warning) {
			SharedPreferences prefs = loginPrefs();
			String openId = prefs.getString(LOGIN_KEY_OPEN_ID, "");
			String unionId = prefs.getString(LOGIN_KEY_UNION_ID, "");
			if ((openId == null || openId.length() == 0) && (unionId == null || unionId.length() == 0)) {
				return null;
			}
			JSONObject payload = new JSONObject();
			try {
				payload.put("available", true);
				payload.put("loggedIn", true);
				payload.put("ok", true);
				payload.put("openId", openId == null ? "" : openId);
				payload.put("unionId", unionId == null ? "" : unionId);
				payload.put("name", prefs.getString(LOGIN_KEY_NAME, ""));
				payload.put("avatar", prefs.getString(LOGIN_KEY_AVATAR, ""));
				payload.put("hasAccessToken", false);
				payload.put("cached", true);
				payload.put("source", "cache");
				payload.put("updatedAt", prefs.getLong(LOGIN_KEY_UPDATED_AT, 0L));
				if (warning != null && warning.length() > 0) {
					payload.put("warning", warning);
				}
			} catch (Exception ignored) {
			}
			return payload;
		}

		private void clearCachedAccount() {
			loginPrefs().edit().clear().apply();
		}

		/**
		 * quote turns the id and the serialized payload into JavaScript string literals, so the
		 * resolver receives the payload as a JSON string to parse. The webView check is repeated
		 * inside the runnable because the activity may be destroyed between posting and running.
		 */
		private void sendLoginCallback(final String requestId, final JSONObject payload) {
			if (webView == null) {
				return;
			}
			webView.post(new Runnable() {
				@Override
				public void run() {
					if (webView == null) {
						return;
					}
					String js = "window.__tapTapLoginResolve&&window.__tapTapLoginResolve("
							+ JSONObject.quote(requestId)
							+ ","
							+ JSONObject.quote(payload.toString())
							+ ")";
					webView.evaluateJavascript(js, null);
				}
			});
		}

		/**
		 * Returns empty text when the getter is missing, throws, or returns null.
		 */
		private String safeInvokeString(Object target, String methodName) {
			Object value = tryInvoke(target, methodName);
			return value == null ? "" : String.valueOf(value);
		}

		/**
		 * Reads a manifest meta-data value as trimmed text; a missing key or any failure gives
		 * empty text.
		 */
		private String getMetaString(String key) {
			try {
				ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				if (appInfo.metaData == null || !appInfo.metaData.containsKey(key)) {
					return "";
				}
				Object value = appInfo.metaData.get(key);
				return value == null ? "" : String.valueOf(value).trim();
			} catch (Exception ignored) {
				return "";
			}
		}

		/**
		 * Returns the default when the key is absent. A key stored as something other than a
		 * boolean also gives the default, through Bundle.getBoolean.
		 */
		private boolean getMetaBoolean(String key, boolean defaultValue) {
			try {
				ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				if (appInfo.metaData != null && appInfo.metaData.containsKey(key)) {
					return appInfo.metaData.getBoolean(key, defaultValue);
				}
			} catch (Exception ignored) {
			}
			return defaultValue;
		}

		/**
		 * Answers Object methods on the proxy without reaching the SDK. equals is identity,
		 * hashCode is the identity hash and toString is a fixed label; any other method returns
		 * null.
		 */
		private Object handleProxyObjectMethod(Object proxy, Method method, Object[] args) {
			String name = method.getName();
			if ("toString".equals(name)) {
				return "TapTapLoginCallback";
			}
			if ("hashCode".equals(name)) {
				return System.identityHashCode(proxy);
			}
			if ("equals".equals(name)) {
				return proxy == (args == null || args.length <= 0 ? null : args[0]);
			}
			return null;
		}

		/**
		 * Reflective call that turns every failure into null, used for optional getters.
		 */
		private Object tryInvoke(Object target, String methodName, Object... args) {
			try {
				return invoke(target, methodName, args);
			} catch (Exception ignored) {
				return null;
			}
		}

		/**
		 * A Class target means a static call with a null receiver; any other target is an instance
		 * call on the object's runtime class. setAccessible lets a public method declared on a
		 * non-public class be invoked.
		 */
		private Object invoke(Object target, String methodName, Object... args) throws Exception {
			Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
			Object receiver = target instanceof Class ? null : target;
			Method method = findMethod(type, methodName, args);
			if (method == null) {
				throw new NoSuchMethodException(type.getName() + "." + methodName);
			}
			method.setAccessible(true);
			return method.invoke(receiver, convertArgs(method.getParameterTypes(), args));
		}

		/**
		 * Picks the first public method, inherited ones included, whose name and argument count
		 * match and whose parameters accept the values. getMethods has no defined order, so when
		 * two overloads both accept the arguments, either one may be chosen. A null args array
		 * counts as zero arguments.
		 */
		private Method findMethod(Class<?> type, String methodName, Object[] args) {
			for (Method method : type.getMethods()) {
				if (!method.getName().equals(methodName)) {
					continue;
				}
				Class<?>[] params = method.getParameterTypes();
				if (params.length != (args == null ? 0 : args.length)) {
					continue;
				}
				if (argsCompatible(params, args)) {
					return method;
				}
			}
			return null;
		}

		/**
		 * Loose matching rules. Null fits any reference parameter but no primitive. boolean
		 * accepts a Boolean or a String. int, long, float and double accept any Number or String.
		 * Other primitives never match. A String parameter accepts any value and converts it
		 * later. Other reference types need an assignable value. So Boolean false matches boolean,
		 * and Integer 3 matches long.
		 */
		private boolean argsCompatible(Class<?>[] params, Object[] args) {
			for (int i = 0; i < params.length; i++) {
				Object value = args[i];
				Class<?> param = params[i];
				if (value == null) {
					if (param.isPrimitive()) {
						return false;
					}
					continue;
				}
				if (param.isPrimitive()) {
					if (param != boolean.class && param != int.class && param != long.class
							&& param != float.class && param != double.class) {
						return false;
					}
					if (param == boolean.class && !(value instanceof Boolean) && !(value instanceof String)) {
						return false;
					}
					if ((param == int.class || param == long.class || param == float.class || param == double.class)
							&& !(value instanceof Number)
							&& !(value instanceof String)) {
						return false;
					}
				} else if (param != String.class && !param.isAssignableFrom(value.getClass())) {
					return false;
				}
			}
			return true;
		}

		private Object[] convertArgs(Class<?>[] params, Object[] args) {
			Object[] converted = new Object[params.length];
			for (int i = 0; i < params.length; i++) {
				Object value = args[i];
				Class<?> param = params[i];
				if (param == String.class && value != null) {
					converted[i] = String.valueOf(value);
				} else if (param == int.class || param == Integer.class) {
					converted[i] = toInt(value);
				} else if (param == long.class || param == Long.class) {
					converted[i] = toLong(value);
				} else if (param == float.class || param == Float.class) {
					converted[i] = (float) toDouble(value);
				} else if (param == double.class || param == Double.class) {
					converted[i] = toDouble(value);
				} else if (param == boolean.class || param == Boolean.class) {
					converted[i] = toBoolean(value);
				} else {
					converted[i] = value;
				}
			}
			return converted;
		}

		/**
		 * Numbers are narrowed with intValue, so 3.9 becomes 3. Text is trimmed and parsed, so "
		 * 42 " gives 42, while "4.2" or null gives 0.
		 */
		private int toInt(Object value) {
			if (value instanceof Number) {
				return ((Number) value).intValue();
			}
			try {
				return Integer.parseInt(String.valueOf(value).trim());
			} catch (Exception ignored) {
				return 0;
			}
		}

		/**
		 * Same rule for long: "7" gives 7, and unparsable text or null gives 0.
		 */
		private long toLong(Object value) {
			if (value instanceof Number) {
				return ((Number) value).longValue();
			}
			try {
				return Long.parseLong(String.valueOf(value).trim());
			} catch (Exception ignored) {
				return 0L;
			}
		}

		/**
		 * Parses text such as "1.5"; null or bad text gives 0.
		 */
		private double toDouble(Object value) {
			if (value instanceof Number) {
				return ((Number) value).doubleValue();
			}
			try {
				return Double.parseDouble(String.valueOf(value).trim());
			} catch (Exception ignored) {
				return 0d;
			}
		}

		/**
		 * Only a Boolean, or text equal to true in any letter case, or to 1, gives true; "yes",
		 * "0" and null give false.
		 */
		private boolean toBoolean(Object value) {
			if (value instanceof Boolean) {
				return (Boolean) value;
			}
			return "true".equalsIgnoreCase(String.valueOf(value).trim()) || "1".equals(String.valueOf(value).trim());
		}
	}

	/**
	 * Runs the SDK initialization together with its compliance module and tracks one compliance
	 * session through four phases. The page's startup, exit and cancelStartup requests are handled
	 * on the main thread and answered through window.__tapTapComplianceResolve. Changes not tied
	 * to a request are pushed through window.__tapTapComplianceEvent.
	 */
	private final class TapTapComplianceBridge {
		private static final String META_CLIENT_ID = "com.elriria.taptap.CLIENT_ID";
		private static final String META_CLIENT_TOKEN = "com.elriria.taptap.CLIENT_TOKEN";
		private static final String META_REGION = "com.elriria.taptap.REGION";
		private static final String META_DEBUG = "com.elriria.taptap.DEBUG";
		/**
		 * IDLE has no session. STARTING waits for the SDK's first result. ACTIVE has passed for
		 * activeUserId. AWAIT_EXIT has asked the SDK to exit and refuses new startups until an
		 * exit code arrives.
		 */
		private static final int COMPLIANCE_IDLE = 0;
		private static final int COMPLIANCE_STARTING = 1;
		private static final int COMPLIANCE_ACTIVE = 2;
		private static final int COMPLIANCE_AWAIT_EXIT = 3;

		private final Handler mainHandler = new Handler(Looper.getMainLooper());
		private boolean initialized = false;
		/**
		 * pendingRequestId is the page request waiting for the STARTING result; activeUserId is
		 * the user that session belongs to.
		 */
		private String pendingRequestId = "";
		private String activeUserId = "";
		private String lastError = "";
		/**
		 * The proxy registered with the SDK, kept so it is registered only once and can be
		 * unregistered in dispose.
		 */
		private Object complianceCallback = null;
		private int compliancePhase = COMPLIANCE_IDLE;

		@android.webkit.JavascriptInterface
		public boolean isAvailable() {
			return ensureInitialized();
		}

		/**
		 * Also attempts initialization through isAvailable, and reads age range and remaining time
		 * from the SDK, each -1 when its call fails.
		 */
		@android.webkit.JavascriptInterface
		public String getStatus() {
			JSONObject payload = new JSONObject();
			try {
				payload.put("available", isAvailable());
				payload.put("initialized", initialized);
				payload.put("ageRange", getIntFromCompliance("getAgeRange", -1));
				payload.put("remainingTime", getIntFromCompliance("getRemainingTime", -1));
				payload.put("error", lastError);
			} catch (Exception ignored) {
			}
			return payload.toString();
		}

		@android.webkit.JavascriptInterface
		public void startup(final String requestId, final String userIdentifier) {
			// Posted so the phase checks and the SDK startup run on the main thread.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					startupOnMain(requestId, userIdentifier);
				}
			});
		}

		@android.webkit.JavascriptInterface
		public void exit() {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					exitCompliance();
				}
			});
		}

		@android.webkit.JavascriptInterface
		public void cancelStartup(final String requestId) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// Exits only when the id matches the pending startup, so a stale cancel cannot
					// end a newer session.
					if (requestId != null && requestId.equals(pendingRequestId)) {
						exitCompliance();
					}
				}
			});
		}

		private boolean initializeOnMain() {
			return ensureInitialized();
		}

		private boolean ensureInitialized() {
			if (initialized) {
				return true;
			}
			// The SDK init is attempted only on the main looper. From a bridge or worker thread
			// this returns false with an explanatory lastError, and a later main-thread call can
			// still succeed.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				lastError = "TapTap Compliance SDK must initialize on the Android main thread.";
				return false;
			}
			return initializeIfPossible();
		}

		private boolean initializeIfPossible() {
			try {
				if (!hasPrivacyConsent()) {
					lastError = privacyConsentRequiredMessage();
					return false;
				}
				// Client id and token come from manifest meta-data. If either is empty,
				// initialization stops before any SDK class is touched.
				String clientId = getMetaString(META_CLIENT_ID);
				String clientToken = getMetaString(META_CLIENT_TOKEN);
				if (clientId.length() == 0 || clientToken.length() == 0) {
					lastError = "TapTap Client ID/Token is not configured.";
					return false;
				}
				// Steps run in order: SDK options, compliance options, event options with TapTap
				// events disabled, one init call with all three, then callback registration.
				// initialized is set only after every step succeeds, so after a throw the next
				// call retries from the start.
				Object tapTapSdkOptions = buildTapTapSdkOptions(clientId, clientToken);
				Object complianceOptions = buildComplianceOptions();
				Object eventOptions = buildDisabledTapTapEventOptions();
				initTapSdkWithCompliance(tapTapSdkOptions, complianceOptions, eventOptions);
				registerComplianceCallback();
				initialized = true;
				lastError = "";
				return true;
			} catch (ClassNotFoundException err) {
				lastError = "TapTap Compliance SDK classes are missing. Add tap-core, tap-login and tap-compliance 4.10.7 before building the release APK.";
				initialized = false;
				return false;
			} catch (Exception error) {
				lastError = error.getMessage() == null ? String.valueOf(error) : error.getMessage();
				initialized = false;
				return false;
			}
		}

		/**
		 * Checks run in this order. A blank request id is dropped silently. A missing user id, an
		 * initialization failure, an exit in progress and a startup in progress each get an
		 * immediate failure reply.
		 */
		private void startupOnMain(String requestId, String userIdentifier) {
			String userId = userIdentifier == null ? "" : userIdentifier.trim();
			if (requestId == null || requestId.trim().length() == 0) {
				return;
			}
			if (userId.length() == 0) {
				sendComplianceCallback(requestId, compliancePayload(false, 0, "缺少 TapTap 用户标识，无法开始防沉迷认证", null));
				return;
			}
			if (!ensureInitialized()) {
				sendComplianceCallback(requestId, compliancePayload(false, 0, lastError, null));
				return;
			}
			if (compliancePhase == COMPLIANCE_AWAIT_EXIT) {
				sendComplianceCallback(requestId, compliancePayload(false, 0, "防沉迷状态正在重置，请稍后重试", null));
				return;
			}
			if (compliancePhase == COMPLIANCE_STARTING) {
				sendComplianceCallback(requestId, compliancePayload(false, 0, "实名认证与防沉迷认证正在进行", null));
				return;
			}
			if (compliancePhase == COMPLIANCE_ACTIVE) {
				// An ACTIVE session for the same user answers success with code 500 at once. For a
				// different user it starts an exit and asks the page to retry. Example: active for
				// u1, startup for u2 → AWAIT_EXIT and a failure reply; the SDK sends 1000 → IDLE;
				// the next startup for u2 goes ahead.
				if (userId.equals(activeUserId)) {
					sendComplianceCallback(requestId, compliancePayload(true, 500, "合规认证已通过", null));
				} else {
					exitCompliance();
					sendComplianceCallback(requestId, compliancePayload(false, 0, "TapTap 账号已变化，防沉迷状态正在重置，请稍后重试", null));
				}
				return;
			}
			// State is recorded before the SDK call because the result arrives later through the
			// callback. If the call throws, the state is rolled back and the failure is reported.
			pendingRequestId = requestId;
			activeUserId = userId;
			compliancePhase = COMPLIANCE_STARTING;
			try {
				Class<?> complianceClass = Class.forName("com.taptap.sdk.compliance.TapTapCompliance");
				invoke(complianceClass, "startup", MainActivity.this, userId);
			} catch (Exception error) {
				pendingRequestId = "";
				activeUserId = "";
				compliancePhase = COMPLIANCE_IDLE;
				sendComplianceCallback(requestId, compliancePayload(false, 0, error.getMessage() == null ? String.valueOf(error) : error.getMessage(), null));
			}
		}

		/**
		 * Clears the pending and active ids first, so a startup in progress is not resolved by
		 * this path. Without initialization it simply becomes IDLE, and IDLE or AWAIT_EXIT need no
		 * new exit. Otherwise it waits in AWAIT_EXIT for the SDK's exit code, or returns to IDLE
		 * if the exit call throws.
		 */
		private void exitCompliance() {
			pendingRequestId = "";
			activeUserId = "";
			if (!initialized) {
				compliancePhase = COMPLIANCE_IDLE;
				return;
			}
			if (compliancePhase == COMPLIANCE_IDLE || compliancePhase == COMPLIANCE_AWAIT_EXIT) {
				return;
			}
			compliancePhase = COMPLIANCE_AWAIT_EXIT;
			try {
				invoke(Class.forName("com.taptap.sdk.compliance.TapTapCompliance"), "exit");
			} catch (Exception error) {
				compliancePhase = COMPLIANCE_IDLE;
				lastError = error.getMessage() == null ? String.valueOf(error) : error.getMessage();
			}
		}

		private Object buildTapTapSdkOptions(String clientId, String clientToken) throws Exception {
			return createTapTapSdkOptions(
					clientId,
					clientToken,
					getMetaString(META_REGION),
					getMetaBoolean(META_DEBUG, false)
			);
		}

		private Object buildComplianceOptions() throws Exception {
			Class<?> optionsClass = Class.forName("com.taptap.sdk.compliance.option.TapTapComplianceOptions");
			// Constructed through its two-boolean constructor with true, then false.
			return optionsClass.getConstructor(boolean.class, boolean.class).newInstance(true, false);
		}

		private Object buildDisabledTapTapEventOptions() throws Exception {
			Class<?> eventBuilderClass = Class.forName("com.taptap.sdk.core.TapTapEventOptions$Builder");
			Object builder = eventBuilderClass.getConstructor().newInstance();
			// Builder calls by name: TapTap events off and automatic device-login logging
			// disabled, then build.
			invoke(builder, "enableTapTapEvent", false);
			invoke(builder, "disableAutoLogDeviceLogin", true);
			return invoke(builder, "build");
		}

		/**
		 * Looks for a public init with three parameters whose last is an array type able to hold
		 * both option objects. It calls that init with the application, the SDK options and the
		 * two-element array {compliance, events}. If no overload fits, NoSuchMethodException stops
		 * initialization.
		 */
		private void initTapSdkWithCompliance(Object tapTapSdkOptions, Object complianceOptions, Object eventOptions) throws Exception {
			Class<?> tapTapSdkClass = Class.forName("com.taptap.sdk.core.TapTapSdk");
			for (Method method : tapTapSdkClass.getMethods()) {
				if (!"init".equals(method.getName())) {
					continue;
				}
				Class<?>[] params = method.getParameterTypes();
				if (params.length != 3 || !params[2].isArray()) {
					continue;
				}
				Class<?> componentType = params[2].getComponentType();
				if (componentType.isAssignableFrom(complianceOptions.getClass())
						&& componentType.isAssignableFrom(eventOptions.getClass())) {
					Object optionsArray = Array.newInstance(componentType, 2);
					Array.set(optionsArray, 0, complianceOptions);
					Array.set(optionsArray, 1, eventOptions);
					method.invoke(null, getApplication(), tapTapSdkOptions, optionsArray);
					return;
				}
			}
			throw new NoSuchMethodException("TapTapSdk.init with compliance and disabled event options");
		}

		private void registerComplianceCallback() throws Exception {
			if (complianceCallback != null) {
				return;
			}
			Class<?> callbackClass = Class.forName("com.taptap.sdk.compliance.TapTapComplianceCallback");
			complianceCallback = Proxy.newProxyInstance(
					getClassLoader(),
					new Class<?>[]{callbackClass},
					new InvocationHandler() {
						public Object invoke(Object proxy, Method method, Object[] args) {
							if (method.getDeclaringClass() == Object.class) {
								return handleProxyObjectMethod(proxy, method, args);
							}
							// Only onComplianceResult is handled. The first argument becomes the
							// code (-1 when absent) and the second the extra value. The work is
							// posted to the main handler, so phase changes happen on the main
							// thread whatever thread the SDK calls from.
							if ("onComplianceResult".equals(method.getName())) {
								final int code = args != null && args.length > 0 ? toInt(args[0]) : -1;
								final Object extra = args != null && args.length > 1 ? args[1] : null;
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										sendComplianceResult(code, complianceMessage(code), extra);
									}
								});
							}
							return null;
						}
					}
			);
			// Registration happens inside initializeIfPossible, after the SDK init call has
			// returned.
			invoke(Class.forName("com.taptap.sdk.compliance.TapTapCompliance"), "registerComplianceCallback", complianceCallback);
		}

		/**
		 * Applies one SDK result to the phase. AWAIT_EXIT ignores every code except 1000 and 1001,
		 * which return to IDLE and are pushed as events. STARTING resolves the pending request,
		 * moving to ACTIVE on 500 and to IDLE otherwise, and also pushes failures as events.
		 * ACTIVE drops to IDLE and pushes an event on any non-500 code. IDLE ignores results.
		 * Example: STARTING with code 1050 → IDLE, ok false reply, event sent.
		 */
		private void sendComplianceResult(int code, String message, Object extra) {
			boolean ok = code == 500;
			JSONObject payload = compliancePayload(ok, code, message, extra);
			if (compliancePhase == COMPLIANCE_AWAIT_EXIT) {
				if (code == 1000 || code == 1001) {
					compliancePhase = COMPLIANCE_IDLE;
					sendComplianceEvent(payload);
				}
				return;
			}
			if (compliancePhase == COMPLIANCE_STARTING) {
				String requestId = pendingRequestId;
				pendingRequestId = "";
				if (ok) {
					compliancePhase = COMPLIANCE_ACTIVE;
				} else {
					compliancePhase = COMPLIANCE_IDLE;
					activeUserId = "";
				}
				sendComplianceCallback(requestId, payload);
				if (!ok) {
					sendComplianceEvent(payload);
				}
				return;
			}
			if (compliancePhase == COMPLIANCE_ACTIVE && !ok) {
				compliancePhase = COMPLIANCE_IDLE;
				activeUserId = "";
				sendComplianceEvent(payload);
			}
		}

		/**
		 * ok and code come from the caller, and available reflects the initialized flag. Age range
		 * and remaining time are fetched live, each -1 on failure, and extra, when present, is
		 * sent as its string form.
		 */
		private JSONObject compliancePayload(boolean ok, int code, String message, Object extra) {
			JSONObject payload = new JSONObject();
			try {
				payload.put("ok", ok);
				payload.put("available", initialized);
				payload.put("code", code);
				payload.put("message", message == null ? "" : message);
				payload.put("ageRange", getIntFromCompliance("getAgeRange", -1));
				payload.put("remainingTime", getIntFromCompliance("getRemainingTime", -1));
				if (extra != null) {
					payload.put("extra", String.valueOf(extra));
				}
			} catch (Exception ignored) {
			}
			return payload;
		}

		/**
		 * Known codes get fixed Chinese texts. Any other code gets a generic status prefix
		 * followed by the number, e.g. 1234.
		 */
		private String complianceMessage(int code) {
			if (code == 500) {
				return "合规认证通过";
			}
			if (code == 9002) {
				return "实名窗口已关闭，请完成实名后继续";
			}
			if (code == 1030) {
				return "当前时间段不可进入游戏";
			}
			if (code == 1050) {
				return "今日可玩时长已用完";
			}
			if (code == 1100) {
				return "当前用户未满足 12+ 适龄要求";
			}
			if (code == 1200) {
				return "应用信息或网络异常，防沉迷认证失败";
			}
			if (code == 1000) {
				return "防沉迷认证已退出";
			}
			if (code == 1001) {
				return "用户切换 TapTap 账号";
			}
			return "防沉迷认证状态：" + code;
		}

		/**
		 * Calls a no-argument static getter on the compliance class and converts the result with
		 * toInt. A null or non-numeric result therefore becomes 0, and only a failed call gives
		 * the default.
		 */
		private int getIntFromCompliance(String methodName, int defaultValue) {
			try {
				return toInt(invoke(Class.forName("com.taptap.sdk.compliance.TapTapCompliance"), methodName));
			} catch (Exception ignored) {
				return defaultValue;
			}
		}

		/**
		 * Resolves a startup request by id with the payload as a JSON string. webView is checked
		 * before posting and again when the runnable runs.
		 */
		private void sendComplianceCallback(final String requestId, final JSONObject payload) {
			if (webView == null) {
				return;
			}
			webView.post(new Runnable() {
				@Override
				public void run() {
					if (webView == null) {
						return;
					}
					String js = "window.__tapTapComplianceResolve&&window.__tapTapComplianceResolve("
							+ JSONObject.quote(requestId)
							+ ","
							+ JSONObject.quote(payload.toString())
							+ ")";
					webView.evaluateJavascript(js, null);
				}
			});
		}

		/**
		 * Pushes a payload that answers no request, used when a session ends or fails outside a
		 * pending startup.
		 */
		private void sendComplianceEvent(final JSONObject payload) {
			if (webView == null) {
				return;
			}
			webView.post(new Runnable() {
				@Override
				public void run() {
					if (webView == null) {
						return;
					}
					String js = "window.__tapTapComplianceEvent&&window.__tapTapComplianceEvent("
							+ JSONObject.quote(payload.toString())
							+ ")";
					webView.evaluateJavascript(js, null);
				}
			});
		}

		/**
		 * Called from onDestroy. It drops queued main-thread work such as pending startup
		 * runnables, resets the session, unregisters the callback and exits the SDK session,
		 * ignoring failures, and then marks the bridge uninitialized.
		 */
		private void dispose() {
			mainHandler.removeCallbacksAndMessages(null);
			pendingRequestId = "";
			activeUserId = "";
			compliancePhase = COMPLIANCE_IDLE;
			if (complianceCallback != null) {
				try {
					invoke(Class.forName("com.taptap.sdk.compliance.TapTapCompliance"), "unregisterComplianceCallback", complianceCallback);
				} catch (Exception ignored) {
				}
			}
			complianceCallback = null;
			try {
				if (initialized) {
					invoke(Class.forName("com.taptap.sdk.compliance.TapTapCompliance"), "exit");
				}
			} catch (Exception ignored) {
			}
			initialized = false;
		}

		/**
		 * Same manifest lookups as the login bridge's helpers, with a separate copy in each
		 * bridge.
		 */
		private String getMetaString(String key) {
			try {
				ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				if (appInfo.metaData == null || !appInfo.metaData.containsKey(key)) {
					return "";
				}
				Object value = appInfo.metaData.get(key);
				return value == null ? "" : String.valueOf(value).trim();
			} catch (Exception ignored) {
				return "";
			}
		}

		private boolean getMetaBoolean(String key, boolean defaultValue) {
			try {
				ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				if (appInfo.metaData != null && appInfo.metaData.containsKey(key)) {
					return appInfo.metaData.getBoolean(key, defaultValue);
				}
			} catch (Exception ignored) {
			}
			return defaultValue;
		}

		/**
		 * Same Object-method handling as the login proxy, with its own label.
		 */
		private Object handleProxyObjectMethod(Object proxy, Method method, Object[] args) {
			String name = method.getName();
			if ("toString".equals(name)) {
				return "TapTapComplianceCallback";
			}
			if ("hashCode".equals(name)) {
				return System.identityHashCode(proxy);
			}
			if ("equals".equals(name)) {
				return proxy == (args == null || args.length <= 0 ? null : args[0]);
			}
			return null;
		}

		private Object tryInvoke(Object target, String methodName, Object... args) {
			try {
				return invoke(target, methodName, args);
			} catch (Exception ignored) {
				return null;
			}
		}

		/**
		 * Same reflective call and loose argument matching as the login bridge;
		 * getIntFromCompliance relies on it for the no-argument getters.
		 */
		private Object invoke(Object target, String methodName, Object... args) throws Exception {
			Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
			Object receiver = target instanceof Class ? null : target;
			Method method = findMethod(type, methodName, args);
			if (method == null) {
				throw new NoSuchMethodException(type.getName() + "." + methodName);
			}
			method.setAccessible(true);
			return method.invoke(receiver, convertArgs(method.getParameterTypes(), args));
		}

		private Method findMethod(Class<?> type, String methodName, Object[] args) {
			for (Method method : type.getMethods()) {
				if (!method.getName().equals(methodName)) {
					continue;
				}
				Class<?>[] params = method.getParameterTypes();
				if (params.length != (args == null ? 0 : args.length)) {
					continue;
				}
				if (argsCompatible(params, args)) {
					return method;
				}
			}
			return null;
		}

		private boolean argsCompatible(Class<?>[] params, Object[] args) {
			for (int i = 0; i < params.length; i++) {
				Object value = args[i];
				Class<?> param = params[i];
				if (value == null) {
					if (param.isPrimitive()) {
						return false;
					}
					continue;
				}
				if (param.isPrimitive()) {
					if (param != boolean.class && param != int.class && param != long.class
							&& param != float.class && param != double.class) {
						return false;
					}
					if (param == boolean.class && !(value instanceof Boolean) && !(value instanceof String)) {
						return false;
					}
					if ((param == int.class || param == long.class || param == float.class || param == double.class)
							&& !(value instanceof Number)
							&& !(value instanceof String)) {
						return false;
					}
				} else if (param != String.class && !param.isAssignableFrom(value.getClass())) {
					return false;
				}
			}
			return true;
		}

		private Object[] convertArgs(Class<?>[] params, Object[] args) {
			Object[] converted = new Object[params.length];
			for (int i = 0; i < params.length; i++) {
				Object value = args[i];
				Class<?> param = params[i];
				if (param == String.class && value != null) {
					converted[i] = String.valueOf(value);
				} else if (param == int.class || param == Integer.class) {
					converted[i] = toInt(value);
				} else if (param == long.class || param == Long.class) {
					converted[i] = toLong(value);
				} else if (param == float.class || param == Float.class) {
					converted[i] = (float) toDouble(value);
				} else if (param == double.class || param == Double.class) {
					converted[i] = toDouble(value);
				} else if (param == boolean.class || param == Boolean.class) {
					converted[i] = toBoolean(value);
				} else {
					converted[i] = value;
				}
			}
			return converted;
		}

		/**
		 * toInt also decodes the callback's result code, so a code delivered as text, such as
		 * "500", still counts as success.
		 */
		private int toInt(Object value) {
			if (value instanceof Number) {
				return ((Number) value).intValue();
			}
			try {
				return Integer.parseInt(String.valueOf(value).trim());
			} catch (Exception ignored) {
				return 0;
			}
		}

		private long toLong(Object value) {
			if (value instanceof Number) {
				return ((Number) value).longValue();
			}
			try {
				return Long.parseLong(String.valueOf(value).trim());
			} catch (Exception ignored) {
				return 0L;
			}
		}

		private double toDouble(Object value) {
			if (value instanceof Number) {
				return ((Number) value).doubleValue();
			}
			try {
				return Double.parseDouble(String.valueOf(value).trim());
			} catch (Exception ignored) {
				return 0d;
			}
		}

		private boolean toBoolean(Object value) {
			if (value instanceof Boolean) {
				return (Boolean) value;
			}
			return "true".equalsIgnoreCase(String.valueOf(value).trim()) || "1".equals(String.valueOf(value).trim());
		}
	}

	/**
	 * Uploads, downloads and deletes one named cloud archive per account. An upload validates the
	 * save and writes it to a temp file on a worker thread, then on the main thread lists archives
	 * and updates the named one or creates it. Downloads and deletes also start with a listing.
	 * Each SDK reply arrives on a per-request proxy callback and is forwarded to
	 * window.__tapTapCloudSaveResolve.
	 */
	private final class TapTapCloudSaveBridge {
		private static final String META_CLIENT_ID = "com.elriria.taptap.CLIENT_ID";
		private static final String META_CLIENT_TOKEN = "com.elriria.taptap.CLIENT_TOKEN";
		private static final String META_REGION = "com.elriria.taptap.REGION";
		private static final String META_DEBUG = "com.elriria.taptap.DEBUG";
		/**
		 * Every upload uses this name and findTrialArchive matches on it, so a player has a single
		 * slot that each upload replaces.
		 */
		private static final String ARCHIVE_NAME = "testimony_after_playtest";
		/**
		 * 2 MB counted in UTF-8 bytes. For example, 700,000 three-byte characters make 2,100,000
		 * bytes, which is over the 2,097,152 limit.
		 */
		private static final int MAX_ARCHIVE_BYTES = 2 * 1024 * 1024;

		private final Handler mainHandler = new Handler(Looper.getMainLooper());
		/**
		 * Maps a request id to its temp file until the SDK reports success or an error for that
		 * request. cleanupCloudUpload removes the entry and deletes the file, and
		 * resetCloudCallback deletes all of them.
		 */
		private final Map<String, String> pendingUploadFiles = new HashMap<String, String>();
		private boolean initialized = false;
		private String lastError = "";
		private Object cloudCallback = null;

		@android.webkit.JavascriptInterface
		public boolean isAvailable() {
			return ensureInitialized();
		}

		@android.webkit.JavascriptInterface
		public String getStatus() {
			JSONObject payload = new JSONObject();
			try {
				payload.put("available", isAvailable());
				payload.put("initialized", initialized);
				payload.put("error", lastError);
			} catch (Exception ignored) {
			}
			return payload.toString();
		}

		@android.webkit.JavascriptInterface
		public void uploadSave(final String requestId, final String jsonPayload, final String summary, final String playtimeText) {
			// The payload is written on a new thread, so file work stays off the bridge and UI
			// threads; SDK calls are posted back to the main thread from there.
			new Thread(new Runnable() {
				@Override
				public void run() {
					uploadSaveInBackground(requestId, jsonPayload, summary, playtimeText);
				}
			}).start();
		}

		@android.webkit.JavascriptInterface
		public void downloadLatest(final String requestId) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					fetchArchiveListThenDownload(requestId);
				}
			});
		}

		@android.webkit.JavascriptInterface
		public void clearCloudSave(final String requestId) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					deleteTrialArchive(requestId);
				}
			});
		}

		private boolean ensureInitialized() {
			if (initialized) {
				return true;
			}
			return initializeIfPossible();
		}

		private boolean initializeIfPossible() {
			try {
				if (!hasPrivacyConsent()) {
					lastError = privacyConsentRequiredMessage();
					return false;
				}
				if (tapTapComplianceBridge == null || !tapTapComplianceBridge.ensureInitialized()) {
					lastError = tapTapComplianceBridge == null
							? "TapTap Compliance SDK is not initialized."
							: tapTapComplianceBridge.lastError;
					return false;
				}
				Class.forName("com.taptap.sdk.cloudsave.TapTapCloudSave");
				registerCloudCallback();
				initialized = true;
				lastError = "";
				return true;
			} catch (ClassNotFoundException err) {
				lastError = "TapTap CloudSave SDK classes are missing. Add tap-core, tap-login and tap-cloudsave 4.10.7 before building the release APK.";
				initialized = false;
				return false;
			} catch (Exception error) {
				lastError = error.getMessage() == null ? String.valueOf(error) : error.getMessage();
				initialized = false;
				return false;
			}
		}

		private Object buildTapTapSdkOptions(String clientId, String clientToken) throws Exception {
			return createTapTapSdkOptions(
					clientId,
					clientToken,
					getMetaString(META_REGION),
					getMetaBoolean(META_DEBUG, false)
			);
		}

		/**
		 * Registers a proxy that answers only Object methods and returns null for every SDK event;
		 * cloud results are handled by the per-request callbacks instead.
		 */
		private void registerCloudCallback() throws Exception {
			if (cloudCallback != null) {
				return;
			}
			Class<?> callbackClass = Class.forName("com.taptap.sdk.cloudsave.internal.TapCloudSaveCallback");
			cloudCallback = Proxy.newProxyInstance(
					getClassLoader(),
					new Class<?>[]{callbackClass},
					new InvocationHandler() {
						public Object invoke(Object proxy, Method method, Object[] args) {
							if (method.getDeclaringClass() == Object.class) {
								return handleProxyObjectMethod(proxy, method, args);
							}
							return null;
						}
					}
			);
			invoke(Class.forName("com.taptap.sdk.cloudsave.TapTapCloudSave"), "registerCloudSaveCallback", cloudCallback);
		}

		/**
		 * Unregisters the callback and marks the bridge uninitialized, so the next cloud call
		 * registers again. It also deletes every temp file still waiting for a result.
		 */
		private void resetCloudCallback() {
			try {
				if (cloudCallback != null) {
					invoke(Class.forName("com.taptap.sdk.cloudsave.TapTapCloudSave"), "unregisterCloudSaveCallback", cloudCallback);
				}
			} catch (Exception ignored) {
			}
			cloudCallback = null;
			initialized = false;
			for (String path : pendingUploadFiles.values()) {
				deleteCloudTempFile(path);
			}
			pendingUploadFiles.clear();
		}

		/**
		 * Runs on the worker thread. Initialization from here depends on the compliance bridge
		 * already being initialized, because that bridge initializes only on the main thread. A
		 * null payload becomes empty and is rejected together with the oversized case.
		 */
		private void uploadSaveInBackground(final String requestId, String jsonPayload, String summary, String playtimeText) {
			if (!ensureInitialized()) {
				sendCloudCallback(requestId, cloudPayload(false, "cloud_unavailable", lastError, null));
				return;
			}
			try {
				if (jsonPayload == null) {
					jsonPayload = "";
				}
				byte[] bytes = jsonPayload.getBytes(StandardCharsets.UTF_8);
				if (bytes.length == 0 || bytes.length > MAX_ARCHIVE_BYTES) {
					sendCloudCallback(requestId, cloudPayload(false, "cloud_payload_invalid", "云存档为空或超过 2 MB 限制", null));
					return;
				}
				// Each upload writes its own cache file, so a second upload cannot overwrite or delete
				// the first's.
				File tempFile = File.createTempFile("testimony_after_cloudsave", ".json", getCacheDir());
				OutputStream output = null;
				try {
					output = new FileOutputStream(tempFile, false);
					output.write(bytes);
				} finally {
					if (output != null) {
						output.close();
					}
				}
				// Metadata is built before posting, so reflection failures here are reported as
				// cloud_write_failed.
				final Object metadata = buildArchiveMetadata(summary, playtimeText, jsonPayload);
				final String archivePath = tempFile.getAbsolutePath();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						fetchArchiveListThenUpload(requestId, metadata, archivePath);
					}
				});
			} catch (Exception error) {
				sendCloudCallback(requestId, cloudPayload(false, "cloud_write_failed", error.getMessage() == null ? String.valueOf(error) : error.getMessage(), null));
			}
		}

		private Object buildArchiveMetadata(String summary, String playtimeText, String jsonPayload) throws Exception {
			Class<?> builderClass = Class.forName("com.taptap.sdk.cloudsave.ArchiveMetadata$Builder");
			Object builder = builderClass.getDeclaredConstructor().newInstance();
			invoke(builder, "setName", ARCHIVE_NAME);
			// A blank summary is replaced by a fixed title. playtimeText is stored as extra
			// unchanged and is also parsed for seconds.
			invoke(builder, "setSummary", summary == null || summary.trim().length() == 0 ? "《证词之后》封测存档" : summary.trim());
			invoke(builder, "setExtra", playtimeText == null ? "" : playtimeText);
			invoke(builder, "setPlaytime", cloudPlaytimeSeconds(playtimeText));
			return invoke(builder, "build");
		}

		/**
		 * playtimeText must be a JSON object. {"playtimeSeconds":125} gives 125, a negative value
		 * gives 0, and null or other text gives 0.
		 */
		private long cloudPlaytimeSeconds(String playtimeText) {
			try {
				JSONObject payload = new JSONObject(playtimeText == null ? "" : playtimeText);
				return Math.max(0L, payload.optLong("playtimeSeconds", 0L));
			} catch (Exception ignored) {
				return 0L;
			}
		}

		/**
		 * If listing fails, the upload falls back to creating a new archive instead of reporting
		 * the list error.
		 */
		private void fetchArchiveListThenUpload(final String requestId, final Object metadata, final String archivePath) {
			try {
				Object callback = newCloudRequestCallback(requestId, new CloudRequestHandler() {
					@Override
					void onArchiveList(List<?> archives) {
						Object existing = findTrialArchive(archives);
						if (existing != null) {
							updateArchive(requestId, existing, metadata, archivePath);
						} else {
							createArchive(requestId, metadata, archivePath);
						}
					}

					@Override
					void onError(int code, String message) {
						createArchive(requestId, metadata, archivePath);
					}
				});
				invoke(Class.forName("com.taptap.sdk.cloudsave.TapTapCloudSave"), "getArchiveList", callback);
			} catch (Exception error) {
				sendCloudCallback(requestId, cloudPayload(false, "cloud_list_failed", error.getMessage() == null ? String.valueOf(error) : error.getMessage(), null));
			}
		}

		/**
		 * Download: when no named archive exists, the reply is ok false with cloud_empty.
		 */
		private void fetchArchiveListThenDownload(final String requestId) {
			if (!ensureInitialized()) {
				sendCloudCallback(requestId, cloudPayload(false, "cloud_unavailable", lastError, null));
				return;
			}
			try {
				Object callback = newCloudRequestCallback(requestId, new CloudRequestHandler() {
					@Override
					void onArchiveList(List<?> archives) {
						Object archive = findTrialArchive(archives);
						if (archive == null) {
							sendCloudCallback(requestId, cloudPayload(false, "cloud_empty", "没有云存档", null));
							return;
						}
						downloadArchive(requestId, archive);
					}

					@Override
					void onError(int code, String message) {
						sendCloudCallback(requestId, cloudPayload(false, "cloud_list_failed", message, null));
					}
				});
				invoke(Class.forName("com.taptap.sdk.cloudsave.TapTapCloudSave"), "getArchiveList", callback);
			} catch (Exception error) {
				sendCloudCallback(requestId, cloudPayload(false, "cloud_list_failed", error.getMessage() == null ? String.valueOf(error) : error.getMessage(), null));
			}
		}

		/**
		 * Delete: when no named archive exists, the reply counts as success (ok true,
		 * cloud_empty), so clearing twice does not fail. The delete itself uses a handler-less
		 * callback, so its result comes through the completion branch of newCloudRequestCallback.
		 */
		private void deleteTrialArchive(final String requestId) {
			if (!ensureInitialized()) {
				sendCloudCallback(requestId, cloudPayload(false, "cloud_unavailable", lastError, null));
				return;
			}
			try {
				Object callback = newCloudRequestCallback(requestId, new CloudRequestHandler() {
					@Override
					void onArchiveList(List<?> archives) {
						Object archive = findTrialArchive(archives);
						if (archive == null) {
							sendCloudCallback(requestId, cloudPayload(true, "cloud_empty", "没有云存档", null));
							return;
						}
						try {
							invoke(
									Class.forName("com.taptap.sdk.cloudsave.TapTapCloudSave"),
									"deleteArchive",
									safeInvokeString(archive, "getUuid"),
									newCloudRequestCallback(requestId, null)
							);
						} catch (Exception error) {
							sendCloudCallback(requestId, cloudPayload(false, "cloud_delete_failed", error.getMessage() == null ? String.valueOf(error) : error.getMessage(), null));
						}
					}

					@Override
					void onError(int code, String message) {
						sendCloudCallback(requestId, cloudPayload(false, "cloud_delete_failed", message, null));
					}
				});
				invoke(Class.forName("com.taptap.sdk.cloudsave.TapTapCloudSave"), "getArchiveList", callback);
			} catch (Exception error) {
				sendCloudCallback(requestId, cloudPayload(false, "cloud_list_failed", error.getMessage() == null ? String.valueOf(error) : error.getMessage(), null));
			}
		}

		/**
		 * The temp path is recorded before the SDK call, so a later error or success can delete
		 * it; a throw here cleans up at once. The null fills the third parameter, which
		 * argsCompatible accepts for any reference type.
		 */
		private void createArchive(String requestId, Object metadata, String archivePath) {
			try {
				pendingUploadFiles.put(requestId, archivePath);
				invoke(
						Class.forName("com.taptap.sdk.cloudsave.TapTapCloudSave"),
						"createArchive",
						metadata,
						archivePath,
						null,
						newCloudRequestCallback(requestId, null)
				);
			} catch (Exception error) {
				cleanupCloudUpload(requestId);
				sendCloudCallback(requestId, cloudPayload(false, "cloud_create_failed", error.getMessage() == null ? String.valueOf(error) : error.getMessage(), null));
			}
		}

		/**
		 * Same as createArchive, but targets the existing archive's uuid.
		 */
		private void updateArchive(String requestId, Object archive, Object metadata, String archivePath) {
			try {
				pendingUploadFiles.put(requestId, archivePath);
				invoke(
						Class.forName("com.taptap.sdk.cloudsave.TapTapCloudSave"),
						"updateArchive",
						safeInvokeString(archive, "getUuid"),
						metadata,
						archivePath,
						null,
						newCloudRequestCallback(requestId, null)
				);
			} catch (Exception error) {
				cleanupCloudUpload(requestId);
				sendCloudCallback(requestId, cloudPayload(false, "cloud_update_failed", error.getMessage() == null ? String.valueOf(error) : error.getMessage(), null));
			}
		}

		/**
		 * Downloaded bytes are checked against the same 2 MB limit, decoded as UTF-8 and returned
		 * under data.payload.
		 */
		private void downloadArchive(final String requestId, Object archive) {
			try {
				Object callback = newCloudRequestCallback(requestId, new CloudRequestHandler() {
					@Override
					void onArchiveData(byte[] data) {
						if (data == null || data.length == 0 || data.length > MAX_ARCHIVE_BYTES) {
							sendCloudCallback(requestId, cloudPayload(false, "cloud_download_invalid", "云存档为空或超过 2 MB 限制", null));
							return;
						}
						JSONObject result = new JSONObject();
						try {
							result.put("payload", new String(data, StandardCharsets.UTF_8));
						} catch (Exception ignored) {
						}
						sendCloudCallback(requestId, cloudPayload(true, "cloud_downloaded", "云存档已下载", result));
					}

					@Override
					void onError(int code, String message) {
						sendCloudCallback(requestId, cloudPayload(false, "cloud_download_failed", message, null));
					}
				});
				invoke(
						Class.forName("com.taptap.sdk.cloudsave.TapTapCloudSave"),
						"getArchiveData",
						safeInvokeString(archive, "getUuid"),
						safeInvokeString(archive, "getFileId"),
						callback
				);
			} catch (Exception error) {
				sendCloudCallback(requestId, cloudPayload(false, "cloud_download_failed", error.getMessage() == null ? String.valueOf(error) : error.getMessage(), null));
			}
		}

		/**
		 * Returns the first archive whose getName equals ARCHIVE_NAME and skips null entries; a
		 * null list, an empty list or no match gives null.
		 */
		private Object findTrialArchive(List<?> archives) {
			if (archives == null) {
				return null;
			}
			for (Object archive : archives) {
				if (archive == null) {
					continue;
				}
				String name = safeInvokeString(archive, "getName");
				if (ARCHIVE_NAME.equals(name)) {
					return archive;
				}
			}
			return null;
		}

		/**
		 * Builds a fresh proxy for each request. With a handler, errors, archive lists and archive
		 * data go to that handler. Without one, an error deletes the temp file and resolves with
		 * cloud_error_ plus the number, e.g. 404 gives cloud_error_404. Create, update and delete
		 * completions always clean up and resolve ok with the archive's fields.
		 */
		private Object newCloudRequestCallback(final String requestId, final CloudRequestHandler handler) throws Exception {
			Class<?> callbackClass = Class.forName("com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback");
			return Proxy.newProxyInstance(
					getClassLoader(),
					new Class<?>[]{callbackClass},
					new InvocationHandler() {
						public Object invoke(Object proxy, Method method, Object[] args) {
							if (method.getDeclaringClass() == Object.class) {
								return handleProxyObjectMethod(proxy, method, args);
							}
							String name = method.getName();
							if ("onRequestError".equals(name)) {
								// A missing error code counts as 0, and a missing message becomes
								// a generic request-failed text.
								int code = args != null && args.length > 0 ? toInt(args[0]) : 0;
								String message = args != null && args.length > 1 && args[1] != null ? String.valueOf(args[1]) : "云存档请求失败";
								if (handler != null) {
									handler.onError(code, message);
								} else {
									cleanupCloudUpload(requestId);
									sendCloudCallback(requestId, cloudPayload(false, "cloud_error_" + code, message, null));
								}
								return null;
							}
							if ("onArchiveListResult".equals(name)) {
								if (handler != null) {
									List<?> archives = args != null && args.length > 0 && args[0] instanceof List ? (List<?>) args[0] : null;
									handler.onArchiveList(archives);
								}
								return null;
							}
							if ("onArchiveDataResult".equals(name)) {
								if (handler != null) {
									byte[] data = args != null && args.length > 0 && args[0] instanceof byte[] ? (byte[]) args[0] : null;
									handler.onArchiveData(data);
								}
								return null;
							}
							if ("onArchiveCreated".equals(name) || "onArchiveUpdated".equals(name) || "onArchiveDeleted".equals(name)) {
								JSONObject result = archivePayload(args != null && args.length > 0 ? args[0] : null);
								cleanupCloudUpload(requestId);
								String message = "onArchiveDeleted".equals(name) ? "云存档已删除" : "云存档已上传";
								sendCloudCallback(requestId, cloudPayload(true, name, message, result));
								return null;
							}
							return null;
						}
					}
			);
		}

		/**
		 * Removing the entry from the map returns its path, or null for an unknown id, which
		 * deleteCloudTempFile ignores.
		 */
		private void cleanupCloudUpload(String requestId) {
			deleteCloudTempFile(pendingUploadFiles.remove(requestId));
		}

		/**
		 * Blank paths are ignored; a file that exists but cannot be deleted is logged without its
		 * path.
		 */
		private void deleteCloudTempFile(String path) {
			if (path == null || path.trim().length() == 0) {
				return;
			}
			try {
				File file = new File(path);
				if (file.exists() && !file.delete()) {
					Log.w("BeforeSummerDoorWeb", "Unable to delete cloud-save temp file");
				}
			} catch (Exception ignored) {
			}
		}

		private JSONObject archivePayload(Object archive) {
			JSONObject result = new JSONObject();
			if (archive == null) {
				return result;
			}
			try {
				result.put("uuid", safeInvokeString(archive, "getUuid"));
				result.put("fileId", safeInvokeString(archive, "getFileId"));
				result.put("name", safeInvokeString(archive, "getName"));
				result.put("summary", safeInvokeString(archive, "getSummary"));
			} catch (Exception ignored) {
			}
			return result;
		}

		/**
		 * code is a string here, unlike the numeric codes of the other bridges. available reflects
		 * initialized at the moment of sending.
		 */
		private JSONObject cloudPayload(boolean ok, String code, String message, JSONObject data) {
			JSONObject payload = new JSONObject();
			try {
				payload.put("ok", ok);
				payload.put("available", initialized);
				payload.put("code", code == null ? "" : code);
				payload.put("message", message == null ? "" : message);
				if (data != null) {
					payload.put("data", data);
				}
			} catch (Exception ignored) {
			}
			return payload;
		}

		/**
		 * Requests without an id get no reply.
		 */
		private void sendCloudCallback(final String requestId, final JSONObject payload) {
			if (requestId == null || requestId.trim().length() == 0 || webView == null) {
				return;
			}
			webView.post(new Runnable() {
				@Override
				public void run() {
					if (webView == null) {
						return;
					}
					String js = "window.__tapTapCloudSaveResolve&&window.__tapTapCloudSaveResolve("
							+ JSONObject.quote(requestId)
							+ ","
							+ JSONObject.quote(payload.toString())
							+ ")";
					webView.evaluateJavascript(js, null);
				}
			});
		}

		private String safeInvokeString(Object target, String methodName) {
			Object value = tryInvoke(target, methodName);
			return value == null ? "" : String.valueOf(value);
		}

		private String getMetaString(String key) {
			try {
				ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				if (appInfo.metaData == null || !appInfo.metaData.containsKey(key)) {
					return "";
				}
				Object value = appInfo.metaData.get(key);
				return value == null ? "" : String.valueOf(value).trim();
			} catch (Exception ignored) {
				return "";
			}
		}

		private boolean getMetaBoolean(String key, boolean defaultValue) {
			try {
				ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				if (appInfo.metaData != null && appInfo.metaData.containsKey(key)) {
					return appInfo.metaData.getBoolean(key, defaultValue);
				}
			} catch (Exception ignored) {
			}
			return defaultValue;
		}

		private Object handleProxyObjectMethod(Object proxy, Method method, Object[] args) {
			String name = method.getName();
			if ("toString".equals(name)) {
				return "TapTapCloudSaveCallback";
			}
			if ("hashCode".equals(name)) {
				return System.identityHashCode(proxy);
			}
			if ("equals".equals(name)) {
				return proxy == (args == null || args.length <= 0 ? null : args[0]);
			}
			return null;
		}

		private Object tryInvoke(Object target, String methodName, Object... args) {
			try {
				return invoke(target, methodName, args);
			} catch (Exception ignored) {
				return null;
			}
		}

		private Object invoke(Object target, String methodName, Object... args) throws Exception {
			Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
			Object receiver = target instanceof Class ? null : target;
			Method method = findMethod(type, methodName, args);
			if (method == null) {
				throw new NoSuchMethodException(type.getName() + "." + methodName);
			}
			method.setAccessible(true);
			return method.invoke(receiver, convertArgs(method.getParameterTypes(), args));
		}

		private Method findMethod(Class<?> type, String methodName, Object[] args) {
			for (Method method : type.getMethods()) {
				if (!method.getName().equals(methodName)) {
					continue;
				}
				Class<?>[] params = method.getParameterTypes();
				if (params.length != (args == null ? 0 : args.length)) {
					continue;
				}
				if (argsCompatible(params, args)) {
					return method;
				}
			}
			return null;
		}

		private boolean argsCompatible(Class<?>[] params, Object[] args) {
			for (int i = 0; i < params.length; i++) {
				Object value = args[i];
				Class<?> param = params[i];
				if (value == null) {
					if (param.isPrimitive()) {
						return false;
					}
					continue;
				}
				if (param.isPrimitive()) {
					if (param != boolean.class && param != int.class && param != long.class
							&& param != float.class && param != double.class) {
						return false;
					}
					if (param == boolean.class && !(value instanceof Boolean) && !(value instanceof String)) {
						return false;
					}
					if ((param == int.class || param == long.class || param == float.class || param == double.class)
							&& !(value instanceof Number)
							&& !(value instanceof String)) {
						return false;
					}
				} else if (param != String.class && !param.isAssignableFrom(value.getClass())) {
					return false;
				}
			}
			return true;
		}

		private Object[] convertArgs(Class<?>[] params, Object[] args) {
			Object[] converted = new Object[params.length];
			for (int i = 0; i < params.length; i++) {
				Object value = args[i];
				Class<?> param = params[i];
				if (param == String.class && value != null) {
					converted[i] = String.valueOf(value);
				} else if (param == int.class || param == Integer.class) {
					converted[i] = toInt(value);
				} else if (param == long.class || param == Long.class) {
					converted[i] = toLong(value);
				} else if (param == float.class || param == Float.class) {
					converted[i] = (float) toDouble(value);
				} else if (param == double.class || param == Double.class) {
					converted[i] = toDouble(value);
				} else if (param == boolean.class || param == Boolean.class) {
					converted[i] = toBoolean(value);
				} else {
					converted[i] = value;
				}
			}
			return converted;
		}

		private int toInt(Object value) {
			if (value instanceof Number) {
				return ((Number) value).intValue();
			}
			try {
				return Integer.parseInt(String.valueOf(value).trim());
			} catch (Exception ignored) {
				return 0;
			}
		}

		private long toLong(Object value) {
			if (value instanceof Number) {
				return ((Number) value).longValue();
			}
			try {
				return Long.parseLong(String.valueOf(value).trim());
			} catch (Exception ignored) {
				return 0L;
			}
		}

		private double toDouble(Object value) {
			if (value instanceof Number) {
				return ((Number) value).doubleValue();
			}
			try {
				return Double.parseDouble(String.valueOf(value).trim());
			} catch (Exception ignored) {
				return 0d;
			}
		}

		private boolean toBoolean(Object value) {
			if (value instanceof Boolean) {
				return (Boolean) value;
			}
			return "true".equalsIgnoreCase(String.valueOf(value).trim()) || "1".equals(String.valueOf(value).trim());
		}

		/**
		 * Each handler overrides only the events its request expects; the defaults ignore
		 * everything else.
		 */
		private abstract class CloudRequestHandler {
			void onArchiveList(List<?> archives) {
			}

			void onArchiveData(byte[] data) {
			}

			void onError(int code, String message) {
			}
		}
	}

	/**
	 * Shares to TapTap and opens the review page through the SDK. share is posted to the main
	 * thread and resolved through window.__tapTapSocialResolve with the SDK's numeric result.
	 * openReview runs on the calling bridge thread and returns its result directly.
	 */
	private final class TapTapSocialBridge {
		private static final String META_CLIENT_ID = "com.elriria.taptap.CLIENT_ID";
		private static final String META_CLIENT_TOKEN = "com.elriria.taptap.CLIENT_TOKEN";
		private static final String META_REGION = "com.elriria.taptap.REGION";
		private static final String META_DEBUG = "com.elriria.taptap.DEBUG";

		private final Handler mainHandler = new Handler(Looper.getMainLooper());
		private boolean initialized = false;
		private String lastError = "";

		@android.webkit.JavascriptInterface
		public boolean isAvailable() {
			return ensureInitialized();
		}

		@android.webkit.JavascriptInterface
		public String getStatus() {
			JSONObject payload = new JSONObject();
			try {
				payload.put("available", isAvailable());
				payload.put("initialized", initialized);
				payload.put("error", lastError);
			} catch (Exception ignored) {
			}
			return payload.toString();
		}

		@android.webkit.JavascriptInterface
		public void share(final String requestId, final String optionsJson) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					shareOnMain(requestId, optionsJson);
				}
			});
		}

		/**
		 * Returns ok true once openReview was invoked without throwing; the outcome of the review
		 * itself is not reported.
		 */
		@android.webkit.JavascriptInterface
		public String openReview() {
			JSONObject payload = new JSONObject();
			try {
				if (!ensureInitialized()) {
					payload.put("ok", false);
					payload.put("error", lastError);
					return payload.toString();
				}
				invoke(Class.forName("com.taptap.sdk.review.TapTapReview"), "openReview");
				payload.put("ok", true);
			} catch (Exception error) {
				try {
					payload.put("ok", false);
					payload.put("error", error.getMessage() == null ? String.valueOf(error) : error.getMessage());
				} catch (Exception ignored) {
				}
			}
			return payload.toString();
		}

		/**
		 * Options are read from JSON with defaults. title defaults to the app name and content to
		 * a fixed line; hashtagIds falls back to hashtag, and groupLabelId falls back to group.
		 * Empty values are not passed to the builder. Invalid JSON throws into the catch and is
		 * reported as code -99.
		 */
		private void shareOnMain(String requestId, String optionsJson) {
			if (!ensureInitialized()) {
				sendSocialCallback(requestId, socialPayload(false, -2, lastError));
				return;
			}
			try {
				JSONObject options = new JSONObject(optionsJson == null ? "{}" : optionsJson);
				Class<?> shareBuilderClass = Class.forName("com.taptap.sdk.share.TapTapShareBuilder");
				Object builder = shareBuilderClass.getDeclaredConstructor().newInstance();
				invoke(builder, "addTitle", options.optString("title", getAppDisplayName()));
				invoke(builder, "addContents", options.optString("content", "我在一场关键证词之后，重新推开了案卷。"));
				String hashtags = options.optString("hashtagIds", options.optString("hashtag", ""));
				if (hashtags.length() > 0) {
					invoke(builder, "addHashtagIds", hashtags);
				}
				String groupLabelId = options.optString("groupLabelId", options.optString("group", ""));
				if (groupLabelId.length() > 0) {
					invoke(builder, "addGroupLabelId", groupLabelId);
				}
				String failUrl = options.optString("failUrl", "");
				if (failUrl.length() > 0) {
					invoke(builder, "addFailUrl", failUrl);
				}
				JSONArray imagePaths = options.optJSONArray("imagePaths");
				if (imagePaths != null && imagePaths.length() > 0) {
					invoke(builder, "addFooterImageUrls", imageUris(imagePaths));
				}
				// share's return value goes through toInt: 0 is success, -1 means no client, and
				// any other value means unsupported. -2 and -99 are local codes for an unavailable
				// bridge and for exceptions.
				Object tapShare = invoke(builder, "build");
				Object shareResult = invoke(tapShare, "share", MainActivity.this);
				int code = toInt(shareResult);
				sendSocialCallback(requestId, socialPayload(code == 0, code, shareMessage(code)));
			} catch (Exception error) {
				sendSocialCallback(requestId, socialPayload(false, -99, error.getMessage() == null ? String.valueOf(error) : error.getMessage()));
			}
		}

		/**
		 * Takes at most 9 entries and skips empty ones. Content and file URIs are kept as given;
		 * anything else is treated as a file path, so "/data/x.png" becomes a file URI for that
		 * path.
		 */
		private ArrayList<Uri> imageUris(JSONArray imagePaths) {
			ArrayList<Uri> uris = new ArrayList<Uri>();
			for (int i = 0; i < imagePaths.length() && i < 9; i++) {
				String raw = imagePaths.optString(i, "");
				if (raw.length() == 0) {
					continue;
				}
				if (raw.startsWith("content://") || raw.startsWith("file://")) {
					uris.add(Uri.parse(raw));
				} else {
					uris.add(Uri.fromFile(new File(raw)));
				}
			}
			return uris;
		}

		private String shareMessage(int code) {
			if (code == 0) {
				return "分享成功";
			}
			if (code == -1) {
				return "未安装 TapTap 客户端";
			}
			return "TapTap 客户端暂不支持分享";
		}

		private boolean ensureInitialized() {
			if (initialized) {
				return true;
			}
			return initializeIfPossible();
		}

		/**
		 * Needs consent and an initialized compliance bridge, then checks that both the share
		 * builder class and the review class are present; if either is missing, one shared message
		 * is set.
		 */
		private boolean initializeIfPossible() {
			try {
				if (!hasPrivacyConsent()) {
					lastError = privacyConsentRequiredMessage();
					return false;
				}
				if (tapTapComplianceBridge == null || !tapTapComplianceBridge.ensureInitialized()) {
					lastError = tapTapComplianceBridge == null
							? "TapTap Compliance SDK is not initialized."
							: tapTapComplianceBridge.lastError;
					return false;
				}
				Class.forName("com.taptap.sdk.share.TapTapShareBuilder");
				Class.forName("com.taptap.sdk.review.TapTapReview");
				initialized = true;
				lastError = "";
				return true;
			} catch (ClassNotFoundException err) {
				lastError = "TapTap Share/Review SDK classes are missing. Add tap-share and tap-review 4.10.7 before building the release APK.";
				initialized = false;
				return false;
			} catch (Exception error) {
				lastError = error.getMessage() == null ? String.valueOf(error) : error.getMessage();
				initialized = false;
				return false;
			}
		}

		private Object buildTapTapSdkOptions(String clientId, String clientToken) throws Exception {
			return createTapTapSdkOptions(
					clientId,
					clientToken,
					getMetaString(META_REGION),
					getMetaBoolean(META_DEBUG, false)
			);
		}

		/**
		 * resultCode carries the SDK's code or a local one; in the share path, ok is true only for
		 * 0.
		 */
		private JSONObject socialPayload(boolean ok, int code, String message) {
			JSONObject payload = new JSONObject();
			try {
				payload.put("ok", ok);
				payload.put("available", initialized);
				payload.put("resultCode", code);
				payload.put("message", message == null ? "" : message);
			} catch (Exception ignored) {
			}
			return payload;
		}

		private void sendSocialCallback(final String requestId, final JSONObject payload) {
			if (requestId == null || requestId.trim().length() == 0 || webView == null) {
				return;
			}
			webView.post(new Runnable() {
				@Override
				public void run() {
					if (webView == null) {
						return;
					}
					String js = "window.__tapTapSocialResolve&&window.__tapTapSocialResolve("
							+ JSONObject.quote(requestId)
							+ ","
							+ JSONObject.quote(payload.toString())
							+ ")";
					webView.evaluateJavascript(js, null);
				}
			});
		}

		private String getMetaString(String key) {
			try {
				ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				if (appInfo.metaData == null || !appInfo.metaData.containsKey(key)) {
					return "";
				}
				Object value = appInfo.metaData.get(key);
				return value == null ? "" : String.valueOf(value).trim();
			} catch (Exception ignored) {
				return "";
			}
		}

		private boolean getMetaBoolean(String key, boolean defaultValue) {
			try {
				ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				if (appInfo.metaData != null && appInfo.metaData.containsKey(key)) {
					return appInfo.metaData.getBoolean(key, defaultValue);
				}
			} catch (Exception ignored) {
			}
			return defaultValue;
		}

		private Object tryInvoke(Object target, String methodName, Object... args) {
			try {
				return invoke(target, methodName, args);
			} catch (Exception ignored) {
				return null;
			}
		}

		private Object invoke(Object target, String methodName, Object... args) throws Exception {
			Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
			Object receiver = target instanceof Class ? null : target;
			Method method = findMethod(type, methodName, args);
			if (method == null) {
				throw new NoSuchMethodException(type.getName() + "." + methodName);
			}
			method.setAccessible(true);
			return method.invoke(receiver, convertArgs(method.getParameterTypes(), args));
		}

		private Method findMethod(Class<?> type, String methodName, Object[] args) {
			for (Method method : type.getMethods()) {
				if (!method.getName().equals(methodName)) {
					continue;
				}
				Class<?>[] params = method.getParameterTypes();
				if (params.length != (args == null ? 0 : args.length)) {
					continue;
				}
				if (argsCompatible(params, args)) {
					return method;
				}
			}
			return null;
		}

		private boolean argsCompatible(Class<?>[] params, Object[] args) {
			for (int i = 0; i < params.length; i++) {
				Object value = args[i];
				Class<?> param = params[i];
				if (value == null) {
					if (param.isPrimitive()) {
						return false;
					}
					continue;
				}
				if (param.isPrimitive()) {
					if (param != boolean.class && param != int.class && param != long.class
							&& param != float.class && param != double.class) {
						return false;
					}
					if (param == boolean.class && !(value instanceof Boolean) && !(value instanceof String)) {
						return false;
					}
					if ((param == int.class || param == long.class || param == float.class || param == double.class)
							&& !(value instanceof Number)
							&& !(value instanceof String)) {
						return false;
					}
				} else if (param != String.class && !param.isAssignableFrom(value.getClass())) {
					return false;
				}
			}
			return true;
		}

		private Object[] convertArgs(Class<?>[] params, Object[] args) {
			Object[] converted = new Object[params.length];
			for (int i = 0; i < params.length; i++) {
				Object value = args[i];
				Class<?> param = params[i];
				if (param == String.class && value != null) {
					converted[i] = String.valueOf(value);
				} else if (param == int.class || param == Integer.class) {
					converted[i] = toInt(value);
				} else if (param == long.class || param == Long.class) {
					converted[i] = toLong(value);
				} else if (param == float.class || param == Float.class) {
					converted[i] = (float) toDouble(value);
				} else if (param == double.class || param == Double.class) {
					converted[i] = toDouble(value);
				} else if (param == boolean.class || param == Boolean.class) {
					converted[i] = toBoolean(value);
				} else {
					converted[i] = value;
				}
			}
			return converted;
		}

		private int toInt(Object value) {
			if (value instanceof Number) {
				return ((Number) value).intValue();
			}
			try {
				return Integer.parseInt(String.valueOf(value).trim());
			} catch (Exception ignored) {
				return 0;
			}
		}

		private long toLong(Object value) {
			if (value instanceof Number) {
				return ((Number) value).longValue();
			}
			try {
				return Long.parseLong(String.valueOf(value).trim());
			} catch (Exception ignored) {
				return 0L;
			}
		}

		private double toDouble(Object value) {
			if (value instanceof Number) {
				return ((Number) value).doubleValue();
			}
			try {
				return Double.parseDouble(String.valueOf(value).trim());
			} catch (Exception ignored) {
				return 0d;
			}
		}

		private boolean toBoolean(Object value) {
			if (value instanceof Boolean) {
				return (Boolean) value;
			}
			return "true".equalsIgnoreCase(String.valueOf(value).trim()) || "1".equals(String.valueOf(value).trim());
		}
	}

	/**
	 * Unlocks and increments achievements, shows the achievement page and switches SDK toasts on
	 * or off. The SDK reports through one registered callback, not one per request, so the bridge
	 * holds a single pending request and achievement id, which the next callback resolves through
	 * window.__tapTapAchievementResolve.
	 */
	private final class TapTapAchievementBridge {
		private static final String META_CLIENT_ID = "com.elriria.taptap.CLIENT_ID";
		private static final String META_CLIENT_TOKEN = "com.elriria.taptap.CLIENT_TOKEN";
		private static final String META_REGION = "com.elriria.taptap.REGION";
		private static final String META_DEBUG = "com.elriria.taptap.DEBUG";

		private final Handler mainHandler = new Handler(Looper.getMainLooper());
		private boolean initialized = false;
		/**
		 * Only one request is tracked. A new unlock or increment replaces both fields, and the
		 * next SDK callback resolves whichever request is pending at that moment.
		 */
		private String pendingRequestId = "";
		private String pendingAchievementId = "";
		private String lastError = "";

		@android.webkit.JavascriptInterface
		public boolean isAvailable() {
			return ensureInitialized();
		}

		@android.webkit.JavascriptInterface
		public String getStatus() {
			JSONObject payload = new JSONObject();
			try {
				payload.put("available", isAvailable());
				payload.put("initialized", initialized);
				payload.put("error", lastError);
			} catch (Exception ignored) {
			}
			return payload.toString();
		}

		@android.webkit.JavascriptInterface
		public void unlock(final String requestId, final String achievementId) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					updateAchievementOnMain(requestId, achievementId, 0, true);
				}
			});
		}

		/**
		 * Steps below 1 are raised to 1 in updateAchievementOnMain, so 0 or -3 each increment by
		 * one.
		 */
		@android.webkit.JavascriptInterface
		public void increment(final String requestId, final String achievementId, final int steps) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					updateAchievementOnMain(requestId, achievementId, steps, false);
				}
			});
		}

		/**
		 * Runs on the bridge thread and returns whether the page could be opened; an uninitialized
		 * bridge returns ok false with lastError.
		 */
		@android.webkit.JavascriptInterface
		public String showAchievements() {
			JSONObject payload = new JSONObject();
			try {
				if (!ensureInitialized()) {
					payload.put("ok", false);
					payload.put("error", lastError);
					return payload.toString();
				}
				invoke(Class.forName("com.taptap.sdk.achievement.TapTapAchievement"), "showAchievements");
				payload.put("ok", true);
			} catch (Exception error) {
				try {
					payload.put("ok", false);
					payload.put("error", error.getMessage() == null ? String.valueOf(error) : error.getMessage());
				} catch (Exception ignored) {
				}
			}
			return payload.toString();
		}

		/**
		 * Applies only when initialized; failures are kept in lastError instead of being returned.
		 */
		@android.webkit.JavascriptInterface
		public void setToastEnable(boolean enabled) {
			try {
				if (ensureInitialized()) {
					invoke(Class.forName("com.taptap.sdk.achievement.TapTapAchievement"), "setToastEnable", enabled);
				}
			} catch (Exception error) {
				lastError = error.getMessage() == null ? String.valueOf(error) : error.getMessage();
			}
		}

		/**
		 * Checks run in order. A blank request id drops the call, a blank achievement id answers
		 * 80020, and failed initialization answers 80000. A throwing SDK call clears the pending
		 * slot and answers 80100.
		 */
		private void updateAchievementOnMain(String requestId, String achievementId, int steps, boolean unlock) {
			String trimmedAchievementId = achievementId == null ? "" : achievementId.trim();
			if (requestId == null || requestId.trim().length() == 0) {
				return;
			}
			if (trimmedAchievementId.length() == 0) {
				sendAchievementCallback(requestId, achievementPayload(false, 80020, trimmedAchievementId, "缺少 TapTap 成就 ID", null));
				return;
			}
			if (!ensureInitialized()) {
				sendAchievementCallback(requestId, achievementPayload(false, 80000, trimmedAchievementId, lastError, null));
				return;
			}
			pendingRequestId = requestId;
			pendingAchievementId = trimmedAchievementId;
			try {
				Class<?> achievementClass = Class.forName("com.taptap.sdk.achievement.TapTapAchievement");
				if (unlock) {
					invoke(achievementClass, "unlock", trimmedAchievementId);
				} else {
					invoke(achievementClass, "increment", trimmedAchievementId, Math.max(1, steps));
				}
			} catch (Exception error) {
				pendingRequestId = "";
				pendingAchievementId = "";
				sendAchievementCallback(requestId, achievementPayload(false, 80100, trimmedAchievementId, error.getMessage() == null ? String.valueOf(error) : error.getMessage(), null));
			}
		}

		private boolean ensureInitialized() {
			if (initialized) {
				return true;
			}
			return initializeIfPossible();
		}

		private boolean initializeIfPossible() {
			try {
				if (!hasPrivacyConsent()) {
					lastError = privacyConsentRequiredMessage();
					return false;
				}
				if (tapTapComplianceBridge == null || !tapTapComplianceBridge.ensureInitialized()) {
					lastError = tapTapComplianceBridge == null
							? "TapTap Compliance SDK is not initialized."
							: tapTapComplianceBridge.lastError;
					return false;
				}
				// A callback is registered on every attempt until initialization succeeds; after
				// that ensureInitialized returns early and no further registration happens.
				registerAchievementCallback();
				Class.forName("com.taptap.sdk.achievement.TapTapAchievement");
				initialized = true;
				lastError = "";
				return true;
			} catch (ClassNotFoundException err) {
				lastError = "TapTap Achievement SDK classes are missing. Add tap-core, tap-login and tap-achievement 4.10.7 before building the release APK.";
				initialized = false;
				return false;
			} catch (Exception error) {
				lastError = error.getMessage() == null ? String.valueOf(error) : error.getMessage();
				initialized = false;
				return false;
			}
		}

		private void registerAchievementCallback() throws Exception {
			Class<?> callbackClass = Class.forName("com.taptap.sdk.achievement.TapAchievementCallback");
			Object callback = Proxy.newProxyInstance(
					getClassLoader(),
					new Class<?>[]{callbackClass},
					new InvocationHandler() {
						public Object invoke(Object proxy, Method method, Object[] args) {
							if (method.getDeclaringClass() == Object.class) {
								return handleProxyObjectMethod(proxy, method, args);
							}
							// onAchievementSuccess carries (code, achievement object).
							// onAchievementFailure carries (achievement id, code, message), with
							// 80100 and a generic text filling in missing parts.
							String name = method.getName();
							if ("onAchievementSuccess".equals(name)) {
								int code = args != null && args.length > 0 ? toInt(args[0]) : 0;
								Object achievement = args != null && args.length > 1 ? args[1] : null;
								sendAchievementResult(true, code, "", achievement);
							} else if ("onAchievementFailure".equals(name)) {
								String achievementId = args != null && args.length > 0 ? String.valueOf(args[0]) : "";
								int code = args != null && args.length > 1 ? toInt(args[1]) : 80100;
								String message = args != null && args.length > 2 && args[2] != null ? String.valueOf(args[2]) : "成就状态更新失败";
								sendAchievementResult(false, code, message, achievementId);
							}
							return null;
						}
					}
			);
			invoke(Class.forName("com.taptap.sdk.achievement.TapTapAchievement"), "registerCallback", callback);
		}

		/**
		 * With no pending request the result is dropped. A failure's string id is used only when
		 * no pending id is stored. A success's achievement object becomes the result fields.
		 */
		private void sendAchievementResult(boolean ok, int code, String message, Object achievementOrId) {
			String requestId = pendingRequestId;
			if (requestId == null || requestId.length() == 0) {
				return;
			}
			String resolvedAchievementId = pendingAchievementId;
			pendingRequestId = "";
			pendingAchievementId = "";
			JSONObject result = null;
			if (achievementOrId instanceof String) {
				resolvedAchievementId = resolvedAchievementId == null || resolvedAchievementId.length() == 0
						? String.valueOf(achievementOrId)
						: resolvedAchievementId;
			} else {
				result = achievementResultPayload(achievementOrId);
			}
			sendAchievementCallback(requestId, achievementPayload(ok, code, resolvedAchievementId, message, result));
		}

		private JSONObject achievementResultPayload(Object achievement) {
			JSONObject payload = new JSONObject();
			if (achievement == null) {
				return payload;
			}
			try {
				payload.put("achievementId", safeInvokeString(achievement, "getAchievementId"));
				payload.put("achievementName", safeInvokeString(achievement, "getAchievementName"));
				payload.put("achievementType", safeInvokeString(achievement, "getAchievementType"));
				payload.put("currentSteps", safeInvokeInt(achievement, "getCurrentSteps"));
			} catch (Exception ignored) {
			}
			return payload;
		}

		/**
		 * message goes through achievementMessage, so the empty text from a success is replaced by
		 * the label for its code.
		 */
		private JSONObject achievementPayload(boolean ok, int code, String achievementId, String message, JSONObject result) {
			JSONObject payload = new JSONObject();
			try {
				payload.put("ok", ok);
				payload.put("available", initialized);
				payload.put("code", code);
				payload.put("achievementId", achievementId == null ? "" : achievementId);
				payload.put("message", achievementMessage(code, message));
				if (result != null) {
					payload.put("result", result);
				}
			} catch (Exception ignored) {
			}
			return payload;
		}

		/**
		 * A non-empty message wins. Otherwise known codes get fixed texts and any other code gets
		 * a generic prefix with the number: 70001 gives the unlocked text, while 12345 gives the
		 * prefix plus 12345.
		 */
		private String achievementMessage(int code, String message) {
			if (message != null && message.length() > 0) {
				return message;
			}
			if (code == 70001) {
				return "成就已解锁";
			}
			if (code == 70002) {
				return "成就进度已更新";
			}
			if (code == 80000) {
				return "成就 SDK 未初始化";
			}
			if (code == 80001) {
				return "当前区域不支持成就系统";
			}
			if (code == 80002) {
				return "请先登录 TapTap";
			}
			if (code == 80010) {
				return "TapTap 登录已失效，请重新登录";
			}
			if (code == 80020) {
				return "成就参数无效";
			}
			if (code == 80030) {
				return "网络异常，成就更新失败";
			}
			return "成就状态：" + code;
		}

		private void sendAchievementCallback(final String requestId, final JSONObject payload) {
			if (webView == null) {
				return;
			}
			webView.post(new Runnable() {
				@Override
				public void run() {
					if (webView == null) {
						return;
					}
					String js = "window.__tapTapAchievementResolve&&window.__tapTapAchievementResolve("
							+ JSONObject.quote(requestId)
							+ ","
							+ JSONObject.quote(payload.toString())
							+ ")";
					webView.evaluateJavascript(js, null);
				}
			});
		}

		private String getMetaString(String key) {
			try {
				ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				if (appInfo.metaData == null || !appInfo.metaData.containsKey(key)) {
					return "";
				}
				Object value = appInfo.metaData.get(key);
				return value == null ? "" : String.valueOf(value).trim();
			} catch (Exception ignored) {
				return "";
			}
		}

		private boolean getMetaBoolean(String key, boolean defaultValue) {
			try {
				ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				if (appInfo.metaData != null && appInfo.metaData.containsKey(key)) {
					return appInfo.metaData.getBoolean(key, defaultValue);
				}
			} catch (Exception ignored) {
			}
			return defaultValue;
		}

		/**
		 * Calls invoke directly but behaves like the other bridges' version: empty text on any
		 * failure or a null result.
		 */
		private String safeInvokeString(Object target, String methodName) {
			try {
				Object value = invoke(target, methodName);
				return value == null ? "" : String.valueOf(value);
			} catch (Exception ignored) {
				return "";
			}
		}

		/**
		 * A missing or failing getter gives 0 steps.
		 */
		private int safeInvokeInt(Object target, String methodName) {
			try {
				return toInt(invoke(target, methodName));
			} catch (Exception ignored) {
				return 0;
			}
		}

		private Object handleProxyObjectMethod(Object proxy, Method method, Object[] args) {
			String name = method.getName();
			if ("toString".equals(name)) {
				return "TapTapAchievementCallback";
			}
			if ("hashCode".equals(name)) {
				return System.identityHashCode(proxy);
			}
			if ("equals".equals(name)) {
				return proxy == (args == null || args.length <= 0 ? null : args[0]);
			}
			return null;
		}

		private Object tryInvoke(Object target, String methodName, Object... args) {
			try {
				return invoke(target, methodName, args);
			} catch (Exception ignored) {
				return null;
			}
		}

		private Object invoke(Object target, String methodName, Object... args) throws Exception {
			Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
			Object receiver = target instanceof Class ? null : target;
			Method method = findMethod(type, methodName, args);
			if (method == null) {
				throw new NoSuchMethodException(type.getName() + "." + methodName);
			}
			method.setAccessible(true);
			return method.invoke(receiver, convertArgs(method.getParameterTypes(), args));
		}

		private Method findMethod(Class<?> type, String methodName, Object[] args) {
			for (Method method : type.getMethods()) {
				if (!method.getName().equals(methodName)) {
					continue;
				}
				Class<?>[] params = method.getParameterTypes();
				if (params.length != (args == null ? 0 : args.length)) {
					continue;
				}
				if (argsCompatible(params, args)) {
					return method;
				}
			}
			return null;
		}

		private boolean argsCompatible(Class<?>[] params, Object[] args) {
			for (int i = 0; i < params.length; i++) {
				Object value = args[i];
				Class<?> param = params[i];
				if (value == null) {
					if (param.isPrimitive()) {
						return false;
					}
					continue;
				}
				if (param.isPrimitive()) {
					if (param != boolean.class && param != int.class && param != long.class
							&& param != float.class && param != double.class) {
						return false;
					}
					if (param == boolean.class && !(value instanceof Boolean) && !(value instanceof String)) {
						return false;
					}
					if ((param == int.class || param == long.class || param == float.class || param == double.class)
							&& !(value instanceof Number)
							&& !(value instanceof String)) {
						return false;
					}
				} else if (param != String.class && !param.isAssignableFrom(value.getClass())) {
					return false;
				}
			}
			return true;
		}

		private Object[] convertArgs(Class<?>[] params, Object[] args) {
			Object[] converted = new Object[params.length];
			for (int i = 0; i < params.length; i++) {
				Object value = args[i];
				Class<?> param = params[i];
				if (param == String.class && value != null) {
					converted[i] = String.valueOf(value);
				} else if (param == int.class || param == Integer.class) {
					converted[i] = toInt(value);
				} else if (param == long.class || param == Long.class) {
					converted[i] = toLong(value);
				} else if (param == float.class || param == Float.class) {
					converted[i] = (float) toDouble(value);
				} else if (param == double.class || param == Double.class) {
					converted[i] = toDouble(value);
				} else if (param == boolean.class || param == Boolean.class) {
					converted[i] = toBoolean(value);
				} else {
					converted[i] = value;
				}
			}
			return converted;
		}

		private int toInt(Object value) {
			if (value instanceof Number) {
				return ((Number) value).intValue();
			}
			try {
				return Integer.parseInt(String.valueOf(value).trim());
			} catch (Exception ignored) {
				return 0;
			}
		}

		private long toLong(Object value) {
			if (value instanceof Number) {
				return ((Number) value).longValue();
			}
			try {
				return Long.parseLong(String.valueOf(value).trim());
			} catch (Exception ignored) {
				return 0L;
			}
		}

		private double toDouble(Object value) {
			if (value instanceof Number) {
				return ((Number) value).doubleValue();
			}
			try {
				return Double.parseDouble(String.valueOf(value).trim());
			} catch (Exception ignored) {
				return 0d;
			}
		}

		private boolean toBoolean(Object value) {
			if (value instanceof Boolean) {
				return (Boolean) value;
			}
			return "true".equalsIgnoreCase(String.valueOf(value).trim()) || "1".equals(String.valueOf(value).trim());
		}
	}

	/**
	 * Runs the SDK's force-update check once shortly after launch and again on demand, and starts
	 * the update flow for the page. Force-update outcomes are kept only in lastError and
	 * getStatus; updateGame replies through window.__tapTapUpdateResolve.
	 */
	private final class TapTapUpdateBridge {
		private static final String META_CLIENT_ID = "com.elriria.taptap.CLIENT_ID";
		private static final String META_CLIENT_TOKEN = "com.elriria.taptap.CLIENT_TOKEN";
		private static final String META_REGION = "com.elriria.taptap.REGION";
		private static final String META_DEBUG = "com.elriria.taptap.DEBUG";

		private final Handler mainHandler = new Handler(Looper.getMainLooper());
		private boolean initialized = false;
		/**
		 * Set by the first launch check or page check; once it is true, checkForceUpdateOnLaunch
		 * does nothing.
		 */
		private boolean launchCheckStarted = false;
		private String lastError = "";

		@android.webkit.JavascriptInterface
		public boolean isAvailable() {
			return ensureInitialized();
		}

		@android.webkit.JavascriptInterface
		public String getStatus() {
			JSONObject payload = new JSONObject();
			try {
				payload.put("available", isAvailable());
				payload.put("initialized", initialized);
				payload.put("launchCheckStarted", launchCheckStarted);
				payload.put("error", lastError);
			} catch (Exception ignored) {
			}
			return payload.toString();
		}

		/**
		 * Runs on the bridge thread, where initialization fails while compliance is not yet
		 * initialized. On success the SDK call is posted to the main thread and ok is returned at
		 * once, before the check runs; its outcome only changes lastError.
		 */
		@android.webkit.JavascriptInterface
		public String checkForceUpdate() {
			JSONObject payload = new JSONObject();
			if (!ensureInitialized()) {
				try {
					payload.put("ok", false);
					payload.put("available", false);
					payload.put("error", lastError);
				} catch (Exception ignored) {
				}
				return payload.toString();
			}
			launchCheckStarted = true;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						invoke(Class.forName("com.taptap.sdk.update.TapTapUpdate"), "checkForceUpdate");
						lastError = "";
					} catch (Exception error) {
						lastError = error.getMessage() == null ? String.valueOf(error) : error.getMessage();
					}
				}
			});
			try {
				payload.put("ok", true);
				payload.put("available", true);
			} catch (Exception ignored) {
			}
			return payload.toString();
		}

		@android.webkit.JavascriptInterface
		public void updateGame(final String requestId) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					updateGameOnMain(requestId);
				}
			});
		}

		/**
		 * Called from setupGameWebView on the main thread. The delayed runnable initializes and
		 * runs the check 500 ms later. If initialization fails then, the launch check is not
		 * retried, because the flag is already set.
		 */
		private void checkForceUpdateOnLaunch() {
			if (launchCheckStarted) {
				return;
			}
			launchCheckStarted = true;
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!ensureInitialized()) {
						return;
					}
					try {
						invoke(Class.forName("com.taptap.sdk.update.TapTapUpdate"), "checkForceUpdate");
						lastError = "";
					} catch (Exception error) {
						lastError = error.getMessage() == null ? String.valueOf(error) : error.getMessage();
					}
				}
			}, 500L);
		}

		/**
		 * Replies ok right after updateGame returns, and again with cancelled true if the SDK
		 * later calls onCancel, so one request id can be resolved twice.
		 */
		private void updateGameOnMain(final String requestId) {
			if (!ensureInitialized()) {
				sendUpdateCallback(requestId, updatePayload(false, false, lastError));
				return;
			}
			try {
				Class<?> callbackClass = Class.forName("com.taptap.sdk.update.TapTapUpdateCallback");
				Object callback = Proxy.newProxyInstance(
						getClassLoader(),
						new Class<?>[]{callbackClass},
						new InvocationHandler() {
							public Object invoke(Object proxy, Method method, Object[] args) {
								if (method.getDeclaringClass() == Object.class) {
									return handleProxyObjectMethod(proxy, method, args);
								}
								if ("onCancel".equals(method.getName())) {
									sendUpdateCallback(requestId, updatePayload(true, true, ""));
								}
								return null;
							}
						}
				);
				// Any other callback method returns null and sends nothing.
				invoke(Class.forName("com.taptap.sdk.update.TapTapUpdate"), "updateGame", MainActivity.this, callback);
				sendUpdateCallback(requestId, updatePayload(true, false, ""));
			} catch (Exception error) {
				sendUpdateCallback(requestId, updatePayload(false, false, error.getMessage() == null ? String.valueOf(error) : error.getMessage()));
			}
		}

		private boolean ensureInitialized() {
			if (initialized) {
				return true;
			}
			return initializeIfPossible();
		}

		private boolean initializeIfPossible() {
			try {
				if (!hasPrivacyConsent()) {
					lastError = privacyConsentRequiredMessage();
					return false;
				}
				if (tapTapComplianceBridge == null || !tapTapComplianceBridge.ensureInitialized()) {
					lastError = tapTapComplianceBridge == null
							? "TapTap Compliance SDK is not initialized."
							: tapTapComplianceBridge.lastError;
					return false;
				}
				Class.forName("com.taptap.sdk.update.TapTapUpdate");
				initialized = true;
				lastError = "";
				return true;
			} catch (ClassNotFoundException err) {
				lastError = "TapTap Update SDK classes are missing. Add tap-core and tap-update 4.10.7 before building the release APK.";
				initialized = false;
				return false;
			} catch (Exception error) {
				lastError = error.getMessage() == null ? String.valueOf(error) : error.getMessage();
				initialized = false;
				return false;
			}
		}

		private Object buildTapTapSdkOptions(String clientId, String clientToken) throws Exception {
			return createTapTapSdkOptions(
					clientId,
					clientToken,
					getMetaString(META_REGION),
					getMetaBoolean(META_DEBUG, false)
			);
		}

		/**
		 * error is added only when non-empty; available reflects initialized at the moment the
		 * payload is built.
		 */
		private JSONObject updatePayload(boolean ok, boolean cancelled, String error) {
			JSONObject payload = new JSONObject();
			try {
				payload.put("ok", ok);
				payload.put("available", initialized);
				payload.put("cancelled", cancelled);
				if (error != null && error.length() > 0) {
					payload.put("error", error);
				}
			} catch (Exception ignored) {
			}
			return payload;
		}

		/**
		 * Requests with a blank id get no reply.
		 */
		private void sendUpdateCallback(final String requestId, final JSONObject payload) {
			if (requestId == null || requestId.trim().length() == 0 || webView == null) {
				return;
			}
			webView.post(new Runnable() {
				@Override
				public void run() {
					if (webView == null) {
						return;
					}
					String js = "window.__tapTapUpdateResolve&&window.__tapTapUpdateResolve("
							+ JSONObject.quote(requestId)
							+ ","
							+ JSONObject.quote(payload.toString())
							+ ")";
					webView.evaluateJavascript(js, null);
				}
			});
		}

		private String getMetaString(String key) {
			try {
				ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				if (appInfo.metaData == null || !appInfo.metaData.containsKey(key)) {
					return "";
				}
				Object value = appInfo.metaData.get(key);
				return value == null ? "" : String.valueOf(value).trim();
			} catch (Exception ignored) {
				return "";
			}
		}

		private boolean getMetaBoolean(String key, boolean defaultValue) {
			try {
				ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				if (appInfo.metaData != null && appInfo.metaData.containsKey(key)) {
					return appInfo.metaData.getBoolean(key, defaultValue);
				}
			} catch (Exception ignored) {
			}
			return defaultValue;
		}

		private Object handleProxyObjectMethod(Object proxy, Method method, Object[] args) {
			String name = method.getName();
			if ("toString".equals(name)) {
				return "TapTapUpdateCallback";
			}
			if ("hashCode".equals(name)) {
				return System.identityHashCode(proxy);
			}
			if ("equals".equals(name)) {
				return proxy == (args == null || args.length <= 0 ? null : args[0]);
			}
			return null;
		}

		private Object tryInvoke(Object target, String methodName, Object... args) {
			try {
				return invoke(target, methodName, args);
			} catch (Exception ignored) {
				return null;
			}
		}

		private Object invoke(Object target, String methodName, Object... args) throws Exception {
			Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
			Object receiver = target instanceof Class ? null : target;
			Method method = findMethod(type, methodName, args);
			if (method == null) {
				throw new NoSuchMethodException(type.getName() + "." + methodName);
			}
			method.setAccessible(true);
			return method.invoke(receiver, convertArgs(method.getParameterTypes(), args));
		}

		private Method findMethod(Class<?> type, String methodName, Object[] args) {
			for (Method method : type.getMethods()) {
				if (!method.getName().equals(methodName)) {
					continue;
				}
				Class<?>[] params = method.getParameterTypes();
				if (params.length != (args == null ? 0 : args.length)) {
					continue;
				}
				if (argsCompatible(params, args)) {
					return method;
				}
			}
			return null;
		}

		private boolean argsCompatible(Class<?>[] params, Object[] args) {
			for (int i = 0; i < params.length; i++) {
				Object value = args[i];
				Class<?> param = params[i];
				if (value == null) {
					if (param.isPrimitive()) {
						return false;
					}
					continue;
				}
				if (param.isPrimitive()) {
					if (param != boolean.class && param != int.class && param != long.class
							&& param != float.class && param != double.class) {
						return false;
					}
					if (param == boolean.class && !(value instanceof Boolean) && !(value instanceof String)) {
						return false;
					}
					if ((param == int.class || param == long.class || param == float.class || param == double.class)
							&& !(value instanceof Number)
							&& !(value instanceof String)) {
						return false;
					}
				} else if (param != String.class && !param.isAssignableFrom(value.getClass())) {
					return false;
				}
			}
			return true;
		}

		private Object[] convertArgs(Class<?>[] params, Object[] args) {
			Object[] converted = new Object[params.length];
			for (int i = 0; i < params.length; i++) {
				Object value = args[i];
				Class<?> param = params[i];
				if (param == String.class && value != null) {
					converted[i] = String.valueOf(value);
				} else if (param == int.class || param == Integer.class) {
					converted[i] = toInt(value);
				} else if (param == long.class || param == Long.class) {
					converted[i] = toLong(value);
				} else if (param == float.class || param == Float.class) {
					converted[i] = (float) toDouble(value);
				} else if (param == double.class || param == Double.class) {
					converted[i] = toDouble(value);
				} else if (param == boolean.class || param == Boolean.class) {
					converted[i] = toBoolean(value);
				} else {
					converted[i] = value;
				}
			}
			return converted;
		}

		private int toInt(Object value) {
			if (value instanceof Number) {
				return ((Number) value).intValue();
			}
			try {
				return Integer.parseInt(String.valueOf(value).trim());
			} catch (Exception ignored) {
				return 0;
			}
		}

		private long toLong(Object value) {
			if (value instanceof Number) {
				return ((Number) value).longValue();
			}
			try {
				return Long.parseLong(String.valueOf(value).trim());
			} catch (Exception ignored) {
				return 0L;
			}
		}

		private double toDouble(Object value) {
			if (value instanceof Number) {
				return ((Number) value).doubleValue();
			}
			try {
				return Double.parseDouble(String.valueOf(value).trim());
			} catch (Exception ignored) {
				return 0d;
			}
		}

		private boolean toBoolean(Object value) {
			if (value instanceof Boolean) {
				return (Boolean) value;
			}
			return "true".equalsIgnoreCase(String.valueOf(value).trim()) || "1".equals(String.valueOf(value).trim());
		}
	}

	/**
	 * Used by the compliance bridge's initialization. Builds the SDK options object with whichever
	 * constructor or builder the SDK offers, then tries two optional setters: log output from the
	 * debug flag, and landscape screen orientation. Either setter is skipped if it does not exist.
	 */
	private Object createTapTapSdkOptions(String clientId, String clientToken, String regionText, boolean isDebug) throws Exception {
		Class<?> tapTapSdkOptionsClass = Class.forName("com.taptap.sdk.core.TapTapSdkOptions");
		Class<?> tapTapRegionClass = Class.forName("com.taptap.sdk.core.TapTapRegion");
		Object region = resolveTapTapRegion(tapTapRegionClass, regionText);
		Object options = instantiateTapTapSdkOptions(tapTapSdkOptionsClass, tapTapRegionClass, clientId, clientToken, region);
		invokeOptionalSetter(options, "setEnableLog", boolean.class, Boolean.valueOf(isDebug));
		invokeOptionalSetter(options, "setScreenOrientation", int.class, Integer.valueOf(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
		return options;
	}

	private Object resolveTapTapRegion(Class<?> tapTapRegionClass, String regionText) throws Exception {
		// A blank region defaults to CN; the text is trimmed and upper-cased, so " cn " gives CN.
		// For an enum, an unknown name throws IllegalArgumentException and stops initialization.
		// For a class with constants, an unknown name falls back to the CN field.
		String regionName = regionText == null || regionText.trim().length() == 0 ? "CN" : regionText.trim().toUpperCase();
		if (tapTapRegionClass.isEnum()) {
			return Enum.valueOf(tapTapRegionClass.asSubclass(Enum.class), regionName);
		}
		try {
			Field field = tapTapRegionClass.getField(regionName);
			return field.get(null);
		} catch (NoSuchFieldException ignored) {
			Field field = tapTapRegionClass.getField("CN");
			return field.get(null);
		}
	}

	/**
	 * Tries three forms in order: a (String, String, int) constructor when the region is numeric,
	 * a (String, String, region type) constructor, then the nested Builder with clientId,
	 * clientToken and region setters. A missing constructor moves on to the next form; a missing
	 * builder class or setter throws.
	 */
	private Object instantiateTapTapSdkOptions(Class<?> tapTapSdkOptionsClass, Class<?> tapTapRegionClass, String clientId, String clientToken, Object region) throws Exception {
		if (region instanceof Number) {
			try {
				Constructor<?> directConstructor = tapTapSdkOptionsClass.getConstructor(String.class, String.class, int.class);
				return directConstructor.newInstance(clientId, clientToken, Integer.valueOf(((Number) region).intValue()));
			} catch (NoSuchMethodException ignored) {
			}
		}
		try {
			Constructor<?> constructor = tapTapSdkOptionsClass.getConstructor(String.class, String.class, tapTapRegionClass);
			return constructor.newInstance(clientId, clientToken, region);
		} catch (NoSuchMethodException ignored) {
		}

		Class<?> builderClass = Class.forName("com.taptap.sdk.core.TapTapSdkOptions$Builder");
		Object builder = builderClass.getDeclaredConstructor().newInstance();
		invokeBuilderSetter(builder, "clientId", clientId);
		invokeBuilderSetter(builder, "clientToken", clientToken);
		invokeBuilderSetter(builder, "region", region);
		Method build = builder.getClass().getMethod("build");
		return build.invoke(builder);
	}

	/**
	 * Looks the method up by exact signature; a missing method or a failing call is skipped
	 * silently.
	 */
	private void invokeOptionalSetter(Object options, String methodName, Class<?> paramType, Object value) {
		try {
			Method method = options.getClass().getMethod(methodName, paramType);
			method.invoke(options, value);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Calls the first one-argument method with this name whose parameter takes the value. Numbers
	 * go to int or Integer parameters, non-null values to assignable reference types, and null to
	 * any reference type; for example, a numeric region 1 reaches region(int) as 1. No match
	 * throws NoSuchMethodException with the method name.
	 */
	private void invokeBuilderSetter(Object builder, String methodName, Object value) throws Exception {
		for (Method method : builder.getClass().getMethods()) {
			if (!methodName.equals(method.getName()) || method.getParameterTypes().length != 1) {
				continue;
			}
			Class<?> paramType = method.getParameterTypes()[0];
			if (value instanceof Number && (paramType == int.class || paramType == Integer.class)) {
				method.invoke(builder, Integer.valueOf(((Number) value).intValue()));
				return;
			}
			if (!paramType.isPrimitive() && value != null && paramType.isAssignableFrom(value.getClass())) {
				method.invoke(builder, value);
				return;
			}
			if (value == null && !paramType.isPrimitive()) {
				method.invoke(builder, new Object[]{null});
				return;
			}
		}
		throw new NoSuchMethodException(methodName);
	}

	/**
	 * Caches the sensor service on first use. It can be reached from the bridge thread through
	 * isAvailable as well as from the main thread.
	 */
	private SensorManager getPanoramaSensorManager() {
		if (panoramaSensorManager == null) {
			panoramaSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		}
		return panoramaSensorManager;
	}

	/**
	 * Prefers the game rotation vector, which does not use the magnetometer, and falls back to the
	 * standard rotation vector. The result is cached; null means neither sensor exists.
	 */
	private Sensor getPanoramaSensor() {
		SensorManager manager = getPanoramaSensorManager();
		if (manager == null) {
			return null;
		}
		if (panoramaSensor == null) {
			panoramaSensor = manager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
			if (panoramaSensor == null) {
				panoramaSensor = manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
			}
		}
		return panoramaSensor;
	}

	/**
	 * Does nothing while already active. Resets the throttle and base, so the first event sets a
	 * new reference heading. Registered without a Handler, so events arrive on the main thread at
	 * the fastest rate, with the listener limiting forwarding. A failed registration or a missing
	 * sensor is reported through the page's unavailable hook.
	 */
	private void startPanoramaGyro() {
		if (panoramaGyroActive) {
			return;
		}
		SensorManager manager = getPanoramaSensorManager();
		Sensor sensor = getPanoramaSensor();
		if (manager == null || sensor == null) {
			dispatchPanoramaGyroUnavailable();
			return;
		}
		lastPanoramaGyroDispatchAt = 0L;
		panoramaHasBaseRotation = false;
		panoramaGyroActive = manager.registerListener(
				panoramaGyroListener,
				sensor,
				SensorManager.SENSOR_DELAY_FASTEST
		);
		if (!panoramaGyroActive) {
			dispatchPanoramaGyroUnavailable();
		}
	}

	/**
	 * Does nothing when inactive. Clearing the base flag means the next start recenters.
	 */
	private void stopPanoramaGyro() {
		if (!panoramaGyroActive) {
			return;
		}
		SensorManager manager = getPanoramaSensorManager();
		if (manager != null) {
			manager.unregisterListener(panoramaGyroListener);
		}
		panoramaGyroActive = false;
		panoramaHasBaseRotation = false;
	}

	/**
	 * Takes effect on the next event: the throttle reset lets that event through at once, and it
	 * captures a fresh base yaw.
	 */
	private void recenterPanoramaGyro() {
		panoramaHasBaseRotation = false;
		panoramaBaseYawRadians = 0f;
		lastPanoramaGyroDispatchAt = 0L;
	}

	/**
	 * Remaps device axes to the current display rotation so the matrix follows the screen: 90°
	 * uses (Y, -X), 180° uses (-X, -Y) and 270° uses (-Y, X). At 0°, or when the rotation cannot
	 * be read or remapping fails, the source is copied unchanged.
	 */
	private void remapPanoramaRotationMatrix(float[] source, float[] target) {
		int rotation = Surface.ROTATION_0;
		try {
			rotation = getWindowManager().getDefaultDisplay().getRotation();
		} catch (Exception ignored) {
		}
		boolean remapped = false;
		if (rotation == Surface.ROTATION_90) {
			remapped = SensorManager.remapCoordinateSystem(
					source,
					SensorManager.AXIS_Y,
					SensorManager.AXIS_MINUS_X,
					target
			);
		} else if (rotation == Surface.ROTATION_180) {
			remapped = SensorManager.remapCoordinateSystem(
					source,
					SensorManager.AXIS_MINUS_X,
					SensorManager.AXIS_MINUS_Y,
					target
			);
		} else if (rotation == Surface.ROTATION_270) {
			remapped = SensorManager.remapCoordinateSystem(
					source,
					SensorManager.AXIS_MINUS_Y,
					SensorManager.AXIS_X,
					target
			);
		}
		if (!remapped) {
			System.arraycopy(source, 0, target, 0, Math.min(source.length, target.length));
		}
	}

	/**
	 * Writes the 3×3 identity in row-major order; null or shorter arrays are left untouched.
	 */
	private void setIdentityMatrix3(float[] target) {
		if (target == null || target.length < 9) {
			return;
		}
		target[0] = 1f;
		target[1] = 0f;
		target[2] = 0f;
		target[3] = 0f;
		target[4] = 1f;
		target[5] = 0f;
		target[6] = 0f;
		target[7] = 0f;
		target[8] = 1f;
	}

	private void mapEarthZToPanoramaUp(float[] source, float[] target) {
		if (source == null || source.length < 9 || target == null || target.length < 9) {
			return;
		}
		// Rows are world axes: world Z becomes the second row (up) and negated world Y the third.
		target[0] = source[0];
		target[1] = source[1];
		target[2] = source[2];
		target[3] = source[6];
		target[4] = source[7];
		target[5] = source[8];
		target[6] = -source[3];
		target[7] = -source[4];
		target[8] = -source[5];
	}

	/**
	 * Premultiplies the matrix by a rotation of baseYawRadians about its second (up) axis. For
	 * each column, the first and third rows are mixed by cos and sin and the second row is kept.
	 * With a yaw of 0 the output equals the input. With π/2 the new first row is the old third
	 * row, and the new third row is the old first row negated.
	 */
	private void removePanoramaBaseYaw(float[] gravityUpMatrix, float baseYawRadians, float[] target) {
		if (gravityUpMatrix == null || gravityUpMatrix.length < 9 || target == null || target.length < 9) {
			return;
		}
		float cosYaw = (float) Math.cos(baseYawRadians);
		float sinYaw = (float) Math.sin(baseYawRadians);
		for (int i = 0; i < 3; i++) {
			float x = gravityUpMatrix[i];
			float y = gravityUpMatrix[i + 3];
			float z = gravityUpMatrix[i + 6];
			target[i] = cosYaw * x + sinYaw * z;
			target[i + 3] = y;
			target[i + 6] = -sinYaw * x + z * cosYaw;
		}
	}

	/**
	 * Serializes the matrix and angles into a call to window.__beforeSummerDoorNativeGyro. The
	 * string is built before posting, so later events overwriting the shared arrays cannot change
	 * what is sent. A null or short matrix is sent as identity.
	 */
	private void dispatchPanoramaGyro(float[] matrix, float azimuthDegrees, float pitchDegrees, float rollDegrees, int accuracy) {
		if (webView == null) {
			return;
		}
		final float[] matrixCopy = new float[9];
		if (matrix != null && matrix.length >= 9) {
			System.arraycopy(matrix, 0, matrixCopy, 0, matrixCopy.length);
		} else {
			setIdentityMatrix3(matrixCopy);
		}
		// Locale.US keeps the decimal separator a period; a locale using commas would split each
		// number into two JavaScript values. Matrix entries get six decimals, and plain %f also
		// prints six for the angles.
		final String js = String.format(
				Locale.US,
				"(function(){try{var f=window.__beforeSummerDoorNativeGyro;"
						+ "if(typeof f==='function')f({matrix:[%.6f,%.6f,%.6f,%.6f,%.6f,%.6f,%.6f,%.6f,%.6f],"
						+ "yaw:%f,pitch:%f,roll:%f,accuracy:%d});}catch(e){}})();",
				matrixCopy[0], matrixCopy[1], matrixCopy[2],
				matrixCopy[3], matrixCopy[4], matrixCopy[5],
				matrixCopy[6], matrixCopy[7], matrixCopy[8],
				azimuthDegrees,
				pitchDegrees,
				rollDegrees,
				accuracy
		);
		webView.post(new Runnable() {
			@Override
			public void run() {
				if (webView != null) {
					webView.evaluateJavascript(js, null);
				}
			}
		});
	}

	/**
	 * Calls the page's unavailable hook if it exists; errors inside the hook are swallowed.
	 */
	private void dispatchPanoramaGyroUnavailable() {
		if (webView == null) {
			return;
		}
		final String js = "(function(){try{var f=window.__beforeSummerDoorNativeGyroUnavailable;"
				+ "if(typeof f==='function')f();}catch(e){}})();";
		webView.post(new Runnable() {
			@Override
			public void run() {
				if (webView != null) {
					webView.evaluateJavascript(js, null);
				}
			}
		});
	}

	/**
	 * For each event: throttle, turn the rotation vector into a matrix, remap it to the display,
	 * move world up into the second row, capture the base yaw on the first event, remove that yaw,
	 * and send the relative matrix with the angles.
	 */
	private final SensorEventListener panoramaGyroListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event == null || event.sensor == null || event.values == null || webView == null) {
				return;
			}
			int sensorType = event.sensor.getType();
			// Ignores events from any sensor type other than the two rotation vectors.
			if (sensorType != Sensor.TYPE_GAME_ROTATION_VECTOR && sensorType != Sensor.TYPE_ROTATION_VECTOR) {
				return;
			}
			long now = SystemClock.uptimeMillis();
			// Events less than 16 ms after the last forwarded one are dropped, so about 60 per
			// second reach the page at most. After a dispatch at 100 ms, an event at 110 ms is
			// dropped and one at 117 ms is sent.
			if (now - lastPanoramaGyroDispatchAt < 16) {
				return;
			}
			lastPanoramaGyroDispatchAt = now;
			SensorManager.getRotationMatrixFromVector(panoramaRotationMatrix, event.values);
			remapPanoramaRotationMatrix(panoramaRotationMatrix, panoramaAdjustedRotationMatrix);
			mapEarthZToPanoramaUp(panoramaAdjustedRotationMatrix, panoramaGravityRotationMatrix);
			if (!panoramaHasBaseRotation) {
				// The base yaw is the angle whose cosine and sine are proportional to the third
				// entries of the third row and the negated first row. Removing it makes the first
				// event's matrix have zero as its first-row third entry: cos·m2 + sin·m8 = (m8·m2
				// − m2·m8)/r = 0.
				panoramaBaseYawRadians = (float) Math.atan2(
						-panoramaGravityRotationMatrix[2],
						panoramaGravityRotationMatrix[8]
				);
				panoramaHasBaseRotation = true;
			}
			removePanoramaBaseYaw(panoramaGravityRotationMatrix, panoramaBaseYawRadians, panoramaRelativeRotationMatrix);
			// Angles come from the display-remapped matrix, before the up-axis change and base
			// removal. Azimuth, pitch and roll therefore stay absolute, while the matrix is
			// relative to the recentered heading.
			SensorManager.getOrientation(panoramaAdjustedRotationMatrix, panoramaOrientationAngles);
			dispatchPanoramaGyro(
					panoramaRelativeRotationMatrix,
					(float) Math.toDegrees(panoramaOrientationAngles[0]),
					(float) Math.toDegrees(panoramaOrientationAngles[1]),
					(float) Math.toDegrees(panoramaOrientationAngles[2]),
					event.accuracy
			);
		}

		// Accuracy changes are not forwarded; each event already carries its own accuracy.
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
}
