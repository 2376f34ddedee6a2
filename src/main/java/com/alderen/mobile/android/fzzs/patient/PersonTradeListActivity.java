/*
 * Shows a paged list of coin trade records fetched from the server, 10 rows per request, and
 * appends each page to one shared list. onCreate sets up the views and starts loading page 1;
 * after that, pulling at the end of the list calls onLoad, which asks for nextPage unless a
 * request is still running. A 200 or 201 response goes to an AsynHelper task that hands back a
 * list of TradeEntity. Its callback appends the rows to lstDatas, shows or hides the empty view,
 * stops the matching progress indicator, moves nextPage forward and clears isRequesting. The
 * fields isRequesting, nextPage and isFirstLoad link the request, the callback and the pull
 * listener.
 */
package com.alderen.mobile.android.fzzs.patient;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alderen.mobile.android.base.lib.view.CusListLoadingResultView;
import com.alderen.mobile.android.fzzs.patient.adapter.PersonTradeListAdapter;
import com.alderen.mobile.android.fzzs.patient.async.AsyncHttpClientUtil;
import com.alderen.mobile.android.fzzs.patient.async.NormalHttpResponseHandler;
import com.alderen.mobile.android.fzzs.patient.entity.TradeEntity;
import com.alderen.mobile.android.fzzs.patient.util.AsynHelper;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPUtil;
import com.alderen.mobile.android.lib.view.CusSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpStatus;

