/*
 * Shows a horizontal strip of photo thumbnails in a focusable popup window whose size comes from
 * the number of photos. The constructor inflates the layout and sizes the window. It then wires a
 * RecyclerView, using a horizontal FullyLinearLayoutManager, to an AlbumListPopupWindowAdapter
 * that passes item clicks to the caller's listener. showPopupWindow then shows or hides the popup
 * next to an anchor view.
 */
package com.alderen.mobile.android.fzzs.patient.customview;

import android.app.Service;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.alderen.mobile.android.base.lib.view.FullyLinearLayoutManager;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.adapter.AlbumListPopupWindowAdapter;
import com.alderen.mobile.android.fzzs.patient.entity.AttachEntity;

import java.util.List;

public class AlbumListPopupWindow extends PopupWindow {

	private View root;
	private Context mContext;
	private RecyclerView recyclerView;
	private AlbumListPopupWindowAdapter adapter;

	// 构造函数
	public AlbumListPopupWindow(Context context, List<AttachEntity> lstPhotos,
			AlbumListPopupWindowAdapter.OnItemClickListener onItemClickListener) {
		mContext = context;
		root = ((LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.album_list_popupwindow_layout, null);

		setContentView(root);
		// 设置弹出窗体的宽
		int size = lstPhotos != null ? lstPhotos.size() : 0;
		// The width is one item width per photo plus the padding on both sides. For example, 3
		// photos with an 80px item and 10px padding give 3*80 + 2*10 = 260px. A null list counts
		// as zero photos, so the width is just the two paddings.
		this.setWidth(context.getResources().getDimensionPixelSize(R.dimen.album_list_item_width) * size
				+ context.getResources().getDimensionPixelSize(R.dimen.album_list_popupwindow_padding) * 2);
		// 设置弹出窗体的高
		this.setHeight(context.getResources().getDimensionPixelSize(R.dimen.album_list_item_width)
				+ context.getResources().getDimensionPixelSize(R.dimen.album_list_popupwindow_padding) * 2);
		// 设置弹出窗体可获取焦点
		this.setFocusable(true);
		// Touches outside the popup dismiss it. On the platform's PopupWindow this works together
		// with the non-null background set below.
		this.setOutsideTouchable(true);
		// 刷新状态
		this.update();
		// 实例化一个透明的ColorDrawable
		ColorDrawable dw = new ColorDrawable(0x00000000);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);
		recyclerView = (RecyclerView) root.findViewById(R.id.album_list_popupwindow_layout_recyclerview);
		FullyLinearLayoutManager layoutManager = new FullyLinearLayoutManager(context);
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(true);
		adapter = new AlbumListPopupWindowAdapter(context, lstPhotos);
		adapter.setOnItemClickListener(onItemClickListener);
		recyclerView.setAdapter(adapter);
	}

	/**
	 * Acts as a toggle: a hidden popup is shown anchored to parent, and a popup that is already
	 * showing is dismissed.
	 */
	public void showPopupWindow(View parent) {
		if (!this.isShowing()) {
			// The x offset is a fixed dimension. The y offset is the anchor's own y within its
			// parent minus a configured dimension, and it is applied on top of the drop-down
			// position below the anchor.
			this.showAsDropDown(parent, mContext.getResources()
					.getDimensionPixelSize(R.dimen.common_preview_popowindow_offset_x), (int) parent
					.getY() - mContext.getResources().getDimensionPixelSize(R.dimen.common_preview_popowindow_offset_y));
			this.update();
		} else {
			this.dismiss();
		}
	}

}
