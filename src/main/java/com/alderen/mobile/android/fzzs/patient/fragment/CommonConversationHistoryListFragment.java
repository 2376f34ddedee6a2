/*
 * Shows a patient's consultation history with one doctor for one consulting type, as a list that
 * pages from the server. onCreateView reads the patient, doctor and type ids from the fragment
 * arguments and calls initLoad, which fetches page 1. Pulling up at the end of the list fetches
 * nextPage. Each response is parsed on a background executor, and its callback fills the adapter
 * and advances nextPage. isFirstLoad records which indicator was started, so the callback knows
 * which one to stop. Tapping an item opens the conversation in a new activity for a result, and
 * any result reloads page 1.
 */
package com.alderen.mobile.android.fzzs.patient.fragment;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.alderen.mobile.android.base.lib.view.CusListLoadingResultView;
import com.alderen.mobile.android.base.lib.view.FullyLinearLayoutManager;
import com.alderen.mobile.android.fzzs.patient.DoctorConversationContentListActivity;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.adapter.VisitConversationHistoryListAdapter;
import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;
import com.alderen.mobile.android.fzzs.patient.entity.ConversationTopicEntity;
import com.alderen.mobile.android.fzzs.patient.util.AsynHelper;
import com.alderen.mobile.android.lib.util.ConvertUtil;
import com.alderen.mobile.android.lib.view.CusSwipeRefreshLayout;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * 常规问诊：显示历史问诊记录的fragment
 */
public class CommonConversationHistoryListFragment extends Fragment {

    private View parentView;
    private RecyclerView recyclerView;
    private VisitConversationHistoryListAdapter adapter;

    private CusListLoadingResultView loadingResultView;
    private Button btnReLoad;
    private CusSwipeRefreshLayout swipeRefreshLayout;
    private VolleyUtils volleyUtils;
    /**
     * Random hex string without dashes, so each fragment instance tags its own Volley requests.
     */
    private final String REQUEST_TAG = UUID.randomUUID().toString().replace("-", "");
    private boolean isHasLoadedAll = false;
    private boolean isFirstLoad = false;


    private String userId;

    /**
     * Values set through these setters are replaced by the fragment arguments when onCreateView
     * runs.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setDoctorId(String doctorId) {
        this.doctorId = doctorId;
    }

    public void setConsultingTypeId(int consultingTypeId) {
        this.consultingTypeId = consultingTypeId;
    }

    private String doctorId;
    private int consultingTypeId;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and reused, but the lookups and listener wiring below run
        // again on every call.
        if (parentView == null) {
            parentView = inflater.inflate(R.layout.common_conversation_list_layout, container, false);
        }
        // getArguments() must be non-null here, so the fragment has to be created with an
        // arguments Bundle holding these three keys.
        userId = getArguments().getString("extra_patient_id");
        doctorId = getArguments().getString("extra_doctor_id");
        consultingTypeId = getArguments().getInt("extra_consulting_id");

        swipeRefreshLayout = (CusSwipeRefreshLayout) parentView.findViewById(R.id.common_conversation_list_layout_swipe_refresh);
        swipeRefreshLayout.setColor(R.color.doctor_primary_theme_color, R.color.patient_primary_theme_color, R.color.common_swipelayout_red_color, R.color.common_swipelayout_orange_color);
        swipeRefreshLayout.setOnLoadListener(onLoadListener);
        // PULL_FROM_END makes the gesture at the bottom of the list fire onLoadListener to load
        // the next page, not a top refresh.
        swipeRefreshLayout.setMode(CusSwipeRefreshLayout.Mode.PULL_FROM_END);

        recyclerView = (RecyclerView) parentView.findViewById(R.id.common_conversation_list_layout_lv_list);
        FullyLinearLayoutManager manager = new FullyLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(true);
        loadingResultView = (CusListLoadingResultView) parentView.findViewById(R.id.common_conversation_list_layout_cus_loading_result_panel);
        btnReLoad = (Button) loadingResultView.findViewById(R.id.common_list_loading_result_hint_layout_btn_reload);
        btnReLoad.setOnClickListener(onReLoadClickListener);

        // Marks the initial load, so initLoad starts the full-panel loading view and the response
        // stops it.
        isFirstLoad = true;

        initData();
        initLoad();
        return parentView;
    }

    private CusSwipeRefreshLayout.OnLoadListener onLoadListener = new CusSwipeRefreshLayout.OnLoadListener() {
        @Override
        public void onLoad() {
            // A load-more clears isFirstLoad, so the response stops the swipe indicator and shows
            // the "no more data" toast on an empty page.
            isFirstLoad = false;
            getData(nextPage);
        }
    };

    /**
     * Page to request on the next pull-up. It starts at 1 and each successful response sets it to
     * page + 1, so after page 1 loads a pull-up asks for page 2.
     */
    private int nextPage = 1;

