/*
 * Shows one large photo in a full-width dialog, above a horizontal thumbnail strip of the same
 * photo list, with an optional reply box. onCreate inflates the layout, sizes the window, wires
 * the strip's AlbumListPopupWindowAdapter and loads the photo at the start index. Clicking a
 * thumbnail marks it selected, moves the adapter's shade to it and loads its image into the same
 * PhotoView. The mode only decides whether the reply box is visible. The short-touch listener must
 * be set before onCreate, because onCreate hands it to the PhotoView only once.
 */
package com.alderen.mobile.android.fzzs.patient.customview;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.alderen.mobile.android.base.lib.view.CusReplyEditText;
import com.alderen.mobile.android.base.lib.view.FullyLinearLayoutManager;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.adapter.AlbumListPopupWindowAdapter;
import com.alderen.mobile.android.fzzs.patient.entity.AttachEntity;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPUtil;
import com.alderen.mobile.android.lib.imageloader.ImageLoader;
import com.alderen.mobile.android.lib.view.photoview.PhotoView;
import com.alderen.mobile.android.lib.view.photoview.PhotoViewAttacher;

import java.util.ArrayList;
import java.util.List;

/**
 * 全屏展示大图的控件
 */
public class PhotoPreviewDialog extends Dialog {

	public enum PhotoPreviewDialogMode {
		/**
		 * 预览
		 */
		VIEW,
		/**
		 * 回复
		 */
		REPLY
	}

	// 上下文
	private Context mContext;
	// 整个控件界面
	private View contentView;
	// 大图显示控件
	private PhotoView ivLargePhoto;
	// 当前模式预览？回复？
	private PhotoPreviewDialogMode mode;
	// 消息编辑对象
	private CusReplyEditText chatEditText;
	private RecyclerView recyclerView;
	/**
	 * This is the start position in lstPhotos. An index outside the list leaves the large view
	 * empty and no thumbnail shaded.
	 */
	private int index;

	// 用于保存图片等信息的列表
	private List<AttachEntity> lstPhotos = new ArrayList<AttachEntity>();
	private ImageLoader imageLoader;

	private PhotoViewAttacher.OnShortTouchListener onShortTouchListener;

	private AlbumListPopupWindowAdapter adapter;
	private AlbumListPopupWindowAdapter.OnItemClickListener onPhotoItemClickListener = new AlbumListPopupWindowAdapter.OnItemClickListener() {

		@Override
		public void onClick(View view, int position) {
			// Positions outside the list are ignored. The full-size URL is used when it is not
			// null; otherwise the thumbnail URL is used. Both go through FZZSPUtil.getDownLoadUrl
			// before the ImageLoader gets them.
			if (position >= 0 && position < lstPhotos.size()) {
				AttachEntity item = lstPhotos.get(position);
				item.setSelected(true);
				adapter.setShadeStatus(position);
				if (item.getAttachUrl() != null) {
					imageLoader.displayImage(FZZSPUtil.getDownLoadUrl(item.getAttachUrl()), ivLargePhoto);
				} else {
					imageLoader.displayImage(FZZSPUtil.getDownLoadUrl(item.getAttachThumbnailUrl()), ivLargePhoto);
				}
				// The whole strip is refreshed so that the moved shade is redrawn.
				adapter.notifyDataSetChanged();
			}
		}
	};

	public PhotoPreviewDialog(Context context, PhotoPreviewDialogMode mode, List<AttachEntity> lstPhotos, int index) {
		super(context, R.style.preview_dialog_style);
		mContext = context;
		this.mode = mode;
		this.lstPhotos = lstPhotos;
		this.index = index;
		imageLoader = ImageLoader.getInstance();
	}

	public void setOnShortTouchListener(PhotoViewAttacher.OnShortTouchListener onShortTouchListener) {
		this.onShortTouchListener = onShortTouchListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentView = LayoutInflater.from(getContext()).inflate(R.layout.photo_preview_dialog_layout, null);
		setContentView(contentView);
		measureWindow();
		// 大图显示对象
		ivLargePhoto = (PhotoView) contentView.findViewById(R.id.photo_preview_dialog_layout_iv_photo);
		chatEditText = (CusReplyEditText) contentView.findViewById(R.id.photo_preview_dialog_layout_cus_message);
		// The listener field is read only here, so a listener set after onCreate never reaches the
		// PhotoView.
		ivLargePhoto.setOnShortTouchListener(onShortTouchListener);
		recyclerView = (RecyclerView) contentView.findViewById(R.id.photo_preview_dialog_layout_recyclerview);
		FullyLinearLayoutManager layoutManager = new FullyLinearLayoutManager(mContext);
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(true);
		adapter = new AlbumListPopupWindowAdapter(mContext, lstPhotos);
		adapter.setOnItemClickListener(onPhotoItemClickListener);
		adapter.setShowShade(true);
		contentView.findViewById(R.id.photo_preview_dialog_layout_ibtn_close).setOnClickListener(
				onCloseItemClickListener);

		// This repeats the thumbnail-click logic for the start index, before the adapter is
		// attached to the RecyclerView.
		if (index >= 0 && index < lstPhotos.size()) {
			AttachEntity item = lstPhotos.get(index);
			item.setSelected(true);
			adapter.setShadeStatus(index);
			if (item.getAttachUrl() != null) {
				imageLoader.displayImage(FZZSPUtil.getDownLoadUrl(item.getAttachUrl()), ivLargePhoto);
			} else {
				imageLoader.displayImage(FZZSPUtil.getDownLoadUrl(item.getAttachThumbnailUrl()), ivLargePhoto);
			}
		}
		recyclerView.setAdapter(adapter);
		// VIEW hides the reply box with INVISIBLE, so the box still takes up its space in the
		// layout. REPLY shows it.
		if (mode == PhotoPreviewDialogMode.VIEW) {
			chatEditText.setVisibility(View.INVISIBLE);
		} else {
			chatEditText.setVisibility(View.VISIBLE);
		}
	}

	private View.OnClickListener onCloseItemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			PhotoPreviewDialog.this.dismiss();
		}
	};

	public CusReplyEditText getCusReplyEditText() {
		return chatEditText;
	}

	public void measureWindow() {
		Window dialogWindow = this.getWindow();
		WindowManager.LayoutParams params = dialogWindow.getAttributes(); // 获取对话框当前的参数值
		WindowManager m = dialogWindow.getWindowManager();
		Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高
		params.width = d.getWidth();
		// The window is the full display width and the display height minus 100px, pinned to the
		// bottom. For example, a 1920px-tall display gives a window 1820px tall, which leaves a
		// 100px gap at the top.
		params.height = d.getHeight() - 100;
		dialogWindow.setGravity(Gravity.BOTTOM);
		dialogWindow.setAttributes(params);
		this.setCanceledOnTouchOutside(true);
	}

}
