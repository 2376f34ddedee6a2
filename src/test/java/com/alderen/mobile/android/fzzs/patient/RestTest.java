/*
 * Robolectric tests that the manifest declares exactly the creatable components found in
 * target/classes, and that CalendarUtil writes the reminder minutes it is given and deletes both
 * the reminder and the event. A last test checks that SelectCheckDialog fills its list from the
 * backend and writes the picked item into a label. The nested SystemCalendar provider is
 * registered under the calendar authority and records what CalendarUtil inserts and deletes, so
 * the tests can assert on it. After each test, TestApp.settle drains the main looper and destroys
 * the shared image loader.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.widget.ListView;
import android.widget.TextView;

import com.alderen.mobile.android.base.lib.util.CalendarUtil;
import com.alderen.mobile.android.fzzs.patient.customview.SelectCheckDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RestTest {

	/**
	 * Runs after every test so late looper work and the process-wide image loader do not carry
	 * over into the next test.
	 */
	@After
	public void settle() throws Exception {
		TestApp.settle();
	}

	/** The system calendar, which Robolectric lacks: one calendar (id 1); keeps what is inserted and deleted. */
	public static class SystemCalendar extends ContentProvider {
		/**
		 * Copies of the values from each insert whose path ends in "reminders"; event inserts are
		 * answered but not kept.
		 */
		final List<ContentValues> reminders = new ArrayList<>();
		/**
		 * One entry per delete call, in call order, as "<last path segment> <first selection
		 * arg>", for example "reminders 5".
		 */
		final List<String> deleted = new ArrayList<>();
		/**
		 * Ids for inserts of either kind, starting at 100 and rising by one per insert.
		 */
		private long nextId = 100;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query returns the same single row with _id 1, whatever its selection, so any
			// calendar lookup finds calendar 1.
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id" });
			cursor.addRow(new Object[] { 1L });
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			if (uri.getPath().endsWith("reminders")) {
				reminders.add(new ContentValues(values));
			}
			// For example, a first insert on .../events returns .../events/100, and a following
			// reminder insert returns .../reminders/101.
			return ContentUris.withAppendedId(uri, nextId++);
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			// Expects at least one selection argument, whose first value is recorded as the id
			// deleted; the return value always reports one row.
			deleted.add(uri.getLastPathSegment() + " " + args[0]);
			return 1;
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			// Changes nothing and reports zero rows updated.
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	/** Every Activity, Service and BroadcastReceiver the system can create is declared, and every declared one exists. */
	@Test
	public void manifestDeclaresEveryComponent() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS);
		TreeSet<String> declared = new TreeSet<>();
		for (ComponentInfo[] group : new ComponentInfo[][] { info.activities, info.services, info.receivers }) {
			for (ComponentInfo c : group) {
				declared.add(c.name);
				// Passing false loads the class without running its static initialisers; a
				// declared name with no class behind it throws ClassNotFoundException and fails
				// the test.
				Class.forName(c.name, false, getClass().getClassLoader());
			}
		}
		// The path is resolved from the working directory, where the build leaves compiled
		// classes.
		Path classes = Paths.get("target/classes");
		TreeSet<String> components = new TreeSet<>();
		try (Stream<Path> files = Files.walk(classes.resolve("com/alderen"))) {
			// Names containing "$" are nested or anonymous classes, so only top-level classes are
			// compared.
			for (Path f : files.filter(p -> p.toString().endsWith(".class") && !p.toString().contains("$")).collect(Collectors.toList())) {
				// For example, target/classes/com/alderen/a/Foo.class becomes com.alderen.a.Foo.
				String name = classes.relativize(f).toString().replace(".class", "").replace('/', '.');
				Class<?> type = Class.forName(name, false, getClass().getClassLoader());
				boolean component = Activity.class.isAssignableFrom(type) || Service.class.isAssignableFrom(type)
						|| BroadcastReceiver.class.isAssignableFrom(type);
				// the system creates a component through its public no-argument constructor
				if (component && !Modifier.isAbstract(type.getModifiers())
						&& Arrays.stream(type.getConstructors()).anyMatch(k -> k.getParameterCount() == 0)) {
					components.add(name);
				}
			}
		}
		// Both sides are sorted sets, so order does not matter and a failure shows the missing or
		// extra names side by side.
		assertEquals(components, declared);
	}

	/** The lead time the caller gives is the reminder's, not a fixed 10 minutes. */
	@Test
	public void calendarEventKeepsTheCallersReminderMinutes() {
		// Each test registers a fresh provider, so its recorded lists start empty.
		SystemCalendar calendar = Robolectric.setupContentProvider(SystemCalendar.class, CalendarContract.AUTHORITY);
		ContentValues event = new ContentValues();
		event.put(Events.TITLE, "复诊");
		event.put(Events.DTSTART, 1700000000000L);
		event.put(Events.DTEND, 1700003600000L);
		// The lead time travels in the same values as the event, and the assertions below look for
		// it on the reminder insert.
		event.put(Reminders.MINUTES, 30);
		CalendarUtil.addEvent(RuntimeEnvironment.getApplication(), "calendar.owner@example.com", event);
		assertEquals(1, calendar.reminders.size());
		assertEquals(Integer.valueOf(30), calendar.reminders.get(0).getAsInteger(Reminders.MINUTES));
	}

	/** Given both ids, the reminder and the event both go; no event is left behind. */
	@Test
	public void deletingReminderAndEventRemovesBoth() {
		SystemCalendar calendar = Robolectric.setupContentProvider(SystemCalendar.class, CalendarContract.AUTHORITY);
		// The expected list reads 5 as the reminder id and 9 as the event id, and requires the
		// reminder to be deleted first.
		assertEquals(true, CalendarUtil.deleteEvent(RuntimeEnvironment.getApplication(), 5, 9));
		assertEquals(Arrays.asList("reminders 5", "events 9"), calendar.deleted);
	}

	/** The check-item dialog lists the consultation types of the doctor it is given. */
	@Test
	public void checkDialogListsTheGivenDoctorsTypes() throws Exception {
		// Starts the backend replacement, signs in the seeded patient and returns the home screen.
		MainActivity main = TestApp.login();
		TextView label = new TextView(main);
		SelectCheckDialog dialog = new SelectCheckDialog(main, label, "10");
		dialog.show();
		ListView list = (ListView) dialog.findViewById(R.id.select_check_dialog_layout_list);
		// The list fills only after the backend answers, so the looper is pumped up to 500 times,
		// 20 ms apart, until it has items.
		TestApp.idleUntil(() -> list.getAdapter().getCount() > 0);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each adapter item is a map whose "Name" entry holds the shown name.
			names.add(String.valueOf(((Map<?, ?>) list.getAdapter().getItem(i)).get("Name")));
		}
		assertEquals(Arrays.asList("血常规", "心电图", "心脏彩超"), names);
		// A click on row 0 with no view must write the prefix plus that row's name into the label
		// given to the dialog.
		list.performItemClick(null, 0, 0);
		assertEquals("检查项目: " + names.get(0), label.getText().toString());
	}
}
