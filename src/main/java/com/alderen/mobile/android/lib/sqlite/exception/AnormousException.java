/*
 * Checked exception that wraps a failing cause together with its message.
 */
package com.alderen.mobile.android.lib.sqlite.exception;

/**数据库打开、关闭、执行等操作失败
 *
 */
public class AnormousException extends Exception {

	public AnormousException(String message, Exception cause) {
		super(message, cause);
	}
}
