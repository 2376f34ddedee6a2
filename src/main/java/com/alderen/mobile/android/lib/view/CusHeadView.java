/*
 * Compound title bar that inflates its layout into itself and finds the left image, title, right
 * text and right image. It applies the cusHeadView_* XML attributes once, in the constructor. The
 * right text and image are made visible only when an attribute supplies content for them, and the
 * left button is shown unless isShowLeft is false. Later changes go through the setters, or
 * through the child views handed out by the getters.
 */
package com.alderen.mobile.android.lib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alderen.mobile.android.base.lib.R;

/**
 * 标题栏：左侧返回按钮、居中标题、右侧文字按钮或图片按钮。
 * The buttons call the host activity's onClickListener(View) (android:onClick in
 * cus_head_view_layout) until setBtnClickListener gives them a listener.
 */
public class CusHeadView extends RelativeLayout {
	private ImageView ivLeft;
	private TextView tvTitle;
	private TextView tvRight;
	private ImageView ivRight;

	public CusHeadView(Context context) {
		this(context, null);
	}

	public CusHeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflating with this as root attaches the layout's views as children, which the
		// findViewById calls below rely on.
		LayoutInflater.from(context).inflate(R.layout.cus_head_view_layout, this);
		ivLeft = (ImageView) findViewById(R.id.common_head_layout_iv_left);
		tvTitle = (TextView) findViewById(R.id.common_head_layout_tv_title);
		tvRight = (TextView) findViewById(R.id.common_head_layout_tv_right);
		ivRight = (ImageView) findViewById(R.id.common_head_layout_iv_right);
		// White only as a fallback: a background given in XML or a style has already been applied
		// by the super constructor.
		if (getBackground() == null) {
			setBackgroundColor(Color.WHITE);
		}
		// A minimum height of 48dp rounded to pixels: density 2.0 gives 96.5, cast to 96; density
		// 1.5 gives 72.
		setMinimumHeight((int) (48 * getResources().getDisplayMetrics().density + 0.5f));

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CusHeadView);
		try {
			CharSequence title = typedArray.getText(R.styleable.CusHeadView_cusHeadView_title);
			if (title != null) {
				tvTitle.setText(title);
			}
			CharSequence rightText = typedArray.getText(R.styleable.CusHeadView_cusHeadView_rightText);
			if (rightText != null) {
				tvRight.setText(rightText);
				tvRight.setVisibility(View.VISIBLE);
			}
			Drawable rightImage = typedArray.getDrawable(R.styleable.CusHeadView_cusHeadView_rightImage);
			if (rightImage != null) {
				ivRight.setImageDrawable(rightImage);
				ivRight.setVisibility(View.VISIBLE);
			}
			Drawable leftImage = typedArray.getDrawable(R.styleable.CusHeadView_cusHeadView_leftImage);
			if (leftImage != null) {
				ivLeft.setImageDrawable(leftImage);
			}
			// Defaults to true, so the left button is visible when the attribute is absent.
			boolean isShowLeft = typedArray.getBoolean(R.styleable.CusHeadView_cusHeadView_isShowLeft, true);
			ivLeft.setVisibility(isShowLeft ? View.VISIBLE : View.GONE);
		} finally {
			// A TypedArray must be recycled after use; finally does so even if reading an
			// attribute throws.
			typedArray.recycle();
		}
	}

	/**
	 * 设置左右按钮的点击事件，替代宿主的 onClickListener(View)
	 */
	public void setBtnClickListener(View.OnClickListener onClickListener) {
		// One listener serves all three buttons; it tells them apart by the clicked view's id.
		ivLeft.setOnClickListener(onClickListener);
		tvRight.setOnClickListener(onClickListener);
		ivRight.setOnClickListener(onClickListener);
	}

	public void setTvTitleString(String title) {
		tvTitle.setText(title);
	}

	public TextView getTvTitle() {
		return tvTitle;
	}

	public TextView getRightTv() {
		return tvRight;
	}

	public ImageView getLeftBtn() {
		return ivLeft;
	}
}
