/*
 * Lists the patient's questionnaires in a ListView and opens one when tapped. onCreate binds views
 * and init attaches the item listener and an adapter over lstData, then starts the first fetch.
 * getQuestionnairesList checks connectivity and sends a GET through VolleyUtils; on success an
 * AsynHelper turns the response into entities in the background, and its callback refills lstData
 * and switches the loading, empty and network-issue views. Failures are sorted by
 * VolleyUtils.processError into timeout, network and other-error handlers, and a timeout sends the
 * request again. A questionnaire returning RESULT_OK for request code 4135 triggers a full reload.
 */
package com.alderen.mobile.android.fzzs.patient;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.alderen.mobile.android.base.lib.view.CusListLoadingResultView;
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

public class DoctorQuestionnaireActivity extends BaseActivity {

    //region  页面控件属性声明

    private ListView lvContent; //选项列表

    private CusListLoadingResultView loadingResultView; //列表加载视图

    //endregion

    //region  私有变量声明

    private NQuestionnaireFragmentAdapter adapter; //Lis数据适配器

    /**
     * A random UUID with its hyphens removed, so 32 hex characters. It is fixed per activity
     * instance and attached to every request this screen sends.
     */
    private final String REQUEST_TAG = UUID.randomUUID().toString().replace("-", ""); //请求标记

    /**
     * Given to the adapter at construction; refreshes clear and refill this list in place rather
     * than replacing it.
     */
    private List<QuestionnaireEntity> lstData = new ArrayList<QuestionnaireEntity>(); //Lis数据源

    private boolean isHasNetWork; //是否有云端网络

    /**
     * Created lazily on the first connected fetch and reused afterwards; onFailed also relies on
     * it for processError.
     */
    private VolleyUtils volleyUtils;

    //endregion

