/*
 * Shrinks a camera photo in place. It reads only the image bounds to pick a power-of-two sample
 * size, decodes at that size, and rotates the result upright using the angle from
 * readPictureDegree. It then overwrites the original file with a JPEG at JPEG_QUALITY. Read and
 * write errors are only printed, and the caller always gets the same path back.
 */
package com.alderen.mobile.android.fzzs.patient.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.FileOutputStream;

/**
 * 图片处理
 */
public class BitmapUtils {
    // 压缩后长边不超过该像素
    private static final int MAX_SIDE = 1280;
    /**
     * Quality from 0 to 100, passed to Bitmap.compress for the JPEG that replaces the original
     * file.
     */
    private static final int JPEG_QUALITY = 80;

    /**
     * 压缩相机照片: scales the photo down to at most MAX_SIDE on its long side, turns it upright
     * by its EXIF orientation and writes it back as JPEG to the same file.
     *
     * @param path the photo file
     * @return the path of the compressed photo (the same file; unchanged if it could not be read)
     */
    public static String compressHeadPhoto(String path) {
        Bitmap bitmap = null;
        FileOutputStream out = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode returns no bitmap but fills outWidth and outHeight, so the
            // sample size is chosen without loading any pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sampleSize = 1;
            // The divisor doubles until the long side fits. For example, a 4000x3000 photo gives
            // 4000 with 1, 2000 with 2 and 1000 with 4, so sampleSize is 4. An unreadable file
            // leaves outWidth at -1, so sampleSize stays 1.
            while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            bitmap = BitmapFactory.decodeFile(path, options);
            // Nothing decodable means nothing is written, and the file is left as it was.
            if (bitmap == null) {
                return path;
            }

            int degree = readPictureDegree(path);
            if (degree != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degree);
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // createBitmap can hand back the same object when nothing changes. Only a distinct
                // source is recycled, so the bitmap about to be written stays valid.
                if (rotated != bitmap) {
                    bitmap.recycle();
                    bitmap = rotated;
                }
            }

            // The stream is opened only after decoding finishes, because opening it truncates the
            // very file being read.
            out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        return path;
    }

    /**
     * 读取照片的旋转角度
     */
    private static int readPictureDegree(String path) {
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            // A missing tag reads as ORIENTATION_NORMAL. Flipped and transposed orientations also
            // fall to the default and are not rotated.
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
}
