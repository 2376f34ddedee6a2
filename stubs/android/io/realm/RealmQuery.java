/*
 * Stand-in for io.realm.RealmQuery (0.88-era API), used because Realm cannot be had from Maven
 * Central. Conditions are joined by AND; or() starts an alternative; beginGroup/endGroup bracket
 * a sub-expression. Results are evaluated again on every read, so they stay live.
 */
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;

/**
 * Records conditions as a Group tree and tests it on a copy of the stored objects or list whenever
 * results are read.
 */
public class RealmQuery<E extends RealmObject> {

	/** A condition on one object. */
	private interface Condition {
		boolean matches(Object object);
	}

	/** OR of AND-terms. */
	private static final class Group implements Condition {
		final List<List<Condition>> terms = new ArrayList<>();

		Group() {
			terms.add(new ArrayList<Condition>());
		}

		void add(Condition condition) {
			terms.get(terms.size() - 1).add(condition);
		}

		@Override
		public boolean matches(Object object) {
			for (List<Condition> term : terms) {
				boolean all = true;
				for (Condition c : term) {
					if (!c.matches(object)) {
						all = false;
						break;
					}
				}
				if (all) {
					return true;
				}
			}
			return false;
		}
	}

	private final Realm.Store mStore;
	private final Class<E> mClass;
	private final List<E> mList;
	private final Group mRoot = new Group();
	private final Deque<Group> mGroups = new ArrayDeque<>();

	RealmQuery(Realm.Store store, Class<E> clazz) {
		mStore = store;
		mClass = clazz;
		mList = null;
		mGroups.push(mRoot);
	}

	RealmQuery(RealmList<E> list) {
		mStore = null;
		mClass = null;
		mList = list;
		mGroups.push(mRoot);
	}

	public RealmQuery<E> equalTo(final String fieldName, final String value) {
		// Realm rejects a bad field name or type as soon as the condition is added; this stub
		// checks nothing then, and a bad name throws only when results are read.
		mGroups.peek().add(new Condition() {
			@Override
			public boolean matches(Object object) {
				return Objects.equals(Realm.value(object, fieldName), value);
			}
		});
		return this;
	}

	public RealmQuery<E> equalTo(final String fieldName, final int value) {
		mGroups.peek().add(new Condition() {
			@Override
			public boolean matches(Object object) {
				Object v = Realm.value(object, fieldName);
				return v instanceof Number && ((Number) v).longValue() == value;
			}
		});
		return this;
	}

	public RealmQuery<E> or() {
		mGroups.peek().terms.add(new ArrayList<Condition>());
		return this;
	}

	public RealmQuery<E> beginGroup() {
		Group group = new Group();
		mGroups.peek().add(group);
		mGroups.push(group);
		return this;
	}

	public RealmQuery<E> endGroup() {
		mGroups.pop();
		return this;
	}

	public E findFirst() {
		List<E> found = matches();
		return found.isEmpty() ? null : found.get(0);
	}

	public RealmResults<E> findAll() {
		return new RealmResults<>(this, null, null);
	}

	public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
		return new RealmResults<>(this, new String[]{fieldName}, new Sort[]{sortOrder});
	}

	/** The objects that match now, in stored (or list) order. */
	@SuppressWarnings("unchecked")
	List<E> matches() {
		List<E> source;
		if (mList != null) {
			source = new ArrayList<>(mList);
		} else {
			source = (List<E>) mStore.all(mClass);
		}
		List<E> found = new ArrayList<>();
		for (E object : source) {
			if (mRoot.matches(object)) {
				found.add(object);
			}
		}
		return found;
	}
}
