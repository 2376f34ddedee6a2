/*
 * Shows the current user's questionnaire answers fetched from the server's QuestionnaireAnswer
 * list endpoint, requested in a fixed server-side order. onCreateView inflates the layout once
 * into parentView; initViews then binds the loading panel and list, and init attaches the adapter
 * over lstData and triggers the first fetch. A successful Volley response is handed to an
 * AsynHelper task whose callback refills lstData in place and switches between the list, empty and
 * network-issue views. Tapping a row opens QuestionnaireListActivity with request code 4135, and
 * an OK result for that code reloads the list.
 */
package com.alderen.mobile.android.fzzs.patient.fragment;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.alderen.mobile.android.base.lib.view.CusListLoadingResultView;
import com.alderen.mobile.android.fzzs.patient.QuestionnaireListActivity;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.adapter.NQuestionnaireFragmentAdapter;
import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;
import com.alderen.mobile.android.fzzs.patient.entity.QuestionnaireEntity;
import com.alderen.mobile.android.fzzs.patient.util.AsynHelper;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPUtil;
import com.alderen.mobile.android.lib.util.ConvertUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONObject;

//医生问卷
public class DoctorQuestionnaireFragment extends BaseFragment {

    private String TAG = DoctorQuestionnaireFragment.class.getSimpleName();
    /**
     * Random UUID with dashes removed, so each fragment instance passes its own tag to every
     * volleyUtils.get call.
     */
    private final String REQUEST_TAG = String.valueOf(UUID.randomUUID()).replace("-", "");

    private CusListLoadingResultView loadingResultView;
    private ListView lvContent;
    private NQuestionnaireFragmentAdapter adapter;
    /**
     * Shared with the adapter by reference: the success callback clears and refills this same list
     * so notifyDataSetChanged is enough to redraw it.
     */
    private List<QuestionnaireEntity> lstData = new ArrayList<>();
    private Context context;
    private boolean isHasNetWork;
    private VolleyUtils volleyUtils;
    private View parentView;

