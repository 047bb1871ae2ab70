/*
 * Stand-in for the TapTap SDK 4.10.7 (tap-login): the scope names a login can ask for.
 */
package com.taptap.sdk.login;

public final class Scopes {
	public static final String SCOPE_PUBLIC_PROFILE = "public_profile";

	private Scopes() {
	}
}
