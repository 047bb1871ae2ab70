/*
 * Stand-in for the TapTap SDK 4.10.7 (tap-compliance): the compliance settings given to init. The
 * stand-in's real-name check reads neither flag.
 */
package com.taptap.sdk.compliance.option;

public final class TapTapComplianceOptions {
	public TapTapComplianceOptions(boolean first, boolean second) {
	}
}
