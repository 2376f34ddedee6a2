/*
 * A two-choice sex picker where tapping either radio item reports the view to the
 * SelectSexListener and closes the dialog at once. Selection codes start at 1: 0 means none, 1 man
 * and 2 woman, in both setSelectedItem and getSelectedItem. Views are bound in onCreate, so the
 * selection methods need the dialog to have been shown.
 */
package com.alderen.mobile.android.base.lib.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alderen.mobile.android.base.lib.R;
import com.alderen.mobile.android.lib.view.RadioButtonPlus;

public class SelectSexDialog extends Dialog {
	private View contentView;
	private Button btnConfirm;
	private RadioGroup radiogroup;
	private RadioButtonPlus manItem;
	private RadioButtonPlus womanItem;
	private TextView tvTitle;
	private SelectSexListener listener;
	/**
	 * Runs for both items; the listener gets the clicked view before dismiss closes the dialog.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (listener != null) {
				listener.back(v);
			}
			dismiss();
		}
	};

	public void setCommonDialogListener(SelectSexListener commonDialogListener) {
		this.listener = commonDialogListener;
	}

	public SelectSexDialog(Context context) {
		super(context, R.style.common_dialog_style);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		contentView = LayoutInflater.from(getContext()).inflate(R.layout.select_sex_dialog_layout, null);
		setContentView(contentView);
		init();
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams params = dialogWindow.getAttributes();
		WindowManager m = dialogWindow.getWindowManager();
		Display d = m.getDefaultDisplay();
		params.width = d.getWidth();
		dialogWindow.setGravity(Gravity.CENTER);
		dialogWindow.setAttributes(params);
		this.setCanceledOnTouchOutside(true);
	}

	private void init() {
		tvTitle = (TextView) contentView.findViewById(R.id.select_sex_dialog_layout_tv_title);
		manItem = (RadioButtonPlus) contentView.findViewById(R.id.select_xex_dialog_layout_rb_man_item);
		womanItem = (RadioButtonPlus) contentView.findViewById(R.id.select_sex_dialog_layout_rb_woman_item);
		manItem.setOnClickListener(onClickListener);
		womanItem.setOnClickListener(onClickListener);
	}

	public void setSelectedItem(int index) {
		if (index < 0)
			return;
		switch (index) {
		case 0:
			// Code 0 clears both items, which is how a caller shows that no choice has been made
			// yet.
			manItem.setChecked(false);
			womanItem.setChecked(false);
			break;
		case 1:
			manItem.setChecked(true);
			break;
		case 2:
			womanItem.setChecked(true);
			break;
		}
	}

	/**
	 * Woman is checked last, so if both report checked the result is 2. With neither checked it is
	 * 0, matching the clearing code of setSelectedItem.
	 */
	public int getSelectedItem() {
		int result = 0;
		result = manItem.isChecked() ? 1 : result;
		result = womanItem.isChecked() ? 2 : result;
		return result;
	}

	public void measureWindow() {
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams params = dialogWindow.getAttributes();
		WindowManager m = dialogWindow.getWindowManager();
		Display d = m.getDefaultDisplay();
		params.width = d.getWidth();
		dialogWindow.setGravity(Gravity.CENTER);
		dialogWindow.setAttributes(params);
	}

	public View getView() {
		return contentView;
	}

	public static interface SelectSexListener {
		public void back(View view);
	}
}
