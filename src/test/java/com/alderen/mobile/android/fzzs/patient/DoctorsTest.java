/*
 * Robolectric tests of how the logged-in patient 20 finds, binds and views doctors against a test
 * backend that all tests share. Each test drives real activities by clicking their views, picks up
 * each newly started screen with TestApp.next, and waits on asynchronous loads with
 * TestApp.idleUntil. Tests that create a bind between patient 20 and doctor 12 first drop any
 * existing one with unbind, because an earlier test may already have made it. The texts helper
 * forces a layout before reading rows, so every list read goes through it, and openMyDoctors
 * chains home, a question and commit to reach the doctor picker.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alderen.mobile.android.base.lib.view.CusTextItem;
import com.alderen.mobile.android.fzzs.patient.adapter.SelectDoctorAdapter;
import com.alderen.mobile.android.fzzs.patient.customview.WatchItemView;
import com.alderen.mobile.android.fzzs.patient.entity.DoctorEntity;
import com.alderen.mobile.android.fzzs.patient.fragment.VisitPatientFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DoctorsTest {

	@After
	public void settle() throws Exception {
		// Runs after each test, so the next test starts from the state TestApp.settle leaves
		// behind.
		TestApp.settle();
	}

	/** Lays the list out and returns the text of one view of each row. */
	private static List<String> texts(RecyclerView list, int textId) {
		// A RecyclerView only creates row views once it is measured and laid out, so the list is
		// given an exact 480 by 2000 size; without this getChildCount can stay at zero.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		List<String> out = new ArrayList<>();
		// Only rows that fit in the 2000-pixel height become children, so a longer list is cut off
		// here; the result follows child order, top to bottom.
		for (int i = 0; i < list.getChildCount(); i++) {
			out.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
		}
		return out;
	}

	/** The backend is shared by the tests: drops a bind that another test made. */
	private static void unbind(int patientId, int doctorId) {
		// bind returns null when patient and doctor aren't bound, and that case is left alone;
		// otherwise the bind's Id is used to delete it from the "binds" table.
		JSONObject bind = TestApp.backend().store().bind(patientId, doctorId);
		if (bind != null) {
			TestApp.backend().store().delete("binds", bind.optInt("Id"));
		}
	}

	private static View home(MainActivity main) {
		// Looks among MainActivity's attached fragments for the home tab and returns its view; the
		// AssertionError below fires if that tab isn't attached yet.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof VisitPatientFragment) {
				return f.getView();
			}
		}
		throw new AssertionError("no home tab");
	}

	/** Home, "my consultations", a question, commit: the doctor picker ("my doctors"). */
	private static Activity openMyDoctors(MainActivity main) throws Exception {
		RecyclerView rows = (RecyclerView) home(main).findViewById(R.id.visit_layout_lv_list);
		// Called only to lay the list out so that getChildAt(0) exists; the returned texts are
		// ignored.
		texts(rows, R.id.visit_item_layout_tv_name);
		rows.getChildAt(0).performClick();
		Activity consult = TestApp.next(main);
		((EditText) consult.findViewById(R.id.post_conversation_for_visit_layout_et_comment)).setText("复查结果怎么看");
		// Committing a non-empty question leads to the doctor picker, which the next TestApp.next
		// returns.
		consult.findViewById(R.id.post_conversation_for_visit_new_layout_tv_commit).performClick();
		return TestApp.next(consult);
	}

	@Test
	public void searchByPartOfNameAndBindToSelf() throws Exception {
		// Removing the bind up front makes the later assertNotNull prove that this test's binding
		// step created it.
		unbind(20, 12);
		MainActivity main = TestApp.login();
		// The right icon of the home head opens the doctor search.
		home(main).findViewById(R.id.common_head_layout_iv_right).performClick();
		Activity search = TestApp.next(main);
		EditText name = (EditText) search.findViewById(R.id.add_doctor_layout_search_name_et);
		View none = search.findViewById(R.id.search_doctor_layout_tv_no_data);
		// a hospital's word is no doctor's name
		name.setText("医院");
		// The search result arrives asynchronously, so the test waits for the no-data view rather
		// than checking it at once.
		search.findViewById(R.id.add_doctor_layout_search_im).performClick();
		TestApp.idleUntil(() -> none.getVisibility() == View.VISIBLE);
		// A single character is enough to match part of a name.
		name.setText("陈");
		search.findViewById(R.id.add_doctor_layout_search_im).performClick();
		RecyclerView found = (RecyclerView) search.findViewById(R.id.recyclerView);
		TestApp.idleUntil(() -> found.getAdapter().getItemCount() > 0);
		// Exactly one doctor matches the partial name.
		assertEquals(List.of("陈明"), texts(found, R.id.add_doctor_layout_name));

		found.getChildAt(0).performClick();
		Activity binding = TestApp.next(search);
		RecyclerView members = (RecyclerView) binding.findViewById(R.id.recyclerView);
		TestApp.idleUntil(() -> members.getAdapter().getItemCount() > 0);
		// the account first, then its members (other tests add members to the shared backend)
		assertEquals(List.of("张伟", "刘桂兰"), texts(members, R.id.binding_family_layout_name).subList(0, 2));

		// Tapping the first row, the account itself, binds the doctor and moves on to posting a
		// consultation.
		members.getChildAt(0).performClick();
		// The start happens asynchronously; peek waits for it without consuming it, then
		// getNextStartedActivity takes it.
		TestApp.idleUntil(() -> shadowOf(binding).peekNextStartedActivity() != null);
		Intent post = shadowOf(binding).getNextStartedActivity();
		assertEquals(PostConversationNewActivity.class.getName(), post.getComponent().getClassName());
		assertEquals("12", post.getStringExtra("extra_doctor_id"));
		assertEquals("20", post.getStringExtra("extra_patient_id"));
		assertNotNull(TestApp.backend().store().bind(20, 12));

		// After binding, the picker lists the newly bound doctor ahead of the two doctors that
		// were already bound.
		RecyclerView mine = (RecyclerView) openMyDoctors(main).findViewById(R.id.select_doctor_layout_layout_list);
		TestApp.idleUntil(() -> mine.getAdapter().getItemCount() > 0);
		assertEquals(List.of("陈明", "李秀英", "王建国"), texts(mine, R.id.select_doctor_list_item_layout_tv_doctor_name));
	}

	@Test
	public void doctorCardAndItsWeeklyClinic() throws Exception {
		// Called for the logged-in session only; the returned main activity isn't used.
		TestApp.login();
		// as the circle's portrait tap starts it
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DoctorInforActivity.class).putExtra("extra_current_position", "10");
		// The card is built directly with the extra the circle passes; it loads the doctor whose
		// name, hospital and department are checked below.
		Activity card = Robolectric.buildActivity(DoctorInforActivity.class, intent).setup().get();
		TextView name = (TextView) card.findViewById(R.id.doctor_infor_layout_tv_nickname);
		// The name stays empty until the backend answer arrives, so waiting on it shows the card
		// has loaded.
		TestApp.idleUntil(() -> name.getText().length() > 0);
		assertEquals("王建国", name.getText().toString());
		assertEquals("市第一人民医院", ((CusTextItem) card.findViewById(R.id.doctor_infor_layout_ct_hospital)).getContent());
		assertEquals("心内科", ((CusTextItem) card.findViewById(R.id.doctor_infor_layout_ct_department)).getContent());

		card.findViewById(R.id.doctor_infor_layout_ct_calendar_arragement).performClick();
		// The schedule row opens a week view that has one day view per weekday, from Sunday to
		// Saturday.
		Activity watch = TestApp.next(card);
		int[] days = {R.id.watch_item_layout_wiv_sunday, R.id.watch_item_layout_wiv_monday, R.id.watch_item_layout_wiv_tuesday,
				R.id.watch_item_layout_wiv_wednesday, R.id.watch_item_layout_wiv_thursday, R.id.watch_item_layout_wiv_friday,
				R.id.watch_item_layout_wiv_saturday};
		// Monday holds seeded data, so waiting until its entity is set shows the week has loaded.
		TestApp.idleUntil(() -> ((WatchItemView) watch.findViewById(days[1])).getWatchEntity() != null);
		// seeded: Monday morning, Wednesday all day, Friday afternoon
		String[] shown = new String[7];
		// For each day, joins the names of its visible buttons: a day showing only the morning
		// button gives "am", and a day showing none gives "".
		for (int d = 0; d < 7; d++) {
			View day = watch.findViewById(days[d]);
			shown[d] = (day.findViewById(R.id.watch_item_layout_btn_am).getVisibility() == View.VISIBLE ? "am" : "")
					+ (day.findViewById(R.id.watch_item_layout_btn_pm).getVisibility() == View.VISIBLE ? "pm" : "")
					+ (day.findViewById(R.id.watch_item_layout_btn_all_day).getVisibility() == View.VISIBLE ? "all" : "");
		}
		// Indices 0 to 6 run from Sunday to Saturday, so Monday is "am", Wednesday "all" and
		// Friday "pm".
		assertArrayEquals(new String[] {"", "am", "", "all", "", "pm", ""}, shown);
	}

	@Test
	public void scannedDoctorQrTextLeadsToThatDoctor() throws Exception {
		unbind(20, 12);
		Activity mine = openMyDoctors(TestApp.login());
		mine.findViewById(R.id.common_head_layout_iv_right).performClick();
		// The head icon opens a popup window, not an activity, so it is fetched as the
		// application's latest popup.
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(R.id.add_doctor_pop_layout_sweep_rl).performClick();
		Activity scan = TestApp.next(mine);
		// the scanner delivers the text of 陈明's QR code
		((EditText) scan.findViewById(R.id.activity_find_account_layout_et_result)).setText("api/Account/Doctor?id=12");
		scan.findViewById(R.id.activity_find_account_layout_btn_ok).performClick();
		// OK starts an intermediate screen, which in turn starts the search, hence two next calls.
		Activity search = TestApp.next(TestApp.next(scan));
		RecyclerView found = (RecyclerView) search.findViewById(R.id.recyclerView);
		assertEquals(List.of("陈明"), texts(found, R.id.add_doctor_layout_name));

		found.getChildAt(0).performClick();
		// The bind is written asynchronously after the tap, so the test waits until the backend
		// holds it.
		TestApp.idleUntil(() -> TestApp.backend().store().bind(20, 12) != null);
	}

	@Test
	public void longPressInMyDoctorsShowsTheDoctorDetail() throws Exception {
		Activity mine = openMyDoctors(TestApp.login());
		RecyclerView list = (RecyclerView) mine.findViewById(R.id.select_doctor_layout_layout_list);
		TestApp.idleUntil(() -> list.getAdapter().getItemCount() > 0);
		// The row is found by name because the list's order depends on binds made by other tests;
		// texts also lays the list out first.
		list.getChildAt(texts(list, R.id.select_doctor_list_item_layout_tv_doctor_name).indexOf("王建国")).performLongClick();
		Activity detail = TestApp.next(mine);
		TextView name = (TextView) detail.findViewById(R.id.consult_doctor_detail_layout_tv_name);
		TestApp.idleUntil(() -> name.getText().length() > 0);
		assertEquals("王建国", name.getText().toString());
		assertEquals("普通会员", ((TextView) detail.findViewById(R.id.consult_doctor_detail_layout_tv_level_text)).getText().toString());
		assertEquals("自己", ((TextView) detail.findViewById(R.id.consult_doctor_detail_layout_tv_belong)).getText().toString());
		// The detail shows the same Wednesday full-day clinic that the week view shows.
		assertEquals("全天", ((TextView) detail.findViewById(R.id.consult_doctor_detail_item_layout_tv_wed_time)).getText().toString());

		detail.findViewById(R.id.consult_detail_btn_post_consult_check).performClick();
		// The action button opens a dialog, and its first item starts the post screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_layout_tv_first_item).performClick();
		Intent post = shadowOf(detail).getNextStartedActivity();
		assertEquals(PostConsultAndCheckActivity.class.getName(), post.getComponent().getClassName());
		assertEquals(16408, post.getIntExtra("extra_intent_action", 0));
		// The doctor entity handed over carries id 10, the doctor whose detail was open.
		assertEquals("10", ((DoctorEntity) post.getSerializableExtra("extra_action_doctor_entity")).getId());
	}

	@Test
	public void clearEmptiesMyDoctorsList() {
		// A mutable copy is passed, since List.of gives an immutable list.
		List<DoctorEntity> doctors = new ArrayList<>(List.of(new DoctorEntity()));
		SelectDoctorAdapter adapter = new SelectDoctorAdapter(RuntimeEnvironment.getApplication(), doctors);
		adapter.clear();
		// After clear the adapter reports no items.
		assertEquals(0, adapter.getItemCount());
	}
}
