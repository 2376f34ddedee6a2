/*
 * Builds the personal page: a menu list from PersonAdapter bound to the logged-in AccountEntity
 * read from Realm, plus a daily sign-in button. onCreateView inflates the layout once and runs
 * init only on the first call, using the "session_table" preferences for the user id and the
 * case-history reminder flag. onStart registers a broadcast receiver and onResume (like getData)
 * fetches the coin balance, which the adapter shows as money; signIn posts a coin change and then
 * fetches the balance again. onDestroy unregisters the receiver and closes the Realm.
 */
package com.alderen.mobile.android.fzzs.patient.fragment;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.alderen.mobile.android.fzzs.patient.async.AsyncHttpClientUtil;
import com.alderen.mobile.android.fzzs.patient.async.NormalHttpResponseHandler;
import com.alderen.mobile.android.base.lib.view.CusListLoadingResultView;
import com.alderen.mobile.android.fzzs.patient.ContactsActivity;
import com.alderen.mobile.android.fzzs.patient.FZZSPApplication;
import com.alderen.mobile.android.fzzs.patient.FamilyManageActivity;
import com.alderen.mobile.android.fzzs.patient.PersonCaseHistoryTreeActivity;
import com.alderen.mobile.android.fzzs.patient.PersonTradeListActivity;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.SettingActivity;
import com.alderen.mobile.android.fzzs.patient.adapter.PersonAdapter;
import com.alderen.mobile.android.fzzs.patient.config.SYSConstants;
import com.alderen.mobile.android.fzzs.patient.entity.AccountEntity;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPToastUtils;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPUtil;
import com.alderen.mobile.android.lib.util.JSONUtil;

