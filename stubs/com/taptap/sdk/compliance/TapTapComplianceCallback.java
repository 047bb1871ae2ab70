/*
 * Stand-in for the TapTap SDK 4.10.7 (tap-compliance): receives the compliance result codes.
 */
package com.taptap.sdk.compliance;

import java.util.Map;

public interface TapTapComplianceCallback {
	void onComplianceResult(int code, Map<String, Object> extra);
}
