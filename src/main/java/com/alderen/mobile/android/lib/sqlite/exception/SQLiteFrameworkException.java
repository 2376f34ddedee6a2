/*
 * Checked exception pairing a message with the underlying cause that made it fail.
 */
package com.alderen.mobile.android.lib.sqlite.exception;

/**数据库结构XML无法读取或解析
 *
 */
public class SQLiteFrameworkException extends Exception {

	public SQLiteFrameworkException(String message, Exception cause) {
		super(message, cause);
	}
}
