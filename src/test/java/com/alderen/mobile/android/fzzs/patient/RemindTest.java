/*
 * Robolectric tests that add, switch off, delete and edit reminders, then check three places
 * together: alarms scheduled on the shadow AlarmManager, rows in the backend store, and
 * AlarmRemindEntity rows in the local realm. Each test logs in, opens the reminders screen from a
 * home row, and fills the editors through their time dialogs. Editors start for a result:
 * clickForResult captures the request, and save hands the result back by hand. All waiting goes
 * through idleUntil, and next computes the expected trigger times.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import com.alderen.mobile.android.fzzs.patient.entity.AlarmRemindEntity;
import com.alderen.mobile.android.fzzs.patient.fragment.RemindTakeMedicineFragment;
import com.alderen.mobile.android.fzzs.patient.fragment.RemindVisitRemindFragment;
import com.alderen.mobile.android.fzzs.patient.util.AlarmUtils;
import com.alderen.mobile.android.fzzs.patient.util.CalenderHelper;
import com.alderen.mobile.android.base.lib.view.CommonActionDialog;
import com.alderen.mobile.android.base.lib.view.DateTimeDialog;
import com.alderen.mobile.android.base.lib.view.DurationTimeDialog;
import com.alderen.mobile.android.lib.album.AlbumActivity;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Medicine and visit reminders, their alarms and the alarm screen. */
@RunWith(RobolectricTestRunner.class)
public class RemindTest {

	@After
	public void settle() throws Exception {
		TestApp.settle();
	}
	private Store store;

	@Before
	public void setUp() throws Exception {
		// AlarmUtils keeps the AlarmManager of the first context it saw; each test has a new application
		Field f = AlarmUtils.class.getDeclaredField("alarmManager");
		f.setAccessible(true);
		f.set(null, null);
		store = TestApp.backend().store();
		// Both reminder tables are emptied before each test, so a test's own reminder is always at
		// list position 0 and alarm counts start at zero.
		for (String table : new String[]{"medicineReminders", "reminds"})
			for (JSONObject row : store.all(table)) store.delete(table, row.getInt("Id"));
	}

	@Test
	public void addMedicineTwiceADaySetsTwoDailyAlarmsAndListsIt() throws Exception {
		Activity remind = openReminders();
		addMedicine(remind, "阿司匹林", new int[][]{{0, 0}, {18, 0}}, false);
		// 00:00 has nearly always passed when the test runs, so next moves it to tomorrow while
		// 18:00 may still be today; sorting both lists makes the scheduling order irrelevant.
		assertEquals(sorted(next(0, 0), next(18, 0)), triggerTimes());
		for (ScheduledAlarm a : alarms().getScheduledAlarms()) assertEquals(AlarmManager.INTERVAL_DAY, a.interval);
		RecyclerView list = list(remind, RemindTakeMedicineFragment.class);
		assertEquals("阿司匹林", text(list, 0, R.id.remind_take_medicine_item_layout_tv_take_medicine_name));
		assertEquals("每日 00:00,18:00", text(list, 0, R.id.remind_take_medicine_item_layout_tv_take_medicine_cycle));
		JSONObject row = store.all("medicineReminders").get(0);
		assertEquals(2, row.getInt("MedicationTimes"));
		// eventJson is a string holding a JSON object with one key per dose time, so two doses
		// give length 2.
		assertEquals(2, new JSONObject(row.getJSONObject("Extra").getString("eventJson")).length());
		// The local realm holds a single entity for the reminder, not one per dose.
		assertEquals(1, localAlarms());
	}

