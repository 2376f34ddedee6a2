/*
 * An ImageView whose picture can be zoomed and dragged. The constructor hands the view to a
 * PhotoViewAttacher, and every image setter and size change calls the attacher's update, which
 * refits the picture to the view and drops any zoom.
 */
package com.alderen.mobile.android.lib.view.photoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 可缩放的 ImageView，手势由 PhotoViewAttacher 处理
 */
public class PhotoView extends ImageView {
	private PhotoViewAttacher mAttacher;

	public PhotoView(Context context) {
		this(context, null);
	}

	/**
	 * The update here runs before layout, while the view has no size, so the picture is only
	 * fitted once a size change arrives.
	 */
	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mAttacher = new PhotoViewAttacher(this);
		mAttacher.update();
	}

	public void setOnShortTouchListener(PhotoViewAttacher.OnShortTouchListener onShortTouchListener) {
		mAttacher.setOnShortTouchListener(onShortTouchListener);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// ImageView's constructor sets the XML src before the attacher exists
		if (mAttacher != null) {
			mAttacher.update();
		}
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		if (mAttacher != null) {
			mAttacher.update();
		}
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		if (mAttacher != null) {
			mAttacher.update();
		}
	}

	/**
	 * A size change also resets whatever zoom the user had, since update clears it.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mAttacher.update();
	}
}
