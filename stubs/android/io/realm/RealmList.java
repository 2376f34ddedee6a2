/*
 * Stand-in for io.realm.RealmList (0.88-era API), used because Realm cannot be had from Maven
 * Central. A plain list of entities; inside a stored object it holds the stored objects, and
 * removing an object from the Realm also removes it from the list (see Realm).
 */
package io.realm;

import java.util.ArrayList;

public class RealmList<E extends RealmObject> extends ArrayList<E> {

	public RealmList() {
	}

	/** A query over the current contents of this list. */
	public RealmQuery<E> where() {
		return new RealmQuery<>(this);
	}
}