    private void initData() {
        adapter = new VisitConversationHistoryListAdapter(getActivity());
        adapter.setOnItemClickListener(onConversationTopicItemClickListener);
        recyclerView.setAdapter(adapter);
    }

    /**
     * 加载数据
     */
    public void initLoad() {
        if (isFirstLoad) {
            if (loadingResultView != null && !loadingResultView.isLoading()) {
                loadingResultView.startLoading();
            }
        } else {
            if (swipeRefreshLayout != null && !swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(true);
            }
        }
        // Always restarts from the first page, whichever indicator was started above.
        getData(1);
    }

    @Override
    public void onDestroyView() {
        Log.i("ondestory", "ondsye");
        super.onDestroyView();
    }

    /**
     * 获取数据
     */

    public void getData(final int page) {
        // Any exception thrown while building or sending the request is printed and dropped, so no
        // indicator is stopped in that case.
        try {
            loadingResultView.hideEmptyView();
            if (volleyUtils == null) {
                volleyUtils = new VolleyUtils<>();
            }

            // Builds an OData-style query: skip is (page - 1) * PAGE_SIZE and top is PAGE_SIZE.
            // For example, with a page size of 10, page 3 gives $skip=20&$top=10.
            String requestHost = String.format("%s/GetList", Constants.HEALTHIM_SERVER_DOMAIN + "api/Consulting");
            // Appended after "&$" below, this becomes $orderby=UpdateTime desc, so the newest
            // consultations come first.
            String orderBy = String.format("orderby=UpdateTime desc");
            // The consulting type is compared as a quoted string, while the doctor id is inserted
            // unquoted.
            String query = String.format("?userId=%s&$filter=(CType eq '%s') and (DoctorId eq %s)", userId, consultingTypeId, doctorId);
            String url = String.format("%s%s&$skip=%s&$top=%s&$count=true&$%s", requestHost, query, (page - 1) * Constants.PAGE_SIZE, Constants.PAGE_SIZE, orderBy);
            // The whole assembled URL, including the spaces and quotes in the filter, goes through
            // ConvertUtil.urlEncoder before the request.
            url = ConvertUtil.urlEncoder(url);

            volleyUtils.get(String.class, url, REQUEST_TAG, new VolleyUtils.OnFinishedListener<String>() {
                @Override
                public void onSuccess(String response) {
                    // The raw response string is handed to AsynHelper under the consulting-history
                    // tag. Its back callback receives the parsed result and casts it to a List of
                    // ConversationTopicEntity.
                    AsynHelper helper = new AsynHelper(AsynHelper.AsynHelperTag.REQUEST_CONSULTING_HISTORY_LIST_TAG);
                    helper.setOnTaskFinishedListener(new AsynHelper.TaskFinishedListener() {
                        @Override
                        public void back(Object object) {
                            // The swipe layout's loading state is reset before the detach check,
                            // so it is cleared even when no other UI is updated.
                            swipeRefreshLayout.setLoading(false);
                            // A null activity means the fragment is detached, so adapter and view
                            // updates are skipped.
                            if (getActivity() == null) {
                                return;
                            }
                            Log.e("TAG", object.toString());
                            List<ConversationTopicEntity> lstDatas = (List) object;
                            // Page 1 replaces the list (initial load, reload, refresh), and later
                            // pages append to it.
                            if (page == 1) {
                                adapter.clear();
                            }
                            // A short page means the end was reached. For example, 7 items with a
                            // page size of 10 gives true, and exactly 10 gives false.
                            isHasLoadedAll = Constants.PAGE_SIZE != lstDatas.size();
                            if (!isFirstLoad && lstDatas.size()==0) {
                                Toast.makeText(getActivity(),"没有更多数据了",Toast.LENGTH_LONG).show();
                            }
                            adapter.update(lstDatas);
                            // Stops the indicator that matches how the request started: the panel
                            // for the first load, the swipe spinner for a load-more.
                            if (isFirstLoad) {
                                if (loadingResultView != null && loadingResultView.isLoading()) {
                                    loadingResultView.stopLoading();
                                }
                            } else {
                                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                            }
                            nextPage = page + 1;
                            // An empty adapter hides the list layout entirely. Otherwise the list
                            // is shown and the empty view is hidden.
                            if (adapter.getItemCount() == 0) {
                                swipeRefreshLayout.setVisibility(View.GONE);
                            } else {
                                swipeRefreshLayout.setVisibility(View.VISIBLE);
                                loadingResultView.hideEmptyView();
                            }
                        }
                    });
                    // On API 11 and above, parsing runs on a new cached thread pool, not the
                    // default serial executor. A null response is passed as an empty string in
                    // both branches.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        helper.executeOnExecutor(Executors.newCachedThreadPool(), response == null ? "" : response);
                    } else {
                        helper.execute(response == null ? "" : response);
                    }
                }

                @Override
                public void onFailed(VolleyError error) {
                    // As in the success path, loading is reset first and the rest is skipped if
                    // the fragment is detached.
                    swipeRefreshLayout.setLoading(false);
                    if (getActivity() == null) {
                        return;
                    }
                    // processError picks one listener by error kind. A timeout re-requests the
                    // same page, a network error shows the network-issue panel once, and other
                    // errors stop the loading panel.
                    VolleyUtils.processError(getActivity(), error, new VolleyUtils.OnRequestTimeoutListener() {
                        @Override
                        public void onTimeout() {
                            getData(page);
                        }
                    }, new VolleyUtils.OnNetworkErrorListener() {
                        @Override
                        public void onNetworkError() {
                            if (!loadingResultView.isShowNetworkIssueView()) {
                                loadingResultView.showNetworkIssue();
                            }
                        }
                    }, new VolleyUtils.OnRequestOtherErrorListener() {
                        @Override
                        public void onResponseOtherError() {
                            if (loadingResultView != null && loadingResultView.isLoading()) {
                                loadingResultView.stopLoading();
                            }
                        }
                    });
                    // The loading panel is stopped after any failure, whichever listener ran
                    // above.
                    if (loadingResultView != null && loadingResultView.isLoading()) {
                        loadingResultView.stopLoading();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reload button hides the network-issue panel if it is shown and fetches page 1 again. It
     * leaves isFirstLoad unchanged.
     */
    public View.OnClickListener onReLoadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.common_list_loading_result_hint_layout_btn_reload:
                    if (loadingResultView != null && loadingResultView.isShowNetworkIssueView()) {
                        loadingResultView.hideNetworkIssue();
                    }
                    getData(1);
                    break;
            }
        }
    };

    /**
     * 刷新消息部分数据
     */
    public void refreshData() {
        try {
            // Resets the end-of-list flag and reloads from page 1 without starting any loading
            // indicator.
            isHasLoadedAll = false;
            getData(1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any activity result, whatever its request or result code, reloads the list from page 1,
        // including the return from the conversation screen opened below.
        getData(1);
    }

    /**
     * 在新的Activity中查看“历史问诊主题”的问诊内容
     */
    private VisitConversationHistoryListAdapter.OnItemClickListener onConversationTopicItemClickListener = new VisitConversationHistoryListAdapter.OnItemClickListener() {

        @Override
        public void onClick(View view, int position) {
            try {
                // The position is looked up in the adapter, and the whole entity is passed to the
                // next activity under "extra_data", along with the same ids this fragment was
                // opened with.
                ConversationTopicEntity entity = adapter.getItem(position);
                Intent intent = new Intent(getActivity(), DoctorConversationContentListActivity.class);
                intent.putExtra("extra_data", entity);
                intent.putExtra("visit_item_type", consultingTypeId);
                intent.putExtra("extra_patient_id", userId);
                intent.putExtra("extra_doctor_id", doctorId);
                // The result comes back to onActivityResult above, which does not check this
                // request code.
                startActivityForResult(intent, 20483);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

}
