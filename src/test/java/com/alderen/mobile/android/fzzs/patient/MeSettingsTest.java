/*
 * Robolectric tests of the me tab's profile and settings screens, run against the shared backend
 * store. The profile test edits sex and age, then takes a photo through a MediaStore provider
 * registered by the test and crops it in the app's own crop screen. It checks the server copy, the
 * me tab's redraw, the state after a restart and the large photo view, and finally puts the seeded
 * user fields back. The settings tests check the manual, a posted feedback entry, and the version
 * check against the store's "versions" row, both with a newer package and with none.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alderen.mobile.android.base.lib.view.CusTextItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The me tab's profile screen (portrait, sex, age) and the settings screen (feedback, version check). */
@RunWith(RobolectricTestRunner.class)
public class MeSettingsTest {

	@After
	public void settle() throws Exception {
		TestApp.settle();
	}

	/**
	 * The device's media scanner: for a camera intent with a file Uri (the app targets SDK 22) the
	 * framework asks it (MediaStore.scanFile) for a content Uri; the camera writes the file behind it.
	 */
	public static class MediaScanner extends ContentProvider {
		/**
		 * The list index of each file is the number the returned content Uri ends with. The test
		 * uses that number to find the file to write.
		 */
		final List<File> files = new ArrayList<>();

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			files.add(new File(arg));
			Bundle out = new Bundle();
			// For example, the first scan stores its file at index 0 and returns a Uri ending in
			// "/0".
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + (files.size() - 1)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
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

