/*
 * Stand-in for io.realm.Realm (the 0.88-era API the app calls), used because Realm's native
 * database cannot be had from Maven Central. A small working in-memory replacement: objects are
 * kept per configuration name in a static map, found by their @PrimaryKey field, read and written
 * through reflection on the entity fields. A transaction snapshots the data; cancelTransaction
 * puts it back.
 */
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Realm {
	/** One store per configuration name, shared by every instance opened on that name. */
	private static final Map<String, Store> sStores = new HashMap<>();

	private final Store mStore;
	private final Thread mThread;
	private boolean mClosed;

	private Realm(Store store) {
		mStore = store;
		mThread = Thread.currentThread();
		store.opened(mThread);
	}

	public static Realm getInstance(RealmConfiguration configuration) {
		Store store;
		synchronized (sStores) {
			store = sStores.get(configuration.mPath);
			if (store == null) {
				store = new Store();
				sStores.put(configuration.mPath, store);
			}
		}
		return new Realm(store);
	}

	public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
		return new RealmQuery<>(mStore, clazz);
	}

	public <E extends RealmObject> RealmResults<E> allObjectsSorted(Class<E> clazz, String fieldName, Sort sortOrder) {
		return new RealmResults<>(where(clazz), new String[]{fieldName}, new Sort[]{sortOrder});
	}

	public <E extends RealmObject> RealmResults<E> allObjectsSorted(Class<E> clazz, String fieldName1, Sort sortOrder1,
			String fieldName2, Sort sortOrder2) {
		return new RealmResults<>(where(clazz), new String[]{fieldName1, fieldName2}, new Sort[]{sortOrder1, sortOrder2});
	}

	/**
	 * Inserts a copy of the object, or copies its values onto the stored object with the same
	 * primary key; linked RealmLists are copied the same way. The given object stays unmanaged.
	 */
	@SuppressWarnings("unchecked")
	public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
		synchronized (mStore) {
			mStore.checkWrite();
			return (E) mStore.copy(object, new IdentityHashMap<RealmObject, RealmObject>());
		}
	}

	public void clear(Class<? extends RealmObject> clazz) {
		synchronized (mStore) {
			mStore.checkWrite();
			mStore.remove(mStore.all(clazz));
		}
	}

	public boolean isEmpty() {
		synchronized (mStore) {
			for (List<RealmObject> table : mStore.mTables.values()) {
				if (!table.isEmpty()) {
					return false;
				}
			}
			return true;
		}
	}

	public void beginTransaction() {
		mStore.begin();
	}

	public void commitTransaction() {
		mStore.commit();
	}

	public void cancelTransaction() {
		mStore.cancel();
	}

	public boolean isInTransaction() {
		synchronized (mStore) {
			return mStore.mTxThread == Thread.currentThread();
		}
	}

	/** The data lives in memory and is always current, so there is nothing to reload. */
	public void refresh() {
	}

	/** When the last open instance of this thread closes, its unfinished transaction is rolled back. */
	public void close() {
		synchronized (mStore) {
			if (mClosed) {
				return;
			}
			mClosed = true;
			if (mStore.closed(mThread) == 0 && mStore.mTxThread == mThread) {
				mStore.rollback();
			}
		}
	}

	public boolean isClosed() {
		return mClosed;
	}

	// ---- reflection over entity fields ----

	private static final Map<Class<?>, Field[]> sFields = new ConcurrentHashMap<>();

	/** The stored fields of an entity: every non-static field declared below RealmObject. */
	static Field[] fields(Class<?> clazz) {
		Field[] fields = sFields.get(clazz);
		if (fields == null) {
			List<Field> list = new ArrayList<>();
			for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (!Modifier.isStatic(f.getModifiers())) {
						f.setAccessible(true);
						list.add(f);
					}
				}
			}
			fields = list.toArray(new Field[0]);
			sFields.put(clazz, fields);
		}
		return fields;
	}

	static Field field(Class<?> clazz, String name) {
		for (Field f : fields(clazz)) {
			if (f.getName().equals(name)) {
				return f;
			}
		}
		throw new IllegalArgumentException("Field '" + name + "' does not exist in " + clazz.getSimpleName());
	}

	static Object value(Object object, String name) {
		try {
			return field(object.getClass(), name).get(object);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field primaryKey(Class<?> clazz) {
		for (Field f : fields(clazz)) {
			if (f.isAnnotationPresent(PrimaryKey.class)) {
				return f;
			}
		}
		return null;
	}

	/** The objects of one configuration name, with its write transaction. */
	static final class Store {
		final Map<Class<?>, List<RealmObject>> mTables = new LinkedHashMap<>();
		Thread mTxThread;
		private final Map<Thread, Integer> mOpenCounts = new HashMap<>();
		// state at beginTransaction
		private Map<Class<?>, List<RealmObject>> mSnapTables;
		private Map<RealmObject, Object[]> mSnapValues;
		private Map<RealmList<?>, List<?>> mSnapLists;

		void opened(Thread thread) {
			synchronized (this) {
				Integer count = mOpenCounts.get(thread);
				mOpenCounts.put(thread, count == null ? 1 : count + 1);
			}
		}

		int closed(Thread thread) {
			Integer count = mOpenCounts.get(thread);
			int left = count == null ? 0 : count - 1;
			if (left <= 0) {
				mOpenCounts.remove(thread);
			} else {
				mOpenCounts.put(thread, left);
			}
			return left;
		}

		private List<RealmObject> table(Class<?> clazz) {
			List<RealmObject> table = mTables.get(clazz);
			if (table == null) {
				table = new ArrayList<>();
				mTables.put(clazz, table);
			}
			return table;
		}

		/** A copy of the stored objects of the class, in insertion order. */
		synchronized List<RealmObject> all(Class<?> clazz) {
			return new ArrayList<>(table(clazz));
		}

		void checkWrite() {
			if (mTxThread != Thread.currentThread()) {
				throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
			}
		}

		synchronized void begin() {
			Thread current = Thread.currentThread();
			if (mTxThread == current) {
				throw new IllegalStateException("Nested transactions are not allowed.");
			}
			// one writer at a time: another thread waits for the running transaction to end
			while (mTxThread != null) {
				try {
					wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new IllegalStateException(e);
				}
			}
			mTxThread = current;
			snapshot();
		}

		synchronized void commit() {
			checkWrite();
			end();
		}

		synchronized void cancel() {
			checkWrite();
			rollback();
		}

		void rollback() {
			Set<RealmObject> kept = Collections.newSetFromMap(new IdentityHashMap<RealmObject, Boolean>());
			kept.addAll(mSnapValues.keySet());
			for (List<RealmObject> table : mTables.values()) {
				for (RealmObject o : table) {
					if (!kept.contains(o)) {
						o.mStore = null;
					}
				}
			}
			mTables.clear();
			mTables.putAll(mSnapTables);
			try {
				for (Map.Entry<RealmObject, Object[]> e : mSnapValues.entrySet()) {
					RealmObject o = e.getKey();
					Field[] fields = fields(o.getClass());
					for (int i = 0; i < fields.length; i++) {
						fields[i].set(o, e.getValue()[i]);
					}
					o.mStore = this;
				}
			} catch (IllegalAccessException ex) {
				throw new IllegalStateException(ex);
			}
			for (Map.Entry<RealmList<?>, List<?>> e : mSnapLists.entrySet()) {
				@SuppressWarnings("unchecked")
				RealmList<RealmObject> list = (RealmList<RealmObject>) e.getKey();
				list.clear();
				for (Object o : e.getValue()) {
					list.add((RealmObject) o);
				}
			}
			end();
		}

		private void end() {
			mTxThread = null;
			mSnapTables = null;
			mSnapValues = null;
			mSnapLists = null;
			notifyAll();
		}

		private void snapshot() {
			mSnapTables = new LinkedHashMap<>();
			mSnapValues = new IdentityHashMap<>();
			mSnapLists = new IdentityHashMap<>();
			try {
				for (Map.Entry<Class<?>, List<RealmObject>> e : mTables.entrySet()) {
					mSnapTables.put(e.getKey(), new ArrayList<>(e.getValue()));
					for (RealmObject o : e.getValue()) {
						Field[] fields = fields(o.getClass());
						Object[] values = new Object[fields.length];
						for (int i = 0; i < fields.length; i++) {
							values[i] = fields[i].get(o);
							if (values[i] instanceof RealmList) {
								mSnapLists.put((RealmList<?>) values[i], new ArrayList<>((RealmList<?>) values[i]));
							}
						}
						mSnapValues.put(o, values);
					}
				}
			} catch (IllegalAccessException ex) {
				throw new IllegalStateException(ex);
			}
		}

		/** The stored object for a source object: copied in, or updated by primary key. */
		RealmObject copy(RealmObject source, Map<RealmObject, RealmObject> done) {
			if (source.mStore == this) {
				return source;
			}
			RealmObject target = done.get(source);
			if (target != null) {
				return target;
			}
			try {
				Class<?> clazz = source.getClass();
				Field key = primaryKey(clazz);
				if (key != null) {
					Object id = key.get(source);
					for (RealmObject o : table(clazz)) {
						if (Objects.equals(id, key.get(o))) {
							target = o;
							break;
						}
					}
				}
				if (target == null) {
					Constructor<?> constructor = clazz.getDeclaredConstructor();
					constructor.setAccessible(true);
					target = (RealmObject) constructor.newInstance();
					table(clazz).add(target);
					target.mStore = this;
				}
				done.put(source, target);
				for (Field f : fields(clazz)) {
					Object value = f.get(source);
					if (RealmList.class.isAssignableFrom(f.getType())) {
						@SuppressWarnings("unchecked")
						RealmList<RealmObject> list = (RealmList<RealmObject>) f.get(target);
						if (list == null) {
							list = new RealmList<>();
							f.set(target, list);
						}
						// the source may be a list read from the stored object itself
						List<?> items = value == null ? Collections.emptyList() : new ArrayList<>((List<?>) value);
						list.clear();
						for (Object item : items) {
							list.add(copy((RealmObject) item, done));
						}
					} else {
						f.set(target, value);
					}
				}
				return target;
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}

		/** Removes the objects from their tables and from every RealmList of a stored object. */
		void remove(List<? extends RealmObject> objects) {
			Set<RealmObject> gone = Collections.newSetFromMap(new IdentityHashMap<RealmObject, Boolean>());
			for (RealmObject o : objects) {
				if (o.mStore == this) {
					gone.add(o);
				}
			}
			if (gone.isEmpty()) {
				return;
			}
			for (List<RealmObject> table : mTables.values()) {
				table.removeIf(gone::contains);
			}
			try {
				for (List<RealmObject> table : mTables.values()) {
					for (RealmObject o : table) {
						for (Field f : fields(o.getClass())) {
							if (RealmList.class.isAssignableFrom(f.getType()) && f.get(o) != null) {
								((RealmList<?>) f.get(o)).removeIf(gone::contains);
							}
						}
					}
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			for (RealmObject o : gone) {
				o.mStore = null;
			}
		}
	}
}
