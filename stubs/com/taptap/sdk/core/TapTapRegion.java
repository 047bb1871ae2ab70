/*
 * Stand-in for the TapTap SDK 4.10.7 (tap-core): the regions a client can be registered in.
 */
package com.taptap.sdk.core;

public enum TapTapRegion {
	CN,
	GLOBAL
}
