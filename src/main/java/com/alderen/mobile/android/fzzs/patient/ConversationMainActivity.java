/*
 * Hosts one consultation in a three-tab pager: consult detail, doctor detail and consultation
 * history. onCreate copies the patient id, doctor id, visit type and topic from the launching
 * intent, and initViews passes them as arguments to the three fragments, reusing any that the
 * fragment manager already holds. Choosing a tab hides the keyboard, moves focus to that tab's
 * title and asks that tab's fragment to load its data. Leaving through the header back button or
 * the back key can first reopen MainActivity, depending on the "extra_status" extra. Coming back
 * from the stopped state reloads the history only when the history tab is current.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.alderen.mobile.android.fzzs.patient.entity.ConversationTopicEntity;
import com.alderen.mobile.android.fzzs.patient.entity.DoctorEntity;
import com.alderen.mobile.android.fzzs.patient.entity.MemberEntity;
import com.alderen.mobile.android.fzzs.patient.fragment.CommonConversationHistoryListFragment;
import com.alderen.mobile.android.fzzs.patient.fragment.ConsultDetailFragment;
import com.alderen.mobile.android.fzzs.patient.fragment.ConsultDoctorDetailFragment;
import com.alderen.mobile.android.lib.adapter.PagerTabAdapter;
import com.alderen.mobile.android.lib.util.CommonHelper;
import com.alderen.mobile.android.lib.view.CusHeadView;

import java.util.ArrayList;
import java.util.List;

/**
 * Consult main (consult details, doctor details and history) activity
 */
public class ConversationMainActivity extends FragmentActivity implements View.OnClickListener {

    private SmartTabLayout tabs;
    private ViewPager viewPager;
    private CommonConversationHistoryListFragment consultHistoryFragment;
    private ConsultDetailFragment consultDetailFragment;
    private ConsultDoctorDetailFragment doctorDetailFragment;
    /**
     * Parallel to lstTitle: index 0 is consult detail, 1 is doctor detail and 2 is history, the
     * same positions used by restoredFragment and onPageSelected.
     */
    private List<Fragment> lstFragments = new ArrayList<>();
    private List<String> lstTitle = new ArrayList<>();
    /**
     * The launching intent, kept so intentToMainActivity can send it on to MainActivity with all
     * of its extras.
     */
    private Intent intent = null;
    private int visitListItemType;
    private MemberEntity friendEntity;
    private CusHeadView chHead;
    private PagerTabAdapter viewPagerAdapter = null;

    private ConversationTopicEntity conversationTopicEntity;

