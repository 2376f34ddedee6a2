/*
 * Robolectric tests of signing in and out. A password or WeChat login stores an account in the
 * accounts Realm and the user's ids in the "session_table" preferences, so a later start skips the
 * login screen. A 401 from the server, forced by clearing the cookies, raises a session-out dialog
 * that clears the session and leads back to LoginActivity. weChatHandsOver feeds WeChat's
 * authorization answer through the opensdk channel, and sessionOut drives the dialog for each 401
 * test. JUnit runs TestApp.settle() after every test, so one test's background work does not leak
 * into the next.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.alderen.mobile.android.base.lib.abstr.FZZSApplication;
import com.alderen.mobile.android.base.lib.view.CommonActionDialog;
import com.alderen.mobile.android.fzzs.patient.async.AsyncHttpClientUtil;
import com.alderen.mobile.android.fzzs.patient.entity.AccountEntity;
import com.alderen.mobile.android.fzzs.patient.fragment.DoctorCircleFragment;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@After
	public void settle() throws Exception {
		TestApp.settle();
	}

	/**
	 * Reads the preferences file the app writes its session to. An empty user_id is how these
	 * tests tell that no one is signed in.
	 */
	static SharedPreferences session() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("session_table", Context.MODE_PRIVATE);
	}

	/** Hands WXEntryActivity the SendAuth answer the way WeChat does (the opensdk's message channel) and returns it. */
	static Activity weChatHandsOver(Activity from, String code) throws Exception {
		// Defaults to a successful answer. The cancelled and expired cases call the three-argument
		// form.
		return weChatHandsOver(from, BaseResp.ErrCode.ERR_OK, code);
	}

	static Activity weChatHandsOver(Activity from, int errCode, String code) throws Exception {
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = errCode;
		resp.code = code;
		Bundle bundle = new Bundle();
		// toBundle writes the response's fields, including errCode and code, into the bundle that
		// the channel delivers.
		resp.toBundle(bundle);
		bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
		MMessageActV2.Args args = new MMessageActV2.Args();
		// The answer goes to this app's own package, where the opensdk routes it to the WeChat
		// entry activity.
		args.targetPkgName = from.getPackageName();
		args.content = "weixin://sendresp";
		args.bundle = bundle;
		// The result is asserted so that a message that could not be sent fails here, rather than
		// leaving next() waiting for a screen that never opens.
		assertTrue(MMessageActV2.send(from, args));
		return TestApp.next(from);
	}

	@Test
	public void loginStoresTheAccountAndTheNextStartSkipsLogin() throws Exception {
		MainActivity main = TestApp.login();
		Realm realm = FZZSPApplication.getInstance().getAccountsRealm();
		assertNotNull(realm.where(AccountEntity.class).findFirst());
		// Account 20 and its role and database version numbers are the values the app is expected
		// to save on a successful login with the seeded backend.
		assertEquals("20", session().getString("user_id", ""));
		assertEquals(1, session().getInt("user_role", -1));
		assertEquals(3, session().getInt("account_database_version_key", 0));
		assertEquals(5, session().getInt("system_database_version_key", 0));
		// Starting again opens MainActivity directly, because both the Realm account and the
		// session preferences survived.
		assertTrue(TestApp.start() instanceof MainActivity);
	}

	@Test
	public void aWrongPasswordStaysOnTheLoginScreenWithAMessage() throws Exception {
		TestApp.backend();
		Activity login = TestApp.startSeen();
		TestApp.signIn(login, TestApp.PHONE, "654321");
		// The refusal comes back from a background request, so the test waits for the toast
		// instead of checking it at once.
		TestApp.idleUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals(login.getString(R.string.invalid_login_infor), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		// No screen was started and user_id stays empty, so the failed attempt left no session
		// behind.
		assertNull(shadowOf(login).peekNextStartedActivity());
		assertEquals("", session().getString("user_id", ""));
	}

	/** Waits for the session-out dialog, sees the session cleared, confirms and returns the screen that opens. */
	static Activity sessionOut(Activity from) throws Exception {
		// Checks both the dialog type and that it is showing, because the latest dialog may be
		// another one or a dismissed one.
		TestApp.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CommonActionDialog && ShadowDialog.getLatestDialog().isShowing());
		CommonActionDialog dialog = (CommonActionDialog) ShadowDialog.getLatestDialog();
		assertEquals(from.getString(R.string.session_out),
				((TextView) dialog.getView().findViewById(R.id.common_action_dialog_layout_tv_content)).getText().toString());
		// The session is already gone while the dialog is still up, before the user confirms.
		assertEquals("", session().getString("user_id", ""));
		dialog.getView().findViewById(R.id.common_action_dialog_layout_btn_request).performClick();
		// CommonActionDialog.isShowing is a static flag. Seeing it false after the click shows the
		// dialog closed itself.
		assertFalse(CommonActionDialog.isShowing);
		return TestApp.next(from);
	}

	@Test
	public void a401OnALaterRequestShowsTheSessionOutDialogAndReturnsToLogin() throws Exception {
		MainActivity main = TestApp.login();
		// the server no longer knows the session the app holds
		FZZSApplication.clearCookies();
		// Asking for the unread count sends a request with no valid cookie, and that request gets
		// the 401.
		main.onRefreshUnRead();
		assertTrue(sessionOut(main) instanceof LoginActivity);
	}

	@Test
	public void a401ToACirclePresenterEndsTheSessionTheSameWay() throws Exception {
		MainActivity main = TestApp.login();
		// CircleTest.circle opens the circle tab, so the fragment at index 1 is the
		// DoctorCircleFragment.
		CircleTest.circle(main);
		FZZSApplication.clearCookies();
		((DoctorCircleFragment) main.getSupportFragmentManager().getFragments().get(1)).onRefresh(); // pull to refresh
		assertTrue(sessionOut(main) instanceof LoginActivity);
		// A fresh start also shows LoginActivity, so the clearing reached stored state and not
		// just the open screens.
		assertTrue(TestApp.start() instanceof LoginActivity);
	}

	@Test
	public void a401ToAHandlerMadeWithoutAScreenEndsOnTheLoginScreen() throws Exception {
		MainActivity main = TestApp.login();
		ListView list = MeTest.meTab(main);
		FZZSApplication.clearCookies();
		MeTest.clickRow(list, 0); // 积分管理
		// The trade list screen opened from row 0 sends its own request, and that request is the
		// one that meets the 401.
		Activity trades = TestApp.next(main);
		assertTrue(sessionOut(trades) instanceof LoginActivity);
	}

	@Test
	public void aSessionOutCancelsTheRequestsStillOnTheirWay() throws Exception {
		MainActivity main = TestApp.login();
		ListView list = MeTest.meTab(main);
		// Signing in creates a trade, so the trade list would have a row if its request were
		// allowed to finish.
		main.findViewById(R.id.person_layout_sign_in).performClick(); // a trade to list
		TestApp.idleUntil(() -> !TestApp.backend().store().find("trades", "OwnerId", 20).isEmpty());
		TestApp.settle();
		Activity trades;
		// Holding the store's monitor blocks the server thread that answers the trade list, which
		// keeps that request in flight.
		synchronized (TestApp.backend().store()) {
			MeTest.clickRow(list, 0); // 积分管理: its list is asked for and waits at the server
			trades = TestApp.next(main);
			// The wait ends once the thread named "backend" is BLOCKED, which shows the trade list
			// request has reached the locked store.
			TestApp.idleUntil(() -> Thread.getAllStackTraces().keySet().stream()
					.anyMatch(t -> "backend".equals(t.getName()) && t.getState() == Thread.State.BLOCKED));
			Thread.sleep(300);
			// what a 401 to any other request runs
			new AsyncHttpClientUtil().unAuthorized(main);
		}
		// The lock is released after the session is ended, so the held request completes only
		// after the app cancelled it.
		assertTrue(sessionOut(main) instanceof LoginActivity);
		TestApp.settle();
		// The list stays empty even though a trade exists, which shows the late answer was
		// dropped.
		assertEquals(0, ((RecyclerView) trades.findViewById(R.id.person_trade_layout_list_layout_recyclerview)).getAdapter().getItemCount());
	}

	@Test
	public void logOffFromTheSettingsReturnsToLoginAndTheNextStartAsksForLogin() throws Exception {
		MainActivity main = TestApp.login();
		((SmartTabLayout) main.findViewById(R.id.activity_main_layout_tabs)).getTabAt(2).performClick();
		ListView rows = (ListView) main.findViewById(R.id.person_layout_lv_list);
		rows.performItemClick(null, 4, 4); // 设置
		Activity setting = TestApp.next(main);
		assertTrue(setting instanceof SettingActivity);
		setting.findViewById(R.id.setting_layout_tv_exit).performClick();
		assertTrue(TestApp.next(setting) instanceof LoginActivity);
		// Logging off removes the Realm account as well as the session preferences.
		assertNull(FZZSPApplication.getInstance().getAccountsRealm().where(AccountEntity.class).findFirst());
		assertEquals("", session().getString("user_id", ""));
		assertTrue(TestApp.start() instanceof LoginActivity);
	}

	@Test
	public void weChatSignInWithAnAuthCodeOpensTheMainScreen() throws Exception {
		// The backend maps this code to a union id, so the code sign-in resolves to the user with
		// that union id.
		TestApp.backend().store().weixinCodes.put("wx-code-login", "union-login");
		Activity login = TestApp.startSeen();
		// there is no WeChat app here: the login screen says so
		login.findViewById(R.id.login_layout_tv_weichat_login).performClick();
		assertEquals(login.getString(R.string.weichat_code_install_error_hint), ShadowToast.getTextOfLatestToast());

		weChatHandsOver(login, "wx-code-login");
		assertTrue(TestApp.next(login) instanceof MainActivity);
		// The expected id is looked up in the backend by union id, and both the session and the
		// Realm account must carry it.
		String id = TestApp.backend().store().first("users", "UnionId", "union-login").getString("Id");
		assertEquals(id, session().getString("user_id", ""));
		assertNotNull(FZZSPApplication.getInstance().getAccountsRealm().where(AccountEntity.class).equalTo("id", id).findFirst());
		assertEquals(3, session().getInt("account_database_version_key", 0));
		assertEquals(5, session().getInt("system_database_version_key", 0));
	}

	@Test
	public void aCancelledOrExpiredWeChatSignInLeavesTheUserOnTheLoginScreen() throws Exception {
		TestApp.backend();
		Activity login = TestApp.startSeen();
		// A cancelled answer carries no code. The entry activity shows the cancel hint and
		// finishes without asking the server.
		Activity cancelled = weChatHandsOver(login, BaseResp.ErrCode.ERR_USER_CANCEL, null);
		assertEquals(login.getString(R.string.weichat_code_cancel_error_hint), ShadowToast.getTextOfLatestToast());
		assertTrue(cancelled.isFinishing());
		// This code was not put into weixinCodes, so the server refuses it and the entry activity
		// finishes with a failure toast.
		Activity expired = weChatHandsOver(login, "wx-code-expired");
		TestApp.idleUntil(expired::isFinishing);
		assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
		TestApp.settle();
		// Both refused sign-ins leave the login screen open, and a password login then still works
		// from it.
		assertFalse(login.isFinishing());
		// the user signs in another way
		TestApp.signIn(login, TestApp.PHONE, TestApp.PASSWORD);
		assertTrue(TestApp.next(login) instanceof MainActivity);
	}
}
