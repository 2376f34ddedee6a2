package com.alderen.mobile.android.lib.imageloader;

/**
 * Memory cache limited to sizeLimit bytes; when full, the least used bitmap is dropped first.
 */
public class UsingFreqLimitedMemoryCache extends com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache {

	public UsingFreqLimitedMemoryCache(int sizeLimit) {
		super(sizeLimit);
	}
}
