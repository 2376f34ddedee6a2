package com.alderen.mobile.android.base.lib.view.WrapRecyclerView;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 可添加头部 View 的 RecyclerView。
 * setAdapter wraps the adapter so that the header views come first; adapter positions
 * (ViewHolder.getAdapterPosition) therefore count the headers. Changes notified on the inner
 * adapter are passed on, shifted by the number of headers.
 */
public class WrapRecyclerView extends RecyclerView {
	private final List<View> mHeaderViews = new ArrayList<View>();
	private WrapAdapter mWrapAdapter;

	public WrapRecyclerView(Context context) {
		super(context);
	}

	public WrapRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WrapRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 添加头部 View，显示在列表最前面
	 */
	public void addHeaderView(View view) {
		mHeaderViews.add(view);
		if (mWrapAdapter != null) {
			mWrapAdapter.notifyItemInserted(mHeaderViews.size() - 1);
		}
	}

	@Override
	public void setAdapter(Adapter adapter) {
		if (mWrapAdapter != null) {
			mWrapAdapter.release();
			mWrapAdapter = null;
		}
		if (adapter != null) {
			mWrapAdapter = new WrapAdapter(adapter);
		}
		super.setAdapter(mWrapAdapter);
	}

	private class WrapAdapter extends Adapter<ViewHolder> {
		/** 头部的 viewType：HEADER_TYPE_BASE + 序号 */
		private static final int HEADER_TYPE_BASE = Integer.MIN_VALUE;
		private final Adapter mAdapter;

		private final AdapterDataObserver mObserver = new AdapterDataObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onItemRangeChanged(int positionStart, int itemCount) {
				notifyItemRangeChanged(positionStart + mHeaderViews.size(), itemCount);
			}

			@Override
			public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
				notifyItemRangeChanged(positionStart + mHeaderViews.size(), itemCount, payload);
			}

			@Override
			public void onItemRangeInserted(int positionStart, int itemCount) {
				notifyItemRangeInserted(positionStart + mHeaderViews.size(), itemCount);
			}

			@Override
			public void onItemRangeRemoved(int positionStart, int itemCount) {
				notifyItemRangeRemoved(positionStart + mHeaderViews.size(), itemCount);
			}

			@Override
			public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
				// RecyclerView only moves single items
				notifyItemMoved(fromPosition + mHeaderViews.size(), toPosition + mHeaderViews.size());
			}
		};

		WrapAdapter(Adapter adapter) {
			mAdapter = adapter;
			mAdapter.registerAdapterDataObserver(mObserver);
		}

		void release() {
			mAdapter.unregisterAdapterDataObserver(mObserver);
		}

		private boolean isHeader(int position) {
			return position < mHeaderViews.size();
		}

		@Override
		public int getItemCount() {
			return mHeaderViews.size() + mAdapter.getItemCount();
		}

		@Override
		public int getItemViewType(int position) {
			if (isHeader(position)) {
				return HEADER_TYPE_BASE + position;
			}
			return mAdapter.getItemViewType(position - mHeaderViews.size());
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			int index = viewType - HEADER_TYPE_BASE;
			if (index >= 0 && index < mHeaderViews.size()) {
				View header = mHeaderViews.get(index);
				if (header.getLayoutParams() == null) {
					header.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				}
				return new ViewHolder(header) {
				};
			}
			return mAdapter.onCreateViewHolder(parent, viewType);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			if (!isHeader(position)) {
				mAdapter.onBindViewHolder(holder, position - mHeaderViews.size());
			}
		}
	}
}
