/*
 * Pages through full-screen images taken from the intent extras: the AttachEntity list comes from
 * "imagelist" and the start index from "current_position". PreviewAdapter renders each page, and a
 * short touch on an image closes the activity. Each page change writes an "n/total" counter; the
 * intent actions "view_portrait_action" and "consult_chat_img_show" hide the bottom panel and set
 * no initial counter.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.alderen.mobile.android.fzzs.patient.adapter.PreviewAdapter;
import com.alderen.mobile.android.fzzs.patient.entity.AttachEntity;
import com.alderen.mobile.android.lib.view.photoview.PhotoViewAttacher;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片浏览器
 */
public class PhotoViewActivity extends Activity {
    private ViewPager viewPager;
    private PreviewAdapter adapter;
    private TextView tvTitle;
    /**
     * Zero-based index of the shown page; the counter adds one, so index 2 of 5 images shows
     * "3/5".
     */
    private int currentPosition = 0;
    private int listSize;
    private List<AttachEntity> listData = new ArrayList<AttachEntity>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_view_layout);

        initControls();
        init();
    }

    private void initControls() {
        viewPager = (ViewPager) findViewById(R.id.photo_view_layout_viewpager);
        viewPager.setOnPageChangeListener(onPageChangeListener);

        tvTitle = (TextView) findViewById(R.id.photo_view_layout_tv_num);
    }

    private void init() {
        Bundle bundle = getIntent().getExtras();
        // Without extras no adapter is set and the pager stays empty.
        if (bundle != null) {
            listData = (List<AttachEntity>) bundle.getSerializable("imagelist");
            if (bundle.containsKey("current_position"))
                currentPosition = bundle.getInt("current_position");
            // The total is counted once here and reused by every later counter update.
            listSize = listData.size();
            adapter = new PreviewAdapter(this, listData, onShortTouchListener);
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(currentPosition);

            String action = getIntent().getAction();
            // The portrait action is compared exactly, while the chat-image action below is
            // compared without regard to case.
            if (action != null && action.equals("view_portrait_action")) {
                findViewById(R.id.photo_view_layout_rl_bottom_panel).setVisibility(View.GONE);
            } else {
                if (action != null && action.equalsIgnoreCase("consult_chat_img_show")) {
                    findViewById(R.id.photo_view_layout_rl_bottom_panel).setVisibility(View.GONE);
                } else {
                    // The initial counter is set only when the panel stays visible; onPageSelected
                    // still updates tvTitle when it is hidden.
                    tvTitle.setText(String.format("%d/%d", currentPosition + 1, listSize));
                }
            }
        }
    }

    private PhotoViewAttacher.OnShortTouchListener onShortTouchListener = new PhotoViewAttacher.OnShortTouchListener() {
        @Override
        public void doubleTab() {
        }

        @Override
        public void back(float x, float y) {
            // A short touch closes the viewer whatever the touch coordinates.
            finish();
        }
    };

    /**
     * 事件监听器
     */
    private android.support.v4.view.ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(final int position) {
            // listData starts as an empty list and is only replaced by the extra, so this check
            // guards the counter update.
            if (listData != null) {
                currentPosition = position;
                tvTitle.setText(String.format("%d/%d", currentPosition + 1, listSize));
            }
        }

        @Override
        public void onPageScrolled(final int arg0, final float arg1, final int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(final int arg0) {
        }
    };

    public void onClickListener(View view) {
        switch (view.getId()) {
            // The function button's click is caught but does nothing.
            case R.id.photo_view_layout_btn_function:
                break;
        }
    }
}
