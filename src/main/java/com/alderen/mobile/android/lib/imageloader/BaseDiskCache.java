package com.alderen.mobile.android.lib.imageloader;

import java.io.File;

/**
 * Disk cache of downloaded images under one directory; get(uri) gives the file an image is (or
 * would be) cached in. Backed by universal-image-loader's BaseDiskCache.
 */
public abstract class BaseDiskCache extends com.nostra13.universalimageloader.cache.disc.impl.BaseDiskCache {

	public BaseDiskCache(File cacheDir) {
		super(cacheDir);
	}
}
