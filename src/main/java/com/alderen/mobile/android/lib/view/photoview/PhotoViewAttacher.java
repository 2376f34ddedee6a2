/*
 * Adds pinch zoom, double-tap zoom and dragging to an ImageView by taking over its touch listener
 * and switching it to matrix scaling. The drawn matrix is the fit matrix, which centres the
 * picture and scales it into the content area, followed by the user matrix. Each gesture edits
 * only the user matrix and then calls checkAndApply, which shifts the picture so it stays centred
 * or edge to edge before pushing the result to the view. The user zoom also decides whether the
 * parent may take over a touch.
 */
package com.alderen.mobile.android.lib.view.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * 给 ImageView 加上缩放：双指缩放、双击放大/还原、放大后拖动。
 * The picture is fitted to the view (centre); the user's zoom and drag are kept in a second
 * matrix. A single tap and a double tap are reported to the OnShortTouchListener.
 */
public class PhotoViewAttacher implements View.OnTouchListener {

	public interface OnShortTouchListener {
		/** 单击，坐标为视图内坐标 */
		void back(float upX, float upY);

		/** 双击 */
		void doubleTab();
	}

	/**
	 * Bounds for the user matrix's scale, relative to the fitted picture, where 1 is the fitted
	 * size.
	 */
	private static final float MAX_SCALE = 3.0f;
	private static final float DOUBLE_TAP_SCALE = 2.0f;

	private final ImageView mImageView;
	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDrawMatrix = new Matrix();
	private final float[] mValues = new float[9];
	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleDetector;
	private OnShortTouchListener onShortTouchListener;

	public PhotoViewAttacher(ImageView imageView) {
		mImageView = imageView;
		mImageView.setScaleType(ImageView.ScaleType.MATRIX);
		mImageView.setOnTouchListener(this);
		mGestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (onShortTouchListener != null) {
					onShortTouchListener.back(e.getX(), e.getY());
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Acts as a toggle: a zoomed picture returns to the fitted size, and a fitted one
				// doubles around the tapped point.
				if (getScale() > 1.0f) {
					mSuppMatrix.reset();
				} else {
					mSuppMatrix.postScale(DOUBLE_TAP_SCALE, DOUBLE_TAP_SCALE, e.getX(), e.getY());
				}
				checkAndApply();
				if (onShortTouchListener != null) {
					onShortTouchListener.doubleTab();
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Dragging moves only a zoomed picture, and never while a pinch is in progress.
				if (getScale() > 1.0f && !mScaleDetector.isInProgress()) {
					RectF rect = getDisplayRect();
					// 已到左右边缘时交给父 View（如 ViewPager）翻页
					boolean atEdge = rect != null && ((distanceX < 0 && rect.left >= 0)
							|| (distanceX > 0 && rect.right <= getWidth()));
					// distanceX is the previous x minus the current x, so a negative value means
					// the finger moves right. If rect.left is already at or past 0, nothing more
					// is left to reveal on that side, and the parent is allowed to intercept.
					disallowParentIntercept(!atEdge);
					mSuppMatrix.postTranslate(-distanceX, -distanceY);
					checkAndApply();
				}
				return true;
			}
		});
		mScaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				float factor = detector.getScaleFactor();
				// 缩放范围 1 ~ MAX_SCALE
				float target = Math.max(1.0f, Math.min(MAX_SCALE, scale * factor));
				// Turns the clamped target back into a factor. For example, at scale 2.5 a pinch
				// factor of 1.6 gives 4.0, which is clamped to 3.0, so the applied factor is 1.2.
				factor = target / scale;
				mSuppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				checkAndApply();
				return true;
			}
		});
	}

	public void setOnShortTouchListener(OnShortTouchListener onShortTouchListener) {
		this.onShortTouchListener = onShortTouchListener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// At the start of each touch, a zoomed picture keeps the gesture from its parent,
			// while a fitted one lets the parent intercept.
			disallowParentIntercept(getScale() > 1.0f);
		}
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * 图片或视图大小改变后重新居中适配，并还原缩放
	 */
	public void update() {
		Drawable drawable = mImageView.getDrawable();
		// Without a drawable, a laid-out size or a positive intrinsic size, the fit matrix stays
		// identity.
		if (drawable == null || getWidth() <= 0 || getHeight() <= 0
				|| drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			mBaseMatrix.reset();
		} else {
			RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			RectF dst = new RectF(0, 0, getWidth(), getHeight());
			mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		}
		mSuppMatrix.reset();
		checkAndApply();
	}

	/**
	 * Reads only the user matrix's x scale. Every scale applied here is uniform, so this value
	 * stands for both axes.
	 */
	private float getScale() {
		mSuppMatrix.getValues(mValues);
		return mValues[Matrix.MSCALE_X];
	}

	/**
	 * The content width without padding, which is the area the picture is fitted into and kept
	 * inside.
	 */
	private int getWidth() {
		return mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
	}

	private int getHeight() {
		return mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
	}

	/**
	 * Maps the drawable's bounds through the fit matrix and then the user matrix, giving where the
	 * picture lies in content coordinates; returns null without a drawable.
	 */
	private RectF getDisplayRect() {
		Drawable drawable = mImageView.getDrawable();
		if (drawable == null) {
			return null;
		}
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		mDrawMatrix.mapRect(rect);
		return rect;
	}

	/** 图片比视图小时居中，否则不留空边，然后应用矩阵 */
	private void checkAndApply() {
		RectF rect = getDisplayRect();
		if (rect != null) {
			float dx = 0, dy = 0;
			// Example on one axis with a 480-wide view: a 300-wide picture at left 50 gets dx =
			// (480 - 300) / 2 - 50 = 40 and lands at left 90. A 960-wide picture at left 20 gets
			// dx = -20, so no gap shows.
			if (rect.width() <= getWidth()) {
				dx = (getWidth() - rect.width()) / 2 - rect.left;
			} else if (rect.left > 0) {
				dx = -rect.left;
			} else if (rect.right < getWidth()) {
				dx = getWidth() - rect.right;
			}
			if (rect.height() <= getHeight()) {
				dy = (getHeight() - rect.height()) / 2 - rect.top;
			} else if (rect.top > 0) {
				dy = -rect.top;
			} else if (rect.bottom < getHeight()) {
				dy = getHeight() - rect.bottom;
			}
			mSuppMatrix.postTranslate(dx, dy);
		}
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		mImageView.setImageMatrix(mDrawMatrix);
	}

	private void disallowParentIntercept(boolean disallow) {
		ViewParent parent = mImageView.getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(disallow);
		}
	}
}
