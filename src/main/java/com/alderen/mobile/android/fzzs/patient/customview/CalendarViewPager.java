/*
 * Makes a ViewPager whose height is six square cells tall, with each cell one seventh of the
 * measured width, so a month grid fits exactly.
 */
package com.alderen.mobile.android.fzzs.patient.customview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class CalendarViewPager extends ViewPager {

	private float mViewHeight = 0;
	// 总列数
	private final int TOTAL_COL = 7;

	// 总行数
	private final int TOTAL_ROW = 6;

	public CalendarViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CalendarViewPager(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		// The height is only replaced once a real width exists. A zero width keeps the measurement
		// from super.
		if (width > 0) {// 防止在layout之前getWidth为0
			// The integer division runs before the multiply. For example, a width of 1000 gives
			// 1000/7 = 142, and 142*6 = 852, so the height can be a few pixels short of the exact
			// 6/7 of the width.
			float height = width / TOTAL_COL * TOTAL_ROW;// 单元格为正方形，以每个单元格的高度为ViewPager的高度
			setMeasuredDimension(width, (int) height);
		}
	}

}
