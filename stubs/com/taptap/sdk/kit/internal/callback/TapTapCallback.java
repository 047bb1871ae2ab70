/*
 * Stand-in for the TapTap SDK 4.10.7 (tap-kit): the result of an asynchronous SDK call.
 */
package com.taptap.sdk.kit.internal.callback;

public interface TapTapCallback<T> {
	void onSuccess(T result);

	void onCancel();

	void onFail(Exception error);
}
