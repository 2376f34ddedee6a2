/*
 * Process-wide map from key to a loaded bean. Each access locks the class, so threads share it,
 * and a put with an existing key replaces the earlier bean.
 */
package com.alderen.mobile.android.lib.sqlite.core;

import java.util.HashMap;
import java.util.Map;

/**已加载bean的缓存, key为表名 + 主键值(如 "user42")
 *
 */
public class BeanCache {

	private static final Map<String, Object> cache = new HashMap<String, Object>();

	public static synchronized Object get(String key) {
		return cache.get(key);
	}

	public static synchronized void put(String key, Object bean) {
		cache.put(key, bean);
	}

	public static synchronized void remove(String key) {
		cache.remove(key);
	}
}
