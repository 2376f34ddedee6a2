/*
 * Stand-in for cn.jpush.android.api.TagAliasCallback (JPush push service), used because the JPush
 * SDK cannot be had from Maven Central. Nothing here sets tags or aliases, so it is never called.
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	void gotResult(int responseCode, String alias, Set<String> tags);
}
