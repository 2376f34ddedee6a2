package com.alderen.mobile.android.lib.imageloader;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Callbacks of one image load, all empty here: override the ones needed.
 */
public class SimpleImageLoadingListener {

	public void onLoadingStarted(String imageUri, View view) {
	}

	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	}

	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	}

	public void onLoadingCancelled(String imageUri, View view) {
	}
}