	/** The uploaded portrait (a 300 px square after the crop) is shown as its quarter-scale thumbnail. */
	static boolean portraitShown(ImageView portrait) {
		// 75 is a quarter of the 300 px crop. The test polls this until the decoded thumbnail has
		// been set.
		return portrait.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) portrait.getDrawable()).getBitmap().getWidth() == 75;
	}

	static Activity openProfile(MainActivity main) throws Exception {
		// Child 0 of the me list is the header row that holds the profile area.
		MeTest.meTab(main).getChildAt(0).findViewById(R.id.person_item_layout_rl_person_infor).performClick();
		return TestApp.next(main);
	}

	static Activity openSettings(MainActivity main) throws Exception {
		// Row 4 of the me list is the settings row.
		MeTest.clickRow(MeTest.meTab(main), 4);
		return TestApp.next(main);
	}

	@Test
	public void profileEditIsSavedAndShownAfterRestart() throws Exception {
		Store store = TestApp.backend().store();
		// A copy made through a string round trip, so later edits to the stored user do not change
		// it. The finally block restores from it.
		JSONObject seeded = new JSONObject(store.user(20).toString());
		// Registered under MediaStore.AUTHORITY, so the framework's scan call for the camera's
		// file Uri reaches this provider.
		MediaScanner scanner = Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		try {
			MainActivity main = TestApp.login();
			Activity info = openProfile(main);
			EditText age = (EditText) info.findViewById(R.id.person_info_layout_et_age);
			// The test waits for the loaded age before editing, so the profile's own load cannot
			// overwrite the new values afterwards.
			TestApp.idleUntil(() -> age.getText().length() > 0);
			info.findViewById(R.id.person_info_layout_ct_sex).performClick();
			// Woman is chosen here, and the server is later expected to store Gender 2.
			ShadowDialog.getLatestDialog().findViewById(R.id.select_sex_dialog_layout_rb_woman_item).performClick();
			age.setText("30");

			// portrait: take a photo (the camera writes where it was told), then crop it
			info.findViewById(R.id.person_info_layout_rl_portrait).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.cus_photo_from_dialog_layout_btn_take_photo).performClick();
			ShadowActivity.IntentForResult camera = shadowOf(info).getNextStartedActivityForResult();
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
			Uri output = (Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			// The Uri's last segment indexes scanner.files. A 400 by 300 JPEG is written there, as
			// the camera would write it.
			ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", scanner.files.get(Integer.parseInt(output.getLastPathSegment())));
			// No data intent is passed, because the camera result is the file written above at
			// EXTRA_OUTPUT.
			shadowOf(info).receiveResult(camera.intent, Activity.RESULT_OK, null);
			ShadowActivity.IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
			// The crop screen is built from the class named in the app's own crop intent, and it
			// gets that intent.
			Activity cut = Robolectric.buildActivity(Class.forName(crop.intent.getComponent().getClassName()).asSubclass(Activity.class), crop.intent).setup().get();
			cut.findViewById(R.id.cut_photo_activity_layout_btn_confirm).performClick();
			// The crop screen's result code and intent are handed back to the profile screen, as
			// the framework would do.
			shadowOf(info).receiveResult(crop.intent, shadowOf(cut).getResultCode(), shadowOf(cut).getResultIntent());
			// The save is only waited for after leaving the screen.
			info.onBackPressed();

			// saved on the server; the me tab redraws the new portrait on the app's broadcast
			TestApp.idleUntil(() -> store.user(20).optString("DisplayImage").startsWith("Public/Files/"));
			assertEquals(2, store.user(20).optInt("Gender"));
			// An age of 30 is stored as January 1 of the current year minus 30. The test checks
			// only the start of the Birthday string.
			assertTrue(store.user(20).optString("Birthday").startsWith((Calendar.getInstance().get(Calendar.YEAR) - 30) + "-01-01"));
			ImageView mePortrait = (ImageView) MeTest.meTab(main).getChildAt(0).findViewById(R.id.person_item_layout_iv_portrait);
			TestApp.idleUntil(() -> portraitShown(mePortrait));

			// the next start of the program shows them again
			info = openProfile((MainActivity) TestApp.start());
			CusTextItem sex = (CusTextItem) info.findViewById(R.id.person_info_layout_ct_sex);
			EditText age2 = (EditText) info.findViewById(R.id.person_info_layout_et_age);
			ImageView portrait = (ImageView) info.findViewById(R.id.person_info_layout_civ_portrait);
			TestApp.idleUntil(() -> sex.getContent().length() > 0 && portraitShown(portrait));
			assertEquals(info.getString(R.string.female_sex), sex.getContent());
			assertEquals("30", age2.getText().toString());

			// tapping the portrait shows it large
			portrait.performClick();
			Activity photo = TestApp.next(info);
			ViewPager pager = (ViewPager) photo.findViewById(R.id.photo_view_layout_viewpager);
			// The pager shows the full-size 300 px image, not the 75 px thumbnail.
			TestApp.idleUntil(() -> pager.getChildCount() == 1 && ((ImageView) pager.getChildAt(0)).getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) ((ImageView) pager.getChildAt(0)).getDrawable()).getBitmap().getWidth() == 300);
		} finally {
			// The backend thread also works on the store under its monitor, so the restore takes
			// the same lock.
			synchronized (store) {
				// These four fields are reset because the other tests share the same backend user.
				for (String key : new String[] {"Gender", "Birthday", "DisplayImage", "PreviewImage"}) {
					store.user(20).put(key, seeded.opt(key));
				}
			}
		}
	}

	@Test
	public void helpOpensTheManualAndFeedbackIsPosted() throws Exception {
		Activity setting = openSettings(TestApp.login());
		setting.findViewById(R.id.setting_layout_tv_function_detail).performClick();
		Activity manual = TestApp.next(setting);
		assertEquals(manual.getString(R.string.manual_function_content),
				((TextView) manual.findViewById(R.id.activity_manual_layout_tv_content)).getText().toString());

		setting.findViewById(R.id.setting_layout_tv_feedback).performClick();
		Activity feedback = TestApp.next(setting);
		((EditText) feedback.findViewById(R.id.feedback_layout_content)).setText("签到按钮很好用");
		// The right-hand header button submits the feedback. The screen finishes once the server
		// has accepted it.
		feedback.findViewById(R.id.common_head_layout_tv_right).performClick();
		TestApp.idleUntil(feedback::isFinishing);
		assertEquals(feedback.getString(R.string.feedback_submit_success), ShadowToast.getTextOfLatestToast());
		// The entry is found by its text and must belong to user 20.
		JSONObject posted = TestApp.backend().store().first("feedbacks", "Content", "签到按钮很好用");
		assertNotNull(posted);
		assertEquals(20, posted.optInt("UserId"));
	}

	@Test
	public void versionCheckOffersTheNewerPackageAndRefusesOneNotSignedLikeTheApp() throws Exception {
		Activity setting = openSettings(TestApp.login());
		View marker = setting.findViewById(R.id.setting_layout_tv_new_version);
		// The marker appears once the settings screen has found a newer version on its own check.
		TestApp.idleUntil(() -> marker.getVisibility() == View.VISIBLE);

		setting.findViewById(R.id.setting_layout_tv_check_new_version).performClick();
		// Right after the click, the latest dialog is the progress dialog. The wait then looks for
		// a different dialog that is showing.
		Dialog progress = ShadowDialog.getLatestDialog();
		TestApp.idleUntil(() -> ShadowDialog.getLatestDialog() != progress && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) dialog.findViewById(R.id.version_info_dialog_layout_tv_content)).getText().toString().startsWith("新的版本号: 2.0.0"));
		dialog.findViewById(R.id.version_info_dialog_layout_btn_request).performClick();
		// the package is fetched; it is not signed like the installed app, so it is not installed
		TestApp.idleUntil(() -> ShadowToast.showedToast("下载更新文件失败，请重试"));
		assertFalse(ShadowToast.showedToast("下载更新文件成功"));
		// No install screen was started for the refused package.
		assertNull(shadowOf(setting).getNextStartedActivity());
	}

	@Test
	public void versionCheckOffersNothingWhenTheServerHasNoNewerVersion() throws Exception {
		Store store = TestApp.backend().store();
		JSONObject latest = store.first("versions", "App", "patient");
		int code = latest.getInt("Code");
		// Lowering the server's version code to 1 makes it not newer than the installed app. The
		// finally block restores it for other tests.
		latest.put("Code", 1);
		try {
			Activity setting = openSettings(TestApp.login());
			setting.findViewById(R.id.setting_layout_tv_check_new_version).performClick();
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress.isShowing());
			TestApp.idleUntil(() -> !progress.isShowing());
			// No dialog appeared after the progress dialog, so no update was offered.
			assertEquals(progress, ShadowDialog.getLatestDialog());
			assertEquals(View.GONE, setting.findViewById(R.id.setting_layout_tv_new_version).getVisibility());
		} finally {
			latest.put("Code", code);
		}
	}
}
