/*
 * Grid adapter for the chat "add" panel that shows one icon and label per feature and starts the
 * matching action when a button is tapped. The constructor picks the item set from the saved user
 * role and the action mode, and the shared click listener maps the tapped position to a screen.
 * Pictures open the album, the camera writes to a new file whose path is kept for
 * getTakePhotoImagePath, and other entries go through FZZSApplication.toOtherActivity. The context
 * must be an Activity whose application is a FZZSApplication, because every click handler casts to
 * both.
 */
package com.alderen.mobile.android.base.lib.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alderen.mobile.android.base.lib.R;
import com.alderen.mobile.android.base.lib.abstr.FZZSApplication;
import com.alderen.mobile.android.base.lib.common.Constants;
import com.alderen.mobile.android.lib.album.AlbumActivity;
import com.alderen.mobile.android.lib.util.ViewUtil;

import java.io.File;
import java.util.UUID;

public class ChatAddPanelAdapter extends BaseAdapter {
	/**
	 * Default set of seven items; imgResources and labelsIds must stay the same length and in the
	 * same order, because getView indexes both by position.
	 */
	private int[] imgResources = new int[] {
		R.drawable.chatting_add_picture_btn_normal,
		R.drawable.chatting_add_takephoto_btn_normal,
		R.drawable.chatting_add_take_medicine_to_remind_btn_normal,
		R.drawable.chatting_add_visit_doctor_to_remind_btn_normal, R.drawable.chatting_add_questionnaire_btn_normal,
		R.drawable.chatting_add_collection_btn_normal, R.drawable.chatting_add_quick_reply_btn_normal
	};
	private int[] labelsIds = new int[] {
		R.string.picture, R.string.Take_Photo, R.string.take_medicine_to_remind, R.string.visit_doctor_to_remind,
		R.string.questionnaire_survey, R.string.collection, R.string.quick_reply
	};
	/**
	 * Mode passed to the constructor; the value 2 gives the four-item set and changes what
	 * positions 2 and 3 open.
	 */
	private int action = 0;
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// getView stores the item position as the button tag, so the position reaching this
			// switch always matches the item set chosen in the constructor.
			int position = (Integer) v.getTag();
			Intent intent;
			String tempImagePath;
			String fileName, mkdirPath;
			File tempImage;
			switch (position) {
				case 0:// 点击图片
					intent = new Intent(mContext, AlbumActivity.class);
					// The album result is delivered to the hosting Activity under
					// SELECT_PHOTO_CODE.
					intent.putExtra("chat_user_id", "0");
					((Activity) mContext).startActivityForResult(intent, Constants.SELECT_PHOTO_CODE);
					((Activity) mContext).overridePendingTransition(R.anim.album_enter, R.anim.album_stay);
					break;
				case 1:// 点击照相
					mkdirPath = Constants.getPictureCacheDir();
					// A random UUID with its dashes removed, plus ".jpg", gives a new file name on
					// each tap, so earlier photos are not overwritten.
					fileName = UUID.randomUUID().toString().replace("-", "");
					fileName = fileName + ".jpg";
					tempImagePath = mkdirPath + fileName;
					// Kept in a field because the camera result comes back to the Activity, which
					// has no other record of where the camera was told to write.
					takePhotoImagePath = tempImagePath;
					ViewUtil.createMkdir(mkdirPath);
					tempImage = new File(mkdirPath, fileName);
					Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempImage));
					((Activity) mContext).startActivityForResult(intentCamera, Constants.TAKE_PHOTO_CODE);
					break;
				case 2:
					// in group mode this slot shows the collection entry
					if (action == 2)
						((FZZSApplication) (((Activity) mContext).getApplication())).toOtherActivity(
							mContext, Constants.TO_COLLECTION, null);
					else
						((FZZSApplication) (((Activity) mContext).getApplication())).toOtherActivity(mContext,
							Constants.TO_TAKE_MEDICINE_TO_REMIND, null);
					break;
				case 3:
					// in group mode this slot shows the quick reply entry
					if (action == 2)
						((FZZSApplication) (((Activity) mContext).getApplication())).toOtherActivity(
							mContext, Constants.TO_QUICK_REPLY, null);
					else
						((FZZSApplication) (((Activity) mContext).getApplication())).toOtherActivity(mContext,
							Constants.TO_VISIT_DOCTOR_TO_REMIND, null);
					break;
				// Reached only in the seven-item set, so positions 4 to 6 keep fixed targets.
				case 4:
					((FZZSApplication) (((Activity) mContext).getApplication())).toOtherActivity(mContext,
						Constants.TO_QUESTIONNAIRE_SURVEY, null);
					break;
				case 5:
					((FZZSApplication) (((Activity) mContext).getApplication())).toOtherActivity(mContext,
						Constants.TO_COLLECTION, null);
					break;
				case 6:
					((FZZSApplication) (((Activity) mContext).getApplication())).toOtherActivity(mContext,
						Constants.TO_QUICK_REPLY, null);
					break;
			}
		}
	};
	private String takePhotoImagePath = null;

	private Context mContext;


	/**
	 * Role 1 gets only picture and camera (two items); any other role gets four items when action
	 * is 2, or the default seven otherwise.
	 */
	public ChatAddPanelAdapter(Context context, int action) {
		this.mContext = context;
		this.action = action;
		// Reads the role from the "session_table" preferences; if no role is saved, the -1 default
		// gives the non-role-1 branch.
		SharedPreferences sp = context.getSharedPreferences("session_table", Context.MODE_PRIVATE);
		int UserRole = sp.getInt("user_role", -1);
		if (UserRole == 1) {
			imgResources = new int[] {
				R.drawable.chatting_add_picture_btn_normal, R.drawable.chatting_add_takephoto_btn_normal
			};
			labelsIds = new int[] {
				R.string.picture, R.string.Take_Photo
			};
		} else {
			if (action == 2) {
				imgResources = new int[] {
					R.drawable.chatting_add_picture_btn_normal, R.drawable.chatting_add_takephoto_btn_normal,
					R.drawable.chatting_add_collection_btn_normal, R.drawable.chatting_add_quick_reply_btn_normal
				};
				labelsIds = new int[] {
					R.string.picture, R.string.Take_Photo, R.string.collection, R.string.quick_reply
				};
			}
		}
	}

	@Override
	public int getCount() {
		return imgResources.length;
	}

	@Override
	public Object getItem(int position) {
		return imgResources[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.chat_add_gridview_item_layout, null);
			viewHolder = new ViewHolder();
			viewHolder.ibImage = (ImageButton) convertView.findViewById(R.id.chat_add_gridview_item_layout_ib_image);
			viewHolder.tvLabel = (TextView) convertView.findViewById(R.id.chat_add_gridview_item_layout_tv_label);
			convertView.setTag(viewHolder);
		} else viewHolder = (ViewHolder) convertView.getTag();
		// The tag set on the button carries the position to the shared click listener, and is
		// updated on every call because recycled views move between positions.
		viewHolder.tvLabel.setText(labelsIds[position]);
		viewHolder.ibImage.setImageResource(imgResources[position]);
		viewHolder.ibImage.setTag(position);
		viewHolder.ibImage.setOnClickListener(onClickListener);
		return convertView;
	}

	/**
	 * Null until the camera item has been tapped; each tap replaces it with the newest file path.
	 */
	public String getTakePhotoImagePath() {
		return takePhotoImagePath;
	}

	class ViewHolder {
		public TextView tvLabel;
		public ImageButton ibImage;
	}
}