	@Test
	public void switchingAReminderOffCancelsItsAlarms() throws Exception {
		Activity remind = openReminders();
		addMedicine(remind, "阿司匹林", new int[][]{{0, 0}, {18, 0}}, false);
		RecyclerView list = list(remind, RemindTakeMedicineFragment.class);
		SwitchCompat sw = (SwitchCompat) row(list, 0).findViewById(R.id.remind_take_medicine_item_layout_sc_switch);
		// The press state is set around the click, as a real tap would leave it.
		sw.setPressed(true);
		sw.performClick();
		sw.setPressed(false);
		// The store's Switch flag turning false shows that the change reached the backend before
		// the alarms are checked.
		idleUntil(() -> !store.all("medicineReminders").get(0).getBoolean("Switch"));
		// 00:00 is already past, so its alarm was moved to tomorrow: it must still be found by its id
		assertEquals(new ArrayList<Long>(), triggerTimes());
		assertEquals(0, localAlarms());
	}

	@Test
	public void longPressDeletesAReminderAndItsAlarms() throws Exception {
		Activity remind = openReminders();
		addMedicine(remind, "阿司匹林", new int[][]{{8, 0}, {18, 0}}, false);
		RecyclerView list = list(remind, RemindTakeMedicineFragment.class);
		row(list, 0).performLongClick();
		// The dialog's request button confirms the deletion.
		ShadowDialog.getLatestDialog().findViewById(R.id.common_action_dialog_layout_btn_request).performClick();
		idleUntil(() -> list.getAdapter().getItemCount() == 0);
		assertTrue(store.all("medicineReminders").isEmpty());
		assertEquals(new ArrayList<Long>(), triggerTimes());
		assertEquals(0, localAlarms());
	}

	@Test
	public void editingAReminderWithAPhotoLeavesNoOldAlarm() throws Exception {
		Activity remind = openReminders();
		addMedicine(remind, "钙片", new int[][]{{0, 0}, {13, 0}, {18, 0}}, true);
		String photo = store.all("medicineReminders").get(0).getString("Thumbnail");
		RecyclerView list = list(remind, RemindTakeMedicineFragment.class);
		// Tapping the row opens the editor for a result on the existing reminder.
		Intent request = clickForResult(remind, row(list, 0));
		Activity edit = TestApp.next(remind);
		// the editor shows the saved times
		assertEquals("13:00", ((TextView) edit.findViewById(R.id.medicine_cycle_layout_tv_second_time)).getText().toString());
		// Only the first dose moves, from 00:00 to 07:00; the other two keep their times.
		pickTime(edit, R.id.medicine_cycle_layout_rl_first_time_plane, 7, 0);
		save(remind, request, edit);
		idleUntil(() -> list.getAdapter().getItemCount() == 1 && "每日 07:00,13:00,18:00".equals(text(list, 0, R.id.remind_take_medicine_item_layout_tv_take_medicine_cycle)));
		// Exactly the three new times must remain, so no alarm for the old 00:00 dose is left
		// behind.
		assertEquals(sorted(next(7, 0), next(13, 0), next(18, 0)), triggerTimes());
		assertEquals(1, localAlarms());
		// The saved thumbnail must survive an edit that picks no new photo.
		assertEquals(photo, store.all("medicineReminders").get(0).getString("Thumbnail"));
	}

