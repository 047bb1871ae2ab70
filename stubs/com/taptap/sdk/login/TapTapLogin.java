/*
 * Stand-in for the TapTap SDK 4.10.7 (tap-login). TapTap's sign-in service is not rebuilt: a login
 * shows a plain authorization dialog on the given activity with the scopes asked. 授权 signs in a
 * local account whose IDs and token are made at that moment and calls onSuccess; 取消 calls
 * onCancel. The account lasts until logout or the next TapTapSdk.init.
 */
package com.taptap.sdk.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;

import java.util.UUID;

public final class TapTapLogin {
	private static Context session;
	private static TapTapAccount currentAccount;

	private TapTapLogin() {
	}

	public static void loginWithScopes(Activity activity, String[] scopes, final TapTapCallback<TapTapAccount> callback) {
		ready();
		StringBuilder message = new StringBuilder("申请获取以下权限：");
		for (String scope : scopes) {
			message.append("\n· ").append(scope);
		}
		try {
			new AlertDialog.Builder(activity)
					.setTitle("TapTap 登录授权")
					.setMessage(message)
					.setCancelable(false)
					.setPositiveButton("授权", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String openId = newId();
							TapTapAccount account = new TapTapAccount(openId, newId(), "TapTap 玩家 " + openId.substring(0, 6), "", newId());
							synchronized (TapTapLogin.class) {
								ready();
								currentAccount = account;
							}
							callback.onSuccess(account);
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							callback.onCancel();
						}
					})
					.show();
		} catch (RuntimeException error) {
			callback.onFail(error);
		}
	}

	public static synchronized TapTapAccount getCurrentTapAccount() {
		ready();
		return currentAccount;
	}

	public static synchronized void logout() {
		ready();
		currentAccount = null;
	}

	/**
	 * A new TapTapSdk.init starts a new session with nobody signed in.
	 */
	private static synchronized void ready() {
		Context context = TapTapSdk.requireContext();
		if (context != session) {
			session = context;
			currentAccount = null;
		}
	}

	private static String newId() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
