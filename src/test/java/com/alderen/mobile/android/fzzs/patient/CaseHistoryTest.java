/*
 * Robolectric tests of the case-history timeline opened from the me tab. They cover notes with a
 * photo written for the account and for a family member, a photo-only note and its deletion, and
 * paging. Each test logs in, drives the screens through the helpers at the bottom and waits with
 * TestApp.idleUntil. It then checks both the list adapter and the rows the test backend stored;
 * settle runs after every test. Adapter position 0 holds the timeline header, so notes start at 1.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alderen.mobile.android.fzzs.patient.adapter.CaseHistoryAdapter;
import com.alderen.mobile.android.fzzs.patient.entity.AttachEntity;
import com.alderen.mobile.android.fzzs.patient.entity.CaseHistoryItemEntity;
import com.alderen.mobile.android.fzzs.patient.entity.MemberEntity;
import com.alderen.mobile.android.lib.album.AlbumActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CaseHistoryTest {

	@After
	public void settle() throws Exception {
		TestApp.settle();
	}

	@Test
	public void notesWithPhotosAppearOnlyOnTheirOwnersTimeline() throws Exception {
		Activity tree = openTimeline();
		RecyclerView list = (RecyclerView) tree.findViewById(R.id.person_case_history_tree_layout_recyclerview);

		// my own note with a photo
		Activity publish = startNote(tree);
		((EditText) publish.findViewById(R.id.publish_person_case_history_layout_et_message)).setText("右膝疼痛一周");
		pickFromAlbum(publish);
		publish(tree, publish);
		// The note screen only reports back to the timeline, so the test waits for the reloaded
		// list to show the note.
		TestApp.idleUntil(() -> row(list, "右膝疼痛一周") >= 0);

		// switch to the member 刘桂兰 and write her note
		switchTo(tree, "刘桂兰");
		// The switch reloads the list, and the account's own note vanishing marks the member's
		// list as loaded.
		TestApp.idleUntil(() -> row(list, "右膝疼痛一周") < 0);
		assertEquals("刘桂兰", ((TextView) holder(list, 0).headerView.findViewById(R.id.person_case_history_tree_item_layout_tv_name)).getText().toString());
		publish = startNote(tree);
		// The note screen receives the selected member's id as extra_data, the same id the backend
		// stores as OwnerId below.
		assertEquals("21", publish.getIntent().getStringExtra("extra_data"));
		((EditText) publish.findViewById(R.id.publish_person_case_history_layout_et_message)).setText("血压 150/95");
		pickFromAlbum(publish);
		publish(tree, publish);
		TestApp.idleUntil(() -> row(list, "血压 150/95") >= 0);
		assertEquals(-1, row(list, "右膝疼痛一周"));

		// back to myself: my note, not hers
		switchTo(tree, null);
		TestApp.idleUntil(() -> row(list, "右膝疼痛一周") >= 0);
		assertEquals(-1, row(list, "血压 150/95"));

		// the backend keeps each note under its owner with its photo
		Store store = TestApp.backend().store();
		// Own notes are stored under id 20 and the member's under 21. Type 1 and a stored file at
		// the attachment Url mark a note with a photo.
		for (String[] note : new String[][]{{"右膝疼痛一周", "20"}, {"血压 150/95", "21"}}) {
			JSONObject stored = store.first("cases", "Content", note[0]);
			assertEquals(note[1], stored.getString("OwnerId"));
			assertEquals(1, stored.getInt("Type"));
			assertNotNull(store.file(stored.getJSONArray("Attachment").getJSONObject(0).getString("Url")));
		}

		// tapping the photo opens the viewer on it
		CaseHistoryAdapter.ViewHolder mine = holder(list, row(list, "右膝疼痛一周"));
		assertEquals(View.VISIBLE, mine.ivPhoto.getVisibility());
		mine.ivPhoto.performClick();
		Intent view = shadowOf(tree).getNextStartedActivity();
		assertEquals(PhotoViewActivity.class.getName(), view.getComponent().getClassName());
		// An unchecked cast of the serialised list the timeline hands to the viewer.
		List<AttachEntity> photos = (List<AttachEntity>) view.getSerializableExtra("imagelist");
		// The viewer gets the attachment path as the backend returned it, under Public/.
		assertTrue(photos.get(0).getAttachUrl().startsWith("Public/"));
	}

	@Test
	public void aPhotoOnlyNoteIsPublishedAndDeleteRemovesIt() throws Exception {
		Activity tree = openTimeline();
		RecyclerView list = (RecyclerView) tree.findViewById(R.id.person_case_history_tree_layout_recyclerview);
		int before = list.getAdapter().getItemCount();

		Activity publish = startNote(tree);
		pickFromAlbum(publish);
		publish(tree, publish);
		TestApp.idleUntil(() -> list.getAdapter().getItemCount() == before + 1);
		// Position 1, directly under the header, holds the new note, so the timeline lists the
		// newest first.
		CaseHistoryItemEntity note = adapter(list).getItem(1);
		// With no text typed, the content is an empty string rather than null.
		assertEquals("", note.getContent());
		assertEquals(1, note.getImageItems().size());
		assertNotNull(TestApp.backend().store().get("cases", note.getId()));

		// The delete button asks for confirmation first; only the dialog's confirm button sends
		// the delete.
		holder(list, 1).ibtnDelete.performClick();
		ShadowDialog.getLatestDialog().findViewById(com.alderen.mobile.android.base.lib.R.id.common_action_dialog_layout_btn_request).performClick();
		TestApp.idleUntil(() -> list.getAdapter().getItemCount() == before);
		// The backend row is gone as well, not just the list entry.
		assertNull(TestApp.backend().store().get("cases", note.getId()));
	}

	@Test
	public void aSecondPullBeforeTheNextPageArrivesListsItOnce() throws Exception {
		// a new member 孙丽 with 25 notes: a page of 20, then 5
		Store store = TestApp.backend().store();
		int sun = store.insert("users", new JSONObject().put("Role", "patient").put("AgentId", 20).put("DisplayName", "孙丽")).getInt("Id");
		for (int i = 1; i <= 25; i++) {
			store.insert("cases", new JSONObject().put("OwnerId", sun).put("CreatorId", 20).put("Type", 0).put("Content", "记录" + i));
		}
		Activity tree = openTimeline();
		RecyclerView list = (RecyclerView) tree.findViewById(R.id.person_case_history_tree_layout_recyclerview);
		switchTo(tree, "孙丽");
		// 21 is the header plus the first page of 20 notes.
		TestApp.idleUntil(() -> adapter(list).getItemCount() == 21);
		list.scrollToPosition(20);
		TestApp.idleUntil(() -> !list.canScrollVertically(1));
		View swipe = tree.findViewById(R.id.person_case_history_tree_layout_swipe_refresh);
		// Two pull-ups in a row, the second coming before the next page has arrived. The final
		// count of 26, the header plus 25 notes, shows that each note was listed once.
		ConsultHistoryTest.pullUp(swipe);
		ConsultHistoryTest.pullUp(swipe);
		TestApp.idleUntil(() -> adapter(list).getItemCount() >= 26);
		// Settling lets any late second answer arrive before the exact count is checked.
		TestApp.settle();
		assertEquals(26, adapter(list).getItemCount());
	}

	/** The me tab's case history row. */
	private static Activity openTimeline() throws Exception {
		MainActivity main = TestApp.login();
		ListView rows = (ListView) main.findViewById(R.id.person_layout_lv_list);
		// Row 3 of the me list opens the timeline, with that row's view passed as the clicked
		// view.
		rows.performItemClick(rows.getChildAt(3), 3, 3);
		Activity tree = TestApp.next(main);
		// Hands the timeline back only once the latest dialog has closed.
		TestApp.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		return tree;
	}

	private static Activity startNote(Activity tree) throws Exception {
		tree.findViewById(R.id.person_case_history_tree_layout_btn_add).performClick();
		return TestApp.next(tree);
	}

	/** The add slot, then the album, answered with one picture. */
	private static void pickFromAlbum(Activity publish) throws Exception {
		addSlot(publish).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.cus_photo_from_dialog_layout_btn_album).performClick();
		Intent album = shadowOf(publish).getNextStartedActivity();
		assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
		ArrayList<String> picked = new ArrayList<>();
		picked.add(FamilyTest.picture());
		// receiveResult delivers the album's answer to the note screen as if the album had
		// finished with RESULT_OK, carrying the one path under AlbumActivity.EXTRAS.
		shadowOf(publish).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra(AlbumActivity.EXTRAS, picked));
	}

	/** With no photo yet, the add slot is the first cell. */
	private static View addSlot(Activity publish) {
		return ((ViewGroup) publish.findViewById(R.id.i_publish_circle_photos_layout_tr_first_row)).getChildAt(0);
	}

	private static void publish(Activity tree, Activity publish) throws Exception {
		TestApp.idleUntil(() -> true);
		// The head's right text sends the note, and the note screen finishes itself once it is
		// done.
		publish.findViewById(R.id.common_head_layout_tv_right).performClick();
		TestApp.idleUntil(publish::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(publish).getResultCode());
		// Feeds the finished note screen's OK result to the timeline, matched by the intent that
		// started it; the waits after each publish rely on the timeline reloading.
		shadowOf(tree).receiveResult(publish.getIntent(), Activity.RESULT_OK, null);
	}

	/** "switch member" in the head, then the member's line in the popup (null: myself, the first line). */
	private static void switchTo(Activity tree, String name) throws Exception {
		tree.findViewById(R.id.common_head_layout_tv_right).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView members = (ListView) popup.getContentView().findViewById(R.id.family_member_popup_window_listview);
		// The member list fills asynchronously, and more than one line means members besides the
		// account itself have arrived.
		TestApp.idleUntil(() -> members.getCount() > 1);
		for (int i = 0; i < members.getCount(); i++) {
			if (name == null ? i == 0 : name.equals(((MemberEntity) members.getItemAtPosition(i)).getNickname())) {
				members.performItemClick(null, i, i);
				return;
			}
		}
		// Fails the test when no line carries that nickname.
		throw new AssertionError(name + " not in the switcher");
	}

	private static CaseHistoryAdapter adapter(RecyclerView list) {
		return (CaseHistoryAdapter) list.getAdapter();
	}

	private static CaseHistoryAdapter.ViewHolder holder(RecyclerView list, int position) {
		return (CaseHistoryAdapter.ViewHolder) list.findViewHolderForAdapterPosition(position);
	}

	/**
	 * Returns the index of the first note with exactly that content, searching from 1 to skip the
	 * header, or -1 when there is none.
	 */
	private static int row(RecyclerView list, String content) {
		for (int i = 1; i < adapter(list).getItemCount(); i++) {
			if (content.equals(adapter(list).getItem(i).getContent())) return i;
		}
		return -1;
	}
}
