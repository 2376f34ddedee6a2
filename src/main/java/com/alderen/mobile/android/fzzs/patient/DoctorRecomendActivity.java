/*
 * Sets up a doctor list screen: a header back button, a CusSwipeRefreshLayout wired for
 * pull-to-refresh and load-more, and a RecyclerView with a FullyLinearLayoutManager and a
 * zero-offset item decoration. onCreate binds the controls and then calls initData, which has an
 * empty body. As a result, a refresh only stops its indicator and a load-more only resets its
 * loading state. No adapter is attached to the RecyclerView here.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.alderen.mobile.android.base.lib.view.FullyLinearLayoutManager;
import com.alderen.mobile.android.fzzs.patient.adapter.DoctorRecommendListAdapter;
import com.alderen.mobile.android.fzzs.patient.util.AsynHelper;
import com.alderen.mobile.android.lib.view.CusSwipeRefreshLayout;

public class DoctorRecomendActivity extends Activity implements
        CusSwipeRefreshLayout.OnRefreshListener,
        CusSwipeRefreshLayout.OnLoadListener, View.OnClickListener {

    private CusSwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private Activity activity;

    private View parentView; //父容器
    private View ivFirstLoadingAnim; //首次加载动画

    private SharedPreferences preference;
    private AsynHelper asynHelper = null;

    private DoctorRecommendListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.doctor_recommend_list_layout);
        initControls();
        initData();
    }

    private void initControls() {
        ImageView ivLeft = (ImageView) findViewById(R.id.common_head_layout_iv_left);
        ivLeft.setOnClickListener(this);

        swipeRefreshLayout = (CusSwipeRefreshLayout) findViewById(R.id.doctor_recommend_list_layout_swipe_refresh);
        // The four colour resource ids are passed to the refresh layout in this order.
        swipeRefreshLayout.setColor(R.color.doctor_primary_theme_color, R.color.patient_primary_theme_color
                , R.color.common_swipelayout_red_color, R.color.common_swipelayout_orange_color);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setOnLoadListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.doctor_recommend_list_layout_recyclerview);
        // Declares that content changes do not alter the RecyclerView's own size, so adapter
        // updates do not force a relayout of the view itself.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        FullyLinearLayoutManager linearLayoutManager = new FullyLinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        // onDraw only calls the superclass, and getItemOffsets sets every side to 0, so rows are
        // placed edge to edge with no spacing or divider.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(c, parent, state);
            }

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(0, 0, 0, 0);
            }
        });
    }

    private void initData() {

    }

    /**
     * initData runs and the indicator is ended immediately after, without waiting for any
     * asynchronous result.
     */
    @Override
    public void onRefresh() {
        initData();
        if (swipeRefreshLayout != null) {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public void onLoad() {
        // Ends the load-more state as soon as it starts, so no further page is requested.
        swipeRefreshLayout.setLoading(false);
    }

    @Override
    public void onClick(View v) {
        // Only the header's left icon is registered with this listener in initControls, and it
        // closes the screen.
        if (v.getId() == R.id.common_head_layout_iv_left) {
            finish();
        }
    }
}
