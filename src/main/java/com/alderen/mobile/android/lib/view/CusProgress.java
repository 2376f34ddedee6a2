/*
 * Modal spinner dialog whose content is a single ProgressBar; touches outside do not close it,
 * though the back key still can.
 */
package com.alderen.mobile.android.lib.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.alderen.mobile.android.base.lib.R;

/**
 * 加载中对话框：居中的一个转圈进度条
 */
public class CusProgress extends Dialog {

	public CusProgress(Context context) {
		super(context, R.style.CusProgress_style);
		setContentView(new ProgressBar(context));
		setCanceledOnTouchOutside(false);
	}
}
