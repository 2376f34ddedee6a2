/*
 * A drop-down menu of four share and link actions, 220 dp wide with wrapped height, that sends
 * every button click to the listener given to the constructor. showPopupWindow toggles it: it
 * shows the menu right-aligned under the anchor, or dismisses it if it is already open.
 */
package com.alderen.mobile.android.base.lib.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.alderen.mobile.android.base.lib.R;
import com.alderen.mobile.android.lib.util.ViewUtil;

public class WebShareMenuWindow extends PopupWindow {
	/**
	 * Width in pixels, converted once from 220 dp. showPopupWindow uses it for the horizontal
	 * offset.
	 */
	private int WINDOW_WIDTH;
	private Context mContext;
	private View root;

	public WebShareMenuWindow(Context context, View.OnClickListener onClickListener) {
		this.mContext = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		root = inflater.inflate(R.layout.web_share_menu_window_layout, null);
		WINDOW_WIDTH = ViewUtil.dipToPx(context, 220);
		setContentView(root);
		setWidth(WINDOW_WIDTH);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Being focusable and outside-touchable together lets a tap elsewhere close the menu.
		setFocusable(true);
		setOutsideTouchable(true);
		update();
		ColorDrawable dw = new ColorDrawable(0x00000000); // 背景不可为空
		setBackgroundDrawable(dw); // 否则点击外面不会关闭

		Button btnShareToCicle = (Button) root.findViewById(R.id.web_share_menu_window_layout_btn_share_to_cicle);
		Button btnCollection = (Button) root.findViewById(R.id.web_share_menu_window_layout_btn_collection);
		Button btnCopyAddress = (Button) root.findViewById(R.id.web_share_menu_window_layout_btn_copy_address);
		Button btnOpenInBrower = (Button) root.findViewById(R.id.web_share_menu_window_layout_btn_open_in_brower);
		// With a null listener the buttons get no handlers, so tapping them does nothing.
		if (onClickListener != null) {
			btnShareToCicle.setOnClickListener(onClickListener);
			btnCollection.setOnClickListener(onClickListener);
			btnCopyAddress.setOnClickListener(onClickListener);
			btnOpenInBrower.setOnClickListener(onClickListener);
		}
	}

	public void showPopupWindow(View parent) {
		if (!isShowing()) {
			// Right-aligned under the anchor (the header, whose right button opens the menu).
			int xOff = parent.getWidth() - WINDOW_WIDTH;
			showAsDropDown(parent, xOff, 0);
		} else {
			dismiss();
		}
	}
}
