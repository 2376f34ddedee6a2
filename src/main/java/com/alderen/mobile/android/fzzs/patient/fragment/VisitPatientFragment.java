/*
 * Shows the patient home screen as a list of category entries held by VisitAdapter. onAttach
 * stores the host MainActivity, and onCreateView inflates the layout once and caches it.
 * initWidget wires the list and calls initData, which requests the home-page JSON and passes it to
 * the adapter. Item clicks open a screen chosen by the entry's category, and onRefreshUnRead
 * rewrites each entry's unread count from a JSON payload. The session_table flag
 * "take_medicine_tag" is shared by initData and the click handler, so the reminder tag stays
 * closed once that entry has been opened.
 */
package com.alderen.mobile.android.fzzs.patient.fragment;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alderen.mobile.android.fzzs.patient.async.AsyncHttpClientUtil;
import com.alderen.mobile.android.fzzs.patient.async.NormalHttpResponseHandler;
import com.alderen.mobile.android.base.lib.view.CusListLoadingResultView;
import com.alderen.mobile.android.base.lib.view.WrapRecyclerView.WrapRecyclerView;
import com.alderen.mobile.android.fzzs.patient.CommonProblemDoctorsActivity;
import com.alderen.mobile.android.fzzs.patient.DoctorQuestionnaireActivity;
import com.alderen.mobile.android.fzzs.patient.DoctorRecomendActivity;
import com.alderen.mobile.android.fzzs.patient.FamilyMemberListActivity;
import com.alderen.mobile.android.fzzs.patient.MainActivity;
import com.alderen.mobile.android.fzzs.patient.PatientRemindActivity;
import com.alderen.mobile.android.fzzs.patient.PostConversationNewActivity;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.SearchDoctorActivity;
import com.alderen.mobile.android.fzzs.patient.adapter.VisitAdapter;
import com.alderen.mobile.android.fzzs.patient.entity.VisitEntity;
import com.alderen.mobile.android.fzzs.patient.util.UnReadHelper;
import com.alderen.mobile.android.fzzs.patient.view.AddDoctorPopupWindow;
import com.alderen.mobile.android.lib.util.JSONUtil;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

/**
 * @Description:患者首页
 */

