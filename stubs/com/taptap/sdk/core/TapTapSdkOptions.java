/*
 * Stand-in for the TapTap SDK 4.10.7 (tap-core): the client's ID, token and region.
 */
package com.taptap.sdk.core;

public final class TapTapSdkOptions {
	private final String clientId;
	private final String clientToken;
	private final TapTapRegion region;

	/**
	 * This stub keeps clientId, clientToken and region but never reads them, while the real SDK
	 * uses them to identify the game to TapTap's servers.
	 */
	public TapTapSdkOptions(String clientId, String clientToken, TapTapRegion region) {
		this.clientId = clientId;
		this.clientToken = clientToken;
		this.region = region;
	}
}