	@Test
	public void aVisitReminderAlarmShowsItsTitle() throws Exception {
		Activity remind = openReminders();
		long at = addVisit(remind, "复诊：心内科", 1, 10, 30);
		RecyclerView list = list(remind, RemindVisitRemindFragment.class);
		assertEquals("复诊：心内科", text(list, 0, R.id.remind_visit_remind_item_layout_tv_name));
		// The comparison is to the minute: the first 16 characters of an ISO date-time run up to
		// the minutes, so seconds are ignored.
		assertEquals(Store.iso(at).substring(0, 16), store.all("reminds").get(0).getString("RemindDateTime").substring(0, 16));

		ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(at, alarm.triggerAtTime);
		// Firing sends the alarm's pending intent; idling the looper then runs the receiver, which
		// starts the alarm screen.
		alarms().fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The started intent is only recorded, so the alarm screen is built from it by hand.
		ActivityController<AlarmClockActivity> clock = Robolectric.buildActivity(AlarmClockActivity.class, shown).setup();
		assertEquals("复诊：心内科", ((TextView) clock.get().findViewById(R.id.text)).getText().toString());
		Vibrator vibrator = (Vibrator) clock.get().getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		// the screen goes to the background and comes back while the alarm is still unanswered
		clock.pause().resume();
		assertTrue(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void twoVisitRemindersKeepBothAlarmsWhenTheListReloads() throws Exception {
		Activity remind = openReminders();
		long first = addVisit(remind, "复诊：心内科", 1, 10, 30);
		// after the save the list reloads and checks the two stored alarms against the two reminders
		long second = addVisit(remind, "复诊：骨科", 2, 9, 0);
		assertEquals(sorted(first, second), triggerTimes());
		// The visit reminders are counted under their own remindType, and both must survive the
		// reload of the list.
		assertEquals(2, localAlarms("visitType"));
	}

	@Test
	public void longPressOnAVisitReminderOnlyAsksToDelete() throws Exception {
		Activity remind = openReminders();
		addVisit(remind, "复诊：心内科", 1, 10, 30);
		// Real touch events are used instead of performLongClick, so the row's own touch handling
		// decides between a click and a long press.
		longPress(row(list(remind, RemindVisitRemindFragment.class), 0));
		assertTrue(ShadowDialog.getLatestDialog() instanceof CommonActionDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// No editor was started, so lifting the finger did not also count as a tap.
		assertNull(shadowOf(remind).peekNextStartedActivity());
	}

	/** A finger held on the row past the long-press time, then lifted. */
	static void longPress(View row) {
		long down = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// The looper is advanced 200 ms past the long-press timeout, so the view's pending
		// long-click callback runs before the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		// The up event keeps the down event's start time, so the view sees one gesture.
		row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void otherRemindersAreParsed() {
		String json = "[{\"Id\":1,\"RemindType\":3,\"Title\":\"量血压\",\"RemindDateTime\":\"2030-01-02T08:00:00\",\"Extra\":{}},"
				+ "{\"Id\":2,\"RemindType\":2,\"Title\":\"复诊\",\"RemindDateTime\":\"2030-01-02T08:00:00\",\"Extra\":{}}]";
		// Of the two entries, with RemindType 3 and 2, exactly one is returned in the
		// other-reminder mode.
		assertEquals(1, new CalenderHelper(RuntimeEnvironment.getApplication(), CalenderHelper.REQUEST_OTHER_REMINDER)
				.getRemindOtherEventArr(json).size());
	}

	// ---------------------------------------------------------------- the app's screens

	/** Logs in and taps the home row "reminders". */
	private static Activity openReminders() throws Exception {
		MainActivity main = TestApp.login();
		RecyclerView home = (RecyclerView) main.findViewById(R.id.visit_layout_lv_list);
		String title = main.getString(R.string.doctor_remind);
		View[] row = new View[1];
		// Up to 500 rounds scan the visible home rows for the reminders title; if it is absent,
		// the list scrolls one height further and the next round looks again.
		idleUntil(() -> {
			for (int i = 0; i < home.getChildCount(); i++) {
				TextView name = (TextView) home.getChildAt(i).findViewById(R.id.visit_item_layout_tv_name);
				if (name != null && title.equals(name.getText().toString())) row[0] = home.getChildAt(i);
			}
			if (row[0] == null) home.scrollBy(0, home.getHeight()); // the row is below the fold
			return row[0] != null;
		});
		row[0].performClick();
		Activity remind = TestApp.next(main);
		assertTrue(remind instanceof PatientRemindActivity);
		return remind;
	}

	/** Adds a medicine reminder through the "+" of the medicine tab, with the given dose times. */
	private static void addMedicine(Activity remind, String name, int[][] times, boolean withPhoto) throws Exception {
		((SmartTabLayout) remind.findViewById(R.id.remind_patient_layout_viewpagertab)).getTabAt(1).performClick();
		// The header's right button is the "+" that opens the editor for a result.
		Intent request = clickForResult(remind, remind.findViewById(R.id.common_head_layout_tv_right));
		Activity add = TestApp.next(remind);
		assertTrue(add instanceof AddTakeMedicineActivity);
		((EditText) add.findViewById(R.id.add_take_medicine_layout_et_medicine_name)).setText(name);
		// Callers pass two or three times: length 2 selects the two-times option, anything else
		// the three-times one, and panels holds only three entries.
		add.findViewById(times.length == 2 ? R.id.i_medicine_cycle_layout_rb_two_times : R.id.i_medicine_cycle_layout_rb_three_times).performClick();
		int[] panels = {R.id.medicine_cycle_layout_rl_first_time_plane, R.id.medicine_cycle_layout_rl_second_time_plane,
				R.id.medicine_cycle_layout_rl_third_time_plane};
		for (int i = 0; i < times.length; i++) pickTime(add, panels[i], times[i][0], times[i][1]);
		if (withPhoto) {
			add.findViewById(R.id.add_take_medicine_picture_view).performClick();
			// The album button in the photo dialog starts AlbumActivity for a result.
			Intent album = clickForResult(add, ShadowDialog.getLatestDialog().findViewById(R.id.cus_photo_from_dialog_layout_btn_album));
			assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
			// what the album screen answers for one picked picture
			shadowOf(add).receiveResult(album, Activity.RESULT_OK,
					new Intent().putStringArrayListExtra(AlbumActivity.EXTRAS, new ArrayList<>(Arrays.asList(picture()))));
			// Idling lets the editor handle the returned picture before save is pressed.
			shadowOf(Looper.getMainLooper()).idle();
		}
		save(remind, request, add);
		RecyclerView list = list(remind, RemindTakeMedicineFragment.class);
		// Waiting for exactly one row relies on setUp having emptied the table, so callers add one
		// medicine reminder per test; the bound holder is awaited too, since row returns null
		// until a layout pass.
		idleUntil(() -> list.getAdapter().getItemCount() == 1 && row(list, 0) != null);
	}

	/** Adds a visit reminder through the "+" of the visit tab, days ahead at hour:minute; returns its alarm time. */
	private static long addVisit(Activity remind, String name, int days, int hour, int minute) throws Exception {
		RecyclerView list = list(remind, RemindVisitRemindFragment.class);
		// The count is taken before adding, so the wait below works for a second visit reminder
		// too.
		int count = list.getAdapter().getItemCount();
		Intent request = clickForResult(remind, remind.findViewById(R.id.common_head_layout_tv_right));
		Activity add = TestApp.next(remind);
		assertTrue(add instanceof AddVisitRemindActivity);
		((EditText) add.findViewById(R.id.add_visit_remind_layout_et_remind_name)).setText(name);
		add.findViewById(R.id.add_visit_remind_layout_tv_setting_time).performClick();
		DateTimeDialog dialog = (DateTimeDialog) ShadowDialog.getLatestDialog();
		// The date is days ahead of now at hour:minute; seconds carried over from now are zeroed
		// later by next.
		Calendar when = Calendar.getInstance();
		when.add(Calendar.DAY_OF_YEAR, days);
		when.set(Calendar.HOUR_OF_DAY, hour);
		when.set(Calendar.MINUTE, minute);
		dialog.setDateTime(when.getTimeInMillis());
		dialog.findViewById(R.id.i_common_dialog_bottom_layout_btn_confirm).performClick();
		save(remind, request, add);
		idleUntil(() -> list.getAdapter().getItemCount() == count + 1);
		// Because when lies days ahead, next never moves it; for example, 1 day at 10:30 gives
		// tomorrow at 10:30:00.000.
		return next(when, hour, minute);
	}

	private static void pickTime(Activity editor, int panel, int hour, int minute) {
		editor.findViewById(panel).performClick();
		DurationTimeDialog dialog = (DurationTimeDialog) ShadowDialog.getLatestDialog();
		dialog.setTime(hour, minute);
		dialog.findViewById(R.id.i_common_dialog_bottom_layout_btn_confirm).performClick();
	}

	/** Presses save, waits for the backend answer, and hands the editor's result back to the reminders screen. */
	private static void save(Activity remind, Intent request, Activity editor) throws Exception {
		// The header's right button saves, and the editor finishes only after that.
		editor.findViewById(R.id.common_head_layout_tv_right).performClick();
		idleUntil(editor::isFinishing);
		shadowOf(remind).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
	}

	/** Clicks a view that starts an activity for a result; returns the request (TestApp.next then opens it). */
	private static Intent clickForResult(Activity from, View view) throws Exception {
		view.performClick();
		// peek waits without removing the request; get then takes it off the for-result queue.
		idleUntil(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
		return shadowOf(from).getNextStartedActivityForResult().intent;
	}

	private static RecyclerView list(Activity remind, Class<? extends Fragment> type) {
		for (Fragment f : ((FragmentActivity) remind).getSupportFragmentManager().getFragments())
			if (type.isInstance(f)) return (RecyclerView) f.getView().findViewById(R.id.remind_patient_list_layout_listview);
		throw new AssertionError("no " + type.getSimpleName());
	}

	private static View row(RecyclerView list, int position) {
		RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
		// Null when no holder is bound at that position, such as before a layout pass or off
		// screen.
		return holder == null ? null : holder.itemView;
	}

	private static String text(RecyclerView list, int position, int id) {
		View row = row(list, position);
		return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Idles the main looper and lets its clock run, so that network answers and layout passes come in. */
	private static void idleUntil(Callable<Boolean> condition) throws Exception {
		// 500 rounds of 20 ms looper time give about 10 s of simulated time, with at least as much
		// real time from the sleeps; the condition is first checked after one 20 ms step.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) return;
			// The real sleep lets background threads, such as the backend's network answers, make
			// progress between looper steps.
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	// ---------------------------------------------------------------- alarms

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	private static List<Long> triggerTimes() {
		List<Long> times = new ArrayList<>();
		// Sorted ascending, so comparisons do not depend on the order in which alarms were set.
		for (ScheduledAlarm a : alarms().getScheduledAlarms()) times.add(a.triggerAtTime);
		times.sort(Long::compare);
		return times;
	}

	private static List<Long> sorted(Long... times) {
		List<Long> list = new ArrayList<>(Arrays.asList(times));
		list.sort(Long::compare);
		return list;
	}

	/** The next time of day hour:minute, as AlarmUtils schedules a daily dose. */
	private static long next(int hour, int minute) {
		return next(Calendar.getInstance(), hour, minute);
	}

	private static long next(Calendar day, int hour, int minute) {
		// The clone keeps the caller's calendar unchanged, since addVisit passes its own.
		Calendar c = (Calendar) day.clone();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Only a time strictly before now moves a day ahead; for example, at 14:05, next(0, 0)
		// gives tomorrow 00:00 and next(18, 0) gives today 18:00.
		if (c.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) c.add(Calendar.DAY_OF_YEAR, 1);
		return c.getTimeInMillis();
	}

	private static int localAlarms() {
		// The medicine reminders are stored under the type takeMedicineType.
		return localAlarms("takeMedicineType");
	}

	private static int localAlarms(String remindType) {
		return FZZSPApplication.getInstance().getSystemRealm().where(AlarmRemindEntity.class)
				.equalTo("remindType", remindType).findAll().size();
	}

	private static String picture() throws Exception {
		// Each call overwrites the same 8 by 8 PNG in the cache directory, and its path stands as
		// the one picture picked in the album.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "medicine.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getAbsolutePath();
	}
}
