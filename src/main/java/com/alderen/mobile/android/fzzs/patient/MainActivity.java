package com.alderen.mobile.android.fzzs.patient;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.alderen.mobile.android.fzzs.patient.async.AsyncHttpClientUtil;
import com.alderen.mobile.android.fzzs.patient.async.NormalHttpResponseHandler;
import com.alderen.mobile.android.fzzs.patient.fragment.BaseFragment;
import com.alderen.mobile.android.fzzs.patient.fragment.DoctorCircleFragment;
import com.alderen.mobile.android.fzzs.patient.fragment.PersonFragment;
import com.alderen.mobile.android.fzzs.patient.fragment.VisitPatientFragment;
import com.alderen.mobile.android.fzzs.patient.util.UnReadHelper;
import com.alderen.mobile.android.lib.adapter.PagerTabAdapter;
import com.alderen.mobile.android.lib.util.ConvertUtil;
import com.alderen.mobile.android.lib.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

/**
 * 主界面: tabs 首页 (VisitPatientFragment), 医生圈 (DoctorCircleFragment, index 1), 我 (PersonFragment).
 * The unread counts (api/UnreadCount) are shown on the tabs and handed to each tab; they are
 * reloaded on resume and on every push that MessagePushReceiver passes on.
 */
public class MainActivity extends FragmentActivity {

    private static final int HOME_TAB = 0;
    private static final int CIRCLE_TAB = 1;
    private static final int PERSON_TAB = 2;

    /* 首页各行的未读模块: 8 我的咨询, 9 检查结果, 10 家人咨询, 1 常见问题, 6 问卷 */
    private static final int[] HOME_MODULES = new int[]{8, 9, 10, 1, 6};

    private SmartTabLayout tabs;
    private ViewPager viewPager;
    private List<Fragment> fragmentList = new ArrayList<>();
    private List<String> lstTitle = new ArrayList<>();

    private UnReadHelper unReadHelper;
    /* 最近一次的未读数, handed to each tab when its page is made */
    private JSONObject unReadJson;
    private int homeUnReadCount = 0;
    private int circleUnReadCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_layout);
        initControls();
        init();
    }

    private void initControls() {
        viewPager = (ViewPager) findViewById(R.id.activity_main_layout_viewpager);
        tabs = (SmartTabLayout) findViewById(R.id.activity_main_layout_tabs);
    }

    private void init() {
        unReadHelper = new UnReadHelper(this);
        lstTitle.add(getString(R.string.main_tab_home));
        lstTitle.add(getString(R.string.main_tab_doctor_circle));
        lstTitle.add(getString(R.string.main_tab_person));
        fragmentList.add(new VisitPatientFragment());
        fragmentList.add(new DoctorCircleFragment());
        fragmentList.add(new PersonFragment());
        // 三个页面一直保留
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new PagerTabAdapter(getSupportFragmentManager(), fragmentList, lstTitle));
        tabs.setCustomTabView(R.layout.main_tab_item_layout, R.id.main_tab_item_layout_tv_title);
        tabs.setViewPager(viewPager);
        tabs.setOnPageChangeListener(onPageChangeListener);
        // the pager makes its pages on its first layout, which may come after the counts
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentActivityCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                int tab = fragmentList.indexOf(f);
                if (tab >= 0 && unReadJson != null) {
                    refreshTabUnRead(tab);
                }
            }
        }, false);

        IntentFilter filter = new IntentFilter();
        filter.addAction("push_new_friend_action");
        filter.addAction("push_chat_message_action");
        filter.addAction("push_circle_remind_someone_action");
        filter.addAction("push_received_questionnaire_action");
        filter.addAction("push_membership_expires_action");
        registerReceiver(pushReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        onRefreshUnRead();
    }

    /**
     * The home tab hides its loading bar only on the first visit; later starts show it.
     */
    @Override
    protected void onPause() {
        SharedPreferences oriPreference = getSharedPreferences("original_table", Context.MODE_PRIVATE);
        if (oriPreference.getBoolean("fzzsp_open_main_first_time", true)) {
            oriPreference.edit().putBoolean("fzzsp_open_main_first_time", false).commit();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(pushReceiver);
        super.onDestroy();
    }

    public int getCurrentTab() {
        return viewPager.getCurrentItem();
    }

    public boolean isCircleHasNew() {
        return circleUnReadCount > 0;
    }

    /**
     * 获取未读数, shows it on the tabs and passes it to the tabs; the home tab reloads its rows with it.
     */
    public void onRefreshUnRead() {
        if (fragmentList.get(HOME_TAB).isAdded()) ((BaseFragment) fragmentList.get(HOME_TAB)).getData();
        AsyncHttpClientUtil.get(this, Constants.HEALTHIM_UNREADCOUNT, new NormalHttpResponseHandler(this) {
            @Override
            public void onRequestSuccess(int statusCode, Header[] headers, byte[] responseBody, Object args) {
                JSONObject jsonObject = JSONUtil.getJSONObject(new String(responseBody));
                if (jsonObject == null) {
                    return;
                }
                unReadJson = jsonObject;
                homeUnReadCount = 0;
                for (int module : HOME_MODULES) {
                    homeUnReadCount += unReadHelper.getCountByModule(module, jsonObject);
                }
                circleUnReadCount = ConvertUtil.strToInt(JSONUtil.getJSONValue(jsonObject, Constants.CIRCLE_MODULE));
                showTabCount(HOME_TAB, homeUnReadCount);
                showTabCount(CIRCLE_TAB, circleUnReadCount);
                refreshTabUnRead(HOME_TAB);
                refreshTabUnRead(CIRCLE_TAB);
                refreshTabUnRead(PERSON_TAB);
            }

            @Override
            public void onRequestFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error, Object args) {
                if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT) {
                    onRefreshUnRead();
                }
            }
        });
    }

    private void refreshTabUnRead(int tab) {
        BaseFragment fragment = (BaseFragment) fragmentList.get(tab);
        if (fragment.isAdded()) {
            int count = tab == HOME_TAB ? homeUnReadCount : tab == CIRCLE_TAB ? circleUnReadCount : 0;
            fragment.onRefreshUnRead(unReadJson, count);
        }
    }

    private void showTabCount(int tab, int count) {
        View tabView = tabs.getTabAt(tab);
        if (tabView != null) {
            TextView tvCount = (TextView) tabView.findViewById(R.id.main_tab_item_layout_tv_count);
            if (count > 0) {
                tvCount.setText(count > 99 ? "99+" : String.valueOf(count));
                tvCount.setVisibility(View.VISIBLE);
            } else {
                tvCount.setVisibility(View.GONE);
            }
        }
    }

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * The chosen tab redraws; the circle loads its posts the first time it is shown.
         */
        @Override
        public void onPageSelected(int position) {
            ((BaseFragment) fragmentList.get(position)).notifyDataSetChanged();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * 推送到达 (new message, circle mention, questionnaire, membership...): reload the counts.
     */
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onRefreshUnRead();
        }
    };
}
