/*
 * Robolectric tests of the main screen: home rows showing the latest items with unread badges, the
 * tab counts, switching tabs, where each row and the search lead, and handling of pushes.
 * loginOwnPatient gives each test a fresh patient with its own phone number, doctor and data, so
 * counts aren't disturbed by other tests writing to the shared backend. It also sets the fields
 * that consulting and doctorReply read, so those helpers are called only after it. The row and
 * badge helpers return null for rows that aren't bound, so idleUntil conditions can poll them
 * while the list is still loading. The push tests send the broadcast a notification produces and
 * then run PushProcessService from the intent that started it.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alderen.mobile.android.fzzs.patient.fragment.DoctorCircleFragment;
import com.alderen.mobile.android.fzzs.patient.fragment.PersonFragment;
import com.alderen.mobile.android.fzzs.patient.service.PushProcessService;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.json.JSONArray;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Store;
import cn.jpush.android.api.JPushInterface;

import static backend.Backend.obj;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@After
	public void settle() throws Exception {
		TestApp.settle();
	}
	/**
	 * Static, so each call in the same JVM gets a new number: the first gives "13605550001", the
	 * second "13605550002".
	 */
	private static int accounts = 0;
	private Store store;
	/**
	 * Set by loginOwnPatient; consulting and doctorReply read them, and consultingId is the
	 * patient's own type-1 consultation that later replies go to.
	 */
	private int patientId, doctorId, consultingId;

	/**
	 * A patient of its own (the backend is shared by all tests): one doctor with one FAQ and one
	 * circle post, and one unread doctor reply each on a consultation, a check result and a family
	 * member's consultation, and an unread questionnaire. Logs it in and returns the home screen.
	 */
	private MainActivity loginOwnPatient() throws Exception {
		store = TestApp.backend().store();
		String phone = String.format("1360555%04d", ++accounts);
		doctorId = store.insert("users", obj("Role", "doctor", "DisplayName", "赵医生", "Title", 4, "TitleGrade", 0,
				"HospitalId", 1, "DepartmentId", 3)).getInt("Id");
		patientId = store.insert("users", obj("Role", "patient", "PhoneNumber", phone, "Password", "123456",
				"DisplayName", "孙丽", "Gender", 2, "Coins", 0.0)).getInt("Id");
		int memberId = store.insert("users", obj("Role", "patient", "AgentId", patientId, "AgentRelation", "父亲",
				"DisplayName", "孙建平", "Gender", 1, "Coins", 0.0)).getInt("Id");
		// The bind's free reading starts now, so the doctor's FAQ and post are open to the
		// patient.
		store.insert("binds", obj("PatientId", patientId, "DoctorId", doctorId, "FreeReadTime", Store.now()));
		store.insert("faqs", obj("OwnerId", doctorId, "Title", "饭后多久可以运动？", "Content", "饭后一小时。", "Order", 1));
		store.insert("shows", obj("OwnerId", doctorId, "Title", "", "Content", "下周一停诊一天。", "Files", new JSONArray()));
		// An unread, incomplete questionnaire supplies one of the home counts.
		store.insert("questionnaireAnswers", obj("QuestionnaireId", 90, "PatientId", patientId, "IsRead", false, "HasCompleted", false));
		consultingId = consulting(patientId, 1, "按时服药，一周后复查。");
		consulting(patientId, 2, "化验单各项正常。");
		consulting(memberId, 1, "老人家血压平稳。");
		// Signs in through the login screen; the screen it opens next is the main activity.
		Activity login = TestApp.startSeen();
		TestApp.signIn(login, phone, "123456");
		return (MainActivity) TestApp.next(login);
	}

	private int consulting(int ownerId, int cType, String reply) throws Exception {
		// Each consultation is stored as submitted with status 2 and gets one doctor reply, so
		// each of the three starts with one unread reply.
		int id = store.insert("consultings", obj("OwnerId", ownerId, "CreatorId", ownerId, "DoctorId", doctorId, "CType", cType,
				"ServiceType", 2, "ProblemDescription", "请医生看看", "Attachment", new JSONArray(), "ConsultingStatus", 2,
				"PaymentStatus", 2, "Submitted", true, "PatientReadId", 0, "DoctorReadId", 0, "UpdateTime", Store.now())).getInt("Id");
		doctorReply(id, reply);
		return id;
	}

	private void doctorReply(int consulting, String text) {
		// The reply's owner is always the logged-in patient, even on the family member's
		// consultation.
		store.insert("replies", obj("ConsultingId", consulting, "CreatorId", doctorId, "OwnerId", patientId,
				"Description", text, "Attachment", new JSONArray()));
	}

	@Test
	public void homeShowsTheLatestItemsAndTheUnreadCounts() throws Exception {
		MainActivity main = loginOwnPatient();
		RecyclerView list = (RecyclerView) main.findViewById(R.id.visit_layout_lv_list);
		// The rows load separately, so the wait covers both the first row's badge and the second
		// row's content.
		TestApp.idleUntil(() -> "1".equals(badge(row(list, 0))) && "化验单各项正常。".equals(content(row(list, 1))));
		assertEquals("按时服药，一周后复查。", content(row(list, 0)));
		assertEquals("1", badge(row(list, 1)));
		assertEquals("老人家血压平稳。", content(row(list, 2)));
		assertEquals("1", badge(row(list, 2)));
		assertEquals("饭后多久可以运动？", content(row(list, 3)));
		// The FAQ row shows a remind marker instead of a number.
		assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.visit_item_layout_v_remind).getVisibility());
		// home: FAQ, questionnaire, consultation, check result, family; circle: the doctor's post
		assertEquals("5", tabCount(main, 0));
		assertEquals("1", tabCount(main, 1));
		assertTrue(main.isCircleHasNew());
	}

	@Test
	public void tabsSwitchToTheCircleAndToMe() throws Exception {
		MainActivity main = loginOwnPatient();
		SmartTabLayout tabs = (SmartTabLayout) main.findViewById(R.id.activity_main_layout_tabs);
		tabs.getTabAt(1).performClick();
		assertEquals(1, main.getCurrentTab());
		// Tab 1 is the circle, shown by DoctorCircleFragment.
		View circle = fragment(main, DoctorCircleFragment.class).getView();
		// the circle's count reaches its header, and its feed holds the bound doctor's post
		TestApp.idleUntil(() -> findText(circle, "1" + main.getString(R.string.serveral_message)));
		RecyclerView feed = (RecyclerView) circle.findViewById(R.id.doctor_circle_layout_rv_list);
		// Scrolling to position 1 makes the list bind the post's row before its text is searched.
		feed.scrollToPosition(1);
		TestApp.idleUntil(() -> findText(circle, "下周一停诊一天。"));
		tabs.getTabAt(2).performClick();
		assertEquals(2, main.getCurrentTab());
		View me = fragment(main, PersonFragment.class).getView();
		TestApp.idleUntil(() -> findText(me, "孙丽"));
	}

	@Test
	public void rowsAndSearchOpenTheirScreens() throws Exception {
		MainActivity main = loginOwnPatient();
		RecyclerView list = (RecyclerView) main.findViewById(R.id.visit_layout_lv_list);
		// Expected screens for home rows 0 to 4, in order.
		Class<?>[] screens = {PostConversationNewActivity.class, PostConversationNewActivity.class,
				FamilyMemberListActivity.class, CommonProblemDoctorsActivity.class, PatientRemindActivity.class};
		for (int i = 0; i < screens.length; i++) {
			int position = i;
			// Each row is scrolled into view because holders exist only for bound rows.
			list.scrollToPosition(position);
			TestApp.idleUntil(() -> row(list, position) != null);
			row(list, position).performClick();
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			if (i < 2) {
				// The first two rows both open the consultation screen and are told apart by their
				// type, 1 and 2.
				assertEquals(i + 1, started.getIntExtra("visit_item_type", 0));
			}
		}
		main.findViewById(R.id.common_head_layout_iv_right).performClick();
		Intent search = shadowOf(main).getNextStartedActivity();
		assertEquals(SearchDoctorActivity.class.getName(), search.getComponent().getClassName());
		assertTrue(search.getBooleanExtra("goBinding", false));
	}

	@Test
	public void aChatPushOrComingBackShowsTheNewReplyAndCount() throws Exception {
		MainActivity main = loginOwnPatient();
		RecyclerView list = (RecyclerView) main.findViewById(R.id.visit_layout_lv_list);
		// Waiting for the first state lets each later count be checked as one higher: the badge
		// goes from 1 to 2 and the tab count from 5 to 6.
		TestApp.idleUntil(() -> "1".equals(badge(row(list, 0))) && "5".equals(tabCount(main, 0)));
		doctorReply(consultingId, "记得带上血压记录。");
		// A chat push on arrival makes the home screen reload the new reply and counts.
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{\"Model\":\"IM\"}");
		TestApp.idleUntil(() -> "2".equals(badge(row(list, 0))) && "6".equals(tabCount(main, 0))
				&& "记得带上血压记录。".equals(content(row(list, 0))));
		assertEquals(PushProcessService.class.getName(), startedService().getComponent().getClassName());
		// the main screen comes back from another screen: the row shows the reply that came meanwhile
		doctorReply(consultingId, "下周三来复查。");
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnPause(main);
		// Pausing and resuming the activity stands in for coming back from another screen; the
		// resume reload brings the badge to 3.
		instrumentation.callActivityOnResume(main);
		TestApp.idleUntil(() -> "3".equals(badge(row(list, 0))) && "下周三来复查。".equals(content(row(list, 0))));
	}

	@Test
	public void tappedConsultingPushOpensTheConsultation() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"Model\":\"Consulting\",\"Id\":\"100\",\"PId\":\"20\",\"UserId\":\"10\",\"CType\":\"1\"}");
		// Robolectric only records the service start, so the service is built from the recorded
		// intent and its command run with startId 1.
		Robolectric.buildService(PushProcessService.class, startedService()).create().startCommand(0, 1);
		// The service starts the activity through the application, so the intent is read from the
		// application's shadow.
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(ConversationMainActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("20", opened.getStringExtra("extra_patient_id"));
		assertEquals("10", opened.getStringExtra("extra_doctor_id"));
		assertEquals(1, opened.getIntExtra("visit_item_type", 0));
		// any other tapped push opens the program at its start
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"Model\":\"Show\"}");
		// A second run with startId 2 handles the "Show" push.
		Robolectric.buildService(PushProcessService.class, startedService()).create().startCommand(0, 2);
		assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** The broadcast JPush sends to the app when a notification arrives or is tapped. */
	private static void push(String action, String extras) throws Exception {
		Intent intent = new Intent(action);
		// The category is the app's package name, which the app's receiver is matched on.
		intent.addCategory("com.alderen.mobile.android.fzzs.patient");
		intent.putExtra(JPushInterface.EXTRA_EXTRA, extras);
		intent.putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 7);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Returns once the broadcast has led to a recorded service start.
		TestApp.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
	}

	private static Intent startedService() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	private static View row(RecyclerView list, int position) {
		// findViewHolderForAdapterPosition gives null for an unbound position, and that null is
		// passed on.
		RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
		return holder == null ? null : holder.itemView;
	}

	private static String content(View row) {
		return row == null ? null : ((TextView) row.findViewById(R.id.visit_item_layout_tv_content)).getText().toString();
	}

	private static String badge(View row) {
		View badge = row == null ? null : row.findViewById(R.id.visit_item_layout_bv_remind);
		// Gives null when the row or its badge is missing or the badge isn't visible, otherwise
		// the badge's number as text.
		return badge == null || badge.getVisibility() != View.VISIBLE ? null : ((TextView) badge).getText().toString();
	}

	private static String tabCount(MainActivity main, int tab) {
		SmartTabLayout tabs = (SmartTabLayout) main.findViewById(R.id.activity_main_layout_tabs);
		TextView count = (TextView) tabs.getTabAt(tab).findViewById(R.id.main_tab_item_layout_tv_count);
		// Gives null when the tab's count is hidden, so a hidden count is never compared as a
		// value.
		return count.getVisibility() == View.VISIBLE ? count.getText().toString() : null;
	}

	private static Fragment fragment(MainActivity main, Class<? extends Fragment> type) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return f;
			}
		}
		throw new AssertionError(type.getSimpleName() + " is not shown");
	}

	private static boolean findText(View view, String text) {
		// A TextView that contains the text counts only if it is actually shown, meaning it and
		// all its ancestors are visible and attached.
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
			return view.isShown();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (findText(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
