/*
 * Stand-in for io.realm.Sort, used because Realm cannot be had from Maven Central. The app sorts
 * only in descending order.
 */
package io.realm;

public enum Sort {
	DESCENDING
}
