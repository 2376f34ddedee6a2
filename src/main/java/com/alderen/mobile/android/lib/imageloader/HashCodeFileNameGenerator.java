package com.alderen.mobile.android.lib.imageloader;

/**
 * Names cached image files by the hash code of their uri.
 */
public class HashCodeFileNameGenerator extends com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator {
}
