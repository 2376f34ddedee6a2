/*
 * Grid adapter that shows each drawable resource id from the given array as the background of one
 * ImageView, reusing inflated rows through a ViewHolder kept in the view tag.
 */
package com.alderen.mobile.android.base.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alderen.mobile.android.base.lib.R;

public class EmojAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater inflater;
	private int expressionImages[];

	/**
	 * The array reference is stored as given, so later changes by the caller show up on the next
	 * getView call.
	 */
	public EmojAdapter(Context context, int[] expressionImages) {
		this.mContext = context;
		inflater = LayoutInflater.from(mContext);

		this.expressionImages = expressionImages;
	}

	@Override
	public int getCount() {
		return expressionImages.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed drawable resource id for the position.
		return expressionImages[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.emoj_item_layout, null);
			holder = new ViewHolder();
			holder.ivImage = (ImageView) convertView.findViewById(R.id.emoj_item_layout_iv_image);
			holder.root = (LinearLayout) convertView.findViewById(R.id.emoj_item_layout_ll_root);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Set as the background rather than the image source, so the drawable fills the view's
		// bounds.
		int imageId = expressionImages[position];
		holder.ivImage.setBackgroundResource(imageId);
		return convertView;
	}

	public class ViewHolder {

		public ImageView ivImage;
		public LinearLayout root;
	}
}
