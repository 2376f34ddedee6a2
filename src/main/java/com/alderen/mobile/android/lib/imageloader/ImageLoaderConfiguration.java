/*
 * Wraps the image loader library's configuration. Builder forwards each setting to the library's
 * own builder and returns itself for chaining, and build wraps the result. The app's wrapper types
 * are passed in as they are where they subclass library types. DisplayImageOptions and
 * QueueProcessingType are converted first, through getOptions and toType. ImageLoader.init unwraps
 * the finished object through the package-private getConfiguration.
 */
package com.alderen.mobile.android.lib.imageloader;

import android.content.Context;

/**
 * Settings of the image loader (caches, threads, downloader, default options), built with
 * {@link Builder} and passed to {@link ImageLoader#init}.
 */
public class ImageLoaderConfiguration {
	private final com.nostra13.universalimageloader.core.ImageLoaderConfiguration configuration;

	/**
	 * Private, so instances come only from Builder.build.
	 */
	private ImageLoaderConfiguration(com.nostra13.universalimageloader.core.ImageLoaderConfiguration configuration) {
		this.configuration = configuration;
	}

	/**
	 * Package-private, so the library type is reached only by ImageLoader inside this package.
	 */
	com.nostra13.universalimageloader.core.ImageLoaderConfiguration getConfiguration() {
		return configuration;
	}

	public static class Builder {
		private final com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder builder;

		public Builder(Context context) {
			builder = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(context);
		}

		/** Largest width and height of a decoded bitmap kept in memory. */
		public Builder memoryCacheExtraOptions(int maxImageWidthForMemoryCache, int maxImageHeightForMemoryCache) {
			builder.memoryCacheExtraOptions(maxImageWidthForMemoryCache, maxImageHeightForMemoryCache);
			return this;
		}

		/**
		 * Number of threads that load images at the same time.
		 */
		public Builder threadPoolSize(int threadPoolSize) {
			builder.threadPoolSize(threadPoolSize);
			return this;
		}

		public Builder threadPriority(int threadPriority) {
			builder.threadPriority(threadPriority);
			return this;
		}

		/** Keeps one size of each image in memory instead of one per target size. */
		public Builder denyCacheImageMultipleSizesInMemory() {
			builder.denyCacheImageMultipleSizesInMemory();
			return this;
		}

		/**
		 * Largest total size of the disk cache.
		 */
		public Builder diskCacheSize(int maxCacheSize) {
			builder.diskCacheSize(maxCacheSize);
			return this;
		}

		public Builder memoryCache(UsingFreqLimitedMemoryCache memoryCache) {
			builder.memoryCache(memoryCache);
			return this;
		}

		public Builder tasksProcessingOrder(QueueProcessingType tasksProcessingType) {
			// Converted by constant name, so each constant here must also exist in the library's
			// enum.
			builder.tasksProcessingOrder(tasksProcessingType.toType());
			return this;
		}

		public Builder diskCache(BaseDiskCache diskCache) {
			builder.diskCache(diskCache);
			return this;
		}

		public Builder diskCacheFileNameGenerator(HashCodeFileNameGenerator fileNameGenerator) {
			builder.diskCacheFileNameGenerator(fileNameGenerator);
			return this;
		}

		public Builder imageDownloader(BaseImageDownloader imageDownloader) {
			builder.imageDownloader(imageDownloader);
			return this;
		}

		public Builder defaultDisplayImageOptions(DisplayImageOptions defaultDisplayImageOptions) {
			// Used for displayImage calls that pass no options of their own.
			builder.defaultDisplayImageOptions(defaultDisplayImageOptions.getOptions());
			return this;
		}

		public ImageLoaderConfiguration build() {
			return new ImageLoaderConfiguration(builder.build());
		}
	}
}
