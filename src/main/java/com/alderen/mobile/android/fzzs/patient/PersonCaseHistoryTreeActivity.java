/*
 * Shows a paged list of case-history records for the signed-in account or for a family member
 * picked from a popup, and lets the user add or delete records. onCreate finds the account in
 * Realm by the session's user id, then calls initViews to build the widgets and initData to create
 * a fresh adapter and request page 1. getCaseHistories fetches one page over Volley, parses it on
 * an AsynHelper background task and then updates the adapter and the paging fields. isFirstLoad
 * decides whether the progress dialog or the swipe-layout spinner is the busy indicator, isLoading
 * blocks overlapping load-more requests, and nextPage holds the next page to fetch. Deleting goes
 * from the adapter's delete click to a confirmation dialog, then to deleteCaseHistoryItem, which
 * removes the matching row once the server call succeeds.
 */
package com.alderen.mobile.android.fzzs.patient;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.alderen.mobile.android.base.lib.view.CommonActionDialog;
import com.alderen.mobile.android.base.lib.view.CusLoadingProgress;
import com.alderen.mobile.android.fzzs.patient.adapter.CaseHistoryAdapter;
import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;
import com.alderen.mobile.android.fzzs.patient.entity.AccountEntity;
import com.alderen.mobile.android.fzzs.patient.entity.CaseHistoryItemEntity;
import com.alderen.mobile.android.fzzs.patient.entity.MemberEntity;
import com.alderen.mobile.android.fzzs.patient.util.AsynHelper;
import com.alderen.mobile.android.fzzs.patient.view.FamilyMemberPopupWindow;
import com.alderen.mobile.android.lib.util.ConvertUtil;
import com.alderen.mobile.android.lib.view.CusSwipeRefreshLayout;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class PersonCaseHistoryTreeActivity extends BaseActivity {
    /**
     * Opened as "session_table"; its "user_id" entry selects which AccountEntity is loaded in
     * onCreate.
     */
    private SharedPreferences preference;

    //realm account
    private Realm accountRealm;
    /**
     * Its id is the patient id for list, delete and add requests whenever memberEntity is null.
     */
    private AccountEntity accountEntity;
    /**
     * Null means the account itself is selected; otherwise this member's id replaces the account
     * id in every request.
     */
    private MemberEntity memberEntity;
    private CusLoadingProgress mProgress;
    private CusSwipeRefreshLayout swipeRefreshLayout;
    private View rlNoDataLayout;
    private RecyclerView recyclerView;
    private CaseHistoryAdapter adapter;

    private VolleyUtils volleyUtils;
    /**
     * A random hex tag made once per activity instance and passed with every Volley request it
     * sends.
     */
    private final String REQUEST_TAG = UUID.randomUUID().toString().replace("-", "");

    /**
     * Set true when a request starts and back to false on success or on a network or other error;
     * a timeout retry leaves it true.
     */
    private boolean isLoading = false;
    /**
     * Becomes true when a page returns fewer than PAGE_SIZE items, e.g. 7 items with a page size
     * of 10.
     */
    private boolean isHasLoadedAll = false;
    /**
     * Advanced only after a successful load, so a failed load-more asks for the same page on the
     * next pull.
     */
    private int nextPage = 1;
    /**
     * Shared with the popup window, which is given this list when it is built.
     */
    private List<MemberEntity> lstMembers = new ArrayList<MemberEntity>();
    private FamilyMemberPopupWindow popupWindow;
    /**
     * True selects the progress dialog as the busy indicator, false the swipe spinner; initViews
     * and member switching set it true, onLoad sets it false.
     */
    private boolean isFirstLoad = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.person_case_history_tree_layout);
        preference = getSharedPreferences("session_table", MODE_PRIVATE);
        accountRealm = FZZSPApplication.getInstance().getAccountsRealm();
        // The account must be loaded before initViews, because the popup window is built with it.
        accountEntity = accountRealm.where(AccountEntity.class).equalTo("id", preference.getString("user_id", "")).findFirst();
        // initViews has to run first, since initData attaches the adapter to recyclerView and may
        // show mProgress.
        initViews();
        initData(accountEntity);
    }


    private void initViews() {
        try {
            // Set before the first request so that initData shows the progress dialog rather than
            // the swipe spinner.
            this.isFirstLoad = true;
            this.mProgress = new CusLoadingProgress(this);
            swipeRefreshLayout = (CusSwipeRefreshLayout) findViewById(R.id.person_case_history_tree_layout_swipe_refresh);
            swipeRefreshLayout.setOnLoadListener(onLoadListener);
            // Loading is triggered by pulling at the bottom of the list, which calls
            // onLoadListener.
            swipeRefreshLayout.setMode(CusSwipeRefreshLayout.Mode.PULL_FROM_END);
            swipeRefreshLayout.setColor(R.color.doctor_primary_theme_color, R.color.patient_primary_theme_color, R.color.common_swipelayout_red_color, R.color.common_swipelayout_orange_color);
            this.rlNoDataLayout = findViewById(R.id.person_case_history_tree_layout_rl_no_data);
            recyclerView = (RecyclerView) findViewById(R.id.person_case_history_tree_layout_recyclerview);
            RecyclerView.LayoutManager manager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(manager);
            recyclerView.setHasFixedSize(true);
            popupWindow = new FamilyMemberPopupWindow(this, this.accountEntity, this.lstMembers);
            popupWindow.setOnMyItemClickListener(onItemCheckedListener);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Takes the account or the member entity and passes it to a new adapter, so switching person
     * drops all previous rows. The list is seeded with one blank entry, which is why the delete
     * handler treats a count of one as empty.
     */
    private void initData(Object object) {
        try {
            adapter = new CaseHistoryAdapter(this, object);
            List<CaseHistoryItemEntity> lstDefault = new ArrayList<CaseHistoryItemEntity>();
            lstDefault.add(new CaseHistoryItemEntity());
            adapter.update(lstDefault);
            adapter.setOnDeleteItemClickListener(this.onCaseHistoryItemDeleteListener);
            recyclerView.setAdapter(adapter);
            if (isFirstLoad) {
                if (mProgress != null && !mProgress.isShowing()) mProgress.show();
            } else {
                if (swipeRefreshLayout != null && !swipeRefreshLayout.isRefreshing())
                    swipeRefreshLayout.setRefreshing(true);
            }
            // A fresh adapter always starts from page 1.
            getCaseHistories(1);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    public void onClickListener(View v) {
        switch (v.getId()) {
            case R.id.common_head_layout_iv_left:
                // Returns RESULT_OK to the caller when the back icon is tapped.
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.common_head_layout_tv_right:
                // The right-hand header button toggles the family-member popup.
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else if (popupWindow != null && !popupWindow.isShowing()) {
                    popupWindow.showPopupWindow(v);
                }
                break;
            case R.id.person_case_history_tree_layout_btn_add:
                Intent intent = new Intent(this, PublishPersonCaseHistoryActivity.class);

                // Passes the selected person's id as "extra_data"; request code 4134 is matched in
                // onActivityResult to reload the list.
                if (this.memberEntity != null)
                    intent.putExtra("extra_data", memberEntity.getId());
                else
                    intent.putExtra("extra_data", accountEntity.getId());
                startActivityForResult(intent, 4134);
                break;
        }
    }

    /**
     * 获取病例库
     */
    private void getCaseHistories(final int page) {
        try {
            isLoading = true;
            if (volleyUtils == null) {
                volleyUtils = new VolleyUtils();
            }
            // Builds an OData-style query for the selected person, newest CreateTime first. For
            // example, page 3 with a page size of 10 gives $skip=20&$top=10. The whole URL is
            // encoded by ConvertUtil before it is sent.
            final String url = String.format("%s/GetListByDoctor?patientId=%s&$skip=%s&$top=%s&$orderby=CreateTime desc", Constants.HEALTHIM_SERVER_DOMAIN + "api/CaseLibrary", memberEntity!=null?memberEntity.getId():accountEntity.getId(),
                    (page - 1) * Constants.PAGE_SIZE, Constants.PAGE_SIZE);
            volleyUtils.get(String.class, ConvertUtil.urlEncoder(url), REQUEST_TAG, new VolleyUtils.OnFinishedListener<String>() {
                @Override
                public void onSuccess(String response) {
                    // Parsing runs off the main thread, and back() receives the parsed list.
                    AsynHelper asynHelper = new AsynHelper(AsynHelper.AsynHelperTag.REQUEST_PERSON_CASE_HISTORY_LIST_TAG);
                    asynHelper.setOnTaskFinishedListener(new AsynHelper.TaskFinishedListener() {
                        @Override
                        public void back(Object object) {
                            List<CaseHistoryItemEntity> lstDatas = (List<CaseHistoryItemEntity>) object;
                            // The "no more data" toast appears only on load-more; an empty first
                            // page shows the no-data layout instead.
                            if (!isFirstLoad && lstDatas.size() == 0) {
                                Toast.makeText(PersonCaseHistoryTreeActivity.this,"没有更多数据了",Toast.LENGTH_LONG).show();
                            }
                            adapter.update(lstDatas);
                            // A short page marks the last page.
                            isHasLoadedAll = Constants.PAGE_SIZE != lstDatas.size();
                            isLoading = false;
                            nextPage = page + 1;
                            // The no-data layout is shown only when page 1 is empty; any other
                            // result hides it.
                            if (page == 1 && lstDatas.size() == 0) {
                                rlNoDataLayout.setVisibility(View.VISIBLE);
                            } else {
                                rlNoDataLayout.setVisibility(View.GONE);
                            }
                            if (isFirstLoad) {
                                if (mProgress != null && mProgress.isShowing()) mProgress.dismiss();
                            } else {
                                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing())
                                    swipeRefreshLayout.setRefreshing(false);
                            }
                        }

                    });
                    // From Honeycomb on, the task runs on a new cached thread pool instead of the
                    // default executor; older versions use execute.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        asynHelper.executeOnExecutor(Executors.newCachedThreadPool(), response.getBytes());
                    } else {
                        asynHelper.execute(response.getBytes());
                    }
                }

                @Override
                public void onFailed(VolleyError error) {
                    // On timeout the same page is requested again, with isLoading and the busy
                    // indicator left as they are. On network or other errors, loading is cleared
                    // and whichever indicator isFirstLoad selected is hidden.
                    VolleyUtils.processError(PersonCaseHistoryTreeActivity.this, error, new VolleyUtils.OnRequestTimeoutListener() {
                        @Override
                        public void onTimeout() {
                            getCaseHistories(page);
                        }
                    }, new VolleyUtils.OnNetworkErrorListener() {
                        @Override
                        public void onNetworkError() {
                            isLoading = false;
                            if (isFirstLoad) {
                                if (mProgress != null && mProgress.isShowing()) mProgress.dismiss();
                            } else {
                                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing())
                                    swipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    }, new VolleyUtils.OnRequestOtherErrorListener() {
                        @Override
                        public void onResponseOtherError() {
                            isLoading = false;
                            if (isFirstLoad) {
                                if (mProgress != null && mProgress.isShowing()) mProgress.dismiss();
                            } else {
                                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing())
                                    swipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void deleteCaseHistoryItem(final CaseHistoryItemEntity entity) {
        try {
            if (mProgress != null && !mProgress.isShowing())
                mProgress.show();
            // The request goes to .../api/CaseLibrary/{recordId}?userId={selected person's id}.
            String s = memberEntity!=null? memberEntity.getId() : accountEntity.getId();
            final String url = String.format("%s/%s?userId=%s", Constants.HEALTHIM_SERVER_DOMAIN + "api/CaseLibrary", entity.getId(),s);
            if (volleyUtils == null) {
                volleyUtils = new VolleyUtils();
            }
            // Sent as a DELETE with an empty JSON body.
            volleyUtils.delete(url, new JSONObject(), REQUEST_TAG, new VolleyUtils.OnFinishedListener() {

                @Override
                public void onSuccess(Object response) {
                    try {
                        Toast.makeText(PersonCaseHistoryTreeActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                        // Finds the first row whose id matches, ignoring case, and skips rows with
                        // a null id such as the blank seed entry. Only that position is removed
                        // and notified.
                        for (int i = 0; i < adapter.getItemCount(); i++) {
                            if (null!= adapter.getItem(i).getId()&& adapter.getItem(i).getId().equalsIgnoreCase(entity.getId())) {
                                adapter.getData().remove(i);
                                adapter.notifyItemRemoved(i);
                                break;
                            }

                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (mProgress != null && mProgress.isShowing())
                        mProgress.dismiss();
                    // A count of one means only the seed entry is left, so the no-data layout is
                    // shown.
                    if(adapter.getItemCount() == 1)
                        rlNoDataLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFailed(VolleyError error) {
                    // On timeout the whole delete is resent and the progress dialog stays up;
                    // other failures only hide the dialog and leave the list unchanged.
                    VolleyUtils.processError(PersonCaseHistoryTreeActivity.this, error, new VolleyUtils.OnRequestTimeoutListener() {
                        @Override
                        public void onTimeout() {
                            deleteCaseHistoryItem(entity);
                        }
                    }, new VolleyUtils.OnNetworkErrorListener() {
                        @Override
                        public void onNetworkError() {
                            if (mProgress != null && mProgress.isShowing())
                                mProgress.dismiss();
                        }
                    }, new VolleyUtils.OnRequestOtherErrorListener() {
                        @Override
                        public void onResponseOtherError() {
                            if (mProgress != null && mProgress.isShowing())
                                mProgress.dismiss();
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * 切换成员事件响应
     ****/
    private FamilyMemberPopupWindow.OnMyItemClickListener onItemCheckedListener = new FamilyMemberPopupWindow.OnMyItemClickListener() {
        @Override
        public void OnMyItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mProgress != null && !mProgress.isShowing())
                mProgress.show();
            rlNoDataLayout.setVisibility(View.GONE);
            // Marked as a first load so the reload uses the progress dialog.
            isFirstLoad = true;
            if (popupWindow.getLstMembers().size() != 0 && popupWindow.getLstMembers().size() > 0) {
                // Position 0 stands for the account itself; every other position indexes the
                // popup's member list.
                if (position != 0) {
                    memberEntity = popupWindow.getLstMembers().get(position);
                    initData(memberEntity);
                } else {
                    memberEntity = null;
                    initData(accountEntity);
                }
            } else {
                // With no members listed, the rows are cleared and page 1 is reloaded for the
                // person already selected.
                adapter.clear();
                getCaseHistories(1);
            }
            if (popupWindow != null && popupWindow.isShowing())
                popupWindow.dismiss();
        }
    };
    private CaseHistoryAdapter.OnDeleteItemClickListener onCaseHistoryItemDeleteListener = new CaseHistoryAdapter.OnDeleteItemClickListener() {
        @Override
        public void onClick(View view, int position) {
            try {
                // Ignores positions outside the adapter. The tapped item is stored as the dialog's
                // callback argument and comes back when the user confirms.
                if (position >= 0 && position < adapter.getItemCount()) {
                    CommonActionDialog commonActionDialog = new CommonActionDialog(PersonCaseHistoryTreeActivity.this);
                    commonActionDialog.setOnSureActionExecuteDialogUpdateClickListener(onSureActionExecuteDialogUpdateClickListener);
                    commonActionDialog.setCallbackArgs(adapter.getItem(position));
                    commonActionDialog.show();
                    commonActionDialog.setContent(getString(R.string.delete_hint));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    private CommonActionDialog.OnSureActionExecuteDialogUpdateClickListener onSureActionExecuteDialogUpdateClickListener = new CommonActionDialog.OnSureActionExecuteDialogUpdateClickListener() {
        @Override
        public void onClick(Object args) {
            try {
                // Casts the argument stored by setCallbackArgs back to the record to delete.
                deleteCaseHistoryItem((CaseHistoryItemEntity) args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 上拉加载事件
     */
    private CusSwipeRefreshLayout.OnLoadListener onLoadListener = new CusSwipeRefreshLayout.OnLoadListener() {

        @Override
        public void onLoad() {
            // A pull while a request is pending only resets the layout's loading state.
            if (isLoading) {
                swipeRefreshLayout.setLoading(false);
                return;
            }
            // Marks this as load-more, so the swipe spinner and the "no more data" toast are used.
            isFirstLoad = false;
            getCaseHistories(nextPage);
            swipeRefreshLayout.setLoading(false);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a successful publish, the list for the same person is cleared and reloaded from
        // page 1, and isHasLoadedAll is reset.
        if (resultCode == RESULT_OK && requestCode == 4134) {
            adapter.clear();
            this.isHasLoadedAll = false;
            getCaseHistories(1);
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the accounts Realm obtained in onCreate, only if it is still open.
        if (accountRealm != null && !accountRealm.isClosed())
            accountRealm.close();
        super.onDestroy();
    }
}