public class PersonTradeListActivity extends Activity implements CusSwipeRefreshLayout.OnLoadListener {
    private CusListLoadingResultView loadingResultView;
    private CusSwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private PersonTradeListAdapter adapter;
    /**
     * One-based number of the next page for load-more; it moves forward only after a page is
     * handled, so a page whose request failed is asked for again on the next pull.
     */
    private int nextPage = 1;
    /**
     * Set by loadData and cleared by the success callback, by a success code other than 200 or
     * 201, or by a failure other than a timeout; onLoad ignores pulls while it is true.
     */
    private boolean isRequesting = false;
    private int pageSize = 10;
    /**
     * Picks the progress indicator (loadingResultView for the first load, the swipe spinner for
     * later pages) and turns off the "no more data" toast on the first load; initView sets it to
     * true and onLoad sets it to false.
     */
    private boolean isFirstLoad = false;
    /**
     * Rows from all loaded pages in order; this same list goes to the adapter in initData and
     * again in every adapter.update call.
     */
    private List<TradeEntity> lstDatas = new ArrayList<TradeEntity>();
    private TradeEntity tradeEntity;
    private TextView tvRight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.person_trade_list_layout);

        initView();
        initData();
    }

    private void initView() {
        // Set before the network check below, so the initial request uses the full loading panel
        // rather than the swipe spinner.
        isFirstLoad = true;
        loadingResultView = (CusListLoadingResultView) findViewById(R.id.person_trade_layout_cus_loading_result_panel);

        swipeRefreshLayout = (CusSwipeRefreshLayout) findViewById(R.id.visit_layout_swipe_refresh);
        swipeRefreshLayout.setOnLoadListener(this);
        // Only a pull at the end of the list fires onLoad, and onLoad is the only way to fetch
        // later pages.
        swipeRefreshLayout.setMode(CusSwipeRefreshLayout.Mode.PULL_FROM_END);
        swipeRefreshLayout.setColor(R.color.doctor_primary_theme_color, R.color.patient_primary_theme_color, R.color.common_swipelayout_red_color, R.color.common_swipelayout_orange_color);

        mRecyclerView = (RecyclerView) findViewById(R.id.person_trade_layout_list_layout_recyclerview);
        // 设置布局管理器
        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(manager);
        // 如果可以确定每个item的高度是固定的，设置这个选项可以提高性能
        mRecyclerView.setHasFixedSize(true);

        if (FZZSPUtil.isConnected()) {// 判断网络
            if (isFirstLoad) {
                if (loadingResultView != null && !loadingResultView.isLoading()) {
                    loadingResultView.startLoading();
                }
            } else {
                if (swipeRefreshLayout != null && !swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(true);
                }
            }

            // Page 1 is requested with offset 0; the results arrive in the loadData callback.
            loadData(1);
        } else {
            // With no network no request is sent, and the list stays empty until a later pull
            // reaches onLoad while connected.
            loadingResultView.setVisibility(View.INVISIBLE);
            Toast.makeText(this, R.string.not_available_network_hint, Toast.LENGTH_SHORT).show();
        }
    }

    private void initData() {
        try {
            adapter = new PersonTradeListAdapter(this, lstDatas);
            mRecyclerView.setAdapter(adapter);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("com.alderen.fzzs", "DoctorConversationTopicListActivity:initData" + ex.toString());
        }
    }

    /**
     * 加载数据
     *
     * @param page 当前要加载的页
     */
    private synchronized void loadData(final int page) {
        // Builds OData-style paging from the page number: with pageSize 10 and page 3 the query is
        // $top=10&$skip=20, which gives rows 21 to 30, newest UpdateTime first.
        final String requestURL = String.format("%sApi/Coins/GetList?$top=%s&$skip=%s&$orderby=UpdateTime desc", Constants.HEALTHIM_SERVER_DOMAIN, pageSize, (page - 1) * pageSize);
        // The synchronized modifier only guards building and sending the request; isRequesting is
        // what keeps pulls from starting overlapping loads.
        isRequesting = true;

        AsyncHttpClientUtil.get(this, requestURL, new NormalHttpResponseHandler() {
            @Override
            public void onRequestSuccess(int statusCode, Header[] headers, byte[] responseBody, Object o) {
                switch (statusCode) {
                    // Only 200 and 201 are handled; any other success code just clears
                    // isRequesting.
                    case 200:
                    case 201:
                        String response = new String(responseBody);

                        AsynHelper taskHelper = new AsynHelper(AsynHelper.AsynHelperTag.REQUEST_PERSON_TRADE_LIST_TAG);
                        taskHelper.setOnTaskFinishedListener(new AsynHelper.TaskFinishedListener() {
                            @Override
                            public void back(Object object) {
                                // The AsynHelper task for this tag returns the converted rows as a
                                // List of TradeEntity, so the cast has no check.
                                List<TradeEntity> lstItems = (List<TradeEntity>) object;
                                // An empty page after the first load means the end of the data; on
                                // the first load an empty result shows the empty view instead of
                                // the toast.
                                if (!isFirstLoad) {
                                    if (lstItems.size() == 0) {
                                        Toast.makeText(PersonTradeListActivity.this, "没有更多数据了", Toast.LENGTH_LONG).show();
                                    }
                                }
                                if (lstItems.size() > 0) {
                                    lstDatas.addAll(lstItems);
                                }

                                // The empty view depends on all rows collected so far, so an empty
                                // later page keeps the earlier rows on screen.
                                if (lstDatas.size() > 0) {
                                    loadingResultView.hideEmptyView();
                                } else {
                                    loadingResultView.showEmptyView();
                                }

                                if (isFirstLoad) {
                                    if (loadingResultView != null && loadingResultView.isLoading()) {
                                        loadingResultView.stopLoading();
                                    }
                                } else {
                                    if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                                        swipeRefreshLayout.setRefreshing(false);
                                    }
                                }
                                adapter.update(lstDatas);
                                // Moves forward from the page that was requested; for example,
                                // after page 2 is handled, the next pull asks for page 3.
                                nextPage = (page + 1);
                                isRequesting = false;
                            }
                        });

                        // executeOnExecutor exists from API level 11; older devices fall back to
                        // execute, and a new cached thread pool is made for each successful
                        // response.
                        if (Build.VERSION.SDK_INT >= 11) {
                            taskHelper.executeOnExecutor(Executors.newCachedThreadPool(), responseBody);
                        } else {
                            taskHelper.execute(responseBody);
                        }
                        break;
                    default:
                        isRequesting = false;
                        break;
                }
            }

            @Override
            public void onRequestFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error, Object o) {
                switch (statusCode) {
                    // A 408 timeout asks for the same page again at once, and isRequesting stays
                    // true for the retry.
                    case HttpStatus.SC_REQUEST_TIMEOUT:
                        // 请求超时则重新加载当前页
                        loadData(page);
                        break;
                    // Other failures clear the flag and stop whichever indicator is showing;
                    // nextPage does not change, so the next pull repeats this page.
                    default:
                        isRequesting = false;
                        if (isFirstLoad) {
                            if (loadingResultView != null && loadingResultView.isLoading()) {
                                loadingResultView.stopLoading();
                            }
                        } else {
                            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        }
                        break;
                }
            }
        });
    }

    /**
     * The header's left icon closes the screen; any other view id is ignored.
     */
    public void onClickListener(View view) {
        switch (view.getId()) {
            case R.id.common_head_layout_iv_left: {
                finish();
            }
            break;
        }
    }

    @Override
    public void onLoad() {
        // While a page is loading, a pull only hides the load indicator and sends no second
        // request.
        if (isRequesting) {
            swipeRefreshLayout.setLoading(false);
            return;
        }
        // From here on, callbacks use the swipe spinner and may show the "no more data" toast.
        isFirstLoad = false;
        if (FZZSPUtil.isConnected()) {
            loadData(nextPage);
        } else {
            Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), R.string.not_available_network_hint, Toast.LENGTH_SHORT).show();
        }
        // The pull indicator is hidden right after the request starts; isRequesting tracks when
        // the request finishes.
        swipeRefreshLayout.setLoading(false);
    }
}
