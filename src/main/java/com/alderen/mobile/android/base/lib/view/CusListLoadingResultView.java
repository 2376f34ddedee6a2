/*
 * Switches a list's placeholder area between three panels inflated into this layout: a loading
 * panel with a running frame animation, a network-error panel and an empty-data panel. The
 * constructor reads XML attributes that set up the empty panel's text, image, sub-text, button and
 * top margin, and whether the loading panel starts visible. Each show method makes one panel
 * visible and hides the other two. startLoading and stopLoading do their work through a Handler
 * post, so their effect arrives on a later message-loop turn, not at the call. Most methods catch
 * and print exceptions instead of throwing them.
 */
package com.alderen.mobile.android.base.lib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alderen.mobile.android.base.lib.R;

/**
 * 提示框，用于list 列表数据加载，控制显示网络请求异常、空数据和加载中视图
 *
 */
public class CusListLoadingResultView extends LinearLayout {
	/**
	 * Bound to the Looper of the thread that builds the view, so construction must happen on a
	 * thread that has one, normally the main thread; the runnables from startLoading and
	 * stopLoading run there in posting order.
	 */
	private Handler handler = new Handler();
	private View networkIssueView, emptyDataView,loadingView;

	public CusListLoadingResultView(Context context) {
		this(context, null);
	}

