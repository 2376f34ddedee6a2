/*
 * A three-option single-choice dialog whose labels depend on the action code given to the
 * constructor: the medication-cycle action shows one, two or three times, and the medication-time
 * action shows before eating, after eating or unlimited. The layout is inflated and wired in
 * onCreate, so setTitle and setSelectedItem only work once the dialog has been shown. Confirm and
 * cancel both close the dialog, then call the CommonDialogListener with the same action code.
 * Confirm also passes the index from getSelectedItem.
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
import com.alderen.mobile.android.base.lib.common.Constants;
import com.alderen.mobile.android.base.lib.listener.CommonDialogListener;
import com.alderen.mobile.android.lib.view.RadioButtonPlus;

public class SelectItemDialog extends Dialog {
	private View contentView;
	private Button btnConfirm;
	private RadioGroup radiogroup;
	private RadioButtonPlus rbFirstItem;
	private RadioButtonPlus rbSecondItem;
	private RadioButtonPlus rbThirdItem;
	private CommonDialogListener listener;
	private TextView tvTitle;
	/**
	 * The action code is fixed at construction. It picks the labels in init and is passed back in
	 * every listener call, so one listener can tell several dialogs apart.
	 */
	private int action;
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Dismissing first does not lose the choice on confirm, because the radio buttons keep
			// their checked state and getSelectedItem still reads it afterwards.
			dismiss();
			if (v.getId() == R.id.i_common_dialog_bottom_layout_btn_confirm) {
				if (listener != null) {
					listener.confirm(getSelectedItem(), action);
				}
			} else if (v.getId() == R.id.i_common_dialog_bottom_layout_btn_cancel) {
				if (listener != null) {
					listener.cancel(action);
				}
			}
		}
	};

	public void setCommonDialogListener(CommonDialogListener commonDialogListener) {
		this.listener = commonDialogListener;
	}

	public SelectItemDialog(Context context, int action) {
		super(context, R.style.common_dialog_style);
		this.action = action;
	}

	/**
	 * tvTitle is assigned only in init during onCreate, so this needs the dialog to have been
	 * shown first; before that tvTitle is still null.
	 */
	public void setTitle(String title) {
		this.tvTitle.setText(title);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		contentView = LayoutInflater.from(getContext()).inflate(R.layout.select_item_dialog_layout, null);
		setContentView(contentView);
		init();
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams params = dialogWindow.getAttributes();
		WindowManager m = dialogWindow.getWindowManager();
		Display d = m.getDefaultDisplay();
		// Stretches the dialog to the full display width; the height stays whatever the style and
		// layout give it.
		params.width = d.getWidth();
		dialogWindow.setGravity(Gravity.CENTER);
		dialogWindow.setAttributes(params);
		this.setCanceledOnTouchOutside(true);
	}

	private void init() {
		tvTitle = (TextView) contentView.findViewById(R.id.select_item_dialog_layout_tv_title);
		radiogroup = (RadioGroup) contentView.findViewById(R.id.select_item_dialog_layout_radiogroup);
		rbFirstItem = (RadioButtonPlus) contentView.findViewById(R.id.select_item_dialog_layout_rb_first_item);
		rbSecondItem = (RadioButtonPlus) contentView.findViewById(R.id.select_item_dialog_layout_rb_second_item);
		rbThirdItem = (RadioButtonPlus) contentView.findViewById(R.id.select_item_dialog_layout_rb_thrid_item);
		btnConfirm = (Button) contentView.findViewById(R.id.i_common_dialog_bottom_layout_btn_confirm);
		Button btnCancel = (Button) contentView.findViewById(R.id.i_common_dialog_bottom_layout_btn_cancel);
		btnCancel.setOnClickListener(onClickListener);
		btnConfirm.setOnClickListener(onClickListener);
		// SELECT_TAKE_MEDICINE_CYCLE_ACTION: medication cycle,
		// SELECT_TAKE_MEDICINE_TIME_ACTION: medication eat period
		if (action == Constants.SELECT_TAKE_MEDICINE_CYCLE_ACTION) {
			rbFirstItem.setText(R.string.the_mediciation_cycle_one_time);
			rbSecondItem.setText(R.string.the_mediciation_cycle_two_time);
			rbThirdItem.setText(R.string.the_mediciation_cycle_three_time);
		} else if (action == Constants.SELECT_TAKE_MEDICINE_TIME_ACTION) {
			rbFirstItem.setText(R.string.before_eat);
			rbSecondItem.setText(R.string.after_eat);
			rbThirdItem.setText(R.string.unlimited);
		}
	}

	/**
	 * Indices 0 to 2 check the first to third button. Negative values and values above 2 change
	 * nothing.
	 */
	public void setSelectedItem(int index) {
		if (index < 0)
			return;
		switch (index) {
		case 0:
			rbFirstItem.setChecked(true);
			break;
		case 1:
			rbSecondItem.setChecked(true);
			break;
		case 2:
			rbThirdItem.setChecked(true);
			break;
		}
	}

	/**
	 * Each later check overrides the earlier ones, and with no button checked the result stays 0,
	 * the same as the first item. For example, with the first unchecked and the third checked the
	 * result is 2.
	 */
	public int getSelectedItem() {
		int result = 0;
		result = rbFirstItem.isChecked() ? 0 : result;
		result = rbSecondItem.isChecked() ? 1 : result;
		result = rbThirdItem.isChecked() ? 2 : result;
		return result;
	}

	/**
	 * Repeats the full-width, centred sizing from onCreate so callers can apply it again on
	 * demand.
	 */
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
}
