/*
 * Stand-in for the TapTap SDK 4.10.7 (tap-core): the event-stream settings given to init.
 */
package com.taptap.sdk.core;

public final class TapTapEventOptions {
	private final boolean tapTapEventEnabled;
	private final boolean autoLogDeviceLoginDisabled;

	private TapTapEventOptions(boolean tapTapEventEnabled, boolean autoLogDeviceLoginDisabled) {
		this.tapTapEventEnabled = tapTapEventEnabled;
		this.autoLogDeviceLoginDisabled = autoLogDeviceLoginDisabled;
	}

	public static final class Builder {
		private boolean tapTapEventEnabled = true;
		private boolean autoLogDeviceLoginDisabled = false;

		public Builder enableTapTapEvent(boolean enabled) {
			tapTapEventEnabled = enabled;
			return this;
		}

		public Builder disableAutoLogDeviceLogin(boolean disabled) {
			autoLogDeviceLoginDisabled = disabled;
			return this;
		}

		public TapTapEventOptions build() {
			return new TapTapEventOptions(tapTapEventEnabled, autoLogDeviceLoginDisabled);
		}
	}
}
