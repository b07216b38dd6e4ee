/*
 * Drives the channel SDK adapter end to end under Robolectric against a local SdkBackEnd. Each
 * test starts the back end, initialises _65SDK with URLs that point at it, and then calls the
 * login, role, pay, lifecycle and exit methods. The listener records every callback as "event
 * code" in arrival order. await pumps the main looper while it polls, because results arrive from
 * other threads and from posted main-thread tasks.
 */
package com._65.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com._65.sdk.utils.SharedPreferencesHelper;
import com.zqhy.sdk.platform.TsGameSDKApi;
import com.zqhy.sdk.ui.FloatWindowManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import backend.SdkBackEnd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChannelAdapterTest {
	private SdkBackEnd backEnd;
	private Activity activity;
	private batuUser user;
	/**
	 * Copy-on-write so callbacks on other threads can add entries while the test reads the list.
	 */
	private final List<String> results = new CopyOnWriteArrayList<>();

	private final I65SDKListener listener = new I65SDKListener() {
		public void onInitResult(int code, String msg) { results.add("init " + code); }
		public void onLoginResult(int code, String msg) { results.add("login " + code); }
		public void onPayResult(int code, String msg) { results.add("pay " + code); }
		public void onLogoutResult(int code, String msg) { results.add("logout " + code); }
		public void onSwitchAccount(int code, String msg) { results.add("switch " + code); }
		public void onAntiAddiction(int code, String msg) { results.add("anti " + code); }
	};

	/**
	 * Runs before every test, so results always starts with the init callback.
	 */
	@Before
	public void startGame() throws Exception {
		backEnd = SdkBackEnd.start(0);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		user = startSdk("key");
	}

	@After
	public void stopBackEnd() {
		backEnd.stop();
	}

	/**
	 * A null appKey makes init report failure, which the first test relies on. The returned
	 * batuUser is bound to the same activity.
	 */
	private batuUser startSdk(String appKey) {
		Map<String, String> settings = new HashMap<>();
		settings.put("AppID", "1001");
		settings.put("AppKey", appKey);
		settings.put("activeUrl", backEnd.baseUrl() + "sdk/active.php");
		settings.put("loginUrl", backEnd.baseUrl() + "api/batu/v1/login.php");
		settings.put("roleUrl", backEnd.baseUrl() + "api/batu/v1/role.php");
		settings.put("gid", "7");
		settings.put("ctype", "batu");
		_65SDK.getInstance().init(activity, new SDKParams(settings), listener);
		return new batuUser(activity);
	}

	/**
	 * Tries up to 500 times, idling the main looper before each check and sleeping 10 ms after
	 * each miss, so a condition gets over five seconds before the test fails.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}

	private void awaitResult(String result) throws InterruptedException {
		await(() -> results.contains(result));
	}

	/**
	 * The login dialog's view is its EditText, and the account typed there becomes the stored
	 * channel id. The positive button confirms and the negative one cancels.
	 */
	private void login(String account, int button) throws InterruptedException {
		user.login();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(account);
		dialog.getButton(button).performClick();
	}

	/**
	 * Tests change only dataType between calls. The level "12" is the one later checked as the
	 * number 12.
	 */
	private UserExtraData role(int dataType) {
		UserExtraData data = new UserExtraData();
		data.setDataType(dataType);
		data.setRoleID("r1");
		data.setRoleName("勇士");
		data.setRoleLevel("12");
		data.setServerID(3);
		data.setServerName("一区");
		return data;
	}

	@Test
	public void initReportsSuccessAndFailureWithoutAppKey() throws Exception {
		// "init 1" was added by startGame; a second init without a key appends "init 2".
		assertEquals("init 1", results.get(0));
		startSdk(null);
		assertEquals("init 2", results.get(1));
	}

	@Test
	public void loginIsVerifiedByTheBackEndAndGivesItsUid() throws Exception {
		login("player1", DialogInterface.BUTTON_POSITIVE);
		// The uid from this login is also stored in shared preferences, with the typed account as
		// the channel id.
		awaitResult("login 4");
		String uid = user.get65Uid();
		assertNotNull(uid);
		assertEquals(uid, SharedPreferencesHelper.getInstance().getUserUId(activity));
		assertEquals("player1", SharedPreferencesHelper.getInstance().getUserChannelId(activity));
		assertEquals("7", backEnd.lastForms.get("login").get("gid"));
		// the back end gives the same channel user the same uid
		login("player1", DialogInterface.BUTTON_POSITIVE);
		// Three entries means the init and both logins, whatever code the second login gave.
		await(() -> results.size() == 3);
		assertEquals(uid, user.get65Uid());
	}

	@Test
	public void channelLoginCancelAndFailureReachTheGame() throws Exception {
		// Cancelling the dialog gives login 71, and confirming an empty account gives login 5.
		login("player1", DialogInterface.BUTTON_NEGATIVE);
		awaitResult("login 71");
		login("", DialogInterface.BUTTON_POSITIVE);
		awaitResult("login 5");
	}

	@Test
	public void roleDataReachesTheChannelAndTheBackEnd() throws Exception {
		login("player2", DialogInterface.BUTTON_POSITIVE);
		awaitResult("login 4");
		user.submitExtraData(role(2));
		// The channel gets the role at once, while the back end's form is awaited because it
		// arrives asynchronously.
		assertEquals("r1", TsGameSDKApi.getInstance().getLastGameRole().getRole_id());
		await(() -> backEnd.lastForms.containsKey("role"));
		assertEquals("2", backEnd.lastForms.get("role").get("dataType"));
		assertEquals(user.get65Uid(), backEnd.lastForms.get("role").get("uid"));
		user.submitExtraData(role(3));
		// A dataType of 3 sets op 1 on the channel's game data, and 4 sets op 2.
		assertEquals(1, TsGameSDKApi.getInstance().getLastGameData().getOp());
		user.submitExtraData(role(4));
		assertEquals(2, TsGameSDKApi.getInstance().getLastGameData().getOp());
		assertEquals(12, TsGameSDKApi.getInstance().getLastGameData().getGame_level());
		// before a role has a level
		UserExtraData noLevel = role(2);
		noLevel.setRoleLevel("");
		// The test passes as long as submitting a role with an empty level throws nothing.
		user.submitExtraData(noLevel);
	}

	@Test
	public void payChecksCreatesTheOrderAndReportsTheBilling() throws Exception {
		login("player3", DialogInterface.BUTTON_POSITIVE);
		awaitResult("login 4");
		user.submitExtraData(role(3));
		PayParams pay = new PayParams();
		pay.setPrice(6);
		pay.setOrderID("o-1");
		pay.setExtension("ext");
		batuSDK.getInstance().pay(activity, pay);
		awaitResult("pay 11");
		// The order's uid is the channel account "player3", not the uid the back end gave at
		// login.
		assertEquals("player3", backEnd.orders.get("o-1").get("uid"));
		assertEquals("6", backEnd.orders.get("o-1").get("price"));

		// With the channel marked as paid, the same order reports pay 10. The flag is set back so
		// later tests start unpaid.
		TsGameSDKApi.getInstance().setPaid(true);
		batuSDK.getInstance().pay(activity, pay);
		awaitResult("pay 10");
		TsGameSDKApi.getInstance().setPaid(false);
	}

	@Test
	public void closedPayAndRefusedOrderShowTheirToasts() throws Exception {
		PayParams pay = new PayParams();
		pay.setPrice(6);
		// With no login and no order ID the order is refused, and its toast is shown.
		batuSDK.getInstance().pay(activity, pay);
		await(() -> "订单创建错误，请重新下单".equals(ShadowToast.getTextOfLatestToast()));

		// With payment closed on the back end, the pay-closed toast appears and no order is stored
		// for "o-2".
		backEnd.setPayOpen(false);
		pay.setOrderID("o-2");
		batuSDK.getInstance().pay(activity, pay);
		await(() -> "当前已经禁止支付,请联系客服".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(backEnd.orders.containsKey("o-2"));
	}

	@Test
	public void antiAddictionAndChannelAccountSwitchReachTheGame() {
		user.queryAntiAddiction();
		TsGameSDKApi.getInstance().switchAccount();
		// Both calls report synchronously; the channel's account switch arrives as logout 8
		// followed by switch 35.
		assertEquals("[init 1, anti 40, logout 8, switch 35]", results.toString());
	}

	@Test
	public void forwardedLifecycleShowsAndHidesTheFloatWindow() {
		FloatWindowManager floatWindow = FloatWindowManager.getInstance(activity);
		// Resume shows the float window and resumes stats, pause clears only the stats, and stop
		// and destroy each hide the window.
		_65SDK.getInstance().onResume();
		assertTrue(floatWindow.isShown());
		assertTrue(TsGameSDKApi.getInstance().isStatResumed());
		_65SDK.getInstance().onPause();
		assertFalse(TsGameSDKApi.getInstance().isStatResumed());
		_65SDK.getInstance().onStop();
		assertFalse(floatWindow.isShown());
		_65SDK.getInstance().onResume();
		_65SDK.getInstance().onDestroy();
		assertFalse(floatWindow.isShown());
	}

	@Test
	public void exitShowsTheChannelDialogAndContinuingKeepsTheGame() {
		user.exit();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The negative button dismisses the exit dialog without finishing the activity.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(activity.isFinishing());
	}
}
