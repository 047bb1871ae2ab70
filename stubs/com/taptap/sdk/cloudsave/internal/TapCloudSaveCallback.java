/*
 * Stand-in for the TapTap SDK 4.10.7 (tap-cloudsave): the listener an app registers with cloud
 * save. The stand-in's in-memory service has no events of its own to tell it.
 */
package com.taptap.sdk.cloudsave.internal;

public interface TapCloudSaveCallback {
}
