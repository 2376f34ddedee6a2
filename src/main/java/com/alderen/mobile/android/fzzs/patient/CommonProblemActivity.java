/*
 * Shows the list of common problems for one doctor, whose id and name arrive as intent extras. A
 * presenter fetches data and calls back `updateItems`, `loadItems` and `stopRefreshUI`, while the
 * adapter holds the rows. The order number of the last row is kept as the paging cursor for the
 * next load. `isFirstLoad` makes `onResume` start the first load only until the list UI has
 * settled once. The reload button repeats that first-load path. Tapping a row opens the detail
 * screen.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.alderen.mobile.android.base.lib.view.CusListLoadingResultView;
import com.alderen.mobile.android.fzzs.patient.adapter.CommonProblemAdapter;
import com.alderen.mobile.android.fzzs.patient.presenter.CommonProblemPresenter;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPUtil;
import com.alderen.mobile.android.fzzs.patient.view.ICommonProblemView;
import com.alderen.mobile.android.lib.view.CusHeadView;
import com.alderen.mobile.android.lib.view.CusSwipeRefreshLayout;

public class CommonProblemActivity extends Activity implements CusSwipeRefreshLayout.OnRefreshListener,
        CusSwipeRefreshLayout.OnLoadListener, ICommonProblemView, View.OnClickListener,
        CommonProblemAdapter.OnFunctionItemClickListener {

    private CusHeadView chHead;

    private CommonProblemAdapter adapter;
    private RecyclerView mRecyclerView;
    private CusSwipeRefreshLayout mSwipeRefresh;

    /**
     * Order number of the adapter's last row, starting at 0; it changes only when a load or update
     * returns more than zero rows, and is passed to `mPresenter.onLoad` as the paging cursor.
     */
    private int lastOrderNum = 0;

    private CommonProblemPresenter mPresenter;

    private CusListLoadingResultView loadingResultView;
    private Button btnRefresh;

    private Handler handler;
    /**
     * True until `updateItems` or the posted `stopRefreshUI` runnable clears it, so later resumes
     * do not repeat the first load; the reload button sets it back to true.
     */
    private boolean isFirstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_problem_layout);

        initControls();

        init();
    }

    private void initControls()
    {
        // Created in `onCreate` on the main thread, so runnables posted by `stopRefreshUI` touch
        // views on that thread whichever thread calls it.
        handler = new Handler();
        chHead = (CusHeadView) findViewById(R.id.common_problem_layout_ch_head);
        loadingResultView = (CusListLoadingResultView) findViewById(R.id.common_conversation_list_layout_cus_loading_result_panel);
        // The reload button is looked up inside the loading panel rather than the activity root.
        btnRefresh = (Button) loadingResultView.findViewById(R.id.common_list_loading_result_hint_layout_btn_reload);

        mSwipeRefresh = (CusSwipeRefreshLayout) findViewById(R.id.common_problem_layout_swipeRefresh);
        mRecyclerView = (RecyclerView) findViewById(R.id.common_problem_layout_rv_list);

        // Only the load listener is registered here; with `PULL_FROM_END` the pull gesture at the
        // list's end drives `onLoad`.
        mSwipeRefresh.setOnLoadListener(this);
        mSwipeRefresh.setColor(R.color.holo_blue_bright, R.color.holo_green_light,
                R.color.holo_orange_light, R.color.holo_red_light);
        mSwipeRefresh.setMode(CusSwipeRefreshLayout.Mode.PULL_FROM_END);

        btnRefresh.setOnClickListener(this);
    }

    private void init()
    {
        // The same doctor id goes to both the presenter and the adapter, so fetched and displayed
        // rows belong to the same doctor.
        String doctorId = getIntent().getStringExtra("extra_doctor_id");
        chHead.getTvTitle().setText(getIntent().getStringExtra("extra_doctor_name"));
        mPresenter = new CommonProblemPresenter(this, doctorId);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new CommonProblemAdapter(this, doctorId);
        adapter.setOnFunctionItemClickListener(this);
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * The head's left icon takes the same `onBack` path as the hardware back key.
     */
    public void onClickListener(View v) {
        switch (v.getId()) {
            case R.id.common_head_layout_iv_left:
                onBack();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            // Only request code 4130 with `RESULT_OK` is handled: the adapter adds the new rows
            // and the list scrolls to the top.
            if (requestCode == 4130) {
                adapter.updateItemsForAdd();
                mRecyclerView.smoothScrollToPosition(0);
            }
        }
    }

    @Override
    protected  void onResume() {
        super.onResume();

        if (isFirstLoad) {
            if (loadingResultView != null && !loadingResultView.isLoading()) {
                loadingResultView.startLoading();
            }

            // An empty adapter asks the presenter to refresh, which later calls back `updateItems`
            // and `stopRefreshUI`; otherwise existing rows are kept and only the spinner is
            // stopped.
            if (adapter.getItemCount() == 0) {
                mPresenter.onRefresh();
            } else {
                stopRefreshUI();
            }
        }
    }

    @Override
    public void stopRefreshUI() {
        // The work is posted so callers on any thread can use it, and `isFirstLoad` is cleared
        // inside the runnable.
        handler.post(new Runnable() {
            @Override
            public void run() {
                isFirstLoad = false;
                if (loadingResultView != null && loadingResultView.isLoading()) {
                    loadingResultView.stopLoading();
                }
                if(mSwipeRefresh.isRefreshing()) {
                    mSwipeRefresh.setRefreshing(false);
                }
                if (mSwipeRefresh.isLoading()) {
                    mSwipeRefresh.setLoading(false);
                }
                if (adapter != null && adapter.getItemCount() == 0) {
                }
            }
        });
    }

    @Override
    public void loadItems() {
        // `adapter.loadItems` returns how many rows it appended; zero shows "no more data" when
        // connected and the network hint when offline.
        int loadSize = adapter.loadItems();
        if (loadSize > 0) {
            lastOrderNum = adapter.getLastItemOrderNum();
        } else if (FZZSPUtil.isConnected()){
            Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), R.string.no_more_data,
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), R.string.not_available_network_hint, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void updateItems() {
        isFirstLoad = false;
        // An update that yields zero rows keeps the previous cursor.
        int updateSize = adapter.updateItems(true);
        if (updateSize > 0) {
            lastOrderNum = adapter.getLastItemOrderNum();
        }
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The adapter is released before the presenter, then the platform teardown runs.
        if (adapter != null) {
            adapter.onDestory();
        }
        mPresenter.onDestory();
        super.onDestroy();
    }

    @Override
    public void onLoad() {
        // Offline, no request is made: `loadItems` shows what the adapter can load locally or a
        // toast, and `stopRefreshUI` ends the spinner.
        if(FZZSPUtil.isConnected()) {
            mPresenter.onLoad(lastOrderNum);
        } else {
            loadItems();
            stopRefreshUI();
        }

    }

    @Override
    public void onRefresh() {
        if(FZZSPUtil.isConnected()) {
            mPresenter.onRefresh();
        } else {
            Toast.makeText(getApplicationContext(), R.string.not_available_network_hint, Toast.LENGTH_SHORT).show();
            updateItems();
            stopRefreshUI();
        }
    }

    private void onBack()
    {
        // When launched with this action, back reopens `CommonProblemDoctorsActivity` with
        // `CLEAR_TOP`, removing activities above it, and reports `RESULT_OK`; any other launch
        // just finishes.
        if ("extra_payment_common_problem_action".equalsIgnoreCase(getIntent().getAction())) {
            Intent intent = new Intent();
            intent.setClass(this, CommonProblemDoctorsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            setResult(RESULT_OK);
        }

        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent evt) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onBack();
                break;
        }
        // After `onBack` the key event is still passed to the superclass.
        return super.onKeyDown(keyCode, evt);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_list_loading_result_hint_layout_btn_reload:
                // The reload button repeats `onResume`'s first-load steps, refreshing only when
                // the list is empty.
                isFirstLoad = true;
                if (this.loadingResultView != null && !this.loadingResultView.isLoading()) {
                    this.loadingResultView.startLoading();
                }
                if (adapter.getItemCount() == 0) {
                    mPresenter.onRefresh();
                } else {
                    stopRefreshUI();
                }
                break;
        }
    }

    @Override
    public void onItemOnClickListener(View view, String faqId) {
        Intent intent = new Intent();
        intent.setClass(this, CommonProblemDetailActivity.class);
        // The "CommonProblem" flag makes the detail screen look the entry up in Realm by `faqId`.
        intent.putExtra("commom_problem_flag", "CommonProblem");
        intent.putExtra("common_problem_id", faqId);
        startActivity(intent);
    }
}
