/*
 * Stand-in for the TapTap SDK 4.10.7 (tap-cloudsave): one stored archive of the stand-in's
 * in-memory cloud-save service, with its file's bytes.
 */
package com.taptap.sdk.cloudsave;

public final class ArchiveData {
	final String uuid;
	final String fileId;
	final ArchiveMetadata metadata;
	final byte[] content;

	ArchiveData(String uuid, String fileId, ArchiveMetadata metadata, byte[] content) {
		this.uuid = uuid;
		this.fileId = fileId;
		this.metadata = metadata;
		this.content = content;
	}

	public String getUuid() {
		return uuid;
	}

	public String getFileId() {
		return fileId;
	}

	public String getName() {
		return metadata.name;
	}

	public String getSummary() {
		return metadata.summary;
	}
}