import io.realm.Realm;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class PersonFragment extends BaseFragment implements View.OnClickListener {

    private Realm accountRealm;
    private AccountEntity accountEntity;
    /**
     * Guards init so the Realm lookup and adapter setup happen only on the first onCreateView,
     * even though onCreateView is called again after each onDestroyView.
     */
    private boolean isCreated;
    private int count = 0;
    private Activity activity;
    private Button btnSign;

    private PersonAdapter adapter;
    /**
     * Holds "user_id", used to find the account, and "person_case_history_tag", which turns true
     * once the case-history row is opened.
     */
    private SharedPreferences preference;
    private ListView listview;
    private View parentView;
    private CusListLoadingResultView loadingResultView;

    public PersonFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Activity and preferences are captured on the first onCreateView and kept for the
        // fragment's lifetime; onDestroy uses the same activity to unregister.
        if (activity == null) {
            activity = getActivity();
            preference = activity.getSharedPreferences("session_table", Context.MODE_PRIVATE);
        }
        if (parentView == null) {
            parentView = inflater.inflate(R.layout.person_layout, container, false);
            initControls();
        }
        if (!isCreated) {
            init();
            isCreated = true;
        }
        return parentView;
    }

    /**
     * The cached parentView is removed from its old parent so it can be returned again from
     * onCreateView.
     */
    @Override
    public void onDestroyView() {
        ((ViewGroup) parentView.getParent()).removeView(parentView);
        super.onDestroyView();
    }

    /**
     * The receiver is registered on each start; it is unregistered only in onDestroy.
     */
    @Override
    public void onStart() {
        registerReceiver();
        super.onStart();
    }

    /**
     * The balance is refetched every time the fragment resumes, for example after returning from
     * another screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        getAccountCoins();
    }

    private void initControls() {
        loadingResultView = (CusListLoadingResultView) parentView.findViewById(R.id.visit_layout_layout_cus_loading_result_panel);
        btnSign = (Button) parentView.findViewById(R.id.person_layout_sign_in);
        // The button is clickable at start and is turned off only while a sign-in request is
        // pending.
        btnSign.setClickable(true);
        btnSign.setOnClickListener(this);
        listview = (ListView) parentView.findViewById(R.id.person_layout_lv_list);
    }

    private void init() {
        try {
            try {
                accountRealm = FZZSPApplication.getInstance().getAccountsRealm();
                // The account is the first Realm AccountEntity whose id equals the stored user_id,
                // or null if none matches; the adapter is built with whatever was found.
                accountEntity = accountRealm.where(AccountEntity.class).equalTo("id", preference.getString("user_id", "")).findFirst();
                adapter = new PersonAdapter(activity, accountEntity);
                listview.setAdapter(adapter);
                listview.setOnItemClickListener(onItemClickListener);
            } catch (Exception ex) {
                ex.printStackTrace();
                // If the Realm lookup throws, the adapter is still created with the current
                // accountEntity, possibly null, so the menu list still appears.
                adapter = new PersonAdapter(activity, accountEntity);
                listview.setAdapter(adapter);
                listview.setOnItemClickListener(onItemClickListener);
            }
        } catch (Throwable e) {
            // The outer catch only rethrows, so anything thrown by the fallback propagates out of
            // init.
            throw e;
        }
        // Reminder tag state is restored from preferences, defaulting to false until the
        // case-history row has been opened once.
        adapter.setRemindCategoryTagClose(preference.getBoolean("person_case_history_tag", false));
    }

    /**
     * Two actions are registered, but personInfoReceiver reacts only to the portrait one.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("edit_person_info_portrait_receiver");
        filter.addAction("add_family_action");
        activity.registerReceiver(personInfoReceiver, filter);
    }

    /**
     * No-op overload taking a JSONArray.
     */
    public void onRefreshUnRead(JSONArray jsonArray) {

    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent();
            // Positions follow the row order of PersonAdapter; reordering its rows requires
            // updating these cases. Cases 1, 2, 4 and 5 read accountEntity.getId(), so they need a
            // non-null account.
            switch (position) {
                case 0: //积分管理
                    intent = new Intent(activity, PersonTradeListActivity.class);
                    startActivity(intent);
                    break;
                case 1: { //成员管理
                    intent.setClass(activity, FamilyManageActivity.class);
                    intent.putExtra("extra_data", accountEntity.getId());
                    startActivity(intent);
                    break;
                }
                case 2: { //我的联系人
                    intent.setClass(activity, ContactsActivity.class);
                    intent.putExtra("extra_data", accountEntity.getId());
                    startActivity(intent);
                    break;
                }
                // Opening case history also stores the flag and closes the reminder tag at once,
                // so it stays closed on later launches.
                case 3: //病历夹
                    intent = new Intent(activity, PersonCaseHistoryTreeActivity.class);
                    startActivity(intent);
                    preference.edit().putBoolean("person_case_history_tag", true).commit();
                    adapter.setRemindCategoryTagClose(true);
                    break;
                case 4: //设置
                    intent.setClass(activity, SettingActivity.class);
                    intent.putExtra("extra_data", accountEntity.getId());
                    startActivity(intent);
                    break;
                case 5: //我的收藏
                    // The collection screen is opened through the application's toOtherActivity
                    // with Constants.TO_COLLECTION and the account id.
                    FZZSPApplication.getInstance().toOtherActivity(activity, Constants.TO_COLLECTION, accountEntity.getId());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * On a portrait edit the adapter redraws its rows; "add_family_action" arrives here too but
     * changes nothing.
     */
    private BroadcastReceiver personInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("edit_person_info_portrait_receiver".equals(action)) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Sign-in runs only when connected; the button is disabled until the request ends,
        // otherwise a toast reports no network.
        switch (v.getId()) {
            case R.id.person_layout_sign_in:
                if (FZZSPUtil.isConnected()) {
                    signIn();
                    btnSign.setClickable(false);
                } else {
                    FZZSPToastUtils.showToast(getActivity(), R.string.not_available_network_hint, Toast.LENGTH_SHORT);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取用户余额
     */
    public void getAccountCoins() {
        if (loadingResultView != null && !loadingResultView.isLoading()) {
            loadingResultView.startLoading();
        }
        // The OData query expands Patient and selects only Patient/Coins, so the response carries
        // just the balance.
        final String requestURL = Constants.HEALTHIM_SERVER_DOMAIN + "api/Account/Patient?$expand=Patient&$select=Patient/Coins";
        AsyncHttpClientUtil.get(activity, requestURL, new NormalHttpResponseHandler(getActivity()) {
            @Override
            public void onRequestSuccess(int statusCode, Header[] headers, byte[] responseBody, Object args) {
                try {
                    String res = new String(responseBody);
                    // Coins sits inside the nested "Patient" object; with Coins 12.5 the adapter
                    // receives "12.50元".
                    JSONObject jsonObject = JSONUtil.getJSONObject(JSONUtil.getJSONObject(res), "Patient");
                    if (jsonObject.has("Coins")) {
                        adapter.setAccountCoins(String.format("%.2f%s", Double.parseDouble(jsonObject.get("Coins").toString()), "元"));
                    }
                    // The rows are redrawn even when Coins is absent, keeping the previous balance
                    // text.
                    adapter.notifyDataSetChanged();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (loadingResultView != null && loadingResultView.isLoading()) {
                    loadingResultView.stopLoading();
                }
            }

            @Override
            public void onRequestFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error, Object args) {
                // An HTTP 408 reissues the same request without stopping the loading view; any
                // other failure stops it.
                if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT) {
                    getAccountCoins();
                } else if (loadingResultView != null && loadingResultView.isLoading()) {
                    loadingResultView.stopLoading();
                }
            }
        });
    }

    /**
     * 签到
     */
    public void signIn() {
        try {
            JSONObject args = new JSONObject();
            // JSON body: the coin change SIGN_IN_ADD_COIN with type "SignIn" and the localized
            // daily sign-in text, sent as UTF-8 application/json.
            args.put("ChangeCoins", SYSConstants.SIGN_IN_ADD_COIN);
            args.put("CoinsTypeName", "SignIn");
            args.put("Description", activity.getString(R.string.daily_sign_in));

            StringEntity params = new StringEntity(args.toString(), "utf-8");
            params.setContentType("application/json");

            AsyncHttpClientUtil.post(activity, Constants.HEALTHIM_SERVER_DOMAIN + "api/Coins", params, new NormalHttpResponseHandler(getActivity()) {
                @Override
                public void onRequestFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error, Object args) {
                    // A 408 posts the sign-in again; the button is re-enabled in every failure
                    // case.
                    if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT) {
                        signIn();
                    }
                    btnSign.setClickable(true);
                }

                @Override
                public void onRequestSuccess(int statusCode, Header[] headers, byte[] responseBody, Object args) {
                    Toast.makeText(PersonFragment.this.getActivity(), R.string.sign_success, Toast.LENGTH_SHORT).show();
                    getAccountCoins();
                    btnSign.setClickable(true);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The receiver is unregistered only if the activity was ever captured, and the Realm closed
     * only if it was opened in init.
     */
    @Override
    public void onDestroy() {
        if (activity != null)
            activity.unregisterReceiver(personInfoReceiver);
        if (accountRealm != null)
            accountRealm.close();
        super.onDestroy();
    }

    /**
     * Refreshing this fragment means refetching the coin balance.
     */
    @Override
    public void getData() {
        getAccountCoins();
    }

    /**
     * Unread-count pushes are ignored here.
     */
    @Override
    public void onRefreshUnRead(JSONObject json, int count) {

    }
}