    //region  Override方法

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.return_visit_fragment_layout);
        initViews();
        init();
    }

    private void initViews() {
        loadingResultView = (CusListLoadingResultView) findViewById(R.id.questionnaire_fragment_layout_layout_cus_loading_result_panel);
        lvContent = (ListView) findViewById(R.id.questionnaire_fragment_layout_lv_list);
    }

    private void init() {
        try {
            // The listener and adapter are attached before initData so the first result has an
            // adapter to notify; any setup exception is logged and leaves the list empty.
            lvContent.setOnItemClickListener(onQuestionnaireItemClickListener);
            adapter = new NQuestionnaireFragmentAdapter(this, lstData);
            lvContent.setAdapter(adapter);
            initData();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void initData() {
        getQuestionnairesList();
    }

    public void getQuestionnairesList() {
        if (loadingResultView != null) {
            // The indicator starts only if it is not already running, so a request sent again
            // after a timeout continues the same loading state.
            if (!loadingResultView.isLoading()) {
                loadingResultView.startLoading();
            }
        }

        if (FZZSPUtil.isConnected()) {
            if (volleyUtils == null) {
                volleyUtils = new VolleyUtils();
            }
            try {
                // The query sorts by IsRead in default order, then HasCompleted and CreateTime
                // descending. The whole string, spaces included, goes through
                // ConvertUtil.urlEncoder before sending.
                String url = String.format("%s/List?$orderby=IsRead ,HasCompleted desc ,CreateTime desc", Constants.HEALTHIM_SERVER_DOMAIN + "api/QuestionnaireAnswer");
                url = ConvertUtil.urlEncoder(url);
                volleyUtils.get(String.class, url, REQUEST_TAG, new VolleyUtils.OnFinishedListener<String>() {
                    @Override
                    public void onSuccess(String response) {
                        // Parsing runs off the UI thread in an AsynHelper tagged for this list;
                        // its back callback receives the parsed result.
                        AsynHelper questionnairesListAsynHelper = new AsynHelper(AsynHelper.AsynHelperTag.DOCTOR_QUESTIONNAIRE_LIST_TAG);
                        questionnairesListAsynHelper.setOnTaskFinishedListener(new AsynHelper.TaskFinishedListener() {
                            @Override
                            public void back(Object obj) {
                                // Clearing first makes the list show only this response, with no
                                // rows left from an earlier load.
                                lstData.clear();
                                if (loadingResultView != null) {
                                    if (loadingResultView.isLoading()) {
                                        loadingResultView.stopLoading();
                                    }

                                }
                                // The helper's result is cast unchecked to the entity list before
                                // being copied in.
                                List<QuestionnaireEntity> lstDatas = (List<QuestionnaireEntity>) obj;
                                lstData.addAll(lstDatas);

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                } else {
                                    adapter = new NQuestionnaireFragmentAdapter(DoctorQuestionnaireActivity.this, lstData);
                                    lvContent.setAdapter(adapter);
                                }

                                // With no rows the empty view is shown. Otherwise any
                                // network-issue or empty view left from an earlier attempt is
                                // hidden.
                                if (adapter.getCount() == 0) {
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
                        // On API 11 and later, AsyncTask.execute runs tasks one at a time on a
                        // shared executor; a new cached pool lets this parse start without
                        // waiting. A null response is passed as "".
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            questionnairesListAsynHelper.executeOnExecutor(Executors
                                    .newCachedThreadPool(), response == null ? "" : response);
                        } else {
                            questionnairesListAsynHelper.execute(response == null ? "" : response);
                        }
                    }

                    @Override
                    public void onFailed(VolleyError error) {
                        // A one-element array lets the anonymous timeout listener record that it
                        // sent the request again.
                        final boolean[] reissued = {false};
                        volleyUtils.processError(DoctorQuestionnaireActivity.this, error, new VolleyUtils.OnRequestTimeoutListener() {
                            @Override
                            public void onTimeout() { //请求超时
                                reissued[0] = true;
                                // Each timeout reported by processError calls the fetch again;
                                // nothing counts how many times this happens.
                                getQuestionnairesList();
                            }
                        }, new VolleyUtils.OnNetworkErrorListener() {
                            @Override
                            public void onNetworkError() { //网络未连接

                                // The network-issue view is shown only if it is not already
                                // visible; the loading indicator is stopped below, not here.
                                if (!loadingResultView.isShowNetworkIssueView()) {
                                    loadingResultView.showNetworkIssue();
                                }
                            }
                        }, new VolleyUtils.OnRequestOtherErrorListener() {
                            @Override
                            public void onResponseOtherError() {
                                if (loadingResultView != null) {
                                    if (loadingResultView.isLoading()) {
                                        loadingResultView.stopLoading();
                                    }
                                }
                                // The empty view appears only when the device is online and no
                                // rows are loaded. Offline, or with rows already shown, the empty
                                // view is hidden.
                                if (FZZSPUtil.isConnected() && adapter.getCount() == 0) {
                                    loadingResultView.showEmptyView();
                                } else {
                                    loadingResultView.hideEmptyView();
                                }
                            }
                        });
                        // The flag is read right after processError returns, so it only keeps the
                        // indicator running if the timeout listener ran during that call.
                        if (loadingResultView != null && !reissued[0]) {
                            if (loadingResultView.isLoading()) {
                                loadingResultView.stopLoading();
                            }
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // Offline, no request is sent: loading stops, a toast appears, and the current rows
            // stay.
            if (loadingResultView != null) {
                loadingResultView.stopLoading();
            }
            Toast.makeText(getApplicationContext(), R.string.network_unvaliable, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 4135 is the request code used when opening a questionnaire. An OK result for it reloads
        // from the server; other OK results only redraw the existing rows.
        if (resultCode == RESULT_OK) {
            if (requestCode == 4135) {
                getQuestionnairesList();
            } else {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //endregion

    //region  私有Handler/Runnable/CallBack的声明

    private AdapterView.OnItemClickListener onQuestionnaireItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // The row comes from the clicked parent's adapter by position. It is passed as
                // "extra_data", so QuestionnaireEntity must be Serializable or Parcelable for
                // putExtra to accept it.
                QuestionnaireEntity entity = (QuestionnaireEntity) parent.getAdapter().getItem(position);
                Intent intent = new Intent();
                intent.setClass(DoctorQuestionnaireActivity.this, QuestionnaireListActivity.class);
                intent.putExtra("extra_data", entity);
                startActivityForResult(intent, 4135);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    //endregion

    //region  页面事件处理函数

    public void onClickListener(View view) {
        switch (view.getId()) {
            case R.id.common_head_layout_iv_left:
                // The keyboard is hidden using the tapped view's window token before finishing, so
                // it does not stay open over the previous screen.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0); //强制隐藏键盘
                finish();
                break;
        }
    }

    //endregion

}
