/*
 * Launches the app once with no stored consent, prints the consent dialog's title, message and
 * positive button label, then clicks that button. After the click it prints the last URL the main
 * WebView loaded and the interface names it registered. It asserts nothing: it only shows the
 * first-run path on the console.
 */
package com.elriria.trial.testimonyafter;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app on Robolectric, its Android host here: the manifest's application, then
 * MainActivity through its lifecycle. It prints the consent dialog, presses 同意并继续 as a user
 * would, and prints what the WebView loaded and which bridges it handed the page. Run it with
 * mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Harness.RecordingWebView.class)
public class AppStart {
	@Test
	public void start() {
		// launch(false) writes no consent flag, so the consent dialog is expected to be the newest
		// AlertDialog right after setup.
		MainActivity activity = Harness.launch(false).get();
		AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("【" + shadowOf(consent).getTitle() + "】\n" + shadowOf(consent).getMessage() + "\n");
		System.out.println("> " + consent.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		// The click only queues work on the main looper. Idling runs the page load and the bridge
		// registration before the recorder is read.
		consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.idle();
		Harness.RecordingWebView webView = Harness.recorder(Harness.webView(activity));
		System.out.println("loaded: " + webView.getLastLoadedUrl());
		System.out.println("JavaScript interfaces: " + webView.interfaces);
	}
}
