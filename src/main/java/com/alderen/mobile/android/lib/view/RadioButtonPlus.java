/*
 * A RadioButton subclass that adds no behaviour of its own: each of its three constructors passes
 * its arguments straight to the matching RadioButton constructor.
 */
package com.alderen.mobile.android.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * 单选按钮，用于选择对话框和图片预览的选中标记
 */
public class RadioButtonPlus extends RadioButton {

	public RadioButtonPlus(Context context) {
		super(context);
	}

	public RadioButtonPlus(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RadioButtonPlus(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
