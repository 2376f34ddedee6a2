package com.alderen.mobile.android.lib.imageloader;

/**
 * Why an image failed to load; getCause() is the underlying error (may be null).
 */
public class FailReason extends com.nostra13.universalimageloader.core.assist.FailReason {

	FailReason(com.nostra13.universalimageloader.core.assist.FailReason reason) {
		super(reason.getType(), reason.getCause());
	}
}
