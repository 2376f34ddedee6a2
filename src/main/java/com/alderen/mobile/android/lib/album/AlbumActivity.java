/*
 * Picture picker over the device's MediaStore images. onCreate reads the mode and the limit, wires
 * the grid and starts a background query. The query thread posts its path list to handler, which
 * swaps it into lstPhotos on the main thread and shows the grid or the empty view. In single mode
 * a tap returns at once. Otherwise taps toggle paths in lstSelected up to maxCount. The adapter
 * reads lstPhotos and lstSelected on every bind, so each change is followed by
 * notifyDataSetChanged.
 */
package com.alderen.mobile.android.lib.album;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.alderen.mobile.android.base.lib.R;
import com.alderen.mobile.android.lib.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册：从设备图片（MediaStore）中选图。
 * Action "extras_sigle_mode": a tap returns that one path, as a String under EXTRAS.
 * Otherwise up to the extra "extra_image_select_count" pictures (default 9) are ticked, and the
 * finish button returns their paths, as an ArrayList&lt;String&gt; under EXTRAS.
 * EXTRAS is also the key CutPhotoActivity uses for its folder and its result.
 */
public class AlbumActivity extends Activity {
	/**
	 * Public result key, also read by CutPhotoActivity.
	 */
	public static final String EXTRAS = "extras";

	private static final String ACTION_SINGLE_MODE = "extras_sigle_mode";
	private static final String EXTRA_SELECT_COUNT = "extra_image_select_count";
	private static final int DEFAULT_SELECT_COUNT = 9;
	/**
	 * Sole message code the handler acts on.
	 */
	private static final int MSG_LOAD_FINISHED = 1;

	private GridView gvPhotos;
	private Button btnFinish;
	private PhotoAdapter adapter;
	private boolean isSingleMode;
	private int maxCount;
	private String finishText;
	/**
	 * Only changed inside handleMessage, on the main thread, so the adapter never sees it change
	 * while a bind is running.
	 */
	private final List<String> lstPhotos = new ArrayList<String>();
	/**
	 * Paths in tap order. It is an ArrayList because putStringArrayListExtra requires one.
	 */
	private final ArrayList<String> lstSelected = new ArrayList<String>();

