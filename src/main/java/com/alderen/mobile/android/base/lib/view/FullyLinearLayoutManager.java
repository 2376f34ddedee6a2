package com.alderen.mobile.android.base.lib.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * 让 wrap_content 的 RecyclerView（如放在 ScrollView 中）按全部条目的大小测量。
 * LinearLayoutManager of recyclerview-v7 28 does this itself (auto-measure: with unspecified
 * space it lays out every item and takes their size).
 */
public class FullyLinearLayoutManager extends LinearLayoutManager {

	public FullyLinearLayoutManager(Context context) {
		super(context);
	}
}
