/*
 * Shows the AttachEntity images passed in the Intent in a ViewPager, with a header title giving
 * the position and count, and lets the user delete the current image from the header's right
 * button. currentPosition, kept current by the page listener, is the index a delete removes
 * through the adapter. goBack compares the adapter's list with the list received to choose the
 * result. Single taps below the header show or hide it.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.alderen.mobile.android.fzzs.patient.adapter.PreviewLocalAdapter;
import com.alderen.mobile.android.fzzs.patient.entity.AttachEntity;
import com.alderen.mobile.android.lib.view.CusHeadView;
import com.alderen.mobile.android.lib.view.photoview.PhotoViewAttacher;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PreviewLocalActivity extends Activity {
	private ViewPager viewPager;
	private PreviewLocalAdapter adapter;
	private CusHeadView chHead;
	private int currentPosition = 0;
	private List<AttachEntity> listData = new ArrayList<AttachEntity>();// 需要滑动的图片集合

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview_local_layout);
		initControls();
		init();
	}

	private void initControls() {
		chHead=(CusHeadView) findViewById(R.id.preview_local_layout_ch_head);
		viewPager=(ViewPager) findViewById(R.id.preview_local_layout_viewpager);
		viewPager.addOnPageChangeListener(onPageChangeListener);
	}

	/**
	 * current_position defaults to 0, and the title is 1-based, e.g. index 0 of 4 images gives
	 * "1/4". Any exception is printed and leaves the screen as far as it got.
	 */
	private void init() {
		try {
			Intent data = getIntent();
			Bundle bundle = data.getExtras();
			if (data != null && bundle != null) {
				listData = (List<AttachEntity>) bundle.getSerializable("imagelist");
				if (bundle.containsKey("current_position")) {
					currentPosition = bundle.getInt("current_position");
				}
				adapter = new PreviewLocalAdapter(this, listData,onShortTouchListener);
				viewPager.setAdapter(adapter);
				viewPager.setCurrentItem(currentPosition);
				chHead.getTvTitle().setText(String.format("%s/%s", currentPosition + 1, listData.size()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private PhotoViewAttacher.OnShortTouchListener onShortTouchListener = new PhotoViewAttacher.OnShortTouchListener() {

		@Override
		public void back(float upX, float upY) {
			// toggle the head bar only for taps below it
			if (chHead.getMeasuredHeight() < upY) {
				showOrHidePanel(chHead.isShown());
			}
		}

		@Override
		public void doubleTab() {
			// A double tap always passes true, so it only hides the header.
			showOrHidePanel(true);
		}
	};

	/**
	 * When isShown is true, the header slides out to the top over 400 ms and becomes GONE; when it
	 * is false, it slides back in and becomes visible.
	 */
	private void showOrHidePanel(boolean isShown) {
		if (isShown) {
			Animation headHideAnim = AnimationUtils.loadAnimation(this,
					R.anim.slide_out_to_top);
			Animation bottomHideAnim = AnimationUtils.loadAnimation(this,
					R.anim.slide_out_to_bottom);
			headHideAnim.setDuration(400);
			bottomHideAnim.setDuration(400);
			chHead.startAnimation(headHideAnim);
			chHead.setVisibility(View.GONE);
		} else {
			Animation headShowAnim = AnimationUtils.loadAnimation(this,
					R.anim.slide_in_from_top);
			Animation bottomShowAnim = AnimationUtils.loadAnimation(this,
					R.anim.slide_in_from_bottom);
			headShowAnim.setDuration(400);
			bottomShowAnim.setDuration(400);
			chHead.startAnimation(headShowAnim);
			chHead.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The left header button leaves through goBack, and the right one deletes the current image.
	 */
	public void onClickListener(View v) {
		if (v.getId() == R.id.common_head_layout_iv_left) {
			goBack();			
		}else if(v.getId() == R.id.common_head_layout_tv_right){
			adapter.remove(currentPosition);
			// When the list becomes empty, the screen closes through goBack; when the deleted page
			// was the last one, the index steps back one. Example: 2 images at index 1, delete
			// leaves a count of 1, which equals the index, so the pager moves to 0 and the title
			// reads "1/1".
			if(adapter.getCount()==0){
				goBack();
			}else if(currentPosition==adapter.getCount()){
				currentPosition--;
				viewPager.setCurrentItem(currentPosition);
				viewPager.invalidate();
				chHead.getTvTitle().setText(String.format("%s/%s", currentPosition + 1, adapter.getCount()));
			}else{
				viewPager.setCurrentItem(currentPosition);
				viewPager.invalidate();
				chHead.getTvTitle().setText(String.format("%s/%s", currentPosition + 1, adapter.getCount()));
			}
		}
	}
	/**
	 * If the adapter's list is the same size as the list received, the result is RESULT_CANCELED
	 * with no list; otherwise the remaining list is returned with RESULT_OK.
	 */
	private void goBack(){
		Intent data = new Intent();
		List<AttachEntity> result = adapter.getList();
		if(listData.size()==result.size()){
			setResult(RESULT_CANCELED, data);
		}else{
			data.putExtra("imagelist", (Serializable) result);
			setResult(RESULT_OK, data);
		}
		finish();
	}

	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			if (listData != null) {
				currentPosition = position;
				// The count comes from the adapter, so the title reflects images already deleted.
				chHead.getTvTitle().setText(String.format("%s/%s", currentPosition + 1, adapter.getCount()));
			}
		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key runs goBack so a result is always set. Other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	
	
}
