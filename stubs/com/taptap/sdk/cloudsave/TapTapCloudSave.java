/*
 * Stand-in for the TapTap SDK 4.10.7 (tap-cloudsave). TapTap's cloud-save server is replaced by a
 * small working one in memory: each signed-in account of the login stand-in has its own archives.
 * Create and update read the archive file when called; every reply comes on the main looper, as a
 * network reply would. Errors: 401 nobody signed in, 404 no such archive or file, 400 the archive
 * file can't be read. The archives last until the next TapTapSdk.init.
 */
package com.taptap.sdk.cloudsave;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.cloudsave.internal.TapCloudSaveCallback;
import com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class TapTapCloudSave {
	private static final Map<String, List<ArchiveData>> archivesByOpenId = new HashMap<String, List<ArchiveData>>();
	private static Context session;

	private TapTapCloudSave() {
	}

	/**
	 * The in-memory service has no events to tell a registered callback, so registering only
	 * requires TapTapSdk.init, as every call does.
	 */
	public static synchronized void registerCloudSaveCallback(TapCloudSaveCallback callback) {
		ready();
	}

	public static synchronized void unregisterCloudSaveCallback(TapCloudSaveCallback callback) {
		ready();
	}

	public static synchronized void getArchiveList(final TapCloudSaveRequestCallback callback) {
		List<ArchiveData> archives = accountArchives(callback);
		if (archives == null) {
			return;
		}
		final List<ArchiveData> copy = new ArrayList<ArchiveData>(archives);
		post(new Runnable() {
			@Override
			public void run() {
				callback.onArchiveListResult(copy);
			}
		});
	}

	/**
	 * coverFilePath is ignored in this stub, while the real SDK uploads that file as the archive's
	 * cover.
	 */
	public static synchronized void createArchive(ArchiveMetadata metadata, String archiveFilePath, String coverFilePath, final TapCloudSaveRequestCallback callback) {
		List<ArchiveData> archives = accountArchives(callback);
		byte[] content = archives == null ? null : readArchiveFile(archiveFilePath, callback);
		if (content == null) {
			return;
		}
		final ArchiveData archive = new ArchiveData(newId(), newId(), metadata, content);
		archives.add(archive);
		post(new Runnable() {
			@Override
			public void run() {
				callback.onArchiveCreated(archive);
			}
		});
	}

	public static synchronized void updateArchive(String uuid, ArchiveMetadata metadata, String archiveFilePath, String coverFilePath, final TapCloudSaveRequestCallback callback) {
		List<ArchiveData> archives = accountArchives(callback);
		int index = indexOf(archives, uuid, null, callback);
		byte[] content = index < 0 ? null : readArchiveFile(archiveFilePath, callback);
		if (content == null) {
			return;
		}
		final ArchiveData archive = new ArchiveData(uuid, newId(), metadata, content);
		archives.set(index, archive);
		post(new Runnable() {
			@Override
			public void run() {
				callback.onArchiveUpdated(archive);
			}
		});
	}

	public static synchronized void deleteArchive(String uuid, final TapCloudSaveRequestCallback callback) {
		List<ArchiveData> archives = accountArchives(callback);
		int index = indexOf(archives, uuid, null, callback);
		if (index < 0) {
			return;
		}
		final ArchiveData archive = archives.remove(index);
		post(new Runnable() {
			@Override
			public void run() {
				callback.onArchiveDeleted(archive);
			}
		});
	}

	public static synchronized void getArchiveData(String uuid, String fileId, final TapCloudSaveRequestCallback callback) {
		List<ArchiveData> archives = accountArchives(callback);
		int index = indexOf(archives, uuid, fileId, callback);
		if (index < 0) {
			return;
		}
		final byte[] data = archives.get(index).content.clone();
		post(new Runnable() {
			@Override
			public void run() {
				callback.onArchiveDataResult(data);
			}
		});
	}

	/**
	 * A new TapTapSdk.init starts a new session with no archives.
	 */
	private static void ready() {
		Context context = TapTapSdk.requireContext();
		if (context != session) {
			session = context;
			archivesByOpenId.clear();
		}
	}

	/**
	 * The signed-in account's archives, or null after answering 401 when nobody is signed in.
	 */
	private static List<ArchiveData> accountArchives(TapCloudSaveRequestCallback callback) {
		ready();
		TapTapAccount account = TapTapLogin.getCurrentTapAccount();
		if (account == null) {
			fail(callback, 401, "TapTap 账号未登录");
			return null;
		}
		List<ArchiveData> archives = archivesByOpenId.get(account.getOpenId());
		if (archives == null) {
			archives = new ArrayList<ArchiveData>();
			archivesByOpenId.put(account.getOpenId(), archives);
		}
		return archives;
	}

	/**
	 * The index of the archive with that uuid (and that fileId, when one is given), or -1 after
	 * answering 404. A null list was already answered.
	 */
	private static int indexOf(List<ArchiveData> archives, String uuid, String fileId, TapCloudSaveRequestCallback callback) {
		if (archives == null) {
			return -1;
		}
		for (int i = 0; i < archives.size(); i++) {
			ArchiveData archive = archives.get(i);
			if (archive.uuid.equals(uuid) && (fileId == null || archive.fileId.equals(fileId))) {
				return i;
			}
		}
		fail(callback, 404, "云存档不存在：" + uuid);
		return -1;
	}

	private static byte[] readArchiveFile(String path, TapCloudSaveRequestCallback callback) {
		try {
			return Files.readAllBytes(new File(path).toPath());
		} catch (Exception error) {
			fail(callback, 400, "无法读取存档文件：" + error);
			return null;
		}
	}

	private static void fail(final TapCloudSaveRequestCallback callback, final int code, final String message) {
		post(new Runnable() {
			@Override
			public void run() {
				callback.onRequestError(code, message);
			}
		});
	}

	private static void post(Runnable reply) {
		new Handler(Looper.getMainLooper()).post(reply);
	}

	private static String newId() {
		return UUID.randomUUID().toString();
	}
}
