/*
 * Stand-in for io.realm.RealmObject (0.88-era API), used because Realm cannot be had from Maven
 * Central. Base of the stored entities; an object is managed while its store is set (see Realm).
 */
package io.realm;

import java.util.Collections;

public abstract class RealmObject {
	/** The store holding this object, or null while it is unmanaged or after it was removed. */
	Realm.Store mStore;

	/** Deletes the object from its Realm and from every RealmList that held it. */
	public void removeFromRealm() {
		Realm.Store store = mStore;
		if (store == null) {
			throw new IllegalStateException("Object is not managed by a Realm.");
		}
		synchronized (store) {
			store.checkWrite();
			store.remove(Collections.singletonList(this));
		}
	}
}
