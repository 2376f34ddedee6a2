/*
 * Receives a finished task's result; AMRRecordHandler passes recorded seconds.
 */
package com.alderen.mobile.android.base.lib.audio;

public interface TaskCallback {

	public void callback(Object data);

}
