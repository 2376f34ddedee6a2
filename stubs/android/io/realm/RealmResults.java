/*
 * Stand-in for io.realm.RealmResults (0.88-era API), used because Realm cannot be had from Maven
 * Central. A live, read-only list: each read runs its query (and sort) again, so objects written
 * or removed later are seen without asking again.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RealmResults<E extends RealmObject> extends java.util.AbstractList<E> {
	private final RealmQuery<E> mQuery;
	private final String[] mSortFields;
	private final Sort[] mSortOrders;

	RealmResults(RealmQuery<E> query, String[] sortFields, Sort[] sortOrders) {
		mQuery = query;
		mSortFields = sortFields;
		mSortOrders = sortOrders;
	}

	private List<E> current() {
		List<E> found = mQuery.matches();
		if (mSortFields != null) {
			Collections.sort(found, new Comparator<E>() {
				@Override
				@SuppressWarnings({"unchecked", "rawtypes"})
				public int compare(E a, E b) {
					for (int i = 0; i < mSortFields.length; i++) {
						Object va = Realm.value(a, mSortFields[i]);
						Object vb = Realm.value(b, mSortFields[i]);
						// null sorts before any value
						int c = va == null ? (vb == null ? 0 : -1) : (vb == null ? 1 : ((Comparable) va).compareTo(vb));
						if (c != 0) {
							return mSortOrders[i] == Sort.DESCENDING ? -c : c;
						}
					}
					return 0;
				}
			});
		}
		return found;
	}

	@Override
	public E get(int location) {
		return current().get(location);
	}

	@Override
	public int size() {
		return current().size();
	}

	/** Deletes every object of these results from its Realm. */
	public void deleteAllFromRealm() {
		for (E object : new ArrayList<>(current())) {
			object.removeFromRealm();
		}
	}
}
