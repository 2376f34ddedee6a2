/*
 * Robolectric tests drive the patient app through asking a doctor, replying, and playing a
 * doctor's voice reply, against the in-process backend whose Store they seed and inspect. Static
 * helpers, also used by ConsultHistoryTest, do the navigation: openMyConsultations and tapTopic
 * reach a consultation screen, and follow builds whatever activity the last one started.
 * pickFromAlbum answers the photo dialog through AlbumActivity, fed by the DevicePictures
 * provider, while findText and rows read what is laid out on screen. Tests wait on
 * TestApp.idleUntil for asynchronous loads. DevicePictures.paths is static, so each test using it
 * clears and refills it before registering the provider.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alderen.mobile.android.base.lib.audio.AMRPlayerHandler;
import com.alderen.mobile.android.fzzs.patient.customview.PhotoPreviewDialog;
import com.alderen.mobile.android.lib.album.AlbumActivity;
import com.alderen.mobile.android.lib.view.CusHeadView;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import backend.Backend;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Consulting a doctor: asking with text and photos, replying with text and a photo, a doctor's voice reply, the
 * doctor tab. On a tall screen, so that a whole conversation is laid out at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ConsultTest {

	@After
	public void settle() throws Exception {
		TestApp.settle();
	}

	/** The device's picture store, as the album reads it: the JPEG files a test puts there. */
	public static class DevicePictures extends ContentProvider {
		/**
		 * Static, so a test can fill it before Robolectric creates the provider instance. Its
		 * contents persist across tests unless cleared.
		 */
		static final List<String> paths = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Ignores the uri, projection, selection and order, and returns one DATA column with
			// one row per path, in insertion order. The album's position 0 is therefore the first
			// path added, and an empty list yields zero rows.
			MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
			for (String p : paths) c.addRow(new Object[]{p});
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes are not supported: insert stores nothing, and delete and update report zero
			// rows.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static String picture(String name) throws Exception {
		// Writes a 400×300 JPEG under the given name in the app's cache dir, overwriting any
		// earlier file, and returns the path to put in DevicePictures.paths.
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		// Each pixel gets x * 0x100 + y, which varies across the image; for example, x=1 and y=2
		// gives 0x000102.
		for (int x = 0; x < 400; x++) for (int y = 0; y < 300; y++) img.setRGB(x, y, x * 0x100 + y);
		ImageIO.write(img, "jpg", f);
		return f.getAbsolutePath();
	}

	/** Follows the activity that `from` started and keeps its controller (for restart). */
	static ActivityController<? extends Activity> follow(Activity from) throws Exception {
		// The start may happen after this call returns, so this waits with peek, which leaves the
		// intent queued. Then get consumes it, so the next follow sees the next start.
		TestApp.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		// asSubclass throws if the started component is not an Activity. setup() drives the new
		// activity through creation to a resumed, visible state.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Picks pictures in the album that `host` opens (request 4098) and hands the result back. */
	static void pickFromAlbum(Activity host, int... positions) throws Exception {
		// Assumes the photo source dialog is the latest dialog shown, and taps its album button.
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(com.alderen.mobile.android.base.lib.R.id.cus_photo_from_dialog_layout_btn_album).performClick();
		TestApp.idleUntil(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
		Intent albumIntent = shadowOf(host).getNextStartedActivityForResult().intent;
		// If the album was also recorded as a plain start, it is consumed here so that a later
		// follow() on the host does not pick up the album instead of the next screen.
		Intent started = shadowOf(host).peekNextStartedActivity();
		if (started != null && AlbumActivity.class.getName().equals(started.getComponent().getClassName())) {
			shadowOf(host).getNextStartedActivity();
		}
		// Built from the request's own intent, so whatever extras the host put there reach the
		// album.
		Activity album = Robolectric.buildActivity(AlbumActivity.class, albumIntent).setup().get();
		GridView grid = album.findViewById(com.alderen.mobile.android.base.lib.R.id.album_activity_layout_gv_photos);
		TestApp.idleUntil(() -> grid.getAdapter().getCount() > 0);
		// Each position is clicked with a null view and the position as the id. Positions index
		// DevicePictures.paths in order.
		for (int p : positions) grid.performItemClick(null, p, p);
		album.findViewById(com.alderen.mobile.android.base.lib.R.id.album_activity_layout_btn_finish).performClick();
		// Hands the album's result back with the original request intent, which Robolectric
		// matches to the pending request before calling the host's onActivityResult.
		shadowOf(host).receiveResult(albumIntent, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
	}

	static TextView findText(View root, String text) {
		// Searches depth first, checking a view before its children in index order, and returns
		// the first TextView whose whole text equals the given text, or null. Only attached views
		// are searched, so a list row off screen is not found until the list scrolls to it.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView t = findText(((ViewGroup) root).getChildAt(i), text);
				if (t != null) return t;
			}
		}
		return null;
	}

	/** Taps the home tab's first row, "my consultations". */
	static ActivityController<? extends Activity> openMyConsultations(MainActivity main) throws Exception {
		RecyclerView home = main.findViewById(R.id.visit_layout_lv_list);
		// Clicks the first laid-out child of the home list, then follows whatever it starts.
		home.getChildAt(0).performClick();
		return follow(main);
	}

	@Test
	public void askABoundDoctorWithTextAndTwoPhotos() throws Exception {
		DevicePictures.paths.clear();
		DevicePictures.paths.add(picture("a.jpg"));
		DevicePictures.paths.add(picture("b.jpg"));
		DevicePictures.paths.add(picture("x.jpg"));
		// Registers the provider under the "media" authority, the one MediaStore uris use, so the
		// album's image query reaches it.
		Robolectric.setupContentProvider(DevicePictures.class, "media");
		MainActivity main = TestApp.login();
		ActivityController<? extends Activity> listController = openMyConsultations(main);
		Activity list = listController.get();
		list.findViewById(R.id.post_conversation_for_visit_new_layout_tv_post_conversation).performClick();
		Activity form = follow(list).get();
		TextView doctor = form.findViewById(R.id.post_conversation_for_check_layout_tv_doctor_defalut);
		String choose = form.getString(R.string.select_doctor);
		// The default doctor loads asynchronously; the label shows the placeholder until then.
		TestApp.idleUntil(() -> !choose.equals(doctor.getText().toString()));
		// the default doctor: one of the two the patient is bound to
		int doctorId = TestApp.backend().store().first("users", "DisplayName", doctor.getText().toString()).getInt("Id");
		// The default may be either bound doctor, so the test reads the id back through the shown
		// name instead of fixing it.
		assertTrue(doctorId == 10 || doctorId == 11);
		String problem = "饭后胸闷两周 " + System.nanoTime();
		((EditText) form.findViewById(R.id.post_conversation_for_check_layout_et_comment)).setText(problem);
		ViewGroup slots = form.findViewById(R.id.my_publish_photos_layout_ll_first_row);
		slots.getChildAt(0).performClick();
		// Picks all three pictures. The wait below treats the third slot's second child becoming
		// visible as the sign that the third photo is in place.
		pickFromAlbum(form, 0, 1, 2);
		TestApp.idleUntil(() -> ((RelativeLayout) slots.getChildAt(2)).getChildAt(1).getVisibility() == View.VISIBLE);
		// one too many: previewed and deleted
		slots.getChildAt(2).performClick();
		Activity preview = follow(form).get();
		preview.findViewById(R.id.preview_layout_btn_finish).performClick();
		preview.findViewById(R.id.preview_layout_ib_back).performClick();
		// The preview's result is delivered by hand, since nothing else runs the form's
		// onActivityResult.
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
		// The third slot's marker is hidden again, leaving two photos; the attachment count
		// asserted below confirms this.
		TestApp.idleUntil(() -> ((RelativeLayout) slots.getChildAt(2)).getChildAt(1).getVisibility() != View.VISIBLE);
		// The header's right button submits the form, which leads to the payment screen with the
		// new consultation's id.
		form.findViewById(R.id.common_head_layout_tv_right).performClick();

		TestApp.idleUntil(() -> shadowOf(form).peekNextStartedActivity() != null);
		Intent pay = shadowOf(form).getNextStartedActivity();
		assertEquals(PaymentSelectServiceActivity.class.getName(), pay.getComponent().getClassName());
		Store store = TestApp.backend().store();
		JSONObject c = store.get("consultings", pay.getStringExtra("extra_consulting_id"));
		assertEquals(problem, c.getString("ProblemDescription"));
		assertEquals(doctorId, c.getInt("DoctorId"));
		JSONArray attach = c.getJSONArray("Attachment");
		assertEquals(2, attach.length());
		// The uploaded photo's bytes are stored in the backend under its Url.
		assertNotNull(store.file(attach.getJSONObject(0).getString("Url")));
		assertEquals(String.valueOf(doctorId), pay.getStringExtra("extra_doctor_id"));
		assertEquals("20", pay.getStringExtra("extra_patient_id"));
		assertEquals(16405, pay.getIntExtra("extra_payment_from_action", 0));

		// Cycles the list activity through a restart so it reloads and shows the new consultation.
		listController.pause().stop().restart().start().resume();
		RecyclerView topics = list.findViewById(R.id.post_conversation_for_visit_new_layout_list);
		TestApp.idleUntil(() -> findText(topics, problem) != null);

		// opened, its first photo shows large with both thumbnails below
		ConversationMainActivity screen = tapTopic(list, problem);
		screen.findViewById(R.id.conversation_content_list_head_img_first).performClick();
		Dialog large = ShadowDialog.getLatestDialog();
		assertTrue(large instanceof PhotoPreviewDialog && large.isShowing());
		RecyclerView thumbnails = large.findViewById(R.id.photo_preview_dialog_layout_recyclerview);
		// The dialog's thumbnail strip holds one entry per attachment: the two uploaded photos.
		assertEquals(2, thumbnails.getAdapter().getItemCount());
	}

	@Test
	public void theAskFormKeepsNoPhotoOverARestore() throws Exception {
		Activity list = openMyConsultations(TestApp.login()).get();
		list.findViewById(R.id.post_conversation_for_visit_new_layout_tv_post_conversation).performClick();
		ActivityController<? extends Activity> form = follow(list);
		// recreate() goes through save and restore. After that, the first slot shows no photo
		// marker and the second slot stays invisible.
		form.recreate();
		ViewGroup slots = form.get().findViewById(R.id.my_publish_photos_layout_ll_first_row);
		assertEquals(View.INVISIBLE, ((RelativeLayout) slots.getChildAt(0)).getChildAt(1).getVisibility());
		assertEquals(View.INVISIBLE, slots.getChildAt(1).getVisibility());
	}

	/** A consultation of the seeded patient with doctor 11, as the app's post and the doctor's acceptance leave it. */
	static JSONObject consultation(String problem, int paymentStatus) {
		// Inserts directly into the store and returns the row, including the Id the store
		// assigned. Read ids of 0 and a current UpdateTime go with it.
		return TestApp.backend().store().insert("consultings", Backend.obj("OwnerId", 20, "CreatorId", 20, "DoctorId", 11,
				"CType", 1, "ServiceType", 2, "ProblemDescription", problem, "Attachment", new JSONArray(),
				"ConsultingStatus", 2, "PaymentStatus", paymentStatus, "PatientReadId", 0, "DoctorReadId", 0, "UpdateTime", Store.now()));
	}

	/** Logs in, opens "my consultations" and taps the row of the problem; returns the consultation screen. */
	static ConversationMainActivity open(String problem) throws Exception {
		// Logs in on every call, then goes through the home tab.
		return tapTopic(openMyConsultations(TestApp.login()).get(), problem);
	}

	static ConversationMainActivity tapTopic(Activity list, String problem) throws Exception {
		RecyclerView topics = list.findViewById(R.id.post_conversation_for_visit_new_layout_list);
		TestApp.idleUntil(() -> findText(topics, problem) != null);
		View row = findText(topics, problem);
		while (row.getParent() != topics) row = (View) row.getParent();
		row.performClick();
		ConversationMainActivity screen = (ConversationMainActivity) follow(list).get();
		// the consultation's detail has arrived when the title names the doctor
		CusHeadView head = screen.findViewById(R.id.conversation_main_layout_ch_head);
		String title = screen.getString(R.string.consult_detail);
		// The title starts as the generic detail title and changes once the detail has loaded.
		TestApp.idleUntil(() -> !title.equals(head.getTvTitle().getText().toString()));
		return screen;
	}

	/** The rows of the chat as "me:text", "me:image", "doctor:audio", ... in screen order. */
	static List<String> rows(Activity screen) {
		RecyclerView chat = screen.findViewById(R.id.doctor_conversation_content_list_layout_list);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < chat.getChildCount(); i++) {
			View row = chat.getChildAt(i);
			TextView who = row.findViewById(R.id.conversation_content_list_content_item_layout_tv_rule);
			TextView text = row.findViewById(R.id.conversation_content_list_content_item_layout_tv_reply_value);
			// Rows without both the sender and text views, such as the consultation header, are
			// skipped. The body is "image" if the image layout is visible, else "audio" if the
			// audio panel is, else the text. Only laid-out rows are read.
			if (who == null || text == null) continue;
			View image = row.findViewById(R.id.chatting_item_msg_layout);
			View audio = row.findViewById(R.id.conversation_content_list_content_item_layout_ll_audio_panel);
			String body = image != null && image.getVisibility() == View.VISIBLE ? "image"
					: audio != null && audio.getVisibility() == View.VISIBLE ? "audio" : text.getText().toString();
			out.add(("我".equals(who.getText().toString()) ? "me:" : "doctor:") + body);
		}
		return out;
	}

	@Test
	public void replyWithTextAndAPhotoShowsThemInOrder() throws Exception {
		DevicePictures.paths.clear();
		DevicePictures.paths.add(picture("c.jpg"));
		Robolectric.setupContentProvider(DevicePictures.class, "media");
		String problem = "头晕三天 " + System.nanoTime();
		int id = consultation(problem, 2).getInt("Id");
		ConversationMainActivity screen = open(problem);
		TestApp.idleUntil(() -> findText(screen.findViewById(R.id.doctor_conversation_content_list_layout_list), problem) != null);

		((EditText) screen.findViewById(R.id.doctor_conversation_content_list_layout_et_message)).setText("今天好些了");
		screen.findViewById(R.id.doctor_conversation_content_list_layout_btn_send).performClick();
		TestApp.idleUntil(() -> rows(screen).contains("me:今天好些了"));
		screen.findViewById(R.id.doctor_conversation_content_list_layout_pic).performClick();
		pickFromAlbum(screen, 0);
		// Compared as a whole list, so this fails on any extra row or on a different order.
		TestApp.idleUntil(() -> rows(screen).equals(Arrays.asList("me:今天好些了", "me:image")));
		RecyclerView chat = screen.findViewById(R.id.doctor_conversation_content_list_layout_list);
		// Clicks the picture in every row whose image layout is visible; in this test there is one
		// such row.
		for (int i = 0; i < chat.getChildCount(); i++) {
			View image = chat.getChildAt(i).findViewById(R.id.chatting_item_msg_layout);
			if (image != null && image.getVisibility() == View.VISIBLE) image.findViewById(R.id.chatting_item_msg_layout_iv_chat_image).performClick();
		}
		Activity viewer = follow(screen).get();
		assertEquals(1, ((ViewPager) viewer.findViewById(R.id.photo_view_layout_viewpager)).getAdapter().getCount());

		List<JSONObject> replies = TestApp.backend().store().find("replies", "ConsultingId", id);
		// The assertions expect the photo reply at index 0 and the text reply at index 1, in the
		// order find returns them.
		assertEquals(2, replies.size());
		assertEquals("今天好些了", replies.get(1).getString("Description"));
		JSONObject photo = replies.get(0).getJSONArray("Attachment").getJSONObject(0);
		// 2 is the AttachmentType this test expects for a picture, against the 3 the voice test
		// inserts for audio.
		assertEquals(2, photo.getInt("AttachmentType"));
		assertNotNull(TestApp.backend().store().file(photo.getString("Url")));
	}

	@Test
	public void aDoctorsVoiceReplyIsDownloadedAndPlayed() throws Exception {
		Store store = TestApp.backend().store();
		String problem = "夜里咳嗽 " + System.nanoTime();
		int id = consultation(problem, 2).getInt("Id");
		String url = "Public/Files/voice-" + id + ".amr";
		// Copies the bytes of a voice file already in the store to a URL that includes this
		// consultation's id, so each run downloads to its own local file name.
		byte[] amr = store.file("Public/Files/voice-1.amr");
		store.putFile(url, amr);
		store.insert("replies", Backend.obj("ConsultingId", id, "CreatorId", 11, "OwnerId", 20, "Description", "",
				"Attachment", new JSONArray().put(Backend.obj("Id", store.newId(), "Url", url, "AttachmentType", 3, "Extra", Backend.obj("length", 2)))));
		File local = new File(com.alderen.mobile.android.fzzs.patient.common.Constants.SD_AUDIO_PATH, "voice-" + id + ".amr");
		// Gives the shadow player a 2000 ms duration for the path the download is expected to land
		// on; without it, the shadow player has no media info for that path.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));

		ConversationMainActivity screen = open(problem);
		TestApp.idleUntil(() -> rows(screen).contains("doctor:audio"));
		RecyclerView chat = screen.findViewById(R.id.doctor_conversation_content_list_layout_list);
		View audio = null;
		// Stops at the first row that has an audio panel.
		for (int i = 0; audio == null && i < chat.getChildCount(); i++) {
			audio = chat.getChildAt(i).findViewById(R.id.conversation_content_list_content_item_layout_ll_audio_panel);
		}
		assertFalse(AMRPlayerHandler.getInstance().isPlaying());
		audio.performClick();
		TestApp.idleUntil(() -> AMRPlayerHandler.getInstance().isPlaying());
		// The file downloaded to local disk must match the served bytes exactly.
		assertTrue(Arrays.equals(amr, java.nio.file.Files.readAllBytes(local.toPath())));

		// the doctor tab: the doctor's card, shared to a WeChat friend (no WeChat here: the share goes no further)
		((SmartTabLayout) screen.findViewById(R.id.consult_main_layout_viewpager_tab)).getTabAt(1).performClick();
		TextView name = screen.findViewById(R.id.consult_doctor_detail_layout_tv_name);
		TestApp.idleUntil(() -> "李秀英".equals(name.getText().toString()));
		screen.findViewById(R.id.consult_doctor_detail_layout_btn_introdution_patient).performClick();
		// Tapping the friend share item dismisses the popup; the test checks only that it is no
		// longer showing.
		PopupWindow share = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(share.isShowing());
		share.getContentView().findViewById(R.id.share_view_layout_tv_wx_friend).performClick();
		assertFalse(share.isShowing());
	}
}
