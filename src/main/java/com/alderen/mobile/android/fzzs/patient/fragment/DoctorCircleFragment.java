package com.alderen.mobile.android.fzzs.patient.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.alderen.mobile.android.base.lib.view.CusListLoadingResultView;
import com.alderen.mobile.android.fzzs.patient.FZZSPApplication;
import com.alderen.mobile.android.fzzs.patient.MainActivity;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.adapter.CircleAdapter;
import com.alderen.mobile.android.fzzs.patient.presenter.CirclePresenter;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPUtil;
import com.alderen.mobile.android.fzzs.patient.view.ICircleView;
import com.alderen.mobile.android.lib.view.CusHeadView;
import com.alderen.mobile.android.lib.view.CusSwipeRefreshLayout;

import org.json.JSONObject;

public class DoctorCircleFragment extends BaseFragment  implements CusSwipeRefreshLayout.OnRefreshListener, CusSwipeRefreshLayout.OnLoadListener,ICircleView {

    // 页面加载状态提示view
    private CusListLoadingResultView loadingResultView;
    private View parentView;
    private CirclePresenter mPresenter;
    private CusSwipeRefreshLayout mSwipeRefresh;
    private RecyclerView mRecyclerView;

    private CircleAdapter adapter;

    private Activity activity;

    private CusHeadView chHead;

    protected Handler uiHandler = null;

    private Handler handler = new Handler();
    private String lastCircleId = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.doctor_circle_layout, container, false);
        return parentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initControls();
        init();
    }

    private void initControls(){
        loadingResultView = (CusListLoadingResultView) parentView.findViewById(R.id.doctor_circle_layout_cus_loading_result_panel);
        mSwipeRefresh = (CusSwipeRefreshLayout)parentView.findViewById(R.id.doctor_circle_layout_swipeRefresh);
        mRecyclerView = (RecyclerView)parentView.findViewById(R.id.doctor_circle_layout_rv_list);

        chHead = (CusHeadView)parentView.findViewById(R.id.doctor_circle_layout_ch_head);

        if (loadingResultView != null && !loadingResultView.isLoading()) {
            loadingResultView.startLoading();
        }
    }

    private void init() {
        mPresenter = new CirclePresenter(this);
        uiHandler = new Handler();

        mSwipeRefresh.setOnRefreshListener(this); //刷新监听事件
        mSwipeRefresh.setOnLoadListener(this); //加载监听事件;
        mSwipeRefresh.setColor(R.color.holo_blue_bright, R.color.holo_green_light, R.color.holo_orange_light, R.color.holo_red_light);
        mSwipeRefresh.setMode(CusSwipeRefreshLayout.Mode.BOTH);
        //设置Mode.BOTH,即支持下拉刷新,也支持上拉加载更多
        mSwipeRefresh.setLoadNoFull(false);

        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new CircleAdapter(activity);
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public void getData() {
        onRefresh();
    }

    @Override
    public void notifyDataSetChanged(){
        if(adapter != null){
            if(adapter.getDataCount() == 0){
                onRefresh();
            }else{
                stopRefreshUI();
            }

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRefreshUnRead(JSONObject json , final int unReadCount){
        if(adapter != null){
            adapter.setUnReadCount(unReadCount);
            if(unReadCount > 0){
                onRefresh();
            }
        }
    }

    @Override
    public void onRefresh() {
        try {
            if (FZZSPUtil.isConnected()) {
                if (loadingResultView != null && !loadingResultView.isLoading()) {
                    loadingResultView.startLoading();
                }
                mPresenter.onRefresh();
            } else {
                Toast.makeText(activity, R.string.not_available_network_hint, Toast.LENGTH_SHORT).show();
                updateItems();
                stopRefreshUI();
            }
        } catch (Exception e) {
            Log.e("DoctorCirCleFragment", "e.toString ==" + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void startRefreshAnim() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null && adapter.getDataCount() != 0) {
                    if (!mSwipeRefresh.isRefreshing()) {
                        mSwipeRefresh.setRefreshing(true);
                    }
                } else {
                    mSwipeRefresh.setMode(CusSwipeRefreshLayout.Mode.DISABLED);
                    if (mSwipeRefresh.isRefreshing()) {
                        mSwipeRefresh.setRefreshing(false);
                    }
                    if (loadingResultView != null && !loadingResultView.isLoading()) {
                        loadingResultView.startLoading();
                    }
                }
            }
        });
    }

    @Override
    public void stopRefreshUI() {
        handler.post(new Runnable(){
            @Override
            public void run() {
                if (loadingResultView != null && loadingResultView.isLoading()) {
                    loadingResultView.stopLoading();
                }
                if (mSwipeRefresh.isRefreshing()) {
                    mSwipeRefresh.setRefreshing(false);
                }
                if (mSwipeRefresh.isLoading()) {
                    mSwipeRefresh.setLoading(false);
                }
            }
        });
    }

    @Override
    public void setCreateRefresh(boolean isCreateRefresh) {

    }

    @Override
    public void loadItems() {
        int loadSize = adapter.loadItems();
        if (loadSize > 0) {
            lastCircleId = adapter.getLastItemId();
        } else {
            if (FZZSPUtil.isConnected()) {
                if (adapter.getItemCount() > 1) {
                    Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), R.string.not_available_network_hint, Toast.LENGTH_SHORT).show();
            }
        }

        try{
            if(((MainActivity)activity).isCircleHasNew()){
                ((MainActivity)activity).onRefreshUnRead();
            }

        }catch(Exception e){

        }
    }

    @Override
    public void updateItems() {
        int updateSize = adapter.updateItems(true);
        if (updateSize > 0) {
            lastCircleId = adapter.getLastItemId();
        }
        try{
            /*判断是否需要刷新app红点*/
            if (adapter.getUnReadCount() <= 0 && ((MainActivity)activity).isCircleHasNew()) {
                if (((MainActivity)activity).getCurrentTab() == 1) {
                    ((MainActivity)activity).onRefreshUnRead();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onLoad() {
        if (FZZSPUtil.isConnected()) {
            mPresenter.onLoad(lastCircleId);
        } else {
            loadItems();
            stopRefreshUI();
        }
    }

    @Override
    public void onDestroy() {
        adapter.onDestory();
        mPresenter.onDestory();
        super.onDestroy();
    }
}
