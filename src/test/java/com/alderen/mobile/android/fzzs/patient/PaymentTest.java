/*
 * Robolectric tests of choosing a service and paying for it. Each test inserts a consultation into
 * the shared backend store, opens PaymentSelectServiceActivity with the extras its callers pass,
 * and checks the result screen, the user's coins, the consultation's PaymentStatus and the
 * memberships. mark() records the next store id and user 20's coins before each test. reset()
 * afterwards deletes every row created since in the four tables it lists, restores the coins and
 * sets PayTask's status back, so tests do not depend on one another.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Choosing a service for a new consultation and paying for it (balance, Alipay stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

	@After
	public void settle() throws Exception {
		TestApp.settle();
	}
	/**
	 * The backend store is shared by all tests, which is why reset() undoes what a test created.
	 */
	private final Store store = TestApp.backend().store();

	/**
	 * reset() treats every row whose id is at or above this mark as created by the current test.
	 */
	private int firstNewId;
	private double coins;

	@Before
	public void mark() throws Exception {
		firstNewId = store.newId();
		coins = store.user(20).getDouble("Coins");
	}

	/** The stand-in back to unpaid; the backend (shared by all tests) back to its seed state. */
	@After
	public void reset() throws Exception {
		// alipayEndsUnpaidAndSaysSo sets no status itself, so it relies on this value being in
		// place.
		PayTask.setResultStatusForTest("6001");
		for (String table : new String[]{"consultings", "orders", "trades", "memberships"}) {
			for (JSONObject row : store.all(table)) if (row.getInt("Id") >= firstNewId) store.delete(table, row.getInt("Id"));
		}
		store.user(20).put("Coins", coins);
	}

	/** A consultation as the server creates it for PostConversationNewActivity (quick ask, doctor known). */
	private JSONObject consulting(int doctorId) throws Exception {
		// The consultation starts with PaymentStatus 1. The paying tests expect 2 once payment is
		// done.
		JSONObject c = store.insert("consultings", new JSONObject().put("OwnerId", 20).put("CreatorId", 20).put("DoctorId", doctorId)
				.put("CType", 1).put("ServiceType", 1).put("ProblemDescription", "头晕一周了").put("Attachment", new JSONArray())
				.put("ConsultingStatus", 2).put("PaymentStatus", 1).put("PatientReadId", 0).put("DoctorReadId", 0));
		// UpdateTime is copied from the CreateTime the store filled in on insert.
		return c.put("UpdateTime", c.getString("CreateTime"));
	}

	/** Logs in and opens the service choice with the extras PostConversationNewActivity hands it. */
	private Activity selectService(int doctorId, JSONObject consulting, double coins) throws Exception {
		// The balance is set before login, so the app reads this value.
		store.user(20).put("Coins", coins);
		TestApp.login();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentSelectServiceActivity.class)
				.putExtra("visit_item_type", 1).putExtra("extra_patient_id", "20").putExtra("extra_doctor_id", String.valueOf(doctorId))
				.putExtra("extra_patient_name", "张伟").putExtra("extra_consulting_id", consulting.getString("Id"));
		Activity select = Robolectric.buildActivity(PaymentSelectServiceActivity.class, intent).setup().get();
		// The Next button becomes visible only after the service prices have loaded.
		TestApp.idleUntil(() -> select.findViewById(R.id.payment_select_service_layout_btn_next).getVisibility() == View.VISIBLE);
		return select;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Doctor 11's VIP month on the order screen, with "use balance" ticked and the pay way (a panel id, or 0) chosen. */
	private Activity vipOrder(JSONObject consulting, double coins, int payWay) throws Exception {
		Activity select = selectService(11, consulting, coins);
		select.findViewById(R.id.payment_select_service_layout_ll_vip_panel).performClick();
		select.findViewById(R.id.payment_select_service_layout_btn_next).performClick();
		Activity order = TestApp.next(select);
		TestApp.idleUntil(() -> text(order, R.id.payment_order_layout_tv_account_mark_value).length() > 0);
		assertEquals("VIP会员", text(order, R.id.payment_order_layout_tv_service_type));
		// Doctor 11's VIP month costs 60.00. The balance checks below are based on that price.
		assertEquals("60.00元", text(order, R.id.payment_order_layout_tv_order_price));
		order.findViewById(R.id.payment_order_layout_chk_account).performClick();
		// Passing 0 leaves no pay way selected, which sends payment through the server's web page.
		if (payWay != 0) order.findViewById(payWay).performClick();
		return order;
	}

	@Test
	public void freeServiceOfAMemberCompletesTheConsultation() throws Exception {
		JSONObject c = consulting(10);
		// For doctor 10, the default choice needs no payment, so Next goes straight to the
		// no-money result screen.
		Activity select = selectService(10, c, 50);
		// each urgent panel shows the price of its own reply time (6 h: 80, 24 h: 50)
		assertEquals("80.00元/次", text(select, R.id.payment_select_service_layout_tv_urgent_6_price));
		assertEquals("50.00元/次", text(select, R.id.payment_select_service_layout_tv_urgent_24_price));
		select.findViewById(R.id.payment_select_service_layout_btn_next).performClick();
		Activity result = TestApp.next(select);
		assertTrue(result instanceof PaymentResultForNoMoneyActivity);
		assertEquals(View.VISIBLE, result.findViewById(R.id.payment_result_for_no_money_layout_free_panel).getVisibility());
		// The app submitted the consultation and marked it paid without taking any coins.
		assertTrue(c.getBoolean("Submitted"));
		assertEquals(2, c.getInt("PaymentStatus"));
	}

	@Test
	public void vipPaidFromACoveringBalanceCompletesAndLowersTheBalance() throws Exception {
		JSONObject c = consulting(11);
		// A balance of 100 covers the 60.00 price, so the ticked Alipay panel is not used, and 100
		// - 60 leaves 40.
		Activity order = vipOrder(c, 100, R.id.payment_order_layout_rl_alipay_panel);
		order.findViewById(R.id.payment_order_layout_btn_pay).performClick();
		Activity result = TestApp.next(order);
		assertTrue(result instanceof PaymentResultForNoMoneyActivity);
		assertEquals("恭喜你成为VIP会员，等待医生回复！", text(result, R.id.payment_result_for_no_money_layout_tv_vip_content));
		assertEquals(40.0, store.user(20).getDouble("Coins"), 0.001);
		assertEquals(2, c.getInt("PaymentStatus"));
		assertEquals(4, store.memberStatus(20, 11));
	}

	@Test
	public void balanceWithoutAPayWayPaysOnTheServersPayPage() throws Exception {
		JSONObject c = consulting(11);
		Activity order = vipOrder(c, 100, 0);
		order.findViewById(R.id.payment_order_layout_btn_pay).performClick();
		Activity web = TestApp.next(order);
		WebView view = (WebView) web.findViewById(R.id.webview);
		String url = shadowOf(view).getLastLoadedUrl();
		// The page's URL names service price 55 and doctor 11. The test loads it itself, because
		// no real WebView runs here.
		assertTrue(url, url.contains("Order/ChargeEmergency?servicePriceId=55&doctorId=11"));
		// what the WebView does: loads the page with the cookies the screen copied, runs its callback
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		http.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
		// The page's script calls healthApp.payCallback with one digit. That digit is taken and
		// passed to the screen registered under "healthApp".
		Matcher callback = Pattern.compile("healthApp\\.payCallback\\((\\d)\\)").matcher(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		assertTrue(callback.find());
		((PaymentResultForWebActivity) shadowOf(view).getJavascriptInterface("healthApp")).payCallback(Integer.parseInt(callback.group(1)));
		assertTrue(web.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
		// The page charged the balance, so 100 - 60 leaves 40 here too.
		assertEquals(40.0, store.user(20).getDouble("Coins"), 0.001);
		assertEquals(2, c.getInt("PaymentStatus"));
	}

	@Test
	public void aFaqMembershipBoughtForAFamilyMemberGoesToThatMember() throws Exception {
		store.user(20).put("Coins", 100);
		TestApp.login();
		// the extras CommonProblemDoctorsAdapter hands the service choice for a locked doctor
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentSelectServiceActivity.class)
				.putExtra("extra_doctor_id", "10").putExtra("extra_doctor_name", "王建国")
				.putExtra("extra_payment_from_action", 16406).putExtra("extra_page_action", 16404);
		Activity select = Robolectric.buildActivity(PaymentSelectServiceActivity.class, intent).setup().get();
		// The wait is for doctor 10's VIP price to load before choosing the VIP panel.
		TestApp.idleUntil(() -> text(select, R.id.payment_select_service_layout_tv_vip_price).equals("88.00元/月"));
		select.findViewById(R.id.payment_select_service_layout_ll_vip_panel).performClick();
		select.findViewById(R.id.payment_select_service_layout_btn_next).performClick();
		Activity members = TestApp.next(select);
		RecyclerView list = (RecyclerView) members.findViewById(R.id.pay_service_family_member_list_layout_recyclerView);
		TestApp.idleUntil(() -> list.getChildCount() == 2);
		// The second member in the list is the family member 刘桂兰, user 21.
		list.getChildAt(1).performClick();
		Activity order = TestApp.next(members);
		assertEquals("刘桂兰", text(order, R.id.payment_order_layout_tv_patient_name));
		TestApp.idleUntil(() -> text(order, R.id.payment_order_layout_tv_account_mark_value).length() > 0);
		order.findViewById(R.id.payment_order_layout_chk_account).performClick();
		order.findViewById(R.id.payment_order_layout_rl_alipay_panel).performClick();
		order.findViewById(R.id.payment_order_layout_btn_pay).performClick();
		Activity result = TestApp.next(order);
		assertEquals("恭喜你成为王建国的VIP会员", text(result, R.id.payment_result_for_no_money_layout_tv_vip_content));
		// The new membership belongs to user 21, while user 20's status with doctor 10 stays 2.
		assertEquals(4, store.memberStatus(21, 10));
		assertEquals(2, store.memberStatus(20, 10));
	}

	/** The device has the Alipay app; the payment itself is answered by the PayTask stand-in. */
	private void installAlipay() {
		PackageInfo info = new PackageInfo();
		// Registering this package lets the app find the Alipay app on the device. The payment's
		// answer comes from PayTask's status set for the test.
		info.packageName = "com.eg.android.AlipayGphone";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	@Test
	public void alipayEndsUnpaidAndSaysSo() throws Exception {
		JSONObject c = consulting(11);
		// A balance of 50 does not cover 60, so the rest goes to Alipay.
		Activity order = vipOrder(c, 50, R.id.payment_order_layout_rl_alipay_panel);
		installAlipay();
		order.findViewById(R.id.payment_order_layout_btn_pay).performClick();
		TestApp.idleUntil(() -> "支付已取消".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(order.isFinishing());
		assertEquals(50.0, store.user(20).getDouble("Coins"), 0.001);
		assertEquals(1, c.getInt("PaymentStatus"));
		// The order was created with PaymentMethod 4 and is still unpaid, and the coins were not
		// touched.
		JSONObject o = store.find("orders", "ConsultingId", c.getInt("Id")).get(0);
		assertFalse(o.getBoolean("IsPaid"));
		assertEquals(4, o.getInt("PaymentMethod"));
	}

	@Test
	public void alipayStandInSetToPaidCompletes() throws Exception {
		// This status is set before the flow starts, and reset() sets it back afterwards.
		PayTask.setResultStatusForTest("9000");
		Activity order = vipOrder(consulting(11), 50, R.id.payment_order_layout_rl_alipay_panel);
		installAlipay();
		order.findViewById(R.id.payment_order_layout_btn_pay).performClick();
		TestApp.idleUntil(order::isFinishing);
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(order).getResultCode());
		// The screen returns RESULT_OK with post_conversation_is_success set for the screen that
		// opened it.
		assertTrue(shadowOf(order).getResultIntent().getBooleanExtra("post_conversation_is_success", false));
	}
}
