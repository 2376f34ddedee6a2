/*
 * Robolectric tests of the doctors' FAQ screens reached from the home tab's FAQ row, checked
 * against the shared backend's seeded FAQs. texts collects the visible TextView texts under a
 * view, depth first. row polls a list until one direct child's joined texts contain a given
 * string, so callers wait for data and locate a row in one step. doctors() logs in and opens the
 * FAQ screen, and each test starts there. The locked-doctor test moves the shared bind's
 * FreeReadTime into the past and restores it, along with removing the FAQ it inserted, in finally.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The doctors' FAQ from the home tab's FAQ row: latest answer per bound doctor, one doctor's
 * FAQ and its detail, and the membership offer for a locked doctor.
 */
@RunWith(RobolectricTestRunner.class)
public class FaqTest {

	@After
	public void settle() throws Exception {
		TestApp.settle();
	}
	private final Store store = TestApp.backend().store();

	/** All texts shown under a view. */
	private static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		// A TextView counts only if it is itself visible; children of a group are visited whatever
		// the group's own visibility.
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		}
		return out;
	}

	/** The row of a list that shows the text (rows are the list's direct children). */
	private static View row(Activity a, int listId, String text) throws Exception {
		RecyclerView list = (RecyclerView) a.findViewById(listId);
		// A one-element array lets the lambda keep the match, since a lambda can capture only
		// effectively final locals.
		View[] found = new View[1];
		TestApp.idleUntil(() -> {
			// Every poll rescans all children without breaking, so when several rows match, the
			// last one wins.
			for (int i = 0; i < list.getChildCount(); i++) {
				// Texts are joined with "|" so a search string can't match across two separate
				// texts unless it contains "|".
				if (String.join("|", texts(list.getChildAt(i))).contains(text)) found[0] = list.getChildAt(i);
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Logs in and opens the FAQ row of the home tab. */
	private Activity doctors() throws Exception {
		MainActivity main = TestApp.login();
		// The FAQ row is found by its string resource title, not by its position.
		row(main, R.id.visit_layout_lv_list, main.getString(R.string.the_common_problems_in_reply)).performClick();
		Activity doctors = TestApp.next(main);
		assertTrue(doctors instanceof CommonProblemDoctorsActivity);
		return doctors;
	}

	@Test
	public void eachBoundDoctorIsListedWithHisLatestFaq() throws Exception {
		Activity doctors = doctors();
		String ten = String.join("|", texts(row(doctors, R.id.doctors_cure_layout_rv_list, "王建国")));
		// The joined text is the assertion message, so a failure shows what the row contained.
		assertTrue(ten, ten.contains("心电图检查前要注意什么？"));
		String eleven = String.join("|", texts(row(doctors, R.id.doctors_cure_layout_rv_list, "李秀英")));
		assertTrue(eleven, eleven.contains("糖尿病患者能吃水果吗？"));
		// Exactly two rows are listed, one for each doctor bound to the account.
		assertEquals(2, ((RecyclerView) doctors.findViewById(R.id.doctors_cure_layout_rv_list)).getAdapter().getItemCount());
	}

	@Test
	public void aMembersFaqListsInOrderAndTheDetailShowsAnswerAndImages() throws Exception {
		Activity doctors = doctors();
		row(doctors, R.id.doctors_cure_layout_rv_list, "王建国").findViewById(R.id.doctors_cure_item_layout_rl_item).performClick();
		Activity faq = TestApp.next(doctors);
		RecyclerView list = (RecyclerView) faq.findViewById(R.id.common_problem_layout_rv_list);
		// Waiting for the third question shows the list has loaded before the order is read by
		// child index.
		row(faq, R.id.common_problem_layout_rv_list, "心电图检查前要注意什么？");
		// The first visible text of each row is its question.
		assertEquals("高血压患者每天需要测几次血压？", texts(list.getChildAt(0)).get(0));
		assertEquals("降压药可以自己停吗？", texts(list.getChildAt(1)).get(0));
		list.getChildAt(2).performClick();
		Activity detail = TestApp.next(faq);
		assertEquals("检查前安静休息5分钟，不要剧烈运动，避免饮用咖啡和浓茶。",
				((TextView) detail.findViewById(R.id.common_problem_item_layout_tv_answer)).getText().toString());
		// The first picture of the answer's first image row must be visible, and tapping it opens
		// the photo viewer.
		View photo = ((ViewGroup) detail.findViewById(R.id.circle_item_layout_tr_first_row)).getChildAt(0);
		assertEquals(View.VISIBLE, photo.getVisibility());
		photo.performClick();
		Activity viewer = TestApp.next(detail);
		// "1/1" shows the viewer opened the only image of the answer.
		assertEquals("1/1", ((TextView) viewer.findViewById(R.id.photo_view_layout_tv_num)).getText().toString());
	}

	@Test
	public void aLockedDoctorOffersTheMembershipAndTheListRefreshesOnReturn() throws Exception {
		JSONObject bind = store.bind(20, 11);
		String free = bind.getString("FreeReadTime");
		JSONObject newest = null;
		// A FreeReadTime one hour (3,600,000 ms) in the past is what this test uses to lock the
		// doctor; the original value is kept so finally can put it back.
		bind.put("FreeReadTime", Store.iso(System.currentTimeMillis() - 3600000L));
		try {
			Activity doctors = doctors();
			row(doctors, R.id.doctors_cure_layout_rv_list, "李秀英").findViewById(R.id.doctors_cure_item_layout_rl_item).performClick();
			Dialog offer = ShadowDialog.getLatestDialog();
			assertTrue(String.join("|", texts(offer.getWindow().getDecorView())).contains("李秀英"));
			offer.findViewById(R.id.common_action_dialog_layout_btn_request).performClick();
			// peek keeps the intent available for use as the request when the result is delivered
			// below.
			Intent started = shadowOf(doctors).peekNextStartedActivity();
			Activity select = TestApp.next(doctors);
			assertTrue(select instanceof PaymentSelectServiceActivity);
			// Prices load asynchronously, so the test waits for the VIP price before reading the
			// common one.
			TestApp.idleUntil(() -> ((TextView) select.findViewById(R.id.payment_select_service_layout_tv_vip_price)).getText().toString().equals("60.00元/月"));
			assertEquals("20.00元/月", ((TextView) select.findViewById(R.id.payment_select_service_layout_tv_common_price)).getText().toString());
			// leaving the service choice (RESULT_OK) reloads the list: the doctor's newest FAQ shows
			newest = store.insert("faqs", new JSONObject().put("OwnerId", 11).put("Title", "胰岛素要冷藏吗？").put("Content", "未开封的放冰箱冷藏。").put("Order", 3));
			select.findViewById(R.id.common_head_layout_iv_left).performClick();
			// The service screen's result is delivered to the doctors list by hand, which triggers
			// its reload.
			shadowOf(doctors).receiveResult(started, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
			row(doctors, R.id.doctors_cure_layout_rv_list, "胰岛素要冷藏吗？");
		} finally {
			bind.put("FreeReadTime", free);
			if (newest != null) store.delete("faqs", newest.getInt("Id"));
		}
	}
}
