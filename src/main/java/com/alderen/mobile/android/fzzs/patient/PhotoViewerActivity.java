/*
 * Shows the same paged image viewer, but the attachment list can come from Realm. init picks one
 * of three sources. If the "commom_problem_flag" extra equals "CommonProblem", it uses the
 * attachments of the CommonProblemEntity whose id is in "extra". If "extra_entity" is 1, it uses
 * the attachments of the CircleEntity whose id is in "extra_data". Otherwise it uses a serialized
 * list in "extra". The Realm is taken from the application in init, the Realm-sourced list is read
 * through it while the viewer is open, and it is closed in onDestroy.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.alderen.mobile.android.fzzs.patient.adapter.RealmPhotoViewAdapter;
import com.alderen.mobile.android.fzzs.patient.entity.AttachEntity;
import com.alderen.mobile.android.fzzs.patient.entity.CircleEntity;
import com.alderen.mobile.android.fzzs.patient.entity.CommonProblemEntity;
import com.alderen.mobile.android.lib.view.photoview.PhotoViewAttacher;

import io.realm.Realm;

import java.util.List;

/**
 * 图片浏览器
 */
public class PhotoViewerActivity extends Activity {
    private ViewPager viewPager;
    private TextView tvTitle;
    private RealmPhotoViewAdapter adapter;
    private int currentPosition = 0;
    private int listSize;
    /**
     * Obtained in init and closed in onDestroy; while the screen is open, the Realm-backed
     * attachment lists are read through it.
     */
    private Realm mRealm;
    /**
     * Null until init sets it, and it stays null when there are no extras; onPageSelected checks
     * for this.
     */
    private List<AttachEntity> listData = null;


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
        // Fetched before the bundle check, so onDestroy has an instance to close even when the
        // intent has no extras.
        mRealm = FZZSPApplication.getInstance().getSystemRealm();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String uuid = bundle.getString("extra_data");
            // Bundle.getInt returns 0 when the key is missing, so a missing "extra_entity" falls
            // through to the serialized-list branch.
            int fromTag = bundle.getInt("extra_entity");
            String faqId="";

            if (bundle.containsKey("current_position"))
                currentPosition = bundle.getInt("current_position");

            // The common-problem flag is checked first and wins over fromTag; its entity id comes
            // from "extra", not from "extra_data".
            if(getIntent().getStringExtra("commom_problem_flag")!=null&&getIntent().getStringExtra("commom_problem_flag").equals("CommonProblem")){
                faqId = getIntent().getStringExtra("extra");
                CommonProblemEntity commonProblemEntity=mRealm.where(CommonProblemEntity.class)
                        .equalTo("id",faqId)
                        .findFirst();
                listData=commonProblemEntity.getAttachs();

            }else if(fromTag == 1){
                // 圈子动态的图片: extra_data holds the post id, its stored attachments are shown
                listData = mRealm.where(CircleEntity.class).equalTo("id", uuid).findFirst().getAttachs();
            }else{
                // Fallback: the caller passed the attachment list itself as a Serializable.
                listData = (List<AttachEntity>) bundle.getSerializable("extra");
            }
            // The total is fixed here; the counter always divides by this value.
            listSize = listData.size();
            adapter = new RealmPhotoViewAdapter(this, listData, onShortTouchListener);
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(currentPosition);

            String action=getIntent().getAction();
            // Only "view_portrait_action" hides the panel here; every other action, or none, shows
            // the "n/total" counter.
            if(action!=null&&action.equals("view_portrait_action")){
                findViewById(R.id.photo_view_layout_rl_bottom_panel).setVisibility(View.GONE);
            }else{
                tvTitle.setText(String.format("%d/%d", currentPosition + 1, listSize));
            }
        }
    }

    private PhotoViewAttacher.OnShortTouchListener onShortTouchListener = new PhotoViewAttacher.OnShortTouchListener() {
        @Override
        public void doubleTab() {
        }

        @Override
        public void back(float x, float y) {
            // Any short touch on an image closes the viewer.
            finish();
        }
    };

    /**
     * 事件监听器
     */
    private android.support.v4.view.ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(final int position) {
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
            case R.id.photo_view_layout_btn_function:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The Realm opened for this screen is closed before the activity is torn down.
        mRealm.close();
        super.onDestroy();
    }
}
