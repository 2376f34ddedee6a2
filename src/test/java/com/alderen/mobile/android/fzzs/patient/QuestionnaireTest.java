/*
 * Robolectric tests for the patient's doctor-questionnaire flow, from the home screen through the
 * questionnaire list to the answering screen. Each test makes its own patient in the backend store
 * and logs in, seeds answer rows for questionnaire 90, then drives the screens and checks both the
 * rendered rows and what the store kept. loginOwnPatient must run first, because it sets the store
 * and patientId fields that send reads. openList waits until the list adapter holds the expected
 * row count, and questions and option reach into the answering screen's rows.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alderen.mobile.android.fzzs.patient.customview.QuestionnaireItemView;
import com.alderen.mobile.android.fzzs.patient.fragment.DoctorQuestionnaireFragment;
import com.alderen.mobile.android.fzzs.patient.fragment.VisitPatientFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import backend.Store;

import static backend.Backend.obj;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuestionnaireTest {

	/**
	 * JUnit runs this after every test, including a failed one.
	 */
	@After
	public void settle() throws Exception {
		TestApp.settle();
	}
	/**
	 * Static because JUnit makes a new instance for each test, so only a class-wide counter keeps
	 * phone numbers distinct across tests; each login takes the next value.
	 */
	private static int accounts = 0;
	/**
	 * Both fields stay null and 0 until loginOwnPatient runs, and every later helper that writes
	 * rows depends on them.
	 */
	private Store store;
	private int patientId;

	/** A patient of its own (the backend is shared by the tests), logged in: the home screen. */
	private MainActivity loginOwnPatient() throws Exception {
		store = TestApp.backend().store();
		// Pre-increment, so the first patient gets the suffix 0001 and the second 0002; %04d pads
		// to four digits, and a count past 9999 would make the number longer.
		String phone = String.format("1361500%04d", ++accounts);
		patientId = store.insert("users", obj("Role", "patient", "PhoneNumber", phone, "Password", "123456",
				"DisplayName", "李娜", "Gender", 2, "Coins", 0.0)).getInt("Id");
		Activity login = TestApp.startSeen();
		TestApp.signIn(login, phone, "123456");
		// The sign-in is expected to start MainActivity, and the cast fails if another screen
		// opens.
		return (MainActivity) TestApp.next(login);
	}

	/** The seeded questionnaire 90 (doctor 10) sent to the patient. */
	private JSONObject send(String createTime, boolean read, JSONArray answers) {
		// Whether answers is null decides HasCompleted: null seeds an unfilled questionnaire and
		// an array seeds a completed one with those answers, while IsRead comes from read.
		return store.insert("questionnaireAnswers", obj("QuestionnaireId", 90, "PatientId", patientId, "IsRead", read,
				"HasCompleted", answers != null, "QuestionAnswers", answers, "CreateTime", createTime));
	}

	/** Home, the doctor questionnaire row: the list of questionnaires, loaded. */
	private Activity openList(MainActivity main, int rows) throws Exception {
		View home = null;
		// The last VisitPatientFragment found wins; if none is attached, home stays null and the
		// next findViewById throws.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof VisitPatientFragment) home = f.getView();
		}
		RecyclerView list = (RecyclerView) home.findViewById(R.id.visit_layout_lv_list);
		// A RecyclerView creates child rows only in a layout pass, so layout must run before
		// getChildAt.
		layout(list);
		// Child 5 is the sixth visible row; the next assertion checks that it really is the doctor
		// questionnaire row.
		View row = list.getChildAt(5);
		assertEquals(main.getString(R.string.doctor_questionnaire), text(row, R.id.visit_item_layout_tv_name));
		row.performClick();
		Activity questionnaires = TestApp.next(main);
		ListView lv = (ListView) questionnaires.findViewById(R.id.questionnaire_fragment_layout_lv_list);
		// The list fills asynchronously from the backend, so the test idles until the adapter
		// count matches before laying out the rows.
		TestApp.idleUntil(() -> lv.getAdapter().getCount() == rows);
		layout(lv);
		return questionnaires;
	}

	private static void layout(ViewGroup list) {
		// Exact 480 by 3000 specs make the list tall enough that every row in these tests becomes
		// a child view; a ListView creates children only for its visible area.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 3000);
	}

	private static String text(View parent, int id) {
		// Throws a NullPointerException if the id is absent and a ClassCastException if the view
		// is not a TextView.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The question rows of the answering screen (after its title header). */
	private static List<QuestionnaireItemView> questions(Activity answering) {
		ListView lv = (ListView) answering.findViewById(R.id.activity_questionnaire_list_layout_lv_questions);
		layout(lv);
		List<QuestionnaireItemView> out = new ArrayList<>();
		// The title header is a child too, so only QuestionnaireItemView children are kept, in
		// screen order.
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (lv.getChildAt(i) instanceof QuestionnaireItemView) out.add((QuestionnaireItemView) lv.getChildAt(i));
		}
		return out;
	}

	private static QuestionnaireItemView.NQuestionItemView option(QuestionnaireItemView question, int i) {
		// For a text question, child 0 holds the edit field; for choice questions, child i is the
		// i-th option.
		return (QuestionnaireItemView.NQuestionItemView) question.questionListLayout.getChildAt(i);
	}

	private static int image(ImageView view) {
		// Gives the resource id the drawable was inflated from, so tests compare it against
		// R.drawable constants.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** One kept answer as "questionId [values]". */
	private static String answer(JSONArray answers, int i) throws Exception {
		JSONObject a = answers.getJSONObject(i);
		List<String> values = new ArrayList<>();
		// For example, QuestionId 93 with values 头晕 and 心慌 becomes "93 [头晕, 心慌]" through
		// List.toString.
		for (int j = 0; j < a.getJSONArray("Value").length(); j++) values.add(a.getJSONArray("Value").getString(j));
		return a.getInt("QuestionId") + " " + values;
	}

	@Test
	public void answerANewQuestionnaireFromHome() throws Exception {
		MainActivity main = loginOwnPatient();
		JSONObject sent = send(Store.now(), false, null);
		Activity list = openList(main, 1);
		ListView lv = (ListView) list.findViewById(R.id.questionnaire_fragment_layout_lv_list);
		View row = lv.getChildAt(0);
		assertEquals("《高血压随访问卷》", text(row, R.id.questionnaire_fragment_item_tv_title));
		assertEquals("王建国", text(row, R.id.questionnaire_fragment_item_tv_doctor_name));
		assertEquals(list.getString(R.string.content_not_filled), text(row, R.id.questionnaire_fragment_item_tv_status));
		// An unread, unfilled questionnaire shows the not-filled status and the visible dot.
		assertEquals(View.VISIBLE, row.findViewById(R.id.questionnaire_fragment_item_v_count).getVisibility());

		lv.performItemClick(row, 0, 0);
		Activity answering = TestApp.next(list);
		List<QuestionnaireItemView> questions = questions(answering);
		assertEquals(3, questions.size());
		// text, single choice, multiple choice
		QuestionnaireItemView.NQuestionItemView text = option(questions.get(0), 0);
		text.etContent.requestFocus();
		text.etContent.setText("135/85");
		// Option 1 of the single-choice question, and options 0 and 2 of the multiple-choice one,
		// are picked, which are the values asserted below.
		option(questions.get(1), 1).checkView.performClick();
		option(questions.get(2), 0).checkView.performClick();
		option(questions.get(2), 2).checkView.performClick();
		// The header's right button submits; the screen finishes with RESULT_OK once it is done.
		answering.findViewById(R.id.common_head_layout_tv_right).performClick();
		TestApp.idleUntil(answering::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(answering).getResultCode());

		// The row is read back by the seeded Id, so the check shows that the submission updated
		// that same row.
		JSONObject kept = store.get("questionnaireAnswers", sent.getInt("Id"));
		assertTrue(kept.getBoolean("HasCompleted"));
		JSONArray answers = kept.getJSONArray("QuestionAnswers");
		assertEquals("91 [135/85]", answer(answers, 0));
		assertEquals("92 [偶尔漏服]", answer(answers, 1));
		assertEquals("93 [头晕, 心慌]", answer(answers, 2));

		// back on the list (request 4135): reloaded, completed
		shadowOf(list).receiveResult(answering.getIntent(), shadowOf(answering).getResultCode(), null);
		// getView(0, null, lv) builds a fresh row from the adapter, because the reloaded list is
		// not laid out again.
		TestApp.idleUntil(() -> list.getString(R.string.questionnaire_has_commit)
				.equals(text(lv.getAdapter().getView(0, null, lv), R.id.questionnaire_fragment_item_tv_status)));
	}

	@Test
	public void completedQuestionnaireShowsItsAnswersReadOnly() throws Exception {
		MainActivity main = loginOwnPatient();
		// the multiple-choice answer starts with an option the doctor has since dropped
		send(Store.now(), true, new JSONArray()
				.put(obj("QuestionId", 91, "Value", new JSONArray().put("130/80")))
				.put(obj("QuestionId", 92, "Value", new JSONArray().put("每天按时")))
				.put(obj("QuestionId", 93, "Value", new JSONArray().put("失眠").put("胸闷"))));
		Activity list = openList(main, 1);
		ListView lv = (ListView) list.findViewById(R.id.questionnaire_fragment_layout_lv_list);
		assertEquals(list.getString(R.string.questionnaire_has_commit), text(lv.getChildAt(0), R.id.questionnaire_fragment_item_tv_status));
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		Activity answering = TestApp.next(list);
		// A completed questionnaire hides the submit button, and below its text field is disabled.
		assertEquals(View.GONE, answering.findViewById(R.id.common_head_layout_tv_right).getVisibility());
		List<QuestionnaireItemView> questions = questions(answering);
		assertEquals("130/80", option(questions.get(0), 0).etContent.getText().toString());
		assertFalse(option(questions.get(0), 0).etContent.isEnabled());
		assertEquals(R.drawable.ic_radiobutton_on, image(option(questions.get(1), 0).checkView));
		assertEquals(R.drawable.ic_radiobutton_off, image(option(questions.get(1), 1).checkView));
		// The first kept value matches no option, so option 0 stays off while the matching second
		// value lights option 1.
		assertEquals(R.drawable.ic_rect_checkbox_off, image(option(questions.get(2), 0).checkView));
		assertEquals(R.drawable.ic_rect_checkbox_on, image(option(questions.get(2), 1).checkView));
	}

	@Test
	public void listAndFragmentShowNewThenCompletedThenRead() throws Exception {
		MainActivity main = loginOwnPatient();
		// The three rows are read and unfilled, unread and unfilled (the latest), and completed
		// (the oldest); the expected order puts the completed one second, so the list is not
		// sorted by creation time alone.
		send("2024-03-01T09:00:00", true, null);
		send("2024-03-02T09:00:00", false, null);
		send("2024-02-01T09:00:00", true, new JSONArray().put(obj("QuestionId", 92, "Value", new JSONArray().put("每天按时"))));
		Activity list = openList(main, 3);
		assertEquals("new done read", order((ListView) list.findViewById(R.id.questionnaire_fragment_layout_lv_list)));

		// the fragment form of the same list
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		DoctorQuestionnaireFragment fragment = new DoctorQuestionnaireFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		ListView flv = (ListView) fragment.getView().findViewById(R.id.questionnaire_fragment_layout_lv_list);
		// The fragment loads its rows from the backend the same way, so it needs the same wait and
		// layout before reading its children.
		TestApp.idleUntil(() -> flv.getAdapter().getCount() == 3);
		layout(flv);
		assertEquals("new done read", order(flv));
	}

	/** Each row as new (not filled, dot), read (not filled) or done (submitted). */
	private static String order(ListView lv) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			View row = lv.getChildAt(i);
			boolean done = lv.getContext().getString(R.string.questionnaire_has_commit).equals(text(row, R.id.questionnaire_fragment_item_tv_status));
			boolean dot = row.findViewById(R.id.questionnaire_fragment_item_v_count).getVisibility() == View.VISIBLE;
			// Done takes precedence over the dot: a submitted row is "done" whatever its dot, an
			// unsubmitted row with the dot is "new", and anything else is "read".
			out.add(done ? "done" : dot ? "new" : "read");
		}
		return String.join(" ", out);
	}
}