	/**
	 * Created in a field initializer while the activity is built on the main thread, so
	 * handleMessage runs where views may be touched.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_LOAD_FINISHED) {
				// Replaces the whole list rather than appending, so the shown grid is exactly the
				// latest query.
				lstPhotos.clear();
				lstPhotos.addAll((List<String>) msg.obj);
				adapter.notifyDataSetChanged();
				// An empty list covers both a device with no pictures and a failed query.
				boolean isEmpty = lstPhotos.isEmpty();
				gvPhotos.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
				findViewById(R.id.album_activity_layout_tv_empty).setVisibility(isEmpty ? View.VISIBLE : View.GONE);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_activity_layout);
		Intent intent = getIntent();
		// Any other action, including none, means multi-select mode.
		isSingleMode = ACTION_SINGLE_MODE.equals(intent.getAction());
		maxCount = intent.getIntExtra(EXTRA_SELECT_COUNT, DEFAULT_SELECT_COUNT);
		finishText = getString(R.string.finish);

		gvPhotos = (GridView) findViewById(R.id.album_activity_layout_gv_photos);
		btnFinish = (Button) findViewById(R.id.album_activity_layout_btn_finish);
		adapter = new PhotoAdapter();
		gvPhotos.setAdapter(adapter);
		gvPhotos.setOnItemClickListener(onItemClickListener);
		findViewById(R.id.album_activity_layout_iv_back).setOnClickListener(onClickListener);
		btnFinish.setOnClickListener(onClickListener);
		btnFinish.setVisibility(isSingleMode ? View.GONE : View.VISIBLE);
		// Sets the starting state: plain text and disabled, since nothing is ticked yet.
		updateFinishButton();
		loadPhotos();
	}

	/**
	 * 后台线程查询设备图片（新的在前），结果交给 handler
	 */
	private void loadPhotos() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<String> result = new ArrayList<String>();
				Cursor cursor = null;
				try {
					cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[] { MediaStore.Images.Media.DATA }, null, null,
							MediaStore.Images.Media.DATE_MODIFIED + " DESC");
					while (cursor != null && cursor.moveToNext()) {
						String path = cursor.getString(0);
						// Rows without a file path are skipped.
						if (path != null) {
							result.add(path);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				// Posted even after an exception, carrying whatever was read so far, so the screen
				// always leaves its loading state.
				handler.obtainMessage(MSG_LOAD_FINISHED, result).sendToTarget();
			}
		}).start();
	}

	private void updateFinishButton() {
		// 与图片预览一致：已选时显示 完成(已选/最多)
		if (lstSelected.isEmpty()) {
			btnFinish.setText(finishText);
		} else {
			// Example: with 3 ticked and a limit of 9, the finish text is followed by (3/9).
			btnFinish.setText(String.format("%s(%d/%d)", finishText, lstSelected.size(), maxCount));
		}
		// Disabled while nothing is ticked, so the finish button never returns an empty list.
		btnFinish.setEnabled(!lstSelected.isEmpty());
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			String path = lstPhotos.get(position);
			if (isSingleMode) {
				Intent data = new Intent();
				data.putExtra(EXTRAS, path);
				setResult(RESULT_OK, data);
				finish();
				return;
			}
			// Matching is by path string, so tapping a ticked picture unticks it.
			if (lstSelected.contains(path)) {
				lstSelected.remove(path);
			} else if (lstSelected.size() < maxCount) {
				lstSelected.add(path);
			} else {
				Toast.makeText(AlbumActivity.this, getString(R.string.album_the_most_to_select) + maxCount
						+ getString(R.string.album_how_many_photos), Toast.LENGTH_SHORT).show();
			}
			// Redraws the checkboxes and the count text after every tap, including a refused one.
			adapter.notifyDataSetChanged();
			updateFinishButton();
		}
	};

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.album_activity_layout_btn_finish) {
				Intent data = new Intent();
				data.putStringArrayListExtra(EXTRAS, lstSelected);
				setResult(RESULT_OK, data);
			} else {
				// Reached from the back arrow, the only other view with this listener.
				setResult(RESULT_CANCELED);
			}
			finish();
		}
	};

	private class PhotoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return lstPhotos.size();
		}

		@Override
		public String getItem(int position) {
			return lstPhotos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(AlbumActivity.this).inflate(R.layout.album_activity_item_layout, parent, false);
			}
			// 正方形格子：高度等于列宽（列宽在 GridView 测量前为 0）
			int size = ((GridView) parent).getColumnWidth();
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					size > 0 ? size : AbsListView.LayoutParams.WRAP_CONTENT));
			String path = getItem(position);
			ImageView ivPhoto = (ImageView) convertView.findViewById(R.id.album_activity_item_layout_iv_photo);
			CheckBox cbSelect = (CheckBox) convertView.findViewById(R.id.album_activity_item_layout_cb_select);
			// The tag holds the path last loaded into this cell. A recycled cell already showing
			// the same path is not reloaded. A new path first clears the old picture so it does
			// not show while the new one loads.
			if (!path.equals(ivPhoto.getTag())) {
				ivPhoto.setTag(path);
				ivPhoto.setImageDrawable(null);
				// The file scheme lets the loader read the local path.
				ImageLoader.getInstance().displayImage("file://" + path, ivPhoto);
			}
			// Visibility and checked state are set on every bind because cells are reused across
			// positions.
			cbSelect.setVisibility(isSingleMode ? View.GONE : View.VISIBLE);
			cbSelect.setChecked(lstSelected.contains(path));
			return convertView;
		}
	}
}
