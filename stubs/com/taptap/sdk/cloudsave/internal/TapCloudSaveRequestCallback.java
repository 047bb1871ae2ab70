/*
 * Stand-in for the TapTap SDK 4.10.7 (tap-cloudsave): the reply to one cloud-save request.
 */
package com.taptap.sdk.cloudsave.internal;

import com.taptap.sdk.cloudsave.ArchiveData;

import java.util.List;

public interface TapCloudSaveRequestCallback {
	void onArchiveListResult(List<ArchiveData> archives);

	void onArchiveDataResult(byte[] data);

	void onArchiveCreated(ArchiveData archive);

	void onArchiveUpdated(ArchiveData archive);

	void onArchiveDeleted(ArchiveData archive);

	void onRequestError(int code, String message);
}
