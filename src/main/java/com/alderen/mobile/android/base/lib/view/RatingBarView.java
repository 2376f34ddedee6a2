package com.alderen.mobile.android.base.lib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 星级显示：5 颗星，前 star 颗点亮
 */
public class RatingBarView extends View {
	private static final int STAR_COUNT = 5;
	private static final int COLOR_ON = 0xFFFFA000;
	private static final int COLOR_OFF = 0xFFDDDDDD;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mStarPath = new Path();
	private int mStar = 0;

	public RatingBarView(Context context) {
		this(context, null);
	}

	public RatingBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * 设置点亮的星数（0 ~ 5）
	 */
	public void setStar(int star) {
		mStar = Math.max(0, Math.min(STAR_COUNT, star));
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 默认每颗星 16dp，间距 4dp
		int size = (int) (16 * getResources().getDisplayMetrics().density + 0.5f);
		int gap = size / 4;
		int width = getPaddingLeft() + getPaddingRight() + STAR_COUNT * size + (STAR_COUNT - 1) * gap;
		int height = getPaddingTop() + getPaddingBottom() + size;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		// 星的大小取高度，且 5 颗星（含间距）放得下
		float size = Math.min(contentHeight, contentWidth / (STAR_COUNT + (STAR_COUNT - 1) / 4f));
		float gap = size / 4;
		float top = getPaddingTop() + (contentHeight - size) / 2;
		for (int i = 0; i < STAR_COUNT; i++) {
			float left = getPaddingLeft() + i * (size + gap);
			buildStar(left + size / 2, top + size / 2, size / 2);
			mPaint.setColor(i < mStar ? COLOR_ON : COLOR_OFF);
			canvas.drawPath(mStarPath, mPaint);
		}
	}

	/** 五角星：外半径 r，内半径 0.4r，尖朝上 */
	private void buildStar(float cx, float cy, float r) {
		mStarPath.reset();
		for (int i = 0; i < 10; i++) {
			double angle = Math.PI / 5 * i - Math.PI / 2;
			float radius = (i % 2 == 0) ? r : r * 0.4f;
			float x = cx + (float) (radius * Math.cos(angle));
			float y = cy + (float) (radius * Math.sin(angle));
			if (i == 0) {
				mStarPath.moveTo(x, y);
			} else {
				mStarPath.lineTo(x, y);
			}
		}
		mStarPath.close();
	}
}
