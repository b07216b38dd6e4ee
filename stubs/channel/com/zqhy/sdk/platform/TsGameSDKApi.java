/* Stand-in for the channel SDK (sign-in and billing service), written for this project from its callers; not the channel's code. */
package com.zqhy.sdk.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import com.zqhy.sdk.callback.ExitCallBack;
import com.zqhy.sdk.callback.GameDataReFreshCallBack;
import com.zqhy.sdk.callback.GameRoleCallBack;
import com.zqhy.sdk.callback.InitCallBack;
import com.zqhy.sdk.callback.LoginCallBack;
import com.zqhy.sdk.callback.PayCallBack;
import com.zqhy.sdk.callback.ReLoginCallBack;
import com.zqhy.sdk.model.GameDataParams;
import com.zqhy.sdk.model.PayParams;
import com.zqhy.sdk.model.SDKModel;

import java.util.UUID;

/**
 * The channel's API. Sign-in asks for an account name in a dialog and answers it with a new
 * token; billing answers unpaid unless a test's own call to setPaid says otherwise.
 */
public class TsGameSDKApi {
	private static TsGameSDKApi instance;
	private String token;
	private boolean paid;
	private boolean statResumed;
	private ReLoginCallBack reLoginCallBack;
	private GameDataParams lastGameRole;
	private GameDataParams lastGameData;

	public static TsGameSDKApi getInstance() {
		if (instance == null) {
			instance = new TsGameSDKApi();
		}
		return instance;
	}

	public void init(Context context, String appId, String appKey, InitCallBack callBack) {
		if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
			callBack.onInitFailure("app id and app key are required");
			return;
		}
		SDKModel.getInstance().setInit(true);
		SDKModel.getInstance().setIsShowFloat(true);
		callBack.onInitSuccess();
	}

	public void login(Activity activity, final LoginCallBack callBack) {
		if (!SDKModel.getInstance().isInit()) {
			callBack.onLoginFailure("sdk not initialised");
			return;
		}
		final EditText account = new EditText(activity);
		new AlertDialog.Builder(activity)
				.setTitle("登录")
				.setView(account)
				.setPositiveButton("登录", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String username = account.getText().toString().trim();
						if (username.isEmpty()) {
							callBack.onLoginFailure("no account name");
							return;
						}
						token = UUID.randomUUID().toString();
						callBack.onLoginSuccess(username, token, 18, "", "");
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callBack.onLoginCancel();
					}
				})
				.show();
	}

	/** Sets the billing's answer; only a test calls it. */
	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	public void pay(Activity activity, PayParams params, PayCallBack callBack) {
		if (!signedIn(params.getToken())) {
			callBack.onPayFailure("not signed in");
		} else if (TextUtils.isEmpty(params.getSign()) || params.getAmount() <= 0) {
			callBack.onPayFailure("order refused");
		} else if (!paid) {
			callBack.onPayFailure("unpaid");
		} else {
			callBack.onPaySuccess(params.getOut_trade_no());
		}
	}

	/** The exit dialog; type 0 is for a landscape game, 1 for portrait. */
	public void exit(Activity activity, int type, final ExitCallBack callBack, String notice) {
		new AlertDialog.Builder(activity)
				.setMessage(type == 0 ? "退出游戏？" : "确定退出游戏？")
				.setPositiveButton("退出", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callBack.onExit();
					}
				})
				.setNegativeButton("继续游戏", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callBack.onContinueGame();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						callBack.onCancel();
					}
				})
				.show();
	}

	public void gameRole(Activity activity, GameDataParams params, GameRoleCallBack callBack) {
		if (!signedIn(params.getToken())) {
			callBack.reFreshFailure("not signed in");
			return;
		}
		lastGameRole = params;
		callBack.reFreshOk();
	}

	public void reFreshGameData(Activity activity, GameDataParams params, GameDataReFreshCallBack callBack) {
		if (!signedIn(params.getToken())) {
			callBack.reFreshFailure("not signed in");
			return;
		}
		lastGameData = params;
		callBack.reFreshOk();
	}

	private boolean signedIn(String token) {
		return this.token != null && this.token.equals(token);
	}

	public GameDataParams getLastGameRole() {
		return lastGameRole;
	}

	public GameDataParams getLastGameData() {
		return lastGameData;
	}

	public void setReLoginCallBack(ReLoginCallBack callBack) {
		this.reLoginCallBack = callBack;
	}

	/** The player switches account in the channel's own UI: the signed-in account ends. */
	public void switchAccount() {
		token = null;
		if (reLoginCallBack != null) {
			reLoginCallBack.onReLogin();
		}
	}

	public void onStatPause(Activity activity) {
		statResumed = false;
	}

	public void onStatResume(Activity activity) {
		statResumed = true;
	}

	public boolean isStatResumed() {
		return statResumed;
	}
}
