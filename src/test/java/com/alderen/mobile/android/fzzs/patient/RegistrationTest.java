/*
 * Robolectric tests for registration, password reset, refusal of a wrong code and binding a phone
 * to an account that logged in through a weixin code. No code is guessed: the tests wait until the
 * backend store has kept a code for the phone and read it back with lastCode. Each screen that
 * starts its 60 s countdown is recorded in counting, and stopCountdowns cancels those timers after
 * the test. Each test uses its own phone number.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.alderen.mobile.android.base.lib.view.CusTextItem;
import com.alderen.mobile.android.fzzs.patient.entity.AccountEntity;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import backend.Backend;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	@After
	public void settle() throws Exception {
		TestApp.settle();
	}
	/** Screens whose 60 s countdown (a java.util.Timer) runs on past the test. */
	private static final List<Activity> counting = new ArrayList<>();

	@After
	public void stopCountdowns() throws Exception {
		for (Activity activity : counting) {
			// getDeclaredField looks only at the activity's own class, so each recorded screen
			// must declare a field named timer itself, and the field must hold a started Timer.
			Field timer = activity.getClass().getDeclaredField("timer");
			timer.setAccessible(true);
			((Timer) timer.get(activity)).cancel();
		}
		// The list is static, so clearing it keeps screens from one test out of the next.
		counting.clear();
	}

	private static Store store() {
		return TestApp.backend().store();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Types the phone on the registration screen and asks for a code; returns the code the server kept. */
	private static String askForCode(Activity registration, String phone) throws Exception {
		type(registration, R.id.registration_layout_et_phonenum, phone);
		registration.findViewById(R.id.registration_layout_btn_get_verify_code).performClick();
		// The screen is recorded right after the click and before the waits, so it is still in the
		// list for stopCountdowns if a wait times out.
		counting.add(registration);
		TestApp.idleUntil(() -> store().lastCode(phone) != null);
		// the 60 s countdown holds the button
		TestApp.idleUntil(() -> !registration.findViewById(R.id.registration_layout_btn_get_verify_code).isEnabled());
		return store().lastCode(phone);
	}

	/**
	 * Fills the code and password and taps next without waiting; callers then wait for the next
	 * screen or for a toast.
	 */
	private static void next(Activity registration, String code, String password) {
		type(registration, R.id.registration_layout_et_verify_code, code);
		type(registration, R.id.registration_layout_et_password, password);
		registration.findViewById(R.id.registration_layout_btn_next_step).performClick();
	}

	private static Activity openRegistration() throws Exception {
		// Called only for its effect; the returned backend is not used here.
		TestApp.backend();
		Activity login = TestApp.startSeen();
		login.findViewById(R.id.login_layout_btn_registration).performClick();
		return TestApp.next(login);
	}

	@Test
	public void registerWithTheKeptCodeThenSignInAsTheNewAccount() throws Exception {
		String phone = "13900000041";
		Activity registration = openRegistration();
		next(registration, askForCode(registration, phone), "abc123");
		Activity info = TestApp.next(registration);
		assertTrue(info instanceof RegistrationInfoActivity);
		type(info, R.id.activity_registration_info_layout_et_nickname, "王芳");
		info.findViewById(R.id.activity_registration_info_layout_btn_complete).performClick();

		assertTrue(TestApp.next(info) instanceof MainActivity);
		// The user row is found by phone, and the session's user_id must equal that row's Id as a
		// string.
		JSONObject user = store().first("users", "PhoneNumber", phone);
		assertEquals("王芳", user.getString("DisplayName"));
		assertEquals(user.getString("Id"), LoginTest.session().getString("user_id", ""));
	}

	@Test
	public void aResetPasswordLogsIn() throws Exception {
		String phone = "13900000042";
		// The account is seeded directly in the store with the old password, so the test covers
		// only the reset path.
		store().insert("users", Backend.obj("Role", "patient", "PhoneNumber", phone, "Password", "old123", "DisplayName", "李强", "Coins", 0.0));
		Activity login = TestApp.startSeen();
		login.findViewById(R.id.login_layout_btn_forgot_password).performClick();
		Activity forgot = TestApp.next(login);
		type(forgot, R.id.forgot_password_layout_et_username, phone);
		forgot.findViewById(R.id.forgot_password_layout_btn_get_verify_code).performClick();
		// The forgot-password screen also counts down, so its timer is cancelled after the test
		// too.
		counting.add(forgot);
		TestApp.idleUntil(() -> store().lastCode(phone) != null);
		type(forgot, R.id.forgot_password_layout_et_verify_code, store().lastCode(phone));
		forgot.findViewById(R.id.forgot_password_layout_btn_next_step).performClick();

		Activity setPassword = TestApp.next(forgot);
		type(setPassword, R.id.forgot_password_set_new_psd_layout_et_new_password, "new456");
		type(setPassword, R.id.forgot_password_set_new_psd_layout_et_confirm_new_password, "new456");
		setPassword.findViewById(R.id.forgot_password_set_new_psd_layout_btn_submit).performClick();

		Activity login2 = TestApp.next(setPassword);
		// After a reset the app goes back to the login screen rather than logging in, and the new
		// password must then work.
		assertTrue(login2 instanceof LoginActivity);
		TestApp.signIn(login2, phone, "new456");
		assertTrue(TestApp.next(login2) instanceof MainActivity);
	}

	@Test
	public void aWrongCodeIsRefusedWithTheServersMessage() throws Exception {
		Activity registration = openRegistration();
		String code = askForCode(registration, "13900000044");
		// The wrong code always differs from the kept one: if the kept code is 000000 the test
		// sends 111111, otherwise 000000.
		next(registration, "000000".equals(code) ? "111111" : "000000", "abc123");
		TestApp.idleUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("验证码不正确", ShadowToast.getTextOfLatestToast());
		// A refused code must start no screen and create no user row.
		assertNull(shadowOf(registration).peekNextStartedActivity());
		assertNull(store().first("users", "PhoneNumber", "13900000044"));
	}

	@Test
	public void aWeChatAccountBindsAPhoneFromItsProfile() throws Exception {
		String phone = "13900000043";
		// Maps the handed-over code to a union id in the store, so the login resolves to an
		// account that has no phone yet.
		store().weixinCodes.put("wx-code-bind", "union-bind");
		Activity login = TestApp.startSeen();
		LoginTest.weChatHandsOver(login, "wx-code-bind");
		MainActivity main = (MainActivity) TestApp.next(login);
		((SmartTabLayout) main.findViewById(R.id.activity_main_layout_tabs)).getTabAt(2).performClick();
		ListView rows = (ListView) main.findViewById(R.id.person_layout_lv_list);
		// Row 0 is built fresh from the adapter, because the list is not laid out in this test.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.person_item_layout_rl_person_infor).performClick();
		Activity profile = TestApp.next(main);
		CusTextItem phoneRow = (CusTextItem) profile.findViewById(R.id.person_info_layout_ct_phone);
		// The phone row shows the bind-phone prompt once the profile has loaded for an account
		// with no phone.
		TestApp.idleUntil(() -> profile.getString(R.string.weixin_login_bing_phonenum).equals(phoneRow.getContent()));
		profile.findViewById(R.id.person_info_layout_ct_phone).performClick();

		Activity bind = TestApp.next(profile);
		// The bind screen uses the registration screen's view ids, so askForCode and next drive it
		// unchanged.
		next(bind, askForCode(bind, phone), "bind789");
		TestApp.idleUntil(bind::isFinishing);
		// The bind screen's result intent is passed back as well, since the profile row takes the
		// new phone from it.
		shadowOf(profile).receiveResult(bind.getIntent(), shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());
		assertEquals(phone, phoneRow.getContent());
		assertEquals(phone, store().first("users", "UnionId", "union-bind").getString("PhoneNumber"));
		String id = LoginTest.session().getString("user_id", "");
		// The locally stored account for the session's user must carry the bound phone too, not
		// only the server row.
		assertEquals(phone, FZZSPApplication.getInstance().getAccountsRealm().where(AccountEntity.class).equalTo("id", id).findFirst().getPhoneNum());
		assertFalse(profile.isFinishing());
	}
}
