/*
 * Adds a pull-up load-more gesture to SwipeRefreshLayout by watching touches in
 * dispatchTouchEvent, before the child list receives them. The list is the last child from the
 * layout file. A small spinner is added after it and measured and laid out by hand near the
 * bottom. The load state is shared: a gesture sets it, the caller clears it with
 * setLoading(false), and no new load starts while it is set or while a refresh runs.
 */
package com.alderen.mobile.android.lib.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ProgressBar;

/**
 * 下拉刷新 + 上拉加载更多。
 * Pull down refreshes (SwipeRefreshLayout); pulling up when the list inside is at its end calls
 * OnLoadListener.onLoad and shows a small progress bar at the bottom until setLoading(false).
 * Mode picks which of the two gestures is on.
 */
public class CusSwipeRefreshLayout extends SwipeRefreshLayout {

	public enum Mode {
		/** 下拉刷新和上拉加载 */
		BOTH,
		/** 只有上拉加载 */
		PULL_FROM_END,
		/** 都不可用 */
		DISABLED
	}

	/**
	 * Redeclares onRefresh so an implementation of this type can still be passed to
	 * setOnRefreshListener.
	 */
	public interface OnRefreshListener extends SwipeRefreshLayout.OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadListener {
		void onLoad();
	}

	/**
	 * setEnabled is only called from setMode, so pull-down stays on until setMode changes it.
	 */
	private Mode mMode = Mode.BOTH;
	private OnLoadListener mOnLoadListener;
	private boolean mLoading = false;
	/** 列表内容不满一屏时是否也可上拉加载 */
	private boolean mLoadNoFull = true;
	private int mTouchSlop;
	private float mDownY;
	/** 每次手势只触发一次加载 */
	private boolean mLoadTriggered;
	/** 布局中的列表 */
	private View mTarget;
	private ProgressBar mLoadingBar;

	public CusSwipeRefreshLayout(Context context) {
		this(context, null);
	}

	public CusSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The spinner is created here but joins the layout only in onFinishInflate; until then the
		// getParent checks below skip it.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mLoadingBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mLoadingBar.setVisibility(View.GONE);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (getChildCount() > 0) {
			// Taken before the spinner is added, so the target is the last child from XML.
			mTarget = getChildAt(getChildCount() - 1);
		}
		// added after the list, so SwipeRefreshLayout still takes the list as its target
		addView(mLoadingBar);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mLoadingBar.getParent() == this) {
			// UNSPECIFIED specs let the spinner take its natural size, independent of this
			// layout's size.
			int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			mLoadingBar.measure(spec, spec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mLoadingBar.getParent() == this) {
			int w = mLoadingBar.getMeasuredWidth();
			int h = mLoadingBar.getMeasuredHeight();
			int l = (getMeasuredWidth() - w) / 2;
			// The bottom edge sits half the spinner's height above the bottom padding: a 600 px
			// layout with no padding and a 40 px spinner gives b = 580, spanning 540-580, centred
			// horizontally.
			int b = getMeasuredHeight() - getPaddingBottom() - h / 2;
			mLoadingBar.layout(l, b - h, l + w, b);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Each new touch records its start and rearms the trigger, so one gesture starts at
			// most one load.
			mDownY = event.getY();
			mLoadTriggered = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// 手指上滑且列表已到底部
			if (!mLoadTriggered && mDownY - event.getY() > mTouchSlop && canLoad()) {
				mLoadTriggered = true;
				setLoading(true);
				// canLoad has already checked that the listener is not null.
				mOnLoadListener.onLoad();
			}
			break;
		default:
			break;
		}
		// The event always goes on to SwipeRefreshLayout and the list, so scrolling and pull-down
		// keep working.
		return super.dispatchTouchEvent(event);
	}

	private boolean canLoad() {
		// Refuses when nobody listens, when a load or refresh is in progress, or in DISABLED mode.
		if (mOnLoadListener == null || mLoading || isRefreshing()
				|| (mMode != Mode.BOTH && mMode != Mode.PULL_FROM_END)) {
			return false;
		}
		// canScrollVertically(1) being true means there is more content below, so the list is not
		// at its end yet.
		if (mTarget == null || mTarget.canScrollVertically(1)) {
			return false;
		}
		// 不满一屏（既不能上滚也不能下滚）时按 mLoadNoFull 决定
		return mLoadNoFull || mTarget.canScrollVertically(-1);
	}

	public void setMode(Mode mode) {
		mMode = mode;
		// 下拉刷新只在 BOTH 模式可用；上拉加载在 dispatchTouchEvent 中判断
		setEnabled(mode == Mode.BOTH);
	}

	public void setOnLoadListener(OnLoadListener onLoadListener) {
		mOnLoadListener = onLoadListener;
	}

	/**
	 * The gesture also calls this with true; callers must call setLoading(false) when the load
	 * finishes, or no further load is triggered.
	 */
	public void setLoading(boolean loading) {
		mLoading = loading;
		mLoadingBar.setVisibility(loading ? View.VISIBLE : View.GONE);
	}

	public boolean isLoading() {
		return mLoading;
	}

	public void setLoadNoFull(boolean loadNoFull) {
		mLoadNoFull = loadNoFull;
	}

	/**
	 * 设置刷新圆圈的颜色（颜色资源 id）
	 */
	public void setColor(int colorRes1, int colorRes2, int colorRes3, int colorRes4) {
		setColorSchemeResources(colorRes1, colorRes2, colorRes3, colorRes4);
	}
}
