package com.alderen.mobile.android.lib.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * View and picture helpers: dip to pixels, folders, saving bitmaps.
 */
public class ViewUtil {

	/**
	 * Pixels for a size in dip on this screen.
	 */
	public static int dipToPx(Context context, int dip) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dip * density + 0.5f);
	}

	/**
	 * Creates the folder (and its parents) if it does not exist.
	 */
	public static void createMkdir(String dirPath) {
		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * Saves the bitmap as a JPEG of the given quality (0-100) under a new name in the folder.
	 *
	 * @return the file's path, or null if it could not be written
	 */
	public static String saveBitmap(Bitmap bitmap, String dirPath, int quality) {
		createMkdir(dirPath);
		File file = new File(dirPath, UUID.randomUUID().toString().replace("-", "") + ".jpg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.flush();
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