public class VisitPatientFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Session preferences. They hold "take_medicine_tag", which is written when the reminder entry
     * is opened and read back in initData.
     */
    private SharedPreferences preference;
    /**
     * Holds "fzzsp_open_main_first_time". When the key is absent it reads as true, and initData
     * then does not show the loading panel.
     */
    private SharedPreferences oriPreference;
    private WrapRecyclerView listview;
    private VisitAdapter adapter;

    /**
     * Set in onAttach. onCreateView uses it for getSharedPreferences before its own null fallback,
     * so it relies on onAttach having run first.
     */
    private MainActivity activity;
    private CusListLoadingResultView loadingResultView;
    /**
     * Cached root view. It is kept across view destruction, so the layout, adapter and listeners
     * are built only once per fragment instance.
     */
    private View parentView;

    private AddDoctorPopupWindow addDoctorPopupWindow;
    private Handler handler;

    private UnReadHelper unReadHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates and initialises the view. Later calls return the same root
        // after onDestroyView has detached it.
        if (parentView == null) {
            parentView = inflater.inflate(R.layout.visit_layout, container, false);

            preference = activity.getSharedPreferences("session_table", Context.MODE_PRIVATE);
            oriPreference = activity.getSharedPreferences("original_table", Context.MODE_PRIVATE);

            initWidget();

            unReadHelper = new UnReadHelper(activity);
        }

        if (activity == null) {
            activity = (MainActivity) getActivity();
        }
        return parentView;
    }

    /**
     * Detaches the cached root from its container, because a View can have only one parent and the
     * next onCreateView returns the same instance.
     */
    @Override
    public void onDestroyView() {
        ((ViewGroup) parentView.getParent()).removeView(parentView);
        super.onDestroyView();
    }

    /**
     * Every lookup goes through parentView, so this must run after inflation. It sets up the
     * header listener, the list and the adapter, then starts the first load.
     */
    private void initWidget() {
        loadingResultView = (CusListLoadingResultView) parentView.findViewById(R.id.visit_layout_layout_cus_loading_result_panel);
        showRight();

        listview = (WrapRecyclerView) parentView.findViewById(R.id.visit_layout_lv_list);


        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
        listview.setLayoutManager(layoutManager);
        listview.setHasFixedSize(true);

        // The adapter is created and attached before initData, so the response callback always has
        // an adapter to fill.
        adapter = new VisitAdapter(getActivity());
        adapter.setOnItemClickListener(onItemClickListener);
        listview.setAdapter(adapter);

        initData();
    }

    /**
     * Sends the request, restores the reminder-tag state, and shows the loading panel unless this
     * is the first app start. The request is asynchronous, so startLoading runs after it has been
     * sent. The success and failure handlers stop the panel only if it is still loading.
     */
    public void initData() {
        getData();
        boolean close = preference.getBoolean("take_medicine_tag", false);
        adapter.setRemindCategoryTagClose(close);

        if (loadingResultView != null && !loadingResultView.isLoading()) {
                boolean isFirstStartApp = oriPreference.getBoolean("fzzsp_open_main_first_time", true);
                if (!isFirstStartApp) {//不是第一次进入app时,在首页显示进度条
                    loadingResultView.startLoading();
                }
            }
    }

    @Override
    public void getData() {
        // With no attached activity, nothing is requested and the loading state is left as it is.
        if (activity != null) {
            AsyncHttpClientUtil.get(activity, Constants.HEALTHIM_SERVER_DOMAIN + "api/HomePage/PatientHomePage", new NormalHttpResponseHandler() {
                @Override
                public void onRequestSuccess(int statusCode, Header[] headers, byte[] body, Object user_data) {
                    try {
                        // The body is decoded with the platform default charset, and the whole
                        // parsed object goes to the adapter.
                        JSONObject jsonObject = JSONUtil.getJSONObject(new String(body));
                        adapter.setLastMessage(jsonObject);

                        if (loadingResultView != null && loadingResultView.isLoading()) {
                            loadingResultView.stopLoading();
                        }
                    } catch (Exception e) {
                        // A parse or adapter error is only logged. Because stopLoading comes after
                        // setLastMessage, the loading panel then keeps running.
                        e.printStackTrace();
                    }
                }


                @Override
                public void onRequestFailure(int statusCode, Header[] headers, byte[] body, Throwable error, Object user_data) {
                    // A 408 status sends the same request again by calling getData, with no retry
                    // counter, so the loading panel stays up while retries continue. Any other
                    // failure stops the panel.
                    if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT) {
                        //                    请求超时
                        getData();
                    } else {
                        //如果加载失败，必须停掉
                        if (loadingResultView != null && loadingResultView.isLoading()) {
                            loadingResultView.stopLoading();
                        }
                    }
                }
            });
        }
    }

    private VisitAdapter.OnItemClickListener onItemClickListener = new VisitAdapter.OnItemClickListener() {

        @Override
        public void onClick(View view, int position) {
            // Negative positions are ignored.
            if (position >= 0) {
                VisitEntity entity = adapter.getItem(position);
                Intent intent = new Intent();
                // The entity's category code picks the target screen. Codes not listed fall to
                // default and do nothing.
                switch (entity.getCategory()) {
                    case 1:
                        intent.setClass(activity, CommonProblemDoctorsActivity.class);
                        // True only when messageNum is positive; for example, 0 or -1 gives false.
                        intent.putExtra("extra_has_newmessage", entity.getMessageNum() <= 0 ? false : true);
                        startActivity(intent);
                        break;

                    case 4:
                        intent.setClass(activity, FamilyMemberListActivity.class);
                        startActivity(intent);
                        break;

                    case 7:
                        intent.setClass(activity, DoctorRecomendActivity.class);
                        startActivity(intent);
                        break;

                    case 2: {
                        intent.setClass(activity, PatientRemindActivity.class);
                        startActivity(intent);
                        // The flag is saved with commit, which writes synchronously, and is also
                        // set in the adapter right away. The tag therefore stays closed now and
                        // again when initData reads it on the next build.
                        preference.edit().putBoolean("take_medicine_tag", true).commit();
                        adapter.setRemindCategoryTagClose(true);
                        break;
                    }

                    case 3: {
                        intent.setClass(activity, PostConversationNewActivity.class);
                        // Categories 3 and 14 open the same screen and differ only in
                        // visit_item_type, 1 or 2.
                        intent.putExtra("visit_item_type", 1);
                        intent.putExtra("goBinding", false);
                        startActivity(intent);
                        break;
                    }

                    case 18:
                        intent.setClass(activity, DoctorQuestionnaireActivity.class);
                        startActivity(intent);
                        break;


                    case 14: {
                        intent.putExtra("visit_item_type", 2);
                        intent.setClass(activity, PostConversationNewActivity.class);
                        intent.putExtra("goBinding", false);
                        startActivity(intent);
                        break;
                    }

                    default:
                        break;

                }
            }
        }
    };

    @Override
    public void onRefreshUnRead(JSONObject jsonObject, int total) {
        int num;
        try {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                VisitEntity visitEntity = adapter.getItem(i);
                // Reset for each item, so categories with no module mapping, such as 2 and 7, end
                // with 0 and no new-message flag.
                num=0;

                switch (visitEntity.getCategory()) {
                    case 4:
                        num = unReadHelper.getCountByModule(10, jsonObject);
                        break;

                    case 3:
                        num = unReadHelper.getCountByModule(8, jsonObject);
                        break;

                    case 14:
                        num = unReadHelper.getCountByModule(9, jsonObject);
                        break;

                    case 1:
                        num = unReadHelper.getCountByModule(1, jsonObject);
                        break;

                    case 18:
                        num = unReadHelper.getCountByModule(6, jsonObject);
                        break;

                    default:
                        break;
                }
                visitEntity.setHasNewMessage(num>0);
                visitEntity.setMessageNum(num);
            }
            // Refreshes the list once, after every item has been updated.
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            // An exception on any item stops the loop. Earlier items keep their new counts, and
            // notifyDataSetChanged is skipped.
            e.printStackTrace();
            Log.i("VisitPatientFragment", "e.toString=" + e.toString());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity is not a MainActivity.
        this.activity = (MainActivity) activity;
    }

    public void refreshNotification() {

    }

    /**
     * Sends clicks on the header's right icon to this fragment's onClick.
     */
    private void showRight() {
        ImageView iv_right = (ImageView) parentView.findViewById(R.id.common_head_layout_iv_right);
        iv_right.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.common_head_layout_iv_right:
                intent.setClass(getActivity(), SearchDoctorActivity.class);
                intent.putExtra("goBinding", true);
                intent.putExtra("visit_item_type", 1);
                intent.putExtra("extra_intent_action", 16409);
                // Started for a result with request code 4168, so the result comes back to this
                // fragment. The extras are fixed values passed as they are.
                startActivityForResult(intent, 4168);

                break;

            default:
                break;
        }
    }
}