	public CusListLoadingResultView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.common_list_loading_result_hint_layout, this);
		networkIssueView = findViewById(R.id.common_list_loading_result_hint_layout_network_issue_panel);
		emptyDataView = findViewById(R.id.common_list_loading_result_hint_layout_empty_panel);
		loadingView=findViewById(R.id.common_list_loading_result_hint_layout_loading_panel);
		//启动加载动画
		ImageView ivAnim=(ImageView) findViewById(R.id.common_list_loading_result_hint_layout_iv_anim);
		// The cast assumes the layout gives this ImageView an AnimationDrawable as its src; it is
		// started at construction, whether or not the loading panel is visible.
		AnimationDrawable animationDrawable = (AnimationDrawable) ivAnim.getDrawable();
		animationDrawable.start();
		
		TextView tvEmpty=(TextView) findViewById(R.id.common_list_loading_result_hint_layout_tv_empty);
		ImageView ivEmpty=(ImageView) findViewById(R.id.common_list_loading_result_hint_layout_iv_empty);
		TextView tvSubEmpty=(TextView) findViewById(R.id.common_list_loading_result_hint_layout_tv_empty_sub_content);
		Button btnEmpty=(Button)findViewById(R.id.common_list_loading_result_hint_layout_btn_empty);
		//初始化相关属性
		try {
			TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CusListLoadingResultView);
			/** 处理是否显示加载动画 **/
			if (typedArray.hasValue(R.styleable.CusListLoadingResultView_isShowLoading)) {
				boolean isShowLoading=typedArray.getBoolean(R.styleable.CusListLoadingResultView_isShowLoading, true);
				loadingView.setVisibility(isShowLoading?VISIBLE:GONE);
			}
			/** 设置提示文本信息 **/
			if(typedArray.hasValue(R.styleable.CusListLoadingResultView_emptyText)){
				int resId=typedArray.getResourceId(R.styleable.CusListLoadingResultView_emptyText,0);
				tvEmpty.setText(resId);
			}else{
				tvEmpty.setText(R.string.common_no_data_hint);
			}
			/** 处理是否显示图片 以及显示的图片的基本属性信息 **/
			if(typedArray.hasValue(R.styleable.CusListLoadingResultView_isShowEmptyImage)){
				boolean bool=typedArray.getBoolean(R.styleable.CusListLoadingResultView_isShowEmptyImage, true);
				if(bool==true){
					if(typedArray.hasValue(R.styleable.CusListLoadingResultView_emptyImage)){
						int resId=typedArray.getResourceId(R.styleable.CusListLoadingResultView_emptyImage, 0);
						ivEmpty.setImageResource(resId);
					}
					ivEmpty.setVisibility(View.VISIBLE);
				}else{
					ivEmpty.setVisibility(View.GONE);
				}
			}else{
				ivEmpty.setVisibility(View.VISIBLE);
			}
			
			/** 处理是否显示辅助显示的文本信息 以及辅助显示的文本内容**/
			if(typedArray.hasValue(R.styleable.CusListLoadingResultView_isShowEmptySubText)){
				boolean bool=typedArray.getBoolean(R.styleable.CusListLoadingResultView_isShowEmptySubText,true);
				if(bool==true){
					tvSubEmpty.setVisibility(View.VISIBLE);
					if(typedArray.hasValue(R.styleable.CusListLoadingResultView_emptySubText)){
						int resId=typedArray.getResourceId(R.styleable.CusListLoadingResultView_emptySubText, 0);
						tvSubEmpty.setText(resId);
					}
				}else{
					tvSubEmpty.setVisibility(View.GONE);
				}
			}else{
				tvSubEmpty.setVisibility(View.GONE);
			}
			
			/** 处理是否显示辅助的按钮以及按钮的文本**/
			if(typedArray.hasValue(R.styleable.CusListLoadingResultView_isShowEmptyButton)){
				boolean bool=typedArray.getBoolean(R.styleable.CusListLoadingResultView_isShowEmptyButton,true);
				if(bool==true){
					btnEmpty.setVisibility(View.VISIBLE);
					if(typedArray.hasValue(R.styleable.CusListLoadingResultView_emptyButtonText)){
						int resId=typedArray.getResourceId(R.styleable.CusListLoadingResultView_emptyButtonText, 0);
						btnEmpty.setText(resId);
					}
				}else{
					btnEmpty.setVisibility(View.GONE);
				}
			}else{
				btnEmpty.setVisibility(View.GONE);
			}
			
			if(typedArray.hasValue(R.styleable.CusListLoadingResultView_emptyMarginTop)){
				// Converted to pixels for the screen density, e.g. 16dp at density 2 gives 32; a
				// zero or negative result leaves the layout's margin as it is.
				int marginTop=typedArray.getDimensionPixelSize(R.styleable.CusListLoadingResultView_emptyMarginTop,0);
				if(marginTop>0){
					// Inside this class LayoutParams resolves to LinearLayout.LayoutParams, so the
					// cast expects the empty text's parent to be a LinearLayout.
					LayoutParams params = (LayoutParams) tvEmpty.getLayoutParams();
		            params.topMargin = marginTop;
		            tvEmpty.setLayoutParams(params);
				}
			}
			typedArray.recycle();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 显示网络异常视图
	 */
	public void showNetworkIssue() {
		try {
			// startLoading posts its work, so work still pending from it is dropped here before
			// this panel is shown.
			handler.removeCallbacksAndMessages(null);
			// isShown is false when this view or any ancestor is hidden or detached, so
			// stopLoading is posted only when the loading panel is really on screen.
			if(isLoading()) {
				stopLoading();
			}
			networkIssueView.setVisibility(View.VISIBLE);
			emptyDataView.setVisibility(View.GONE);
			loadingView.setVisibility(View.GONE);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 隐藏网络异常视图
	 */
	public void hideNetworkIssue() {
		this.networkIssueView.setVisibility(View.GONE);
	}

	/**
	 * 是否显示网络异常视图
	 */
	public boolean isShowNetworkIssueView() {
		// isShown also needs every ancestor visible and the view attached, so this can return
		// false while networkIssueView itself is VISIBLE.
		return networkIssueView.isShown();
	}

	/**
	 * 是否显示空数据视图
	 */
	public boolean isShowEmptyView() {
		return emptyDataView.isShown();
	}

	/**
	 * 显示空数据视图
	 */
	public void showEmptyView() {
		try {
			// Clearing queued posts first keeps an earlier startLoading runnable from showing the
			// loading panel again on top of the empty panel.
			handler.removeCallbacksAndMessages(null);
			if(isLoading()) {
				stopLoading();
			}
			this.emptyDataView.setVisibility(View.VISIBLE);
			networkIssueView.setVisibility(View.GONE);
			loadingView.setVisibility(View.GONE);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 隐藏空数据视图
	 */
	public void hideEmptyView() {
		this.emptyDataView.setVisibility(View.GONE);
	}

	/**
	 * 显示加载视图
	 */
	public void startLoading() {
		try {
			// The panels switch when the Handler runs this, not on return, so isLoading can still
			// be false right after the call; a showEmptyView or showNetworkIssue made before it
			// runs removes it.
			handler.post(new Runnable() {
				@Override
				public void run() {
					loadingView.setVisibility(View.VISIBLE);
					networkIssueView.setVisibility(View.GONE);
					emptyDataView.setVisibility(View.GONE);
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 隐藏加载视图
	 */
	public void stopLoading() {
		try {
			// Posted on the same Handler as startLoading, so a startLoading posted earlier runs
			// first and this hide comes after it.
			handler.post(new Runnable() {
				@Override
				public void run() {
					loadingView.setVisibility(View.GONE);
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 是否在加载中
	 * 
	 * @return
	 */
	public boolean isLoading() {
		// Reads on-screen state instead of a flag, so posted visibility changes show up here only
		// after they have run.
		return loadingView.isShown(); 
	}
	/**
	 * 设置无数据提示文本
	 * @param text
	 */
	public void setEmptyText(String text){
		try{
			// Found by id on each call because the constructor keeps the empty text view only in a
			// local variable.
			TextView tvEmpty=(TextView) findViewById(R.id.common_list_loading_result_hint_layout_tv_empty);
			tvEmpty.setText(text);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	/**
	 * 设置无数据按钮点击事件
	 * @param clickListener
	 */
	public void setEmptyButtonClickListener(OnClickListener clickListener){
		try{
			Button btnEmpty=(Button) findViewById(R.id.common_list_loading_result_hint_layout_btn_empty);
			// The button is GONE unless isShowEmptyButton was true in XML, so without it this
			// listener cannot be triggered.
			btnEmpty.setOnClickListener(clickListener);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
