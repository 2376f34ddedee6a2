/*
 * Robolectric tests seed the shared backend store with one patient's consultations with a doctor,
 * then open a consultation and switch to its history tab. They check that the tab shows 20 rows,
 * that a pull-up loads more, and that tapping a row opens a read-only conversation screen. A
 * second test starts the history screen directly, with patient and doctor ids in its intent, and
 * waits for a seeded consultation to appear. Both rely on ConsultTest's helpers (consultation,
 * open, follow, findText) and on TestApp for login and for waiting on asynchronous loads.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.alderen.mobile.android.fzzs.patient.adapter.VisitConversationHistoryListAdapter;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.Backend;
import backend.Store;

import static com.alderen.mobile.android.fzzs.patient.ConsultTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Consultation history: the history tab of a consultation and the three-tab history screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ConsultHistoryTest {

	@After
	public void settle() throws Exception {
		TestApp.settle();
	}

	/** Pulls up at the end of the list, as a finger does to load the next page. */
	static void pullUp(View swipe) {
		// All three events share the down time t, so the view reads them as one gesture. The
		// finger moves from y=600 to y=100 at x=100, an upward drag of 500 pixels spread over 100
		// ms.
		long t = SystemClock.uptimeMillis();
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 600, 0));
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 100, 0));
	}

	/** Scrolls the history list to the consultation with that problem. */
	private static void scrollTo(RecyclerView history, String problem) {
		VisitConversationHistoryListAdapter adapter = (VisitConversationHistoryListAdapter) history.getAdapter();
		// Every item is checked, and each match scrolls again, so with duplicate problem texts the
		// last match decides the position.
		for (int i = 0; i < adapter.getItemCount(); i++) {
			if (problem.equals(adapter.getItem(i).getProblemDescription())) history.scrollToPosition(i);
		}
	}

	@Test
	public void theHistoryTabPagesThroughOlderConsultations() throws Exception {
		Store store = TestApp.backend().store();
		String advice = "请按时服药，两周后复查血压和血脂";
		// Creates 21 older consultations, one per day back from now: i=1 is one day old and i=21
		// is 21 days old.
		for (int i = 1; i <= 21; i++) {
			String time = Store.iso(System.currentTimeMillis() - i * 86400000L);
			// finished, read; the newest one unpaid, with four answers of the doctor
			JSONObject c = store.insert("consultings", Backend.obj("OwnerId", 20, "CreatorId", 20, "DoctorId", 11, "CType", 1,
					"ServiceType", 1, "ProblemDescription", "旧问题" + i, "Attachment", new JSONArray(), "ConsultingStatus", 4,
					"PaymentStatus", i == 1 ? 1 : 2, "PatientReadId", Integer.MAX_VALUE, "DoctorReadId", Integer.MAX_VALUE,
					"CreateTime", time, "UpdateTime", time));
			// The i == 1 term limits the replies to the newest older consultation; its fourth
			// reply carries the advice text looked for later.
			for (int k = 1; i == 1 && k <= 4; k++) {
				store.insert("replies", Backend.obj("ConsultingId", c.getInt("Id"), "CreatorId", 11, "OwnerId", 20,
						"Description", k == 4 ? advice : "第" + k + "次回复", "Attachment", new JSONArray(), "CreateTime", time));
			}
		}
		String problem = "复诊咨询 " + System.nanoTime();
		// The nanoTime suffix makes the problem text unique, so open() finds this row even if the
		// shared store holds rows from other tests.
		ConsultTest.consultation(problem, 2);
		int total = 0;
		// Counts every consultation of owner 20 with doctor 11 and CType 1, including any already
		// in the store, so the expected count does not assume only the 22 inserted here.
		for (JSONObject c : store.find("consultings", "OwnerId", 20)) {
			if (c.getInt("DoctorId") == 11 && c.getInt("CType") == 1) total++;
		}

		ConversationMainActivity screen = ConsultTest.open(problem);
		((SmartTabLayout) screen.findViewById(R.id.consult_main_layout_viewpager_tab)).getTabAt(2).performClick();
		TestApp.idleUntil(() -> screen.findViewById(R.id.common_conversation_list_layout_lv_list) != null);
		RecyclerView history = screen.findViewById(R.id.common_conversation_list_layout_lv_list);
		// Exactly 20 rows arrive before any pull-up, even though at least 22 consultations match.
		TestApp.idleUntil(() -> history.getAdapter().getItemCount() == 20);
		// a finished consultation shows the doctor's whole answer
		scrollTo(history, "旧问题1");
		TestApp.idleUntil(() -> findText(history, advice) != null);

		history.scrollToPosition(19);
		// The pull-up only counts once the list is really at its end, so this waits until it
		// cannot scroll further down.
		TestApp.idleUntil(() -> !history.canScrollVertically(1));
		pullUp(screen.findViewById(R.id.common_conversation_list_layout_swipe_refresh));
		// Caps the expected count at two pages of 20: a total of 22 expects 22 rows, and a total
		// of 45 expects 40.
		final int all = Math.min(total, 40);
		TestApp.idleUntil(() -> history.getAdapter().getItemCount() == all);

		scrollTo(history, "旧问题1");
		TestApp.idleUntil(() -> findText(history, advice) != null);
		View row = findText(history, advice);
		while (row.getParent() != history) row = (View) row.getParent();
		row.performClick();
		Activity older = ConsultTest.follow(screen).get();
		assertEquals(DoctorConversationContentListActivity.class, older.getClass());
		TestApp.idleUntil(() -> findText(older.findViewById(R.id.doctor_conversation_content_list_layout_list), advice) != null);
		assertNotNull(findText(older.findViewById(R.id.doctor_conversation_content_list_layout_list), "旧问题1"));
		// For this finished consultation (ConsultingStatus 4), the reply panel is hidden.
		assertEquals(View.GONE, older.findViewById(R.id.doctor_conversation_content_list_layout_ll_reply_panel).getVisibility());
	}

	@Test
	public void theThreeTabHistoryHandsThePatientAndDoctorToItsTabs() throws Exception {
		String problem = "手脚发麻 " + System.nanoTime();
		ConsultTest.consultation(problem, 2);
		TestApp.login();
		// Both ids go in as strings, while visit_item_type goes in as an int.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VisitConversationHistoryListActivity.class)
				.putExtra("extra_patient_id", "20").putExtra("extra_doctor_id", "11").putExtra("visit_item_type", 1);
		Activity screen = Robolectric.buildActivity(VisitConversationHistoryListActivity.class, intent).setup().get();
		RecyclerView list = screen.findViewById(R.id.common_conversation_list_layout_lv_list);
		TestApp.idleUntil(() -> findText(list, problem) != null);
	}
}
