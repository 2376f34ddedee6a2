package com.alderen.mobile.android.lib.imageloader;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

/**
 * The app's image loader (one per process): loads an image from a uri into an ImageView,
 * through the memory and disk caches set up by {@link #init}. Backed by universal-image-loader.
 */
public class ImageLoader {
	private volatile static ImageLoader instance;
	private final com.nostra13.universalimageloader.core.ImageLoader mLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();

	private ImageLoader() {
	}

	public static ImageLoader getInstance() {
		if (instance == null) {
			synchronized (ImageLoader.class) {
				if (instance == null) {
					instance = new ImageLoader();
				}
			}
		}
		return instance;
	}

	/**
	 * Must run once before any image is displayed; later calls are ignored.
	 */
	public void init(ImageLoaderConfiguration configuration) {
		mLoader.init(configuration.getConfiguration());
	}

	public void displayImage(String uri, ImageView imageView) {
		mLoader.displayImage(uri, imageView);
	}

	public void displayImage(String uri, ImageView imageView, DisplayImageOptions options) {
		mLoader.displayImage(uri, imageView, options.getOptions());
	}

	public void displayImage(String uri, ImageView imageView, final SimpleImageLoadingListener listener) {
		mLoader.displayImage(uri, imageView, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				listener.onLoadingStarted(imageUri, view);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
				listener.onLoadingFailed(imageUri, view, new FailReason(failReason));
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				listener.onLoadingComplete(imageUri, view, loadedImage);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				listener.onLoadingCancelled(imageUri, view);
			}
		});
	}
}
