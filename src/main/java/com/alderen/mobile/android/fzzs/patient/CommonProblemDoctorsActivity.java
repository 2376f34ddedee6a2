/*
 * Lists doctors through a presenter and adapter and refreshes the whole list on every resume. A
 * pull at the end of the list loads older rows, using the last row's time as the cursor. Offline,
 * refresh and load fall back to whatever the adapter holds locally. When connected and the list is
 * empty, an empty view offers a button that opens `SearchDoctorActivity`. A `RESULT_OK` from that
 * screen triggers another refresh.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.alderen.mobile.android.base.lib.view.CusListLoadingResultView;
import com.alderen.mobile.android.fzzs.patient.adapter.CommonProblemDoctorsAdapter;
import com.alderen.mobile.android.fzzs.patient.entity.AccountEntity;
import com.alderen.mobile.android.fzzs.patient.listener.NoDoubleClickListener;
import com.alderen.mobile.android.fzzs.patient.presenter.CommonProblemDoctorsCurePresenter;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPUtil;
import com.alderen.mobile.android.fzzs.patient.view.IDoctorsCureView;
import com.alderen.mobile.android.lib.view.CusSwipeRefreshLayout;

import io.realm.Realm;

public class CommonProblemDoctorsActivity extends Activity implements CusSwipeRefreshLayout.OnRefreshListener,
        CusSwipeRefreshLayout.OnLoadListener, IDoctorsCureView {
    private boolean hasNewMessage = false;

    /**
     * Time of the adapter's last row, updated only when a load or update returns more than zero
     * rows; `onLoad` passes it to the presenter as the paging cursor.
     */
    private long lastUpdateTime = 0;

    private CommonProblemDoctorsCurePresenter mPresenter;

    private CommonProblemDoctorsAdapter adapter;

    private RecyclerView mRecyclerView;
    private CusSwipeRefreshLayout mSwipeRefresh;
    private CusSwipeRefreshLayout swipeRefreshLayout;
    private CusListLoadingResultView loadingResultView;

    /**
     * Created at field initialization, which runs as the activity is constructed on the main
     * thread; `stopRefreshUI` posts its view changes here.
     */
    private Handler handler = new Handler();
    private boolean isFirstLoad = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.doctors_cure_layout);

        initControls();

        init();
    }

    private void initControls() {
        isFirstLoad = true;

        loadingResultView = (CusListLoadingResultView) findViewById(R.id.common_conversation_list_layout_cus_loading_result_panel);
        // `onAddDoctorListener` is a field initializer, so it is already set when `onCreate` runs.
        loadingResultView.setEmptyButtonClickListener(onAddDoctorListener);
        mSwipeRefresh = (CusSwipeRefreshLayout) findViewById(R.id.doctors_cure_layout_swipeRefresh);
        mRecyclerView = (RecyclerView) findViewById(R.id.doctors_cure_layout_rv_list);
        // The loading hint panel inside the result view starts hidden.
        findViewById(R.id.common_list_loading_result_hint_layout_loading_panel).setVisibility(View.GONE);
    }

    private void init() {
        mPresenter = new CommonProblemDoctorsCurePresenter(this);

        // Both listeners are registered; with `PULL_FROM_END` the end-of-list pull drives
        // `onLoad`.
        mSwipeRefresh.setOnRefreshListener(this);
        mSwipeRefresh.setOnLoadListener(this);
        mSwipeRefresh.setColor(R.color.holo_blue_bright, R.color.holo_green_light,
                R.color.holo_orange_light, R.color.holo_red_light);
        mSwipeRefresh.setMode(CusSwipeRefreshLayout.Mode.PULL_FROM_END);
        mSwipeRefresh.setLoadNoFull(false);

        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new CommonProblemDoctorsAdapter(this);
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isFirstLoad = true;
        if (loadingResultView != null && !loadingResultView.isLoading()) {
            loadingResultView.startLoading();
        }
        // A refresh is requested on every resume, including returns from the detail or search
        // screens.
        mPresenter.onRefresh();
    }

    @Override
    protected void onStop() {
        super.onStop();
        isFirstLoad = true;
    }

    public void onClickListener(View v) {
        switch (v.getId()) {
            case R.id.common_head_layout_iv_left:
                finish();
                break;
        }
    }

    @Override
    public void onRefresh() {
        isFirstLoad = true;
        // Offline, a toast is shown, the adapter updates from local data, and `stopRefreshUI` ends
        // the spinner without a request.
        if (FZZSPUtil.isConnected()) {
            mPresenter.onRefresh();
        } else {
            Toast.makeText(getApplicationContext(), R.string.not_available_network_hint, Toast.LENGTH_SHORT).show();
            updateItems();
            stopRefreshUI();
        }
    }

    @Override
    public void onLoad() {
        isFirstLoad = false;
        if (FZZSPUtil.isConnected()) {
            // The next page is requested from the last row's time.
            mPresenter.onLoad(lastUpdateTime);
        } else {
            loadItems();
            stopRefreshUI();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK from the membership purchase (20485) or the doctor search (4168) refreshes the list.
        if (resultCode == Activity.RESULT_OK) {
            mPresenter.onRefresh();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void stopRefreshUI() {
        // View changes are posted to the main-thread handler so presenter callbacks from any
        // thread are safe to use here.
        handler.post(new Runnable() {
            @Override
            public void run() {
                isFirstLoad = false;
                if (loadingResultView != null && loadingResultView.isLoading()) {
                    loadingResultView.stopLoading();
                }
                // The list container is made visible if it is hidden.
                if (mSwipeRefresh.isShown() == false) {
                    mSwipeRefresh.setVisibility(View.VISIBLE);
                }
                if (mSwipeRefresh.isRefreshing()) {
                    mSwipeRefresh.setRefreshing(false);
                }
                if (mSwipeRefresh.isLoading()) {
                    mSwipeRefresh.setLoading(false);
                }

                // When connected with 0 rows, the empty view and its add-doctor button are shown.
                // Offline with 0 rows, or with any rows, both the network-issue and empty views
                // are hidden.
                if (FZZSPUtil.isConnected() && adapter.getItemCount() == 0) {
                    loadingResultView.showEmptyView();
                } else {
                    if (loadingResultView.isShowNetworkIssueView()) {
                        loadingResultView.hideNetworkIssue();
                    }
                    if (loadingResultView.isShowEmptyView()) {
                        loadingResultView.hideEmptyView();
                    }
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
            lastUpdateTime = adapter.getLastItemTime();
        } else if (FZZSPUtil.isConnected()) {
            Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), R.string.no_more_data,
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), R.string.not_available_network_hint,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void updateItems() {
        // An update that yields zero rows keeps the previous cursor.
        int updateSize = adapter.updateItems(true);
        if (updateSize > 0) {
            lastUpdateTime = adapter.getLastItemTime();
        }
    }

    private NoDoubleClickListener onAddDoctorListener = new NoDoubleClickListener() {
        @Override
        public void onNoDoubleClick(View v) {
            try {
                // The account is found by the `user_id` stored in the "session_table" preferences,
                // defaulting to an empty string. If no account matches, `findFirst` returns null
                // and `getId` throws; the exception is caught, so the search screen is not opened.
                Realm accountRealm = FZZSPApplication.getInstance().getAccountsRealm();
                SharedPreferences sharePreference = getSharedPreferences(
                        "session_table", MODE_PRIVATE);
                String accountId = sharePreference.getString("user_id", "");
                AccountEntity accountEntity = accountRealm.where(AccountEntity.class).equalTo("id",
                        accountId).findFirst();
                //跳转搜索医生界面
                Intent intent = new Intent(CommonProblemDoctorsActivity.this, SearchDoctorActivity.class);
                // The search screen gets `goBinding` set to false, the patient's id and name, and
                // item type 3.
                intent.putExtra("goBinding", false);
                intent.putExtra("extra_patient_id", accountEntity.getId());
                intent.putExtra("extra_patient_name", accountEntity.getAccountName());
                intent.putExtra("visit_item_type", 3);
                // The result returns to onActivityResult above; RESULT_OK there triggers a refresh.
                startActivityForResult(intent, 4168);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
}
