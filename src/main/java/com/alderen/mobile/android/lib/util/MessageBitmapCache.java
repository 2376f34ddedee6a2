package com.alderen.mobile.android.lib.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

/**
 * Memory cache of bitmaps decoded from local files (chat pictures, portraits): thumbnails at a
 * scale and full-size pictures, kept by path. Sized on first use to an eighth of the app's
 * memory class.
 */
public class MessageBitmapCache {
	private static MessageBitmapCache instance;
	private LruCache<String, Bitmap> mCache;

	private MessageBitmapCache() {
	}

	public static synchronized MessageBitmapCache getInstance() {
		if (instance == null) {
			instance = new MessageBitmapCache();
		}
		return instance;
	}

	/**
	 * The picture at path decoded at about scale times its size (0.25f gives a quarter), from the
	 * cache when it was decoded before. Null if the file cannot be decoded.
	 */
	public Bitmap getThumbnail(Context context, String path, float scale) {
		String key = path + "#" + scale;
		Bitmap bitmap = getCache(context).get(key);
		if (bitmap == null) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// 按比例缩小解码，省内存
			opts.inSampleSize = Math.max(1, Math.round(1 / scale));
			bitmap = BitmapFactory.decodeFile(path, opts);
			if (bitmap != null) {
				getCache(context).put(key, bitmap);
			}
		}
		return bitmap;
	}

	/**
	 * The picture at path at full size, from the cache when it was decoded before. Null if the
	 * file cannot be decoded.
	 */
	public Bitmap getLargeBmp(Context context, String path) {
		Bitmap bitmap = getCache(context).get(path);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeFile(path);
			if (bitmap != null) {
				getCache(context).put(path, bitmap);
			}
		}
		return bitmap;
	}

	private synchronized LruCache<String, Bitmap> getCache(Context context) {
		if (mCache == null) {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			int maxBytes = am.getMemoryClass() * 1024 * 1024 / 8;
			mCache = new LruCache<String, Bitmap>(maxBytes) {
				@Override
				protected int sizeOf(String key, Bitmap value) {
					return value.getByteCount();
				}
			};
		}
		return mCache;
	}
}
