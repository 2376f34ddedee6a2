/*
 * Robolectric tests of family members under account 20 and of their consultations, against the
 * shared test backend. The first test inserts a member with a birthday, adds two members through
 * the form (one with an album portrait that goes through the crop screen), edits one, and then
 * checks the list, the backend store and the system Realm. The second inserts consultations
 * straight into the store and checks the family consultations screen: the latest question per
 * member, the separate group for check results, and where a row leads. The form helpers chain as
 * addMember, chooseSex and click, then save, then returnTo. returnTo hands each finished screen's
 * result back to its caller by hand, so the caller can react to it.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alderen.mobile.android.fzzs.patient.adapter.FamilyManageAdapter;
import com.alderen.mobile.android.fzzs.patient.adapter.FamilyMemberListAdapter;
import com.alderen.mobile.android.fzzs.patient.adapter.VisitAdapter;
import com.alderen.mobile.android.fzzs.patient.entity.FamilyMemberEntity;
import com.alderen.mobile.android.fzzs.patient.entity.MemberEntity;
import com.alderen.mobile.android.lib.album.AlbumActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import backend.Store;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FamilyTest {

	@After
	public void settle() throws Exception {
		TestApp.settle();
	}

	@Test
	public void addTwoMembersEditOneAndSeeBothInTheList() throws Exception {
		// 周梅 turns 40 tomorrow: her form shows 39
		Calendar birthday = Calendar.getInstance();
		// Tomorrow's date forty years back means her fortieth birthday is one day away, so her
		// completed age is still 39.
		birthday.add(Calendar.DAY_OF_MONTH, 1);
		birthday.add(Calendar.YEAR, -40);
		// AgentId 20 files her under the logged-in account, the same way members are linked to an
		// account in HomeTest.
		TestApp.backend().store().insert("users", new JSONObject().put("Role", "patient").put("AgentId", 20).put("DisplayName", "周梅")
				.put("Gender", 2).put("Birthday", Store.iso(birthday.getTimeInMillis())));
		MainActivity main = TestApp.login();
		ListView rows = (ListView) main.findViewById(R.id.person_layout_lv_list);
		// Clicking item 1 of the "me" list opens member management.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		Activity manage = TestApp.next(main);
		RecyclerView list = (RecyclerView) manage.findViewById(R.id.family_member_list_layout_list);
		// The list loads asynchronously; position returns -1 until the member appears.
		TestApp.idleUntil(() -> position(list, "周梅") >= 0);
		list.findViewHolderForAdapterPosition(position(list, "周梅")).itemView.performClick();
		// The edit form shows her age worked out from the stored birthday, not a stored age.
		assertEquals("39", text(TestApp.next(manage), R.id.add_family_members_layout_et_age));

		// One member is added as a woman of 30 with a portrait, the other as a boy of 8 without
		// one.
		addMember(manage, "王芳", "30", false, picture());
		TestApp.idleUntil(() -> position(list, "王芳") >= 0);
		addMember(manage, "李强", "8", true, null);
		TestApp.idleUntil(() -> position(list, "李强") >= 0);

		// 修改: 李强 (a boy of 8) becomes a girl of 9
		list.findViewHolderForAdapterPosition(position(list, "李强")).itemView.performClick();
		Activity edit = TestApp.next(manage);
		assertEquals("8", text(edit, R.id.add_family_members_layout_et_age));
		((EditText) edit.findViewById(R.id.add_family_members_layout_et_age)).setText("9");
		chooseSex(edit, R.id.select_sex_dialog_layout_rb_woman_item);
		// The new sex and age only reach the list through save, which waits for the form to finish
		// and returns its result.
		save(manage, edit);

		// The list reloads after the edit, so the wait covers both names being present and the
		// member's sex having changed to 2.
		TestApp.idleUntil(() -> position(list, "王芳") >= 0 && position(list, "李强") >= 0
				&& ((MemberEntity) adapter(list).getItem(position(list, "李强"))).getSex() == 2);
		MemberEntity edited = (MemberEntity) adapter(list).getItem(position(list, "李强"));
		assertEquals(9, edited.getAge());
		MemberEntity wang = (MemberEntity) adapter(list).getItem(position(list, "王芳"));
		// The uploaded portrait is referred to by a backend path that starts with "Public/".
		assertTrue(wang.getPortraitUrl().startsWith("Public/"));

		// the backend keeps both under the account, the app keeps them in the system Realm
		Store store = TestApp.backend().store();
		JSONObject li = store.user(edited.getId());
		assertEquals(20, li.getInt("AgentId"));
		assertEquals(2, li.getInt("Gender"));
		// Age 9 is saved as a birthday in the current year minus 9; only the year, the first four
		// characters of the ISO date, is compared.
		assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 9, Integer.parseInt(li.getString("Birthday").substring(0, 4)));
		// The portrait's path resolves to a file held by the backend.
		assertNotNull(store.file(wang.getPortraitUrl()));
		Realm realm = FZZSPApplication.getInstance().getSystemRealm();
		assertEquals(2, realm.where(FamilyMemberEntity.class).equalTo("id", edited.getId()).findFirst().getSex());
		// The Realm instance obtained for the query is closed again.
		realm.close();
	}

	@Test
	public void familyConsultationsShowEachMemberWithTheLatestConsultation() throws Exception {
		// a new member 赵敏 asked twice; the seeded member 刘桂兰 (21) sent a check result last
		Store store = TestApp.backend().store();
		JSONObject zhao = store.insert("users", new JSONObject().put("Role", "patient").put("AgentId", 20).put("DisplayName", "赵敏").put("Gender", 2));
		// The member's two questions are 3 days and 0 days old, so the newer one, "复查血糖偏高", is
		// what the row should show.
		consulting(store, zhao.getInt("Id"), 1, "咳嗽两周了", 3);
		// Member 21's consultation is of type 2 and 1 day old, and it gets a ConsultingTypeId on
		// the returned object.
		consulting(store, 21, 2, "", 1).put("ConsultingTypeId", 60);
		consulting(store, zhao.getInt("Id"), 1, "复查血糖偏高", 0);

		MainActivity main = TestApp.login();
		RecyclerView home = (RecyclerView) main.findViewById(R.id.visit_layout_lv_list);
		List<View> rows = new ArrayList<>();
		// Only rows held by VisitAdapter.ViewHolder are kept, so index 2 below is the third visit
		// row and other row types don't shift it.
		for (int i = 0; i < home.getChildCount(); i++) {
			if (home.getChildViewHolder(home.getChildAt(i)) instanceof VisitAdapter.ViewHolder) rows.add(home.getChildAt(i));
		}
		rows.get(2).performClick(); // 家人咨询
		Activity family = TestApp.next(main);
		RecyclerView list = (RecyclerView) family.findViewById(R.id.family_member_list_layout_list);
		// Both rows must be loaded and bound before their holders can be read.
		TestApp.idleUntil(() -> row(list, "赵敏") != null && row(list, "刘桂兰") != null);

		FamilyMemberListAdapter.ViewHolder asked = row(list, "赵敏");
		// endsWith is used because the row may show text before the question itself.
		assertTrue(asked.tvQuestion.getText().toString().endsWith("复查血糖偏高"));
		assertTrue(asked.tvTime.getText().length() > 0);
		FamilyMemberListAdapter.ViewHolder checked = row(list, "刘桂兰");
		assertTrue(checked.tvQuestion.getText().toString().endsWith("血常规"));
		// consultations first, then the check results under their own title
		assertEquals(View.VISIBLE, checked.tvGroupTitle.getVisibility());
		assertEquals(family.getString(R.string.conversation_type_check), checked.tvGroupTitle.getText().toString());
		// Adapter positions confirm that the consultation row comes before the check-result group.
		assertTrue(asked.getAdapterPosition() < checked.getAdapterPosition());

		// holding a row and letting go opens nothing
		RemindTest.longPress(asked.itemView);
		assertNull(shadowOf(family).peekNextStartedActivity());
		// the member's row opens the consultations of that member, of the row's type
		checked.itemView.performClick();
		Intent consult = shadowOf(family).getNextStartedActivity();
		assertEquals(PostConversationNewActivity.class.getName(), consult.getComponent().getClassName());
		// The type passed on is 2, the CType of member 21's consultation.
		assertEquals(2, consult.getIntExtra("visit_item_type", 0));
		assertEquals("21", consult.getStringExtra("extra_patient_id"));
		assertEquals("刘桂兰", consult.getStringExtra("extra_patient_name"));
	}

	/** A consultation as the patient's ask creates it, with a bound doctor (10), days ago. */
	private static JSONObject consulting(Store store, int ownerId, int cType, String problem, int daysAgo) throws Exception {
		// The product is computed as a long, so several days of milliseconds can't overflow an
		// int: 3 days gives 259,200,000 ms back.
		String time = Store.iso(System.currentTimeMillis() - daysAgo * 86400000L);
		return store.insert("consultings", new JSONObject().put("OwnerId", ownerId).put("CreatorId", 20).put("DoctorId", 10)
				.put("CType", cType).put("ServiceType", 2).put("ProblemDescription", problem).put("ConsultingStatus", 2)
				.put("PaymentStatus", 2).put("PatientReadId", 0).put("DoctorReadId", 0).put("CreateTime", time).put("UpdateTime", time));
	}

	/**
	 * Returns null when no item has that nickname, and also when the matching row isn't bound at
	 * the moment.
	 */
	private static FamilyMemberListAdapter.ViewHolder row(RecyclerView list, String name) {
		FamilyMemberListAdapter adapter = (FamilyMemberListAdapter) list.getAdapter();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			if (name.equals(adapter.getItem(i).getNickname())) {
				return (FamilyMemberListAdapter.ViewHolder) list.findViewHolderForAdapterPosition(i);
			}
		}
		return null;
	}

	/** "+" on the member list, fill the form (portrait from the album, cropped), save. */
	private static void addMember(Activity manage, String name, String age, boolean male, String picture) throws Exception {
		// The text on the right of the head opens an empty member form.
		manage.findViewById(R.id.common_head_layout_tv_right).performClick();
		Activity add = TestApp.next(manage);
		((EditText) add.findViewById(R.id.add_family_members_layout_et_nickname)).setText(name);
		((EditText) add.findViewById(R.id.add_family_members_layout_et_age)).setText(age);
		chooseSex(add, male ? R.id.select_xex_dialog_layout_rb_man_item : R.id.select_sex_dialog_layout_rb_woman_item);
		if (picture != null) {
			// The album's result is delivered by hand with the picture path under
			// AlbumActivity.EXTRAS; that opens the crop screen, whose confirmed result is then
			// handed back to the form.
			click(add, R.id.add_family_members_layout_rl_portrait);
			ShadowDialog.getLatestDialog().findViewById(R.id.cus_photo_from_dialog_layout_btn_album).performClick();
			Intent album = shadowOf(add).getNextStartedActivity();
			assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
			shadowOf(add).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra(AlbumActivity.EXTRAS, picture));
			Activity cut = TestApp.next(add);
			cut.findViewById(com.alderen.mobile.android.base.lib.R.id.cut_photo_activity_layout_btn_confirm).performClick();
			returnTo(add, cut);
		}
		save(manage, add);
	}

	private static void chooseSex(Activity form, int item) throws Exception {
		click(form, R.id.add_family_members_layout_ct_sex);
		ShadowDialog.getLatestDialog().findViewById(item).performClick();
	}

	private static void save(Activity manage, Activity form) throws Exception {
		click(form, R.id.common_head_layout_tv_right);
		// Saving finishes the form asynchronously, so its result is read only after isFinishing
		// turns true.
		TestApp.idleUntil(form::isFinishing);
		returnTo(manage, form);
	}

	/** The form's buttons drop a second click within a second. */
	private static void click(Activity activity, int id) throws Exception {
		// 1100 ms clears the one-second window with some margin, at the cost of more than a second
		// for each click.
		Thread.sleep(1100);
		activity.findViewById(id).performClick();
	}

	private static void returnTo(Activity caller, Activity finished) {
		// The finished activity's own intent stands as the request, with its result code and
		// result intent taken from its shadow.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	private static FamilyManageAdapter adapter(RecyclerView list) {
		return (FamilyManageAdapter) list.getAdapter();
	}

	/**
	 * Returns -1 when no member has that nickname.
	 */
	private static int position(RecyclerView list, String name) {
		for (int i = 0; i < adapter(list).getItemCount(); i++) {
			if (name.equals(((MemberEntity) adapter(list).getItem(i)).getNickname())) return i;
		}
		return -1;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A photo as the album would hand it over: a JPEG file on the device. */
	static String picture() throws Exception {
		// A 400 by 300 RGB image with one filled square is written as a JPEG to a temporary file,
		// and its path is what the album would return.
		File file = File.createTempFile("photo", ".jpg");
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		image.getGraphics().fillRect(50, 50, 100, 100);
		ImageIO.write(image, "jpg", file);
		return file.getPath();
	}
}