    public DoctorQuestionnaireFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        try {
            // The view is inflated and initialised only on the first call; later calls return the
            // cached view with its adapter and loaded rows intact. Any exception from initViews or
            // init is printed and the possibly half-built view is still returned.
            if (parentView == null) {
                parentView = inflater.inflate(R.layout.return_visit_fragment_layout, container, false);
                initViews();
                init();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return parentView;
    }

    /**
     * The cached parentView is detached from its old container here so onCreateView can hand it to
     * a new container later; a view that still has a parent cannot be added again.
     */
    @Override
    public void onDestroyView() {
        ((ViewGroup) parentView.getParent()).removeView(parentView);
        super.onDestroyView();
    }

    private void initViews() {
        try {
            loadingResultView = (CusListLoadingResultView) parentView.findViewById(R.id.questionnaire_fragment_layout_layout_cus_loading_result_panel);
            lvContent = (ListView) parentView.findViewById(R.id.questionnaire_fragment_layout_lv_list);
        } catch (Exception ex) {
            // Rethrown so the catch in onCreateView handles it, which also skips init.
            throw ex;
        }
    }

    /**
     * Called from notifyDataSetChanged; if the views are not bound yet, the resulting exception is
     * only logged under TAG.
     */
    public void showHint() {
        try {
            // 隐藏空视图
            loadingResultView.hideEmptyView();
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    private void init() {
        try {
            // The adapter is set before getData so the response callback normally finds it
            // non-null and only needs notifyDataSetChanged.
            lvContent.setOnItemClickListener(onQuestionnaireItemClickListener);
            adapter = new NQuestionnaireFragmentAdapter(context, lstData);
            lvContent.setAdapter(adapter);
            getData();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void getData() {
        getQuestionnairesList();
    }

    /**
     * 获取问卷列表
     */
    public void getQuestionnairesList() {
        // The loading state is started only if not already running, so a timeout retry that
        // re-enters this method does not restart it; the null check covers calls made before
        // onCreateView.
        if (loadingResultView != null && !loadingResultView.isLoading()) {
            loadingResultView.startLoading();
        }
        // Created lazily on first fetch and reused for every later request, including retries.
        if (volleyUtils == null) {
            volleyUtils = new VolleyUtils<>();
        }
        try {
            // Same order as DoctorQuestionnaireActivity: unread first, then completed, newest first.
            String url = String.format("%s/List?$orderby=IsRead ,HasCompleted desc ,CreateTime desc", Constants.HEALTHIM_SERVER_DOMAIN + "api/QuestionnaireAnswer");
            // The formatted URL contains spaces, '$' and commas in the OData query, so it is
            // encoded before being sent.
            url = ConvertUtil.urlEncoder(url);
            volleyUtils.get(String.class, url, REQUEST_TAG, new VolleyUtils.OnFinishedListener<String>() {
                @Override
                public void onSuccess(String response) {
                    // The raw response string is given to AsynHelper under
                    // DOCTOR_QUESTIONNAIRE_LIST_TAG; its back callback receives the result, which
                    // is cast to a List of QuestionnaireEntity.
                    AsynHelper helper = new AsynHelper(AsynHelper.AsynHelperTag.DOCTOR_QUESTIONNAIRE_LIST_TAG);
                    helper.setOnTaskFinishedListener(new AsynHelper.TaskFinishedListener() {
                        @Override
                        public void back(Object object) {
                            // Clearing before addAll replaces the old rows instead of appending,
                            // so a reload after finishing a questionnaire shows no duplicates.
                            lstData.clear();
                            if (loadingResultView != null && loadingResultView.isLoading()) {
                                loadingResultView.stopLoading();
                            }
                            List<QuestionnaireEntity> lstDatas = (List<QuestionnaireEntity>) object;
                            lstData.addAll(lstDatas);
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            } else {
                                adapter = new NQuestionnaireFragmentAdapter(getActivity(), lstData);
                                lvContent.setAdapter(adapter);
                            }

                            // With zero rows the empty view is shown; otherwise any leftover
                            // network-issue or empty view from an earlier attempt is hidden.
                            if (adapter.getCount() == 0) {
                                loadingResultView.showEmptyView();
                            } else {
                                if (loadingResultView.isShowNetworkIssueView())
                                    loadingResultView.hideNetworkIssue();
                                if (loadingResultView.isShowEmptyView())
                                    loadingResultView.hideEmptyView();
                            }
                        }
                    });
                    // On API 11 and above the task runs on a newly created cached thread pool;
                    // older versions use plain execute. A null response is passed as an empty
                    // string.
                    if (Build.VERSION.SDK_INT >= 11) {
                        helper.executeOnExecutor(Executors.newCachedThreadPool(), response != null ? response : "");
                    } else {
                        helper.execute(response != null ? response : "");
                    }
                }

                @Override
                public void onFailed(VolleyError error) {
                    // processError picks one listener: a timeout starts a fresh request, a network
                    // error shows the network-issue panel once, and any other error shows the
                    // empty view only when connected and the list has no rows.
                    VolleyUtils.processError(getActivity(), error,
                            new VolleyUtils.OnRequestTimeoutListener() {
                                @Override
                                public void onTimeout() {
                                    getQuestionnairesList();
                                }
                            },
                            new VolleyUtils.OnNetworkErrorListener() {
                                @Override
                                public void onNetworkError() {
                                    if (!loadingResultView.isShowNetworkIssueView()) {
                                        loadingResultView.showNetworkIssue();
                                    }
                                }
                            },
                            new VolleyUtils.OnRequestOtherErrorListener() {
                                @Override
                                public void onResponseOtherError() {
                                    if (loadingResultView != null && loadingResultView.isLoading()) {
                                        loadingResultView.stopLoading();
                                    }
                                    if (FZZSPUtil.isConnected() && adapter.getCount() == 0) {
                                        loadingResultView.showEmptyView();
                                    } else {
                                        loadingResultView.hideEmptyView();
                                    }
                                }
                            });
                    // The loading state is stopped after the error is dispatched, whichever
                    // listener ran.
                    if (loadingResultView != null && loadingResultView.isLoading()) {
                        loadingResultView.stopLoading();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The row's QuestionnaireEntity is passed as "extra_data"; request code 4135 must match the
     * check in onActivityResult.
     */
    private AdapterView.OnItemClickListener onQuestionnaireItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                QuestionnaireEntity entity = (QuestionnaireEntity) parent.getAdapter().getItem(position);
                Intent intent = new Intent();
                intent.setClass(context, QuestionnaireListActivity.class);
                intent.putExtra("extra_data", entity);
                startActivityForResult(intent, 4135);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled: code 4135 refetches the list from the server, any other code
        // just redraws the rows already held.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 4135) { //这里是做返回完成问卷之后刷新数据的，没有使用Intent传递参数
                getQuestionnairesList();
            } else {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Unread-count pushes are ignored by this fragment.
     */
    @Override
    public void onRefreshUnRead(JSONObject json, int count) {
    }

    /**
     * After the base refresh, the empty view is hidden through showHint.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        showHint();
    }
}