    private String userId;
    private String doctorId;
    private int consultingTypeId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.consult_main_layout);
        intent = getIntent();
        if (intent != null) {
            // consultingTypeId and visitListItemType are read from the same key with the same
            // default, so both hold the same value.
            consultingTypeId = intent.getIntExtra("visit_item_type", 1);
            userId = intent.getStringExtra("extra_patient_id");
            doctorId = intent.getStringExtra("extra_doctor_id");
            conversationTopicEntity = (ConversationTopicEntity) intent.getSerializableExtra("extra_data");
            visitListItemType = intent.getIntExtra("visit_item_type", 1);
        }
        initViews();
        initData();
    }

    /** The tab fragment that the pager restored after a recreate, if any. */
    private Fragment restoredFragment(int position) {
        // Builds the tag the support FragmentPagerAdapter gives its pages, from the pager's view
        // id and the position; returns null when no such fragment exists.
        return getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.consult_main_layout_pager + ":" + position);
    }

    private void initViews() {
        try {
            lstTitle.add(getString(R.string.consult_detail));
            lstTitle.add(getString(R.string.doctor_detail));
            lstTitle.add(getString(R.string.consult_history));
            // instanceof is false for null, so a new fragment is created when nothing was
            // restored. A restored one is reused so the field refers to the instance the pager
            // actually shows.
            doctorDetailFragment = restoredFragment(1) instanceof ConsultDoctorDetailFragment
                    ? (ConsultDoctorDetailFragment) restoredFragment(1) : new ConsultDoctorDetailFragment();
            Bundle bundle = new Bundle();
            bundle.putString("extra_patient_id", userId);
            bundle.putString("extra_doctor_id", doctorId);
            doctorDetailFragment.setArguments(bundle);
            consultDetailFragment = restoredFragment(0) instanceof ConsultDetailFragment
                    ? (ConsultDetailFragment) restoredFragment(0) : new ConsultDetailFragment();
            Bundle consultDetailBundle = new Bundle();
            consultDetailBundle.putInt("visit_item_type", visitListItemType);
            consultDetailBundle.putString("extra_doctor_id", doctorId);
            consultDetailBundle.putString("extra_patient_id", userId);
            consultDetailBundle.putSerializable("extra_data", conversationTopicEntity);
            // friendEntity is never assigned in this class, so this entry carries whatever the
            // field holds.
            consultDetailBundle.putSerializable("friendEntity", friendEntity);
            consultDetailFragment.setArguments(consultDetailBundle);
            consultHistoryFragment = restoredFragment(2) instanceof CommonConversationHistoryListFragment
                    ? (CommonConversationHistoryListFragment) restoredFragment(2) : new CommonConversationHistoryListFragment();
            Bundle consultHistoryBundle = new Bundle();
            consultHistoryBundle.putString("extra_patient_id", userId);
            consultHistoryBundle.putString("extra_doctor_id", doctorId);
            consultHistoryBundle.putInt("extra_consulting_id", consultingTypeId);
            consultHistoryFragment.setArguments(consultHistoryBundle);
            // The order added here must match the title order above, because the adapter pairs the
            // two lists by index.
            lstFragments.add(consultDetailFragment);
            lstFragments.add(doctorDetailFragment);
            lstFragments.add(consultHistoryFragment);
            chHead = (CusHeadView) findViewById(R.id.conversation_main_layout_ch_head);
            chHead.getLeftBtn().setOnClickListener(onBackPressListener);
            tabs = (SmartTabLayout) findViewById(R.id.consult_main_layout_viewpager_tab);
            viewPager = (ViewPager) findViewById(R.id.consult_main_layout_pager);
            viewPagerAdapter = new PagerTabAdapter(
                    getSupportFragmentManager(), lstFragments, lstTitle);
            viewPager.setAdapter(viewPagerAdapter);
            tabs.setViewPager(viewPager);
            tabs.setOnPageChangeListener(onPageChangeListener);
            TextView func = (TextView) findViewById(R.id.common_head_layout_tv_right);
            func.setOnClickListener(this);
            viewPager.setCurrentItem(0, true);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("com.alderen.fzzs", "VisitConversationHistoryListActivity:initViews" + ex.toString());
        }
    }

    /**
     * Header back button: may reopen MainActivity first, then always closes this screen.
     */
    View.OnClickListener onBackPressListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            intentToMainActivity();
            finish();
        }
    };

    private void intentToMainActivity() {
        CommonHelper.clapseSoftInputMethod(this);
        // Redirects only when "extra_status" is present and false; the default of true means a
        // missing value causes no redirect. For example, false reopens MainActivity, while true or
        // an absent extra does nothing here.
        if (getIntent().hasExtra("extra_status")) {
            if (!getIntent().getBooleanExtra("extra_status", true)) {
                intent.setClass(this, MainActivity.class);
                // CLEAR_TOP closes activities above an existing MainActivity instead of stacking a
                // new one on top of them.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        }
    }

    /**
     * Listening the click Back Event of
     * Android phone's back button
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The redirect runs before the default back handling, and the super result is returned
            // so that this activity still closes.
            intentToMainActivity();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initData() {
    }

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(INPUT_METHOD_SERVICE);
            // The keyboard is hidden on every page change, whichever page was chosen.
            imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
            switch (position) {
                case 0:
                    // Each case gives focus to the chosen tab's title and clears it on the other
                    // two, assuming exactly three tabs.
                    tabs.getTabAt(position).findViewById(R.id.common_list_tab_layout_tv_title).requestFocus();
                    tabs.getTabAt(1).clearFocus();
                    tabs.getTabAt(2).clearFocus();
                    // The consult tab always uses the field instance, while the other two tabs go
                    // through helpers that prefer the adapter's current fragment.
                    consultDetailFragment.getConsultDetailData();
                    break;
                case 1:
                    tabs.getTabAt(position).findViewById(R.id.common_list_tab_layout_tv_title).requestFocus();
                    tabs.getTabAt(0).clearFocus();
                    tabs.getTabAt(2).clearFocus();
                    loadDoctorDetailData();
                    break;
                case 2:
                    tabs.getTabAt(position).findViewById(R.id.common_list_tab_layout_tv_title).requestFocus();
                    tabs.getTabAt(0).clearFocus();
                    tabs.getTabAt(1).clearFocus();
                    loadHistroyData();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Header left icon: hides the keyboard, returns RESULT_OK to the caller and closes, with no
     * MainActivity redirect.
     */
    public void onClickListener(View view) {
        switch (view.getId()) {
            case R.id.common_head_layout_iv_left:
                InputMethodManager imm = (InputMethodManager)
                        getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        CommonHelper.clapseSoftInputMethod(this);
        // Setting the current item to itself keeps the selected page. Only the history tab reloads
        // on return; the other two keep their data.
        viewPager.setCurrentItem(viewPager.getCurrentItem());
        switch (viewPager.getCurrentItem()) {
            case 2:
                loadHistroyData();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_head_layout_tv_right:
                InputMethodManager imm = (InputMethodManager)
                        getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                finish();
                break;
        }
    }

    /**
     * Shows the doctor's nickname and title in the header.
     */
    public void setChHead(DoctorEntity doctor) {
        // Nickname and title are joined directly after the prefix with no separator. For example,
        // "A" and "B" give the prefix followed by "AB". A null field is formatted as the text
        // "null".
        chHead.getTvTitle().setText(String.format("咨询%s%s", doctor.getNickname(), doctor.getTitleName()));
    }

    private void loadDoctorDetailData() {
        // Does nothing if the adapter was never created, for example when initViews failed first.
        if (viewPagerAdapter != null) {
            Fragment currentFragment = viewPagerAdapter.getCurrentFragment();
            // Prefers the fragment the adapter reports as current, and falls back to the field
            // when that is not a doctor-detail fragment.
            if (currentFragment instanceof ConsultDoctorDetailFragment) {
                ((ConsultDoctorDetailFragment) currentFragment).getDoctorDetail();
            } else {
                doctorDetailFragment.getDoctorDetail();
            }
        }
    }

    private void loadHistroyData() {
        if (viewPagerAdapter != null) {
            // Uses the same fallback as loadDoctorDetailData, but calls initLoad on the history
            // fragment.
            Fragment currentFragment = viewPagerAdapter.getCurrentFragment();
            if (currentFragment instanceof CommonConversationHistoryListFragment) {
                ((CommonConversationHistoryListFragment) currentFragment).initLoad();
            } else {
                consultHistoryFragment.initLoad();
            }
        }
    }
}
