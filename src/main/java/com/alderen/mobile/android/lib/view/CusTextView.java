/*
 * TextView that can replace only its right compound drawable while keeping the left, top and
 * bottom ones.
 */
package com.alderen.mobile.android.lib.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView 可在文字右侧显示一个图标（如红点提示）
 */
public class CusTextView extends TextView {

	public CusTextView(Context context) {
		super(context);
	}

	public CusTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CusTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 设置右侧图标，null 去掉；左、上、下的图标不变
	 */
	public void setRightDrawable(Drawable drawable) {
		Drawable[] drawables = getCompoundDrawables();
		if (drawable != null) {
			// setCompoundDrawables uses the drawable's bounds as they are, so they are set to its
			// intrinsic size first; slot 2 of the array is the right one.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		}
		setCompoundDrawables(drawables[0], drawables[1], drawable, drawables[3]);
	}
}
