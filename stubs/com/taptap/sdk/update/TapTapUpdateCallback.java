/*
 * Stand-in for the TapTap SDK 4.10.7 (tap-update): told when the update is not carried out.
 */
package com.taptap.sdk.update;

public interface TapTapUpdateCallback {
	void onCancel();
}
