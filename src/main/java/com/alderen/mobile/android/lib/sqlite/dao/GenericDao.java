/*
 * Maps bean objects to SQLite rows and back through the table mappings from BeanTableMapping, with
 * BeanCache holding loaded beans keyed by table name plus primary key. Most data methods first
 * call autoOpen, which opens the shared database when it is closed or, when it is already open,
 * starts a transaction for writes; autoClose commits and closes only what that call opened.
 * insert, delete and update hand each attempt to a synchronized helper and, when it reports no
 * effect, retry on 100 ms boundaries up to ten times. Reads turn each cursor row into a bean
 * through valuesToBean, which returns a cached instance when one exists and loads referenced beans
 * by their keys. Deletes and updates drop the cache entries of the rows they touch.
 */
package com.alderen.mobile.android.lib.sqlite.dao;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.alderen.mobile.android.lib.sqlite.core.BeanCache;
import com.alderen.mobile.android.lib.sqlite.core.BeanTableMapping;
import com.alderen.mobile.android.lib.sqlite.core.BeanTableMapping.TableCache;
import com.alderen.mobile.android.lib.sqlite.exception.AnormousException;
import com.alderen.mobile.android.lib.sqlite.exception.DaoException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class GenericDao implements DaoInterface {
	/**
	 * Shared handle for every operation; it is null or closed until open() runs, and autoOpen
	 * reopens it on demand.
	 */
	private SQLiteDatabase db;
	private SQLiteOpenHelper sqliteOpenHelper;
	/**
	 * Passed to open() and autoOpen(); only WRITE changes behavior, by making autoOpen start a
	 * transaction on an already open database.
	 */
	public static final int READ = 1; // read database state
	public static final int WRITE = 2; // write database state

	BeanTableMapping beanTableMapping = BeanTableMapping.getInstance();
	/**
	 * True while this object holds a transaction begun by begin(); end(), rollback() and close()
	 * act on it only when both this flag and db.inTransaction() are set.
	 */
	private boolean inTransaction = false;
	/**
	 * Counts opens that actually fetched the database handle; close() releases the handle when the
	 * count falls back to zero.
	 */
	private AtomicInteger mOpenCounter = new AtomicInteger();
	/**
	 * Retry limits for insert, delete and update: at most RETRY_TIMES retries, one per
	 * RETRY_DELAYED milliseconds elapsed, so about one second in all.
	 */
	private final int RETRY_TIMES = 10;
	private final int RETRY_DELAYED = 100;

	public GenericDao(SQLiteOpenHelper sqliteOpenHelper) {
		this.sqliteOpenHelper = sqliteOpenHelper;
	}

	@Override
	@TargetApi(14)
	public String getDatabaseName() {
		// Needs API level 14, the level at which SQLiteOpenHelper gained getDatabaseName().
		return sqliteOpenHelper.getDatabaseName();
	}

	/**
	 * Open a database.
	 */
	synchronized public void open(int action) {
		// The action argument is not read: a writable database is always requested. Failures are
		// logged and not thrown, so a failed open leaves db null or closed without telling the
		// caller.
		try {
			checkDB();
			if (db == null || !db.isOpen()) {
				// Only the call that moves the counter from 0 to 1 fetches the handle; if that
				// fails, the decrement restores the count before the outer catch logs the error.
				if (mOpenCounter.incrementAndGet() == 1) {
					try {
						db = sqliteOpenHelper.getWritableDatabase();
					} catch (RuntimeException e) {
						mOpenCounter.decrementAndGet();
						throw e;
					}

				}
			}
		} catch (Exception ex) {
			Log.e("GenericDao open=" + ex.toString(),"dao_test");
		}
	}

	/**
	 * Waits in 10 ms steps while another thread holds the database lock. It returns once no other
	 * thread holds it.
	 */
	private void checkDB() {
		if (db != null && db.isOpen()) {
			try {
				while (db.isDbLockedByOtherThreads()) {
					try {
						// The interrupt is swallowed, so the wait goes on until no other thread
						// holds the lock.
						Thread.sleep(10);
					} catch (InterruptedException e) {
					}
				}

			}  catch (Exception ex) {
				Log.e("GenericDao checkDB="+ex.toString(),"dao_test");
			}
		}
	}

	/**
	 * 
	 * Close a database.
	 */

	synchronized public void close() throws AnormousException {
		try {
			if (db != null) {
				if (db.isOpen()) {
					// A transaction still pending from begin() is committed, not rolled back,
					// before the database is closed.
					if (db.inTransaction() && inTransaction) {
						db.setTransactionSuccessful();
						db.endTransaction();
					}
					// The handle is closed only when this releases the last counted open;
					// inTransaction is cleared either way.
					if (mOpenCounter.decrementAndGet() == 0) {
						db.close();
					}
					inTransaction = false;
				}
			}

		} catch (Exception ex) {
			throw new AnormousException("Database close operation failed", ex);
		}
	}

	synchronized public void begin() {
		try {
			// When begin() has to open the database itself it sets the autoOpened field, so the
			// matching end() or rollback() also closes it.
			if (db == null || !db.isOpen()) {
				open(WRITE);
				autoOpened = true;
			}

			// Repeated begin() calls start no nested transaction; the flag keeps this object to
			// one open transaction.
			if (db != null && db.isOpen() && !inTransaction) {

				db.beginTransaction();
				inTransaction = true;

			}
		} catch (Exception ex) {
		}
	}

	synchronized public void end() throws AnormousException {
		try {
			if (db != null && db.isOpen()) {
				// Marking the transaction successful before ending it commits the work done since
				// begin().
				if (db.inTransaction() && inTransaction) {
					db.setTransactionSuccessful();
					db.endTransaction();
					inTransaction = false;

				}
			}
			// close() runs only if begin() opened the database; otherwise the handle stays open
			// for its other users.
			if (autoOpened) {
				autoOpened = false;
				close();
			}

		} catch (Exception ex) {
			throw new AnormousException("Transaction end failed", ex);
		}
	}

	synchronized public void rollback() throws AnormousException {
		try {
			if (db != null && db.isOpen()) {
				if (db.inTransaction() && inTransaction) {
					// Ending without setTransactionSuccessful discards every change made since
					// begin().
					db.endTransaction();
					inTransaction = false;
				}
			}
			if (autoOpened) {
				autoOpened = false;
				close();
			}

		} catch (Exception ex) {
			throw new AnormousException("Transaction rollback failed", ex);
		}
	}

	/**
	 * 
	 * Executes an SQL statement.
	 * 
	 * @param sql
	 *            the SQL statement
	 */
	synchronized public void executeUpdate(String sql) throws AnormousException {
		// This local shadows the autoOpened field and records only whether this call opened the
		// database.
		boolean autoOpened = false;
		try {
			autoOpened = autoOpen(GenericDao.WRITE);

			db.execSQL(sql);
			autoClose(autoOpened);
		} catch (Exception ex) {
			try {
				// The close on failure has its own catch so the original SQL error is what reaches
				// the caller.
				autoClose(autoOpened);
			} catch (Exception e) {

			}
			throw new AnormousException("Database update operation failed", ex);
		}
	}

	public long insert(Object entity) {
		// Defaults to letting SQLite assign the primary key.
		return insert(entity, true);
	}

	public long insert(Object entity, boolean autoIncrement) {

		long result = -1;
		result = insertToDB(entity, autoIncrement);
		// retry once per RETRY_DELAYED ms, at most RETRY_TIMES times
		long retryBegin = System.currentTimeMillis();
		int tryTimes = 0;
		// The loop polls the clock without sleeping and retries each time elapsed time crosses a
		// new RETRY_DELAYED boundary. Example: a first check at 250 ms gives tryTimesRecord 2, so
		// tryTimes jumps to 2 and one retry runs; the loop ends once tryTimes reaches 10 or an
		// insert succeeds.
		while (result == -1) {
			if (tryTimes >= RETRY_TIMES) {
				break;
			}
			long retryEnd = System.currentTimeMillis();
			int tryTimesRecord = (int) ((retryEnd - retryBegin) / RETRY_DELAYED);
			int deta = (int) ((retryEnd - retryBegin) % RETRY_DELAYED);
			if (tryTimesRecord > tryTimes) {
				tryTimes = tryTimesRecord;
				result = insertToDB(entity, autoIncrement);
				Log.d("Insert to database" + " retry " + tryTimes
						+ " times!affect rows=" + result, "entity_class="
						+ entity.getClass().getName());
			}
		}
		// Returns the new row id, or -1 when every attempt failed.
		return result;
	}

	/**
	 * Synchronized so the open, insert and close of one attempt do not interleave with other
	 * synchronized calls on this DAO.
	 */
	synchronized private long insertToDB(Object entity, boolean autoIncrement) {
		long p_key = -1;
		Map hm = BeanTableMapping.getTableCaches();
		// The mapping is looked up by the entity's class name; an unmapped class gives null, which
		// fails inside the try and returns -1.
		TableCache tb = (TableCache) hm.get(entity.getClass().getName());
		boolean autoOpened = false;
		try {
			autoOpened = autoOpen(GenericDao.WRITE);
			ContentValues initValues = new ContentValues();

			initValues = beanToValues(entity);
			// With autoIncrement the primary key column is dropped from the values, so SQLite
			// assigns it and db.insert returns that row id.
			if (autoIncrement) {
				String priAttrName = tb.getPrimaryAttributeName();
				String priColName = BeanTableMapping
						.findColumnNameByAttributeName(tb.getBeanName(),
								priAttrName);
				initValues.remove(priColName);
			}
			// db.insert returns the new row id, or -1 on failure, which drives the retry loop in
			// insert().
			p_key = db.insert(tb.getName(), null, initValues);
			autoClose(autoOpened);
			if (p_key != -1) {
				// reading the new row back puts it into the bean cache
				selectById(entity.getClass(), String.valueOf(p_key));
			}

		} catch (Exception ex) {
			Log.e("error", "GenericDao insert error!");
			ex.printStackTrace();
			try {
				autoClose(autoOpened);
			} catch (Exception ex2) {
			}
			// Any failure in the attempt reports -1, which makes insert() retry.
			p_key = -1;
		}
		return p_key;
	}

	public int delete(Class entity_class, String whereClause,
			String[] whereArgs) {

		int result = 0;
		result = deleteFromDB(entity_class, whereClause, whereArgs);
		// A zero count is retried only when a select still finds matching rows; if nothing
		// matches, 0 is a real result and is returned at once.
		if (result == 0) {
			List resule = select(entity_class, whereClause, whereArgs);
			if (resule != null) {
				if (resule.size() > 0) {
					long retryBegin = System.currentTimeMillis();
					int tryTimes = 0;
					// Same clock-polled retry as insert(): at most RETRY_TIMES attempts, one per
					// RETRY_DELAYED ms elapsed.
					while (result <= 0) {
						if (tryTimes >= RETRY_TIMES) {
							break;
						}
						long retryEnd = System.currentTimeMillis();
						int tryTimesRecord = (int) ((retryEnd - retryBegin) / RETRY_DELAYED);
						if (tryTimesRecord > tryTimes) {
							tryTimes = tryTimesRecord;
							result = deleteFromDB(entity_class, whereClause,
									whereArgs);
							Log.d("Delete from database" + " retry " + tryTimes
									+ " times!affect rows=" + result,
									"entity_class=" + entity_class.getName());
						}
					}
				}
			}
		}
		return result;

	}

	synchronized private int deleteFromDB(Class entity_class,
			String whereClause, String[] whereArgs) {
		int result = 0;

		Map hm = BeanTableMapping.getTableCaches();
		TableCache tb = (TableCache) hm.get(entity_class.getName());
		// The clause passes through tb.replace before both the select and the delete below use it.
		whereClause = tb.replace(whereClause);
		boolean autoOpened = false;
		try {
			autoOpened = autoOpen(GenericDao.WRITE);
			// Matching rows are read before the delete so their primary keys are still known for
			// cache removal.
			List entiryList = select(entity_class, whereClause, whereArgs);
			result = db.delete(tb.getName(), whereClause, whereArgs);
			// drop the cache entries of every deleted row
			if (result > 0) {
				try {
					String priAttrName = tb.getPrimaryAttributeName();
					for (int i = 0; i < entiryList.size(); i++) {
						Object p_key = ClassUtils.getPropertyValue(
								entiryList.get(i), priAttrName);
						// Cache keys are the table name followed by the key value, the same form
						// valuesToBean stores.
						BeanCache.remove(tb.getName() + p_key);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
			autoClose(autoOpened);
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				autoClose(autoOpened);
			} catch (Exception ex2) {
			}
		}
		return result;
	}

	public int delete(Object entity) {

		// A null entity throws DaoException; other failures are printed and give 0.
		if (entity == null) {
			throw new DaoException("entity is null when  delete the table");
		}
		Map hm = BeanTableMapping.getTableCaches();
		TableCache tb = (TableCache) hm.get(entity.getClass().getName());

		int count = 0;
		try {
			// The primary key value read from the entity decides which row deleteById removes.
			Object keyValue = ClassUtils.getPropertyValue(entity, tb
					.getPrimaryAttributeName());
			count = deleteById(entity.getClass(), keyValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;

	}

	public int deleteById(Class entity_class, Object id) {
		int result = 0;

		Map hm = BeanTableMapping.getTableCaches();
		TableCache tb = (TableCache) hm.get(entity_class.getName());
		Object getObj = id;
		String whereArgs = "";
		boolean autoOpened = false;
		try {
			// Only numeric wrappers and String ids are turned into the single string argument; any
			// other type throws DaoException inside the try, which is printed and gives 0.
			if ((getObj instanceof Integer) || (getObj instanceof Long)
					|| (getObj instanceof Short) || (getObj instanceof Byte)
					|| (getObj instanceof Double) || (getObj instanceof Float)
					|| (getObj instanceof String)) {
				whereArgs += getObj;
			} else {
				throw new DaoException("GenericDao  deleteById erroe");
			}
			autoOpened = autoOpen(GenericDao.WRITE);
			String priColName = BeanTableMapping.findColumnNameByAttributeName(
					tb.getBeanName(), tb.getPrimaryAttributeName());
			// Goes through delete(), so a zero count is retried while the row still exists.
			result = delete(entity_class, priColName + "=?",
					new String[] { whereArgs });
			// deleteFromDB() has already dropped the cache entry. This removal uses the id exactly
			// as passed in.
			if (result == 1) {
				BeanCache.remove(tb.getName() + id);
			}
			autoClose(autoOpened);
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				autoClose(autoOpened);
			} catch (Exception ex2) {
			}
		}
		return result;
	}

	public int update(Object entity) {
		Map hm = BeanTableMapping.getTableCaches();
		TableCache tb = (TableCache) hm.get(entity.getClass().getName());
		ContentValues initValues = new ContentValues();
		// beanToValues fills every mapped column; the primary key is then removed so the update
		// never rewrites the key it matches on.
		initValues = beanToValues(entity);
		String priAttrName = tb.getPrimaryAttributeName();
		String priColName = BeanTableMapping.findColumnNameByAttributeName(tb
				.getBeanName(), priAttrName);
		initValues.remove(priColName);
		Object p_key = "";
		try {
			p_key = ClassUtils.getPropertyValue(entity, priAttrName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A null key, or one whose text is empty, throws DaoException instead of updating.
		if (!"".equals(p_key + "") && p_key != null) {

			return update(entity.getClass(), initValues,
					priColName + "=?", new String[] { p_key + "" });
		} else {
			throw new DaoException("update  failed");
		}
	}

	public int update(Class entity_class, ContentValues values,
			String whereClause, String[] whereArgs) {
		int result = 0;

		result = updateToDB(entity_class, values, whereClause, whereArgs);
		// A count of zero, or -1 from a failed attempt, leads to the check for matching rows
		// below.
		if (result <= 0) {
			List resule = select(entity_class, whereClause, whereArgs);
			if (resule != null) {
				// Retries only when nothing was updated although matching rows exist.
				if (resule.size() > 0) {
					long retryBegin = System.currentTimeMillis();
					int tryTimes = 0;
					// Same clock-polled retry as insert(), bounded by RETRY_TIMES.
					while (result <= 0) {
						if (tryTimes >= RETRY_TIMES) {
							break;
						}
						long retryEnd = System.currentTimeMillis();
						int tryTimesRecord = (int) ((retryEnd - retryBegin) / RETRY_DELAYED);
						if (tryTimesRecord > tryTimes) {
							tryTimes = tryTimesRecord;
							result = updateToDB(entity_class, values,
									whereClause, whereArgs);
							Log.d("Update to database" + " retry " + tryTimes
									+ " times!affect rows=" + result,
									"entity_class=" + entity_class.getName());
						}
					}
				}
			}
		}
		return result;
	}

	synchronized private int updateToDB(Class entity_class,
			ContentValues values, String whereClause, String[] whereArgs) {
		int result = 0;

		Map hm = BeanTableMapping.getTableCaches();
		TableCache tb = (TableCache) hm.get(entity_class.getName());
		boolean autoOpened = false;
		try {
			autoOpened = autoOpen(GenericDao.WRITE);

			// collect the keys of the affected rows so their cache entries can be dropped
			String priAttrName = tb.getPrimaryAttributeName();
			String priColName = BeanTableMapping.findColumnNameByAttributeName(
					tb.getBeanName(), priAttrName);
			// The keys are selected through rawQuery, which also passes this SQL through
			// tb.replace, before the update changes the rows.
			String sqlQuery = "select " + priColName + " from "
					+ tb.getName();
			if (whereClause != null) {
				sqlQuery += " where " + whereClause;
			}
			Cursor result2 = rawQuery(entity_class, sqlQuery, whereArgs);
			if (result2 != null) {
				try {
				// The array is sized from the cursor count, so each matched key has a slot.
				String[] keyArr = new String[result2.getCount()];
				int record = 0;
				while (result2.moveToNext()) {
					keyArr[record] = result2.getString(result2
							.getColumnIndex(priColName));
					record++;
				}
				// The update runs while the key cursor is still open; the finally closes the
				// cursor whether or not the update throws.
				result = db.update(tb.getName(), values, whereClause,
						whereArgs);
				// Cache entries are dropped for keys collected before the update, so a key changed
				// by values still clears its old entry.
				if (result > 0) {
					for (int i = 0; i < keyArr.length; i++) {
						String keyValue = keyArr[i];
						BeanCache.remove(tb.getName() + keyValue);
					}
				}
				} finally {
					result2.close();
				}
			}
			autoClose(autoOpened);
		} catch (Exception ex) {
			// -1 marks a failure, which update() treats like zero rows and may retry.
			result = -1;
			Log.e("error", "GenericDao update error!");
			ex.printStackTrace();
			try {
				autoClose(autoOpened);
			} catch (Exception ex2) {
			}
		}
		return result;

	}

	@Override
	@Deprecated
	synchronized public List select(Class entity_class, boolean distinct,
			String whereClause, String[] whereArgs, String groupBy,
			String having, String orderBy, String limit) {
		// Clause texts pass through tb.replace; limit is used as given.
		Map hm = BeanTableMapping.getTableCaches();
		TableCache tb = (TableCache) hm.get(entity_class.getName());

		List result = new ArrayList();

		if (whereClause != null) {
			whereClause = tb.replace(whereClause);
		}
		if (groupBy != null) {
			groupBy = tb.replace(groupBy);
		}
		if (having != null) {
			having = tb.replace(having);
		}
		if (orderBy != null) {
			orderBy = tb.replace(orderBy);
		}

		boolean autoOpened = false;
		try {
			autoOpened = autoOpen(GenericDao.READ);
			// Queries every mapped column so valuesToBean can read any of them by name.
			Cursor dbCur = db.query(distinct, tb.getName(),
					tb.getColumnsOfString(), whereClause, whereArgs, groupBy,
					having, orderBy, limit);

			if (dbCur != null) {
				try {
				while (dbCur.moveToNext()) {
					Object obj = valuesToBean(entity_class, dbCur);

					// Rows whose primary key is null give null and are left out.
					if (obj != null) {
						result.add(obj);
					}
				}

				} finally {
					dbCur.close();
				}
			}
			autoClose(autoOpened);
		} catch (Exception ex) {
			// Errors are swallowed: the caller gets the rows read before the failure, or an empty
			// list, never null.
			try {
				autoClose(autoOpened);
			} catch (Exception ex2) {
			}
		}
		return result;
	}

	private Object valuesToBean(Class entity_class, Cursor cursor) {
		Map hm = BeanTableMapping.getTableCaches();
		TableCache tb = (TableCache) hm.get(entity_class.getName());
		Object bean = null;
		try {
			// The entity class needs a no-argument constructor reachable by newInstance; otherwise
			// the exception is printed and null is returned.
			bean = entity_class.newInstance();
			String[] columns = tb.getColumnsOfString();
			String priAttrName = tb.getPrimaryAttributeName();
			String priColName = BeanTableMapping.findColumnNameByAttributeName(
					tb.getBeanName(), priAttrName);
			// The primary key is read first because it forms the cache key checked below.
			resolveSqliteValueToBeanValue(bean, cursor, priAttrName, priColName);
			String key = "";
			try {
				Object id = ClassUtils.getPropertyValue(bean, priAttrName);
				if(id == null){
					return null;
				}
				key = tb.getName() + id;
				Object obj = BeanCache.get(key);
				// A cached bean wins: the fresh instance is dropped and the cached object, with
				// its current field values, is returned.
				if (obj != null) {
					return obj;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			for (int i = 0; i < columns.length; i++) {
				String columnName = columns[i];
				// The primary key was already set above and is skipped here.
				if(columnName.equals(priColName)){
					continue;
				}
				String attrName = BeanTableMapping.findAttributeNameByColumnName(tb.getName(),
						columnName);
				int rel = resolveSqliteValueToBeanValue(bean, cursor, attrName,
						columnName);
				// -1 means the attribute type has no simple conversion, so the column is treated
				// as the key of another mapped bean.
				if (rel == -1) {
					// not a simple type: load the referenced bean by its primary key
					String refKey = cursor.getString(cursor
							.getColumnIndex(columnName));
					Class retClass = BeanTableMapping.findTypeOfAttributeByAttributeName(tb.getBeanName(),
							attrName);
					Map hm2 =BeanTableMapping.getTableCaches();
					TableCache tb2 = (TableCache) hm2.get(retClass.getName());
					String priAttrName2 = tb2
							.getPrimaryAttributeName();
					String priColName2 = BeanTableMapping.findColumnNameByAttributeName(tb2.getBeanName(), priAttrName2);
					// This select runs valuesToBean for the referenced class, so the referenced
					// bean also comes from or goes into the cache; if no row matches, the
					// attribute stays unset.
					List result = select(retClass, false, priColName2
							+ "=?", new String[] { refKey }, null, null,
							null, null);
					if (result != null) {
						if (result.size() > 0) {
							try {
								ClassUtils.setPropertyValue(bean, attrName,
										result.get(0));
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				}
				// cache the (possibly still partly filled) bean under its key
				BeanCache.put(key, bean);
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
		return bean;
	}

	private int resolveSqliteValueToBeanValue(Object bean, Cursor cursor,
			String attrName, String colName) {
		Map hm = BeanTableMapping.getTableCaches();
		TableCache tb = (TableCache) hm.get(bean.getClass().getName());
		// Returns 1 when the value was set, -1 when the attribute type has no simple conversion,
		// and 0 when reading or converting failed.
		int result = 0;
		Class _type = BeanTableMapping.findTypeOfAttributeByAttributeName(tb.getBeanName(),
				attrName);

		try {
			// Each branch reads the column as text and parses it into the attribute type; blobs
			// and dates are handled apart.
			if (_type.equals(String.class)) {
				String _valueStr = cursor.getString(cursor
						.getColumnIndex(colName));
				String attrValue = _valueStr;
				ClassUtils.setPropertyValue(bean, attrName, attrValue);
			} else if (_type.equals(Boolean.class)
					|| (_type.getName()).equals("boolean")) {

				String _valueStr = cursor.getString(cursor
						.getColumnIndex(colName));
				// Only "1" or "true" give true; "0", any other text and a null column give false.
				boolean _valueBoolean = ("1".equals(_valueStr) || "true"
						.equals(_valueStr)) ? true : false;
				Boolean attrValue = Boolean.valueOf(_valueBoolean);
				ClassUtils.setPropertyValue(bean, attrName, attrValue);
			} else if (_type.equals(Double.class)
					|| _type.getName().equals("double")) {
				String _valueStr = cursor.getString(cursor
						.getColumnIndex(colName));
				// A null column or unparsable text throws here, and the catch turns that into a 0
				// result; the other numeric branches behave the same.
				Double attrValue = new Double(_valueStr);
				ClassUtils.setPropertyValue(bean, attrName, attrValue);
			} else if (_type.equals(Float.class)
					|| _type.getName().equals("float")) {
				String _valueStr = cursor.getString(cursor
						.getColumnIndex(colName));
				Float attrValue = new Float(_valueStr);
				ClassUtils.setPropertyValue(bean, attrName, attrValue);

			} else if (_type.equals(Long.class)
					|| _type.getName().equals("long")) {
				String _valueStr = cursor.getString(cursor
						.getColumnIndex(colName));
				Long attrValue = new Long(_valueStr);
				ClassUtils.setPropertyValue(bean, attrName, attrValue);

			} else if (_type.equals(Integer.class)
					|| _type.getName().equals("int")) {
				String _valueStr = cursor.getString(cursor
						.getColumnIndex(colName));
				Integer attrValue = new Integer(_valueStr);
				ClassUtils.setPropertyValue(bean, attrName, attrValue);
			} else if (_type.equals(Short.class)
					|| _type.getName().equals("short")) {
				String _valueStr = cursor.getString(cursor
						.getColumnIndex(colName));
				Short attrValue = new Short(_valueStr);
				ClassUtils.setPropertyValue(bean, attrName, attrValue);
			} else if (_type.equals(Byte.class)
					|| _type.getName().equals("byte")) {
				String _valueStr = cursor.getString(cursor
						.getColumnIndex(colName));
				Byte attrValue = new Byte(_valueStr);
				ClassUtils.setPropertyValue(bean, attrName, attrValue);
			} else if (_type.equals(byte[].class)) {

				byte[] attrValue = cursor.getBlob(cursor.getColumnIndex(colName));
				ClassUtils.setPropertyValue(bean, attrName, attrValue);
			} else if (_type.equals(Date.class)) {
				String _valueStr = cursor.getString(cursor
						.getColumnIndex(colName));
				// Date columns are stored as text in the pattern used by resolveDateTypeToSqlite.
				Date attrValue = resolveStringToDate(_valueStr);
				ClassUtils.setPropertyValue(bean, attrName, attrValue);
			} else {
				return -1;
			}
			result = 1;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	@Override
	@Deprecated
	synchronized public int getAutoIncreaselastInsertId(Class entity_class) {
		int id = -1;
		boolean autoOpened = false;
		try {
			autoOpened = autoOpen(GenericDao.READ);
			Map hm = BeanTableMapping.getTableCaches();
			TableCache tb = (TableCache) hm.get(entity_class.getName());

			String sql = String.format("select max(%s) as dbID from %s",
					BeanTableMapping.findColumnNameByAttributeName(tb.getBeanName(),
							tb.getPrimaryAttributeName()), tb.getName());
			// Reads the largest primary key value in the table, not the id of the last insert made
			// through this object.
			Cursor result = db.rawQuery(sql, null);
			if (result != null) {
				result.moveToFirst();
				id = result.getInt(0);
				result.close();
			}
			autoClose(autoOpened);
		} catch (Exception ex) {
			try {
				autoClose(autoOpened);
			} catch (Exception ex2) {
			}
		}
		return id;

	}

	@Override
	@Deprecated
	public long count(Class entity_class) {
		long count = -1;
		boolean autoOpened = false;
		try {
			autoOpened = autoOpen(GenericDao.READ);
			// The table name is wrapped in single quotes before queryNumEntries uses it; any
			// failure gives -1.
			count = DatabaseUtils.queryNumEntries(db, "'"
					+ BeanTableMapping.findTableNameByBeanName(entity_class
							.getName()) + "'");
			autoClose(autoOpened);
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				autoClose(autoOpened);
			} catch (Exception ex2) {
			}
			count = -1;
		}
		return count;
	}

	@Override
	@Deprecated
	synchronized public long getRowCount(Class entity_class, String whereClause) {
		long count = 0;
		boolean autoOpened = false;
		try {
			autoOpened = autoOpen(GenericDao.READ);
			Map hm =BeanTableMapping.getTableCaches();
			TableCache tb = (TableCache) hm.get(entity_class.getName());
			String sql;
			// A null or blank clause counts all rows; otherwise the clause is inserted into the
			// SQL as is, with no arguments bound and no tb.replace applied.
			if (whereClause == null || whereClause.trim().length() == 0) {
				sql = String.format("select count(*) from %s", tb.getName());
			} else {
				sql = String.format("select count(*) from %s where %s", tb
						.getName(), whereClause);
			}
			Cursor result = db.rawQuery(sql, null);
			if (result != null) {
				result.moveToFirst();
				count = result.getLong(0);
				result.close();
			}
			autoClose(autoOpened);
		} catch (Exception ex) {

			try {
				autoClose(autoOpened);
			} catch (Exception ex2) {
			}
		}

		return count;
	}

	// helper functions - not a part of
	// the GenericDao interface
	protected ContentValues beanToValues(Object bean) {

		Map hm = BeanTableMapping.getTableCaches();
		TableCache tb = (TableCache) hm.get(bean.getClass().getName());
		ContentValues result = new ContentValues();

		Iterator colIter = tb.getColumns().keySet().iterator();

		while (colIter.hasNext()) {
			String colName = (String) colIter.next();
			// Columns whose name contains the bean name are skipped and never written.
			if (colName.indexOf(tb.getBeanName()) < 0) {
				String propName = BeanTableMapping.findAttributeNameByColumnName(tb.getName(),
						colName);
				Object propValue = null;
				try {
					propValue = ClassUtils.getPropertyValue(bean, propName);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// When the value has no simple type, the mapping turns the referenced object into
				// its foreign key value, which is stored instead.
				boolean resutl = resolveTypeAndPut(result, colName, propValue);
				if (!resutl) {
					Object valueRes = tb
							.getReferenceForeignKeyVulue(colName, propValue);
					resolveTypeAndPut(result, colName, valueRes);
				}
			}
		}
		return result;
	}

	protected boolean resolveTypeAndPut(ContentValues result, String colName,
			Object value) {
		// Returns false only for unsupported types; null is stored as SQL NULL and counts as
		// handled.
		if (value == null) {
			result.putNull(colName);
		} else if (value instanceof Boolean) {
			result.put(colName, (Boolean) value);
		} else if (value instanceof String) {
			result.put(colName, (String) value);
		} else if (value instanceof Double) {
			result.put(colName, (Double) value);
		} else if (value instanceof Float) {
			result.put(colName, (Float) value);
		} else if (value instanceof Long) {
			result.put(colName, (Long) value);
		} else if (value instanceof Integer) {
			result.put(colName, (Integer) value);
		} else if (value instanceof Short) {
			result.put(colName, (Short) value);
		} else if (value instanceof Byte) {
			result.put(colName, (Byte) value);
		} else if (value instanceof byte[]) {
			result.put(colName, (byte[]) value);
		} else if (value instanceof Date) {
			// Dates are stored as text in the pattern shared with resolveStringToDate, so they
			// read back.
			result.put(colName, resolveDateTypeToSqlite((Date) value));
		} else {
			return false;
		}
		return true;
	}

	protected String resolveDateTypeToSqlite(Date date) {
		// A new formatter per call, since one SimpleDateFormat must not be used by several threads
		// at once.
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		return df.format(date);
	}

	protected Date resolveStringToDate(String date) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date result = null;
		try {
			// Text that does not match the pattern gives null after the error is printed.
			result = df.parse(date);
		} catch (ParseException ex) {
			ex.printStackTrace();
		}
		return result;
	}

	@Override
	@Deprecated
	synchronized public Cursor rawQuery(Class entity_class, String sql,
			String[] selectionArgs) {

		Map hm =BeanTableMapping.getTableCaches();
		TableCache tb = (TableCache) hm.get(entity_class.getName());
		// The SQL passes through tb.replace before running.
		sql = tb.replace(sql);
		Cursor result;
		boolean autoOpened = false;
		try {
			// Opens for WRITE, so on an already open database outside a transaction this starts
			// one through begin().
			autoOpened = autoOpen(GenericDao.WRITE);
			// On success the database is left open even when this call opened it, so the returned
			// cursor stays readable; the caller has to close the cursor.
			result = db.rawQuery(sql, selectionArgs);
		} catch (Exception ex) {
			ex.printStackTrace();
			result = null;
			try {
				autoClose(autoOpened);
			} catch (Exception ex2) {
			}
		}
		return result;
	}

	private boolean autoOpen(int readOrWrittble) {
		boolean autoOpen = false;
		// Returns true only when this call opened the database, telling the caller to close it
		// through autoClose.
		if (db == null || !db.isOpen()) {
			open(readOrWrittble);
			autoOpen = true;
		} else {
			// On an open database, a write outside a transaction starts one through begin(); a
			// later end() or close() commits it.
			if (!inTransaction && readOrWrittble == WRITE) {
				begin();
			}
		}
		return autoOpen;
	}

	private boolean autoClose(boolean autoOpened) throws AnormousException {
		boolean autoClose = false;
		if (autoOpened) {
			// Commits any pending transaction before closing; end() itself also closes when
			// begin() had opened the database.
			end();
			close();
			autoClose = true;
		}
		return autoClose;
	}

	/**
	 * Set when begin() had to open the database; end() and rollback() clear it and close the
	 * handle. Methods with a local of the same name shadow this field.
	 */
	private boolean autoOpened = false;

	synchronized public void clearTable(Class clazz) {

		try {
			Map hm = BeanTableMapping.getTableCaches();
			TableCache tb = (TableCache) hm.get(clazz.getName());
			String sql = String.format("delete from %s", tb.getName());
			// Rows are loaded before the delete so their keys can clear the cache afterwards.
			List entiryList = selectAll(clazz);
			executeUpdate(sql);
			// drop the cache entries of every deleted row
			String priAttrName = tb.getPrimaryAttributeName();
			for (int i = 0; i < entiryList.size(); i++) {
				BeanCache.remove(tb.getName()
						+ ClassUtils.getPropertyValue(entiryList.get(i), priAttrName));
			}
		} catch (Exception e) {
			// Any failure, from the mapping, the select or the delete, becomes a DaoException
			// without its cause.
			throw new DaoException("clearTable failed");
		}
	}

	@Override
	@Deprecated
	public List selectAll(Class entity_class) {
		// Reads every row with no clause, grouping, order or limit.
		return select(entity_class, false, null, null, null, null,  null,  null);
	}

	@Override
	@Deprecated
	public List select(Class entity_class, String whereClause,
			String[] whereArgs) {
		return select(entity_class, false, whereClause, whereArgs, null, null,
				null,  null);
	}

	@Deprecated
	public List select(Class entity_class, String whereClause,
			String[] whereArgs, String groupBy, String having) {
		return select(entity_class, false, whereClause, whereArgs, groupBy,
				having, null,  null);
	}

	@Override
	@Deprecated
	public Object selectById(Class entity_class, String id) {
		Object obj = null;
		Map hm = BeanTableMapping.getTableCaches();
		TableCache tb = (TableCache) hm.get(entity_class.getName());
		// An unmapped class returns null instead of throwing.
		if (tb != null) {
			String priAttr = tb.getPrimaryAttributeName();
			String priCol = BeanTableMapping.findColumnNameByAttributeName(tb.getBeanName(),
					priAttr);
			// The id is bound as a string argument against the primary key column; the first
			// match, from cache or database, is returned, or null when none matches.
			List result = select(entity_class, priCol + "=?",
					new String[] { id });
			if (result != null) {
				if (result.size() > 0) {
					obj = result.get(0);
				}
			}
		}

		return obj;
	}
}
