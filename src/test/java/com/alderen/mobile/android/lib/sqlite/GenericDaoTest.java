/*
 * Robolectric tests of GenericDao over an SQLiteDBHelper built on the test application. One test
 * runs a full round trip on the Note bean: insert, read by id and by condition, update, delete and
 * count. It also checks that BeanCache holds entries keyed by table name plus id after inserting,
 * and drops them on delete. The other test checks that a failing SQL statement reaches the caller
 * as AnormousException.
 */
package com.alderen.mobile.android.lib.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.alderen.mobile.android.lib.sqlite.core.BeanCache;
import com.alderen.mobile.android.lib.sqlite.core.SQLiteDBHelper;
import com.alderen.mobile.android.lib.sqlite.dao.GenericDao;
import com.alderen.mobile.android.lib.sqlite.exception.AnormousException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GenericDao over the table that assets/database.xml describes. */
@RunWith(RobolectricTestRunner.class)
public class GenericDaoTest {

	/** The bean of table "note" in assets/database.xml. */
	public static class Note {
		/**
		 * A boxed Long, so a new note has no id until insert assigns one.
		 */
		private Long id;
		private String title;
	}

	/**
	 * Each call builds a new helper and dao.
	 */
	private GenericDao dao() {
		return new GenericDao(new SQLiteDBHelper(RuntimeEnvironment.getApplication(), "test_"));
	}

	private static Note note(String title) {
		Note note = new Note();
		note.title = title;
		return note;
	}

	@Test
	public void storesReadsUpdatesAndDeletes() {
		GenericDao dao = dao();
		// insert returns the new row id, which selectById takes as a string.
		long id = dao.insert(note("first"));
		Note read = (Note) dao.selectById(Note.class, String.valueOf(id));
		assertEquals("first", read.title);
		assertEquals(1, dao.select(Note.class, "title=?", new String[] { "first" }).size());

		read.title = "second";
		// update reports one changed row; the two selects that follow prove it changed this row
		// rather than adding one.
		assertEquals(1, dao.update(read));
		assertEquals(0, dao.select(Note.class, "title=?", new String[] { "first" }).size());
		assertEquals(id, (long) ((Note) dao.select(Note.class, "title=?", new String[] { "second" }).get(0)).id);

		long id2 = dao.insert(note("second"));
		// Cache keys join the table name and the id, for example "note1"; both rows must be cached
		// by now.
		assertNotNull(BeanCache.get("note" + id));
		assertNotNull(BeanCache.get("note" + id2));
		// A delete by condition removes both notes titled "second" and evicts their cache entries.
		assertEquals(2, dao.delete(Note.class, "title=?", new String[] { "second" }));
		assertNull(BeanCache.get("note" + id));
		assertNull(BeanCache.get("note" + id2));
		// The table is expected to be empty, so the test relies on a table without rows from
		// earlier tests.
		assertEquals(0, dao.count(Note.class));
	}

	@Test
	public void sqlErrorReachesCaller() {
		GenericDao dao = dao();
		// The error is thrown to the caller, not swallowed or returned as a count.
		assertThrows(AnormousException.class, () -> dao.executeUpdate("DELETE FROM no_such_table"));
	}
}
