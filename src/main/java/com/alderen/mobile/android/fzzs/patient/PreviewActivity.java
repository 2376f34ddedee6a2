/*
 * Shows the AttachEntity images passed in the launching Intent in a swipeable full-screen pager
 * and returns a result list when the screen closes. The Intent action picks the mode:
 * "publish_view_photo_action" hides the bottom bar and turns the finish button into a delete
 * button that removes the current page through the adapter, while any other action lets the user
 * toggle each image's selected flag up to a maximum count. onCreate binds the views before init
 * reads the extras. currentPosition, which the page listener keeps up to date, is the index that
 * the toggle, delete and title all act on. Single taps on the image show or hide the bars.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alderen.mobile.android.base.lib.view.CusLoadingProgress;
import com.alderen.mobile.android.fzzs.patient.adapter.PreviewAdapter;
import com.alderen.mobile.android.fzzs.patient.entity.AttachEntity;
import com.alderen.mobile.android.lib.view.RadioButtonPlus;
import com.alderen.mobile.android.lib.view.photoview.PhotoViewAttacher;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PreviewActivity extends Activity {
	private ViewPager viewPager;
	private PreviewAdapter adapter;
	private RadioButtonPlus rbSelect;
	private TextView tvTitle;
	private Button btnFinish;
	private RelativeLayout rlHead;
	private LinearLayout llBottom;
	private ImageButton ibBack;
	private CusLoadingProgress mProgress;
	/**
	 * currentPosition is the index of the page on screen, and listSize is the image count, which
	 * drops by one on each delete. selectCount is the number of selected images, and
	 * max_optional_count caps it; the cap stays 0 when its extra is absent.
	 */
	private int currentPosition = 0, listSize, selectCount,
			max_optional_count;
	private List<AttachEntity> listData = new ArrayList<AttachEntity>();// 需要滑动的图片集合
	/**
	 * Raised by onPageSelected around its update; the select click handler ignores toggles while
	 * it is true.
	 */
	private boolean isScrolling = false;
	/**
	 * action stays "select_photo_for_chat" when the Intent carries no action; finishText is the
	 * finish-button label used in the selection modes.
	 */
	private String action = "select_photo_for_chat", finishText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview_layout);
		initControls();
		init();
	}

	private void initControls() {
		mProgress = new CusLoadingProgress(this);
		viewPager = (ViewPager) findViewById(R.id.preview_layout_viewpager);
		viewPager.setOnPageChangeListener(onPageChangeListener);
		tvTitle = (TextView) findViewById(R.id.preview_layout_tv_num);
		rbSelect = (RadioButtonPlus) findViewById(R.id.preview_layout_rb_select);
		btnFinish = (Button) findViewById(R.id.preview_layout_btn_finish);
		rlHead = (RelativeLayout) findViewById(R.id.preview_layout_rl_head);
		llBottom = (LinearLayout) findViewById(R.id.preview_layout_ll_bottom);
		ibBack = (ImageButton) findViewById(R.id.preview_layout_ib_back);
	}

	/**
	 * The progress dialog is shown only when the Intent has an action and is dismissed once the
	 * list is bound to the pager. Any exception is printed and leaves the screen as far as it got.
	 */
	private void init() {
		try {
			Intent data = getIntent();
			if (data.getAction() != null) {
				if (mProgress != null && !mProgress.isShowing()) {
					mProgress.show();
				}
				action = data.getAction();
				if (action.equals("publish_view_photo_action")) {
					llBottom.setVisibility(View.GONE);
					btnFinish.setText(getString(R.string.delete));
				}
			}
			Bundle bundle = data.getExtras();
			if (data != null && bundle != null) {
				listData = (List<AttachEntity>) bundle.getSerializable("imagelist");
				// Without this extra the pager opens on the first image (index 0).
				if (bundle.containsKey("current_position")) {
					currentPosition = bundle.getInt("current_position");
				}
				listSize = listData.size();
				if (bundle.containsKey("The_total_number_of_the_optional")) {
					max_optional_count = bundle.getInt("The_total_number_of_the_optional");
				}
				// When select_count is absent, the count starts at the list size, e.g. 3 images
				// give selectCount 3.
				if (bundle.containsKey("select_count")) {
					selectCount = bundle.getInt("select_count");
				} else {
					selectCount = listSize;
				}
				adapter = new PreviewAdapter(this, listData,onShortTouchListener);
				viewPager.setAdapter(adapter);
				viewPager.setCurrentItem(currentPosition);
				// The title shows the 1-based position, e.g. index 2 of 5 images gives "…3/5)".
				tvTitle.setText(String.format("%s%d/%d%s", "图片预览(",
						currentPosition + 1, listSize, ")"));
				if (mProgress != null && mProgress.isShowing()) {
					mProgress.dismiss();
				}
			}
			if (!action.equals("publish_view_photo_action")) {
				// The label is the "finish" string for publish selection and the "send" string for
				// every other selection action.
				if (action.equals("select_photo_for_publish")) {
					finishText=getResources().getString(R.string.finish);
				} else {
					finishText=getResources().getString(R.string.send);
				}
				if (listData.get(currentPosition).isSelected()) {
					rbSelect.setChecked(true);
				}
				// With nothing selected the button shows just the label; otherwise it adds count
				// and cap, e.g. 2 selected with a cap of 9 gives "label(2/9)".
				if (selectCount == 0) {
					btnFinish.setText(finishText);
				} else {
					btnFinish.setText(String
							.format("%s(%d/%d)", finishText, selectCount,
									max_optional_count));
				}
				rbSelect.setOnClickListener(onCheckedChangeListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private PhotoViewAttacher.OnShortTouchListener onShortTouchListener = new PhotoViewAttacher.OnShortTouchListener() {
		
		@SuppressLint("NewApi")
		@Override
		public void back(float upX, float upY) {
			// toggle the panels only for taps outside the head (and bottom) bars
			if(action.equals("publish_view_photo_action")){
				// rlHead.isShown() picks the direction: a visible head hides the bars and a hidden
				// head brings them back.
				if (rlHead.getMeasuredHeight() < upY) {
					showOrHidePanel(rlHead.isShown());
				}
			}else{
				if (rlHead.getMeasuredHeight() < upY&&llBottom.getY()>upY) {
					showOrHidePanel(rlHead.isShown());
				}
			}
		}

		// A double tap always passes true, so it only ever hides the bars.
		@Override
		public void doubleTab() {
			showOrHidePanel(true);
		}
	};

	/**
	 * When isShown is true, both bars slide out over 400 ms and become GONE; when it is false,
	 * they slide back in. In delete mode the bottom bar is never brought back, matching init,
	 * which hid it.
	 */
	private void showOrHidePanel(boolean isShown) {
		if (isShown) {
			Animation headHideAnim = AnimationUtils.loadAnimation(this,
					R.anim.slide_out_to_top);
			Animation bottomHideAnim = AnimationUtils.loadAnimation(this,
					R.anim.slide_out_to_bottom);
			headHideAnim.setDuration(400);
			bottomHideAnim.setDuration(400);
			rlHead.startAnimation(headHideAnim);
			rlHead.setVisibility(View.GONE);
			llBottom.startAnimation(bottomHideAnim);
			llBottom.setVisibility(View.GONE);
		} else {
			Animation headShowAnim = AnimationUtils.loadAnimation(this,
					R.anim.slide_in_from_top);
			Animation bottomShowAnim = AnimationUtils.loadAnimation(this,
					R.anim.slide_in_from_bottom);
			headShowAnim.setDuration(400);
			bottomShowAnim.setDuration(400);
			rlHead.startAnimation(headShowAnim);
			rlHead.setVisibility(View.VISIBLE);
			if(!action.equals("publish_view_photo_action")){
				llBottom.startAnimation(bottomShowAnim);
				llBottom.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * A click flips the current image's selected flag. Selecting succeeds only while selectCount
	 * is below the cap; at the cap the radio is unchecked again and a toast names the limit, e.g.
	 * with a cap of 9 and 9 selected, a tenth is refused. Deselecting lowers the count, and the
	 * button label is then rebuilt as in init.
	 */
	private View.OnClickListener onCheckedChangeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			boolean isChecked = false;
			if (!listData.get(currentPosition).isSelected())
				isChecked = true;
			if (isChecked) {
				if (!isScrolling) {
					if (selectCount < max_optional_count) {
						listData.get(currentPosition).setSelected(isChecked);
						selectCount++;
					} else {
						rbSelect.setChecked(false);
						Toast.makeText(
								PreviewActivity.this,
								getString(R.string.album_the_most_to_select)+ max_optional_count+getString(R.string.album_how_many_photos),Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				if (!isScrolling) {
					rbSelect.setChecked(false);
					selectCount--;
					listData.get(currentPosition).setSelected(isChecked);
				}
			}
			if (selectCount == 0) {
				btnFinish.setText(finishText);
			} else {
				btnFinish.setText(String
						.format("%s(%d/%d)", finishText, selectCount,
								max_optional_count));
			}
		}
	};

	/**
	 * Handles both the back button and the finish button, matching on the clicked view's id.
	 */
	public void onClickListener(View v) {
		if (v.getId() == R.id.preview_layout_ib_back) {
			Intent data = new Intent();
			// In selection mode, back returns the whole list with its updated selected flags under
			// RESULT_CANCELED.
			if (!action.equals("publish_view_photo_action")) {
				data.putExtra("imagelist", (Serializable) listData);
				setResult(RESULT_CANCELED, data);
			} else {
				if (action.equals("publish_view_photo_action")) {
					List<AttachEntity> result = adapter.getList();
					// In delete mode, RESULT_FIRST_USER means the size is unchanged. Otherwise the
					// shortened list is returned with RESULT_OK.
					if(listData.size()==result.size()){
						setResult(RESULT_FIRST_USER, data);
					}else{
						data.putExtra("imagelist", (Serializable) result);
						setResult(RESULT_OK, data);
					}
					
				}
			}
			finish();
		} else if (v.getId() == R.id.preview_layout_btn_finish) {
			// In the selection modes, finish returns only the flagged items, in list order, with
			// RESULT_OK.
			if (!action.equals("publish_view_photo_action")) {
				Intent dataF = new Intent();
				Bundle bundleF = new Bundle();
				List<AttachEntity> result = new ArrayList<AttachEntity>();
				for(AttachEntity item:listData){
					if(item.isSelected()){
						result.add(item);
					}
				}
				bundleF.putSerializable("imagelist", (Serializable) result);
				dataF.putExtras(bundleF);
				setResult(RESULT_OK, dataF);
				finish();
			}else{
				if (action.equals("publish_view_photo_action")) {
					// After the removal, an empty list takes the back-button path so the caller
					// still gets a result. If the deleted page was the last one, the pager steps
					// back one; otherwise the same index now shows the following image. Example: 3
					// images at index 2, delete gives listSize 2, which equals currentPosition, so
					// the pager moves to index 1 and the title reads "2/2".
					adapter.remove(currentPosition);
					listSize--;
					if(listSize==0){
						ibBack.performClick();
					}else if(currentPosition==listSize){
						currentPosition--;
						viewPager.setCurrentItem(currentPosition);
						viewPager.invalidate();
						tvTitle.setText(String.format("%s%d/%d%s", "图片预览(",
								currentPosition + 1, listSize, ")"));
					}else{
						viewPager.setCurrentItem(currentPosition);
						viewPager.invalidate();
						tvTitle.setText(String.format("%s%d/%d%s", "图片预览(",
								currentPosition + 1, listSize, ")"));
					}
				}
			}
		}
	}

	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		// Keeps currentPosition in step with the pager and, in the selection modes, sets the radio
		// button to the new page's selected flag.
		@Override
		public void onPageSelected(int position) {
			isScrolling = true;
			if (listData != null) {
				currentPosition = position;
				tvTitle.setText(String.format("%s%d/%d%s", "图片预览(",
						currentPosition + 1, listSize, ")"));
				if (!action.equals("publish_view_photo_action")) {
					rbSelect.setChecked(listData.get(position).isSelected());
				}
				isScrolling = false;
			}
		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through the back-button path so a result is always set. Other keys
		// get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ibBack.performClick();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	
	
}
