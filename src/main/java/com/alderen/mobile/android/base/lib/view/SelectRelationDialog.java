/*
 * A nine-option relation picker with no confirm button: tapping any radio item at once hands that
 * view to the SelectRelationListener and closes the dialog. The caller tells the choices apart by
 * the view it receives, for example by its id. Views are looked up in onCreate, so setSelectedItem
 * only works after the dialog has been shown.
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

import com.alderen.mobile.android.base.lib.R;
import com.alderen.mobile.android.lib.view.RadioButtonPlus;

public class SelectRelationDialog extends Dialog {
	private View contentView;
	private RadioButtonPlus rbFatherItem;
	private RadioButtonPlus rbMotherItem;
	private RadioButtonPlus rbSonItem;
	private RadioButtonPlus rbDaughterItem;
	private RadioButtonPlus rbHusbandItem;
	private RadioButtonPlus rbWifeItem;
	private RadioButtonPlus rbGranddamItem;
	private RadioButtonPlus rbGrandfatherItem;
	private RadioButtonPlus rbOtherItem;
	private SelectRelationListener listener;
	/**
	 * One handler is shared by all nine items. The listener runs before dismiss, while the dialog
	 * is still showing.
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

	public void setCommonDialogListener(SelectRelationListener commonDialogListener) {
		this.listener = commonDialogListener;
	}

	public SelectRelationDialog(Context context) {
		super(context, R.style.common_dialog_style);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		contentView = LayoutInflater.from(getContext()).inflate(R.layout.select_relation_dialog_layout, null);
		setContentView(contentView);
		initControls();
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams params = dialogWindow.getAttributes();
		WindowManager m = dialogWindow.getWindowManager();
		Display d = m.getDefaultDisplay();
		params.width = d.getWidth();
		dialogWindow.setGravity(Gravity.CENTER);
		dialogWindow.setAttributes(params);
		this.setCanceledOnTouchOutside(true);
	}

	private void initControls() {
		// Each of these ids must exist in select_relation_dialog_layout; a missing one leaves its
		// field null, and the setOnClickListener call below then throws.
		rbFatherItem = (RadioButtonPlus) contentView.findViewById(R.id.select_relation_dialog_layout_rb_father_item);
		rbMotherItem = (RadioButtonPlus) contentView.findViewById(R.id.select_relation_dialog_layout_rb_mother_item);
		rbSonItem = (RadioButtonPlus) contentView.findViewById(R.id.select_relation_dialog_layout_rb_son_item);
		rbDaughterItem = (RadioButtonPlus) contentView.findViewById(R.id.select_relation_dialog_layout_rb_daughter_item);
		rbHusbandItem = (RadioButtonPlus) contentView.findViewById(R.id.select_relation_dialog_layout_rb_husband_item);
		rbWifeItem = (RadioButtonPlus) contentView.findViewById(R.id.select_relation_dialog_layout_rb_wife_item);
		rbGranddamItem = (RadioButtonPlus) contentView.findViewById(R.id.select_relation_dialog_layout_rb_granddam_item);
		rbGrandfatherItem = (RadioButtonPlus) contentView.findViewById(R.id.select_relation_dialog_layout_rb_grandfather_item);
		rbOtherItem = (RadioButtonPlus) contentView.findViewById(R.id.select_relation_dialog_layout_rb_other_item);
		rbFatherItem.setOnClickListener(onClickListener);
		rbMotherItem.setOnClickListener(onClickListener);
		rbSonItem.setOnClickListener(onClickListener);
		rbDaughterItem.setOnClickListener(onClickListener);
		rbHusbandItem.setOnClickListener(onClickListener);
		rbWifeItem.setOnClickListener(onClickListener);
		rbGranddamItem.setOnClickListener(onClickListener);
		rbGrandfatherItem.setOnClickListener(onClickListener);
		rbOtherItem.setOnClickListener(onClickListener);
	}

	/**
	 * Index order differs from field order at 6 and 7: 6 checks grandfather and 7 checks granddam.
	 * Index 9 unchecks the father item instead of checking one. Indices below 0 or above 9 change
	 * nothing.
	 */
	public void setSelectedItem(int index) {
		if (index < 0)
			return;
		switch (index) {
		case 0:
			rbFatherItem.setChecked(true);
			break;
		case 1:
			rbMotherItem.setChecked(true);
			break;
		case 2:
			rbSonItem.setChecked(true);
			break;
		case 3:
			rbDaughterItem.setChecked(true);
			break;
		case 4:
			rbHusbandItem.setChecked(true);
			break;
		case 5:
			rbWifeItem.setChecked(true);
			break;
		case 6:
			rbGrandfatherItem.setChecked(true);
			break;
		case 7:
			rbGranddamItem.setChecked(true);
			break;
		case 8:
			rbOtherItem.setChecked(true);
			break;
		case 9:
			rbFatherItem.setChecked(false);
			break;
		}
	}

	public View getView() {
		return contentView;
	}

	/**
	 * Receives the tapped radio item, once per tap, just before the dialog closes.
	 */
	public static interface SelectRelationListener {
		public void back(View view);
	}
}
