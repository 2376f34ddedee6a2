/*
 * Bottom dialog offering take-photo, album and cancel buttons. All three share one click handler
 * that closes the dialog and then hands the clicked view to the PhotoFromClickListener. The
 * content is inflated in the constructor so setBtnTitle can run before show, and it is attached to
 * the window in onCreate.
 */
package com.alderen.mobile.android.lib.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.alderen.mobile.android.base.lib.R;

/**
 * 选择图片来源：拍照、相册、取消。
 * A click reports the button (ids cus_photo_from_dialog_layout_btn_take_photo/_btn_album/_btn_cancel)
 * to the listener and closes the dialog.
 */
public class CusPhotoFromDialog extends Dialog {
	private View contentView;
	private Button btnTakePhoto;
	private Button btnAlbum;
	private Button btnCancel;
	private PhotoFromClickListener listener;

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Dismissing first means the dialog is already closing when the listener runs, for
			// example while it starts the camera. Without a listener, a click only closes the
			// dialog.
			dismiss();
			if (listener != null) {
				listener.back(v);
			}
		}
	};

	public CusPhotoFromDialog(Context context) {
		super(context, R.style.common_dialog_style);
		// Inflated with no parent so it can become the content in onCreate; the button lookups
		// happen here so titles can be set before the dialog is shown.
		contentView = LayoutInflater.from(context).inflate(R.layout.cus_photo_from_dialog_layout, null);
		btnTakePhoto = (Button) contentView.findViewById(R.id.cus_photo_from_dialog_layout_btn_take_photo);
		btnAlbum = (Button) contentView.findViewById(R.id.cus_photo_from_dialog_layout_btn_album);
		btnCancel = (Button) contentView.findViewById(R.id.cus_photo_from_dialog_layout_btn_cancel);
		btnTakePhoto.setOnClickListener(onClickListener);
		btnAlbum.setOnClickListener(onClickListener);
		btnCancel.setOnClickListener(onClickListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(contentView);
		// 底部弹出，宽度铺满屏幕
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams params = dialogWindow.getAttributes();
		// MATCH_PARENT width together with bottom gravity stretches the dialog along the screen's
		// bottom edge.
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		dialogWindow.setGravity(Gravity.BOTTOM);
		dialogWindow.setAttributes(params);
		// Touching outside closes the dialog without calling the listener.
		setCanceledOnTouchOutside(true);
	}

	/**
	 * Can be set or replaced at any time, since the handler reads the field on each click.
	 */
	public void setBtnClickListener(PhotoFromClickListener listener) {
		this.listener = listener;
	}

	/**
	 * 设置三个按钮的文字：拍照、相册、取消
	 */
	public void setBtnTitle(String takePhoto, String album, String cancel) {
		btnTakePhoto.setText(takePhoto);
		btnAlbum.setText(album);
		btnCancel.setText(cancel);
	}

	public interface PhotoFromClickListener {
		void back(View v);
	}
}
