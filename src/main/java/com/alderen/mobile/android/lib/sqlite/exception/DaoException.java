/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.alderen.mobile.android.lib.sqlite.exception;

/**DAO参数错误(如实体为空、主键类型不支持)
 *
 */
public class DaoException extends RuntimeException {

	public DaoException(String message) {
		super(message);
	}
}
