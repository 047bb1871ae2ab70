/*
 * Stand-in for the TapTap SDK 4.10.7 (tap-core), which no registry here serves. It keeps the
 * application context and options given to init; the other stand-in modules refuse to work until
 * it ran, and start their state afresh for each init.
 */
package com.taptap.sdk.core;

import android.content.Context;

public final class TapTapSdk {
	private static Context context;
	private static TapTapSdkOptions options;

	private TapTapSdk() {
	}

	/**
	 * moduleOptions is ignored in this stub, while the real SDK hands such options, like the
	 * compliance options, to their modules.
	 */
	public static synchronized void init(Context context, TapTapSdkOptions options, Object[] moduleOptions) {
		TapTapSdk.context = context.getApplicationContext();
		TapTapSdk.options = options;
	}

	/**
	 * The context that the last init kept; the modules compare it to know when a new init began.
	 */
	public static synchronized Context requireContext() {
		if (context == null) {
			throw new IllegalStateException("TapTapSdk.init has not run");
		}
		return context;
	}
}
