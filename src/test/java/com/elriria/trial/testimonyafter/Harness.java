/*
 * Shared support for the Robolectric tests. launch builds and fully sets up MainActivity,
 * optionally after committing the consent flag, and then drains the main looper. webView finds the
 * game WebView as the first child of the content view, and recorder gets that view's
 * RecordingWebView shadow. Bridges are called by reflection on the object registered under a name.
 * Replies are read back from the scripts the recorder captured, by parsing the argument list of
 * the hook call. Each test class must list RecordingWebView in its @Config shadows, or the cast in
 * recorder fails.
 */
package com.elriria.trial.testimonyafter;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity as Robolectric launches it from the manifest and plays the page's part: it
 * calls a bridge by its registered name and reads the replies the app evaluates in the WebView.
 */
final class Harness {
	private Harness() {
	}

	/**
	 * Keeps every script, page load and interface name of a WebView, where ShadowWebView keeps only
	 * the last.
	 */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Entries are appended in call order and never cleared here. Tests clear scripts
		 * themselves when they want to count only later calls.
		 */
		final List<String> scripts = new ArrayList<String>();
		final List<String> loads = new ArrayList<String>();
		final List<String> interfaces = new ArrayList<String>();

		@Implementation
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			scripts.add(script);
			super.evaluateJavascript(script, callback);
		}

		@Implementation
		protected void loadUrl(String url) {
			loads.add(url);
			// The load must still reach the parent, because tests read getLastLoadedUrl through
			// shadowOf.
			super.loadUrl(url);
		}

		@Implementation
		protected void addJavascriptInterface(Object object, String name) {
			interfaces.add(name);
			// The parent call must stay: call() looks bridges up through
			// ShadowWebView.getJavascriptInterface, which reads what is passed on here.
			super.addJavascriptInterface(object, name);
		}
	}

	/**
	 * With consentStored true, the flag is committed synchronously before the activity exists, so
	 * creation sees consent. With false nothing is written, so earlier values in the same test
	 * remain. setup() drives the activity through create, start and resume, and idle() then runs
	 * the work that was posted.
	 */
	static ActivityController<MainActivity> launch(boolean consentStored) {
		if (consentStored) {
			RuntimeEnvironment.getApplication().getSharedPreferences("identity_seventh_day_privacy", Context.MODE_PRIVATE)
					.edit().putBoolean("privacy_policy_agreed_v4", true).commit();
		}
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller;
	}

	static WebView webView(MainActivity activity) {
		// This assumes the WebView is the first child of android.R.id.content. Wrapping it in
		// another layout would make the cast fail.
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	static RecordingWebView recorder(WebView webView) {
		return (RecordingWebView) Shadow.extract(webView);
	}

	static void idle() {
		// Runs only tasks already due on the main looper. Delayed tasks need idleFor, as the tests
		// use for throttling and delayed process kills.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Calls a bridge method by name, as the page does through the registered interface.
	 */
	static Object call(MainActivity activity, String bridgeName, String methodName, Object... args) throws Exception {
		// If no interface has this name, bridge is null and getClass throws. getDeclaredMethods
		// sees only methods declared on the bridge's own class. The first method matching by name,
		// arity and @JavascriptInterface wins, so same-arity overloads are ambiguous. Arguments
		// pass through unchanged, so boxed values must fit the parameter types or invoke throws.
		Object bridge = shadowOf(webView(activity)).getJavascriptInterface(bridgeName);
		for (Method method : bridge.getClass().getDeclaredMethods()) {
			if (method.getName().equals(methodName) && method.getParameterTypes().length == args.length
					&& method.isAnnotationPresent(android.webkit.JavascriptInterface.class)) {
				method.setAccessible(true);
				return method.invoke(bridge, args);
			}
		}
		throw new NoSuchMethodException(bridgeName + "." + methodName);
	}

	static JSONObject callJson(MainActivity activity, String bridgeName, String methodName, Object... args) throws Exception {
		// For bridge methods that return their JSON synchronously as a String. Any other return
		// type fails the cast.
		return new JSONObject((String) call(activity, bridgeName, methodName, args));
	}

	/**
	 * Calls a bridge method whose first argument is the request ID and waits for the page hook that
	 * resolves it.
	 */
	static JSONObject request(MainActivity activity, String bridgeName, String methodName, String hook, Object... args) throws Exception {
		// args[0] must be the request ID String. With no arguments this throws
		// ArrayIndexOutOfBoundsException, and with a non-String it throws ClassCastException.
		call(activity, bridgeName, methodName, args);
		return awaitResolve(activity, hook, (String) args[0]);
	}

	/**
	 * Waits up to five seconds, running the main looper, for the page hook to be called with this
	 * request ID, and returns the payload of its latest call.
	 */
	static JSONObject awaitResolve(MainActivity activity, String hook, String requestId) throws Exception {
		// 500 rounds of idle plus a real 10 ms sleep give about five seconds. The sleep lets work
		// on other threads progress, since idle() alone runs only the main looper.
		for (int i = 0; i < 500; i++) {
			idle();
			JSONObject payload = resolved(activity, hook, requestId);
			if (payload != null) {
				return payload;
			}
			Thread.sleep(10);
		}
		throw new AssertionError(hook + " was not called for " + requestId);
	}

	static JSONObject resolved(MainActivity activity, String hook, String requestId) throws Exception {
		// Scans newest first, so when a hook fires twice for one ID the latest payload wins. The
		// script must be the prefix, then the arguments, then a single closing parenthesis. The
		// text in between is wrapped in brackets and parsed as a JSON array. For example,
		// window.h&&window.h("r1",P) gives ["r1",P], where r1 matches and P is parsed as the
		// payload object. A single argument is accepted only when requestId is null, as for event
		// hooks that carry no ID.
		List<String> scripts = recorder(webView(activity)).scripts;
		String prefix = "window." + hook + "&&window." + hook + "(";
		for (int i = scripts.size() - 1; i >= 0; i--) {
			String script = scripts.get(i);
			if (script.startsWith(prefix)) {
				JSONArray args = new JSONArray("[" + script.substring(prefix.length(), script.length() - 1) + "]");
				if (args.length() == 1 && requestId == null) {
					return new JSONObject(args.getString(0));
				}
				if (args.length() == 2 && args.getString(0).equals(requestId)) {
					return new JSONObject(args.getString(1));
				}
			}
		}
		return null;
	}

	/**
	 * Signs in through the login stand-in's dialog, pressing 授权.
	 */
	static JSONObject login(MainActivity activity) throws Exception {
		// The scope argument is an empty JSON array string. idle() lets the authorization dialog
		// appear before it is fetched, and the reply for login-1 is awaited after the positive
		// button is pressed.
		call(activity, "TapTapLoginBridge", "login", "login-1", "[]");
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return awaitResolve(activity, "__tapTapLoginResolve", "login-1");
	}
}
