/*
 * Lets the user cut a square from a picture. onCreate decodes the picture from the intent data
 * into mBitmap. If that yields nothing, it shows a toast and finishes with RESULT_CANCELED before
 * any button is wired. Confirm writes mBitmap as a new JPEG into the folder passed in and returns
 * the file path, while cancel returns RESULT_CANCELED.
 */
package com.alderen.mobile.android.lib.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.alderen.mobile.android.base.lib.R;
import com.alderen.mobile.android.lib.album.AlbumActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * 裁剪图片（头像）：取图片中心的正方形，最大 OUTPUT_SIZE 像素。
 * In: the picture as the intent data (Uri), the folder to save into as AlbumActivity.EXTRAS.
 * Out (RESULT_OK): the saved JPEG's path as AlbumActivity.EXTRAS.
 */
public class CutPhotoActivity extends Activity {
	/**
	 * Target side in pixels, used both to pick the decode sample size and as the cap in the final
	 * scaling.
	 */
	private static final int OUTPUT_SIZE = 640;

	/**
	 * Set once in onCreate and read by save. It is non-null whenever the buttons are active.
	 */
	private Bitmap mBitmap;
	private String saveDir;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cut_photo_activity_layout);
		saveDir = getIntent().getStringExtra(AlbumActivity.EXTRAS);
		// Any failure to open or decode the uri leaves mBitmap null, and the check below handles
		// that the same way as an unreadable format.
		try {
			mBitmap = decodeSquare(getIntent().getData());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mBitmap == null) {
			Toast.makeText(this, R.string.error_photo_format, Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			// Returns before the listeners are set, so the buttons can never act on a null bitmap.
			return;
		}
		((ImageView) findViewById(R.id.cut_photo_activity_layout_iv_photo)).setImageBitmap(mBitmap);
		findViewById(R.id.cut_photo_activity_layout_btn_cancel).setOnClickListener(onClickListener);
		findViewById(R.id.cut_photo_activity_layout_btn_confirm).setOnClickListener(onClickListener);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.cut_photo_activity_layout_btn_confirm) {
				try {
					Intent data = new Intent();
					data.putExtra(AlbumActivity.EXTRAS, save(mBitmap));
					setResult(RESULT_OK, data);
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(CutPhotoActivity.this, R.string.operation_failed_with_try, Toast.LENGTH_SHORT).show();
					// On a failed save, no result is set and the activity stays open, so the user
					// can press confirm again.
					return;
				}
			} else {
				setResult(RESULT_CANCELED);
			}
			finish();
		}
	};

	/**
	 * 读入图片（按 inSampleSize 缩小），截取中心正方形并缩放到不大于 OUTPUT_SIZE
	 */
	private Bitmap decodeSquare(Uri uri) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// First pass reads only the picture's width and height and allocates no pixels.
		options.inJustDecodeBounds = true;
		InputStream in = getContentResolver().openInputStream(uri);
		try {
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		int side = Math.min(options.outWidth, options.outHeight);
		// A failed bounds decode leaves the sizes at -1, which ends up here as a side of zero or
		// less.
		if (side <= 0) {
			return null;
		}
		int sampleSize = 1;
		// Doubles the sample size while the shorter side would still be at least OUTPUT_SIZE.
		// Example: side 3000 gives 1500 ≥ 640, so 2, then 750 ≥ 640, so 4, then 375 < 640 stops at
		// 4, for a shorter side of about 750. A side under 1280 keeps sample size 1.
		while (side / (sampleSize * 2) >= OUTPUT_SIZE) {
			sampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		in = getContentResolver().openInputStream(uri);
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		if (bitmap == null) {
			return null;
		}
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		// Centre crop. Example: 1000×750 gives a size of 750 with an x offset of 125 and a y
		// offset of 0.
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
		// Only scales down. A picture whose shorter side is 640 or less keeps its own size and is
		// never enlarged.
		if (size > OUTPUT_SIZE) {
			square = Bitmap.createScaledBitmap(square, OUTPUT_SIZE, OUTPUT_SIZE, true);
		}
		return square;
	}

	/** 保存为 JPEG，返回文件路径 */
	private String save(Bitmap bitmap) throws IOException {
		File dir = new File(saveDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// Each confirm writes a new file under a random 32-character hex name, so earlier files
		// are never overwritten.
		File file = new File(dir, UUID.randomUUID().toString().replace("-", "") + ".jpg");
		// If the folder could not be created, this throws FileNotFoundException, which the confirm
		// handler catches as an IOException.
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
		return file.getAbsolutePath();
	}
}
