package com.alderen.mobile.android.lib.imageloader;

/**
 * Order in which queued image loads run.
 */
public enum QueueProcessingType {
	/** 后进先出：最近请求的图片先加载 */
	LIFO;

	com.nostra13.universalimageloader.core.assist.QueueProcessingType toType() {
		return com.nostra13.universalimageloader.core.assist.QueueProcessingType.valueOf(name());
	}
}
