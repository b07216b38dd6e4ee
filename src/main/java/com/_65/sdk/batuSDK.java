/*
 * Adapts the TsGameSDKApi vendor SDK to the _65SDK layer through a lazily created singleton.
 * parseSDKParams must run before initSDK, which needs appID and appKey and stores the Activity
 * that pay, exit and submitExtraData use later. login keeps the vendor username and token and
 * posts them to loginUrl, and submitExtraData caches role and server values that pay falls back on
 * when PayParams lacks them. pay chains three asynchronous steps: check_pay, then create_order,
 * whose returned sign goes onto the vendor order before the vendor pay call. Outcomes go back to
 * the game as numeric codes through _65SDK callbacks.
 */
package com._65.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com._65.sdk.utils.AsynTaskDelegate;
import com._65.sdk.utils.AsynTaskDelegateBase;
import com._65.sdk.utils.OtherUtil;
import com._65.sdk.utils.ParamsUtil;
import com._65.sdk.utils.ReqTask;
import com._65.sdk.utils.SharedPreferencesHelper;
import com.zqhy.sdk.callback.PayCallBack;
import com.zqhy.sdk.model.GameDataParams;
import com.zqhy.sdk.model.SDKModel;
import com.zqhy.sdk.platform.TsGameSDKApi;
import com.zqhy.sdk.ui.FloatWindowManager;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class batuSDK extends _65SDKAdapter2 {
	private final String TAG = getClass().getSimpleName();
	private String appID;
	private String appKey;
	private String hostUrl;
	/**
	 * Assigned only in initSDK, so it stays null until then.
	 */
	private Activity mActivity;
	private PayParams params;
	/**
	 * Kept as text by submitExtraData, whether it came from the numeric server id or the string
	 * one.
	 */
	private String mServerID;
	/**
	 * username and token come from the last successful vendor login and are copied onto every pay
	 * and game-data request; they are null before login.
	 */
	private String username;
	private String token;
	private String mRoleID;
	private String mRoleName;
	private String mServerName;
	private String mRoleLevel;

	/**
	 * Created on the first getInstance call.
	 */
	private static batuSDK instance;

	@Override
	public void login(Activity context) {
		TsGameSDKApi.getInstance().login(context,
				new com.zqhy.sdk.callback.LoginCallBack() {

					// Stores the vendor credentials, then posts them to loginUrl; the request is
					// sent even if building the JSON failed, carrying whatever was added before
					// the exception. No onLoginResult call is made on this path.
					@Override
					public void onLoginSuccess(String username, String token,
							int age, String realname,
							String sdk_custom_notice_message) {
						JSONObject jsonObject = new JSONObject();
						try {
							batuSDK.this.username = username;
							batuSDK.this.token = token;
							jsonObject.put("token", token);
							jsonObject.put("username", username);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						AsynTaskDelegate delegate = new AsynTaskDelegateBase();
						ReqTask loginReqTask = new ReqTask(delegate,
								ParamsUtil.loginMap(jsonObject.toString()),
								loginUrl);
						loginReqTask.execute();
					}

					@Override
					public void onLoginFailure(String fromString) {
						Log.e(TAG, "login onLoginFailure" + fromString);
						_65SDK.getInstance().onLoginResult(
								5, "login failed");
					}

					@Override
					public void onLoginCancel() {
						Log.e(TAG, "login onLoginCancel");
						_65SDK.getInstance().onLoginResult(
								71, "login cancel");
					}

				});
	}

	/**
	 * Builds two descriptions of the same order: customPayParam for the vendor SDK and infoMap for
	 * the game server. Each field prefers PayParams and falls back on values cached by
	 * submitExtraData or on defaults.
	 */
	@Override
	public void pay(final Activity context, final PayParams params) {
		com.zqhy.sdk.model.PayParams customPayParam = new com.zqhy.sdk.model.PayParams();
		this.params = params;
		customPayParam.setUsername(username);
		customPayParam.setToken(token);
		customPayParam.setAmount(params.getPrice());

		// The game's order id becomes the vendor out_trade_no; when it is empty the extension
		// string is used instead, and infoMap's orderId below follows the same rule.
		if (!TextUtils.isEmpty(params.getOrderID())) {
			customPayParam.setOut_trade_no(params.getOrderID());
		} else {
			customPayParam.setOut_trade_no(params.getExtension());
		}
		// Product name falls back on the product description, then on a fixed default name.
		if (!TextUtils.isEmpty(params.getProductName())) {
			customPayParam.setProduct_name(params.getProductName());
		} else if (!TextUtils.isEmpty(params.getProductDesc())) {
			customPayParam.setProduct_name(params.getProductDesc());
		} else {
			customPayParam.setProduct_name("钻石");
		}

		// Joins the stored channel id and the extension with a double underscore, e.g. channel "7"
		// and extension "abc" give "7__abc".
		customPayParam.setExtendsinfo(SharedPreferencesHelper.getInstance()
				.getUserChannelId(context)
				+ "__"
				+ params.getExtension());

		// If neither params nor the cache hold a role id, role_id is left unset.
		if (!TextUtils.isEmpty(params.getRoleId())) {
			customPayParam.setRole_id(params.getRoleId());
		} else if (!TextUtils.isEmpty(mRoleID)) {
			customPayParam.setRole_id(mRoleID);
		}

		// Unlike role id, the cached role name wins over the one in params here, while infoMap's
		// rolename below prefers params, so the two requests can carry different names.
		if (!TextUtils.isEmpty(mRoleName)) {
			customPayParam.setRole_name(mRoleName);
		} else if (!TextUtils.isEmpty(params.getRoleName())) {
			customPayParam.setRole_name(params.getRoleName());
		}

		if (!TextUtils.isEmpty(params.getServerName())) {
			customPayParam.setServername(params.getServerName());
		} else {
			// This can be null when neither params nor submitExtraData supplied a server name.
			customPayParam.setServername(mServerName);
		}
		// The same infoMap is sent unchanged to both check_pay and create_order.
		Map<String, String> infoMap = new HashMap<String, String>();
		infoMap.put("ctype", ctype);
		infoMap.put("gid", gid);

		if (!TextUtils.isEmpty(params.getOrderID())) {
			infoMap.put("orderId", params.getOrderID());
		} else {
			infoMap.put("orderId", params.getExtension());
		}
		infoMap.put("other", params.getExtension());

		infoMap.put("productID", params.getProductId());
		infoMap.put("price", params.getPrice() + "");

		infoMap.put("username", username);
		// These lookups read mActivity, so initSDK must have run before pay.
		infoMap.put("s_uid", SharedPreferencesHelper.getInstance().getUserUId(
				mActivity));
		infoMap.put("uid", SharedPreferencesHelper.getInstance()
				.getUserChannelId(mActivity));
		// An exception anywhere in this block skips its remaining puts, so keys such as serverid
		// or servername can be missing while the request is still sent.
		try {
			if (!TextUtils.isEmpty(params.getProductName())) {

				// Name and description carry the same URL-encoded text.
				infoMap.put("productName",
						URLEncoder.encode(params.getProductName(), "utf-8"));
				infoMap.put("productDesc",
						URLEncoder.encode(params.getProductName(), "utf-8"));

			} else if (!TextUtils.isEmpty(params.getProductDesc())) {

				infoMap.put("productName",
						URLEncoder.encode(params.getProductDesc(), "utf-8"));

				infoMap.put("productDesc",
						URLEncoder.encode(params.getProductDesc(), "utf-8"));
			} else {
				infoMap.put("productName", URLEncoder.encode("钻石", "utf-8"));
				infoMap.put("productDesc", URLEncoder.encode("钻石", "utf-8"));
			}
			if (!TextUtils.isEmpty(params.getServerId())) {
				infoMap.put("serverid", params.getServerId());
			} else {
				// String concatenation turns a null cached id into the text "null" rather than an
				// empty value.
				infoMap.put("serverid", "" + mServerID);
			}

			if (!TextUtils.isEmpty(params.getServerName())) {
				// Server and role names are URL-encoded only when OtherUtil.isChinese says so;
				// other names are sent as they are.
				if (OtherUtil.isChinese(params.getServerName())) {
					infoMap.put("servername",
							URLEncoder.encode(params.getServerName(), "utf-8"));
				} else {
					infoMap.put("servername", params.getServerName());
				}
			} else {
				if (OtherUtil.isChinese(mServerName)) {
					infoMap.put("servername",
							URLEncoder.encode(mServerName, "utf-8"));
				} else {
					infoMap.put("servername", "" + mServerName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!TextUtils.isEmpty(params.getRoleId())) {
			infoMap.put("roleid", params.getRoleId());
		} else {
			infoMap.put("roleid", "" + mRoleID);
		}
		try {
			if (!TextUtils.isEmpty(params.getRoleName())) {
				if (OtherUtil.isChinese(params.getRoleName())) {
					infoMap.put("rolename",
							URLEncoder.encode(params.getRoleName(), "utf-8"));
				} else {
					infoMap.put("rolename", params.getRoleName());
				}
			} else {
				if (OtherUtil.isChinese(mRoleName)) {
					infoMap.put("rolename",
							URLEncoder.encode(mRoleName, "utf-8"));
				} else {
					infoMap.put("rolename", "" + mRoleName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// First request: check_pay decides whether paying is allowed; only code "0" goes on to
		// order creation, and anything else shows a toast.
		ReqTask checkPayReqTask = new ReqTask(new AsynTaskDelegate() {

			@Override
			public void execute(String result) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					String code = jsonObject.optString("code");
								if(("0").equals(code))
								{
									try {
										// Second request: create_order must answer code "0" with a
										// data.sign, which is set on customPayParam before the
										// vendor pay call. If data is missing, reading sign
										// throws, the catch below prints it and the flow stops.
										ReqTask createOrderReqTask = new ReqTask(new AsynTaskDelegate() {

													@Override
													public void execute(
															String result) {
														try {
															JSONObject jsonObject = new JSONObject(
																	result);
															String code = jsonObject
																	.optString("code");
															if (TextUtils
																	.equals(
																			"0",
																			code)) {
																JSONObject data = jsonObject
																		.optJSONObject("data");
																String sign = data
																		.optString("sign");
																customPayParam
																		.setSign(sign);
																// Success, failure and cancel are reported with
																// codes 10, 11 and 33; the message text is the same
																// for all three, so callers have to go by the code.
																TsGameSDKApi.getInstance().pay(context,
																		customPayParam, new PayCallBack() {

																			@Override
																			public void onPaySuccess(
																					String fromString) {
																				Log.e(TAG,"pay success "+fromString);
																				_65SDK.getInstance().onPayResult(
																						10, "mi sdk pay success!");
																				
																			}

																			@Override
																			public void onPayFailure(
																					String fromString) {
																				Log.e(TAG,"pay fail"+fromString);
																				_65SDK.getInstance().onPayResult(
																						11, "mi sdk pay success!");
																			}

																			@Override
																			public void onPayCancel() {
																				Log.e(TAG,"pay onPayCancel");
																				_65SDK.getInstance().onPayResult(
																						33, "mi sdk pay success!");
																			}
																		});
																
															} else {
																	Toast.makeText(
																			mActivity,"订单创建错误，请重新下单",
																			Toast.LENGTH_LONG)
																			.show();
																
															}
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
												}, infoMap,
												hostUrl
														+ "api/batu/"
														+ _65SDKAdapter2.cver
														+ "/create_order.php");
										createOrderReqTask.execute();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								else
								{
									Toast.makeText(context, "当前已经禁止支付,请联系客服", Toast.LENGTH_LONG).show();
								}
				} catch (Exception e) {
					// A check_pay response that cannot be parsed is printed and ends the flow
					// without any result callback.
					e.printStackTrace();
				}

			}

		}, infoMap, hostUrl + "/check_pay.php");

		checkPayReqTask.execute();
	}

	/**
	 * Lazy singleton with no locking; batuUser reaches the adapter only through here.
	 */
	public static batuSDK getInstance() {
		if (batuSDK.instance == null) {
			batuSDK.instance = new batuSDK();
		}
		return batuSDK.instance;
	}

	@Override
	public void logout(Activity activity) {
		Log.e(TAG, "click logout");
	}

	@Override
	public void exit() {
		// The vendor exit dialog gets 0 in landscape and 1 in portrait.
		int type = isLandscape ? 0 : 1;
		TsGameSDKApi.getInstance().exit(mActivity, type,
				new com.zqhy.sdk.callback.ExitCallBack() {
					@Override
					public void onExit() {
						mActivity.finish();
						System.exit(0);
						android.os.Process.killProcess(android.os.Process
								.myPid());
					}

					@Override
					public void onContinueGame() {

					}

					@Override
					public void onCancel() {

					}
				}, null);
	}

	@Override
	public void switchLogin() {
		Log.e(TAG, "click switch");
	}

	@Override
	public void submitExtraData(UserExtraData extraData) {

		subRoleMsg(extraData);
		this.mRoleID = extraData.getRoleID();
		this.mRoleName = extraData.getRoleName();
		this.mServerName = extraData.getServerName();
		if (extraData.getServerID() != 0) {
			mServerID = extraData.getServerID() + "";
		} else if (!TextUtils.isEmpty(extraData.getServerIDStr())) {
			mServerID = extraData.getServerIDStr();
		}

		this.mRoleLevel = extraData.getRoleLevel();
		final GameDataParams gameDataParams = new GameDataParams();
		gameDataParams.setUsername(username);
		gameDataParams.setToken(token);
		gameDataParams.setServername(mServerName);
		gameDataParams.setRole_id(mRoleID);
		gameDataParams.setRole_name(mRoleName);
		try {
			// A role level that is not an integer, e.g. null or "Lv3", throws here, and the catch
			// below skips both gameRole and reFreshGameData; "12" becomes 12.
			gameDataParams.setGame_level(Integer.valueOf(mRoleLevel));
			// Type 2 calls gameRole and then still reaches reFreshGameData with no op set; types 4
			// and 3 set op 2 and 1 on the same refresh.
			if (extraData.getDataType() == 2) {
				// 创建角色
				Log.e(TAG, "create role 1");
				TsGameSDKApi.getInstance().gameRole(mActivity, gameDataParams,
						new com.zqhy.sdk.callback.GameRoleCallBack() {

							@Override
							public void reFreshOk() {
								Log.e(TAG, "gameRole reFreshOk ok");
							}

							@Override
							public void reFreshFailure(String fromString) {
								Log.e(TAG, "gameRole reFreshFailure"
										+ fromString);
							}
						});

			} else if (extraData.getDataType() == 4) {
				// 等级提升

				Log.e(TAG, "role level up");
				gameDataParams.setOp(2);

			} else if (3 == extraData.getDataType()) {
				Log.e(TAG, "role enter game");
				// 玩家进入游戏
				gameDataParams.setOp(1);
			} else {
				Log.e(TAG, "create role 2");
			}
			// Runs for every data type once the level parses.
			TsGameSDKApi.getInstance().reFreshGameData(
					mActivity,
					gameDataParams,
					new com.zqhy.sdk.callback.GameDataReFreshCallBack() {

						@Override
						public void reFreshOk() {
							Log.e(TAG, "reFreshOk ok");
						}

						@Override
						public void reFreshFailure(String fromString) {
							Log.e(TAG, "reFreshFailure" + fromString);
						}

					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both float-window calls do nothing; the float is driven only by the lifecycle callbacks
	 * registered in initSDK.
	 */
	@Override
	public void showSdkFloatWindow() {
	}

	@Override
	public void hideSdkFloatWindow() {
	}

	@Override
	protected void parseSDKParams(SDKParams params) {
		if (params.contains("AppID")) {
			appID = params.getString("AppID");
		}
		if (params.contains("AppKey")) {
			appKey = params.getString("AppKey");
		}
		if (params.contains("activeUrl")) {
			hostUrl = params.getString("activeUrl");
			// Keeps everything up to and including the last slash, e.g. "a/b/active.php" becomes
			// "a/b/"; with no slash, lastIndexOf gives -1 and the result is empty.
			hostUrl = hostUrl.substring(0, hostUrl.lastIndexOf("/") + 1);
		}
	}

	@Override
	protected void initSDK(Activity context) {
		mActivity = context;

		TsGameSDKApi.getInstance().init(context, appID, appKey,
				new com.zqhy.sdk.callback.InitCallBack() {

					@Override
					public void onInitSuccess() {
						/**
						 * <font color='red'>*</font>
						 * <font>注：当收到该消息时，标识sdk初始化成功，无此消息，SDK实例不可操作。 </font>
						 */
						Log.e(TAG, "initSdk success=");
						_65SDK.getInstance().onInitResult(1, "init success");
					}

					@Override
					public void onInitWarning(String fromString) {
						Log.e(TAG, "initSdk onInitWarning=" + fromString);
					}

					@Override
					public void onInitFailure(String msg) {
						Log.e(TAG, "initSdk failed=" + msg);
						_65SDK.getInstance().onInitResult(2, "init failed");
					}
				});
		// A vendor-side re-login is reported to the game as a logout (8) followed by an account
		// switch (35).
		com.zqhy.sdk.callback.ReLoginCallBack reLoginCallBack = new com.zqhy.sdk.callback.ReLoginCallBack() {
			@Override
			public void onReLogin() {
				Log.e(TAG, "登出成功 onLogout=");
				_65SDK.getInstance().onLogoutResult(8, "logout success");
				_65SDK.getInstance().onSwitchAccount(35, "switchaccount success");
			}
		};
		TsGameSDKApi.getInstance().setReLoginCallBack(reLoginCallBack);
		// Float-window handling checks SDKModel.isInit, so lifecycle events that arrive before
		// vendor init leave the float alone.
		_65SDK.getInstance().setActivityCallback(new IActivityCallback() {

			@Override
			public void onRestart(Activity context) {
			}

			@Override
			public void onNewIntent(Intent intent, Activity context) {
			}

			@Override
			public void onDestroy(Activity context) {

				if (SDKModel.getInstance().isInit()) {
					FloatWindowManager.getInstance(context).destroyFloat(
							context);
				}
			}

			@Override
			public void onCreate(Bundle bundle, Activity context) {
			}

			@Override
			public void onConfigurationChanged(Configuration configuration, Activity context) {
			}

			@Override
			public void onActivityResult(int requestCode, int resultCode,
					Intent data, Activity context) {
			}

			@Override
			public void onBackPressed(Activity context) {
			}

			@Override
			public void onStop(Activity context) {
				if (SDKModel.getInstance().isInit()) {
					FloatWindowManager.getInstance(context).hideFloat();
				}
			}

			@Override
			public void onPause(Activity context) {
				TsGameSDKApi.getInstance().onStatPause(context);
			}

			@Override
			public void onStart(Activity context) {

			}

			@Override
			public void onResume(Activity context) {
				// On each resume the float is created and shown or destroyed according to the
				// vendor flag, then resume stats are sent to match the pause stats in onPause.
				if (SDKModel.getInstance().isInit()) {
					if (SDKModel.getInstance().isIsShowFloat()) {
						FloatWindowManager.getInstance(context).createFloat();
						FloatWindowManager.getInstance(context).showFloat();
					} else {
						FloatWindowManager.getInstance(context).destroyFloat(
								context);
					}
				}
				TsGameSDKApi.getInstance().onStatResume(context);
			}

		});
	}

	/**
	 * Reads the uid from _65SDK, not from the vendor login.
	 */
	public String get65Uid() {
		return _65SDK.getInstance().getUid();
	}

	@Override
	public void onAntiAddiction() {
		_65SDK.getInstance().onAntiAddiction(
				40, "已成年");
	}
}
