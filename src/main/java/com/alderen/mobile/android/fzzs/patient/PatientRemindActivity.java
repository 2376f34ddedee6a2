/*
 * Hosts two reminder lists in a ViewPager with a tab strip: follow-up visit reminders on page 0
 * and medicine reminders on page 1. Page changes update currentTab and make the selected fragment
 * reload. The header's right button opens the add screen for the current tab. Results that come
 * back with RESULT_OK are routed by request code to the matching fragment, after switching the
 * pager to that fragment's tab.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.alderen.mobile.android.base.lib.common.Constants;
import com.alderen.mobile.android.fzzs.patient.fragment.RemindTakeMedicineFragment;
import com.alderen.mobile.android.fzzs.patient.fragment.RemindVisitRemindFragment;
import com.alderen.mobile.android.fzzs.patient.view.AddRemindDialog;
import com.alderen.mobile.android.lib.adapter.PagerTabAdapter;
import com.alderen.mobile.android.lib.view.CusHeadView;

import java.util.ArrayList;
import java.util.List;

/**
 * 患者 - 随访提醒、吃药提醒界面
 */
public class PatientRemindActivity extends FragmentActivity
{
    /* head */
    private CusHeadView chHead;

    private SmartTabLayout tabs;

    private ViewPager viewPager;

    /**
     * Fragments in page order, index 0 visit and index 1 medicine, matching lstTitle and the tab
     * constants.
     */
    private List<Fragment> fragmentList = new ArrayList<>();

    private RemindVisitRemindFragment visitRemindFragment;

    private RemindTakeMedicineFragment takeMedicineFragment;

    /* 吃药提醒标识 */
    private final int TAKE_MEDICINE_TAB = 1;

    /* 随访提醒标识 */
    private final int VISIT_REMIND_TAB = 0;

    /**
     * Mirrors the selected page index; only onPageSelected and editRemindFinish change it, and the
     * header button reads it.
     */
    private int currentTab = 0;

    /**
     * Created in init. onClickListener handles the ids of its two items, launches the matching add
     * screen and dismisses it.
     */
    private AddRemindDialog addRemindDialog;

    private List<String> lstTitle = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remind_patient_layout);
        /* 初始化控件 */
        initControls();
        /* 初始化数据 */
        init();
        // An optional starting page, applied after init so it overrides init's move to page 0. The
        // default of 1 applies only if the extra is present but not an int.
        if (getIntent().hasExtra("extra_current_position"))
        {
            int currentPage = getIntent().getIntExtra("extra_current_position", 1);
            viewPager.setCurrentItem(currentPage);
        }
    }

    private void initControls()
    {
        chHead = (CusHeadView) findViewById(R.id.remind_patient_layout_ch_head);
        viewPager = (ViewPager) findViewById(R.id.remind_patient_layout_viewpager);
        tabs = (SmartTabLayout) findViewById(R.id.remind_patient_layout_viewpagertab);
    }

    /** The tab fragment that the pager restored after a recreate, if any. */
    private Fragment restoredFragment(int position)
    {
        // Looks the fragment up by the tag form "android:switcher:<pager id>:<position>";
        // findFragmentByTag returns null when no such fragment exists.
        return getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.remind_patient_layout_viewpager + ":" + position);
    }

    private void init()
    {
        lstTitle.add(getString(R.string.visit_doctor_to_remind));
        lstTitle.add(getString(R.string.take_medicine_to_remind));
        addRemindDialog = new AddRemindDialog(this);
        chHead.setBtnClickListener(onClickListener);
        // After a recreate, the fragment manager may already hold the pager's fragments, so those
        // are reused to keep these fields pointing at the displayed instances. A null or different
        // type fails instanceof and a new fragment is made.
        visitRemindFragment = restoredFragment(0) instanceof RemindVisitRemindFragment
                ? (RemindVisitRemindFragment) restoredFragment(0) : new RemindVisitRemindFragment();
        takeMedicineFragment = restoredFragment(1) instanceof RemindTakeMedicineFragment
                ? (RemindTakeMedicineFragment) restoredFragment(1) : new RemindTakeMedicineFragment();
        fragmentList.add(visitRemindFragment);
        fragmentList.add(takeMedicineFragment);
        // Titles and fragments are passed in the same order, so tab 0 reads as visit reminders and
        // tab 1 as medicine reminders.
        viewPager.setAdapter(new PagerTabAdapter(getSupportFragmentManager(), fragmentList, lstTitle));
        tabs.setViewPager(viewPager);
        tabs.setOnPageChangeListener(onPageChangeListener);
        viewPager.setCurrentItem(0, true);
    }

    /**
     * viewPager滑动监听器
     */
    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener()
    {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {

        }

        @Override
        public void onPageSelected(int position)
        {
            // For the selected page, focus moves to that tab's title and is cleared from the other
            // tab, currentTab is updated, and that fragment reloads its list.
            switch (position)
            {
            case 1:
                tabs.getTabAt(position).findViewById(R.id.common_list_tab_layout_tv_title).requestFocus();
                tabs.getTabAt(0).clearFocus();
                currentTab = TAKE_MEDICINE_TAB;
                takeMedicineFragment.getMedicineRemind();
                break;
            case 0:
                tabs.getTabAt(position).findViewById(R.id.common_list_tab_layout_tv_title).requestFocus();
                tabs.getTabAt(1).clearFocus();
                currentTab = VISIT_REMIND_TAB;
                visitRemindFragment.getVisitRemind();
                break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {

        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            Intent intent;
            switch (v.getId())
            {
            case R.id.common_head_layout_tv_right:
                // The add screen is chosen by the visible tab; its request code later routes the
                // result back through editRemindFinish.
                if (currentTab == TAKE_MEDICINE_TAB)
                {
                    intent = new Intent(PatientRemindActivity.this, AddTakeMedicineActivity.class);
                    intent.setAction("patient_add_medicine_action");
                    startActivityForResult(intent, Constants.PATIENT_ADD_TAKE_MEDICINE_CODE);
                }
                else if (currentTab == VISIT_REMIND_TAB)
                {
                    intent = new Intent(PatientRemindActivity.this, AddVisitRemindActivity.class);
                    intent.setAction("patient_add_visit_remind_action");
                    startActivityForResult(intent, Constants.PATIENT_ADD_VIST_REMIND_CODE);
                }
                break;
            case R.id.add_remind_dialog_tv_medication_remind:
                intent = new Intent(PatientRemindActivity.this, AddTakeMedicineActivity.class);
                intent.setAction("patient_add_medicine_action");
                startActivityForResult(intent, Constants.PATIENT_ADD_TAKE_MEDICINE_CODE);
                addRemindDialog.dismiss();
                break;
            case R.id.add_remind_dialog_tv_visit_remind:
                intent = new Intent(PatientRemindActivity.this, AddVisitRemindActivity.class);
                intent.setAction("patient_add_visit_remind_action");
                startActivityForResult(intent, Constants.PATIENT_ADD_VIST_REMIND_CODE);
                addRemindDialog.dismiss();
                break;
            case R.id.common_head_layout_iv_left:
                // The back icon reports RESULT_OK to whatever started this screen.
                setResult(RESULT_OK);
                finish();
            }
        }
    };

    private void editRemindFinish(Intent data, int requestCode)
    {
        // Add and edit codes of the same kind share one path: switch to the owning tab without
        // animation if needed, then hand the result to that fragment. For example, a medicine
        // result arriving while page 0 shows moves the pager to page 1 and calls
        // takeMedicineFragment.editRemindFinish.
        switch (requestCode)
        {
        case Constants.PATIENT_ADD_VIST_REMIND_CODE:
        case Constants.PATIENT_EDIT_VISIT_REMIND_CODE:
            if (currentTab != VISIT_REMIND_TAB)
            {
                currentTab = VISIT_REMIND_TAB;
                viewPager.setCurrentItem(currentTab, false);
            }
            visitRemindFragment.editRemindFinish(data, requestCode);
            break;
        case Constants.PATIENT_ADD_TAKE_MEDICINE_CODE:
        case Constants.PATIENT_EDIT_TAKE_MEDICINE_CODE:
            if (currentTab != TAKE_MEDICINE_TAB)
            {
                currentTab = TAKE_MEDICINE_TAB;
                viewPager.setCurrentItem(currentTab, false);
            }
            takeMedicineFragment.editRemindFinish(data, requestCode);
            break;

        }
    }

    /**
     * onActivityResult
     * @param requestCode 请求Code
     * @param resultCode 返回Code
     * @param data Intent数据
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored; only RESULT_OK is routed to a fragment.
        if (resultCode == RESULT_OK)
            editRemindFinish(data, requestCode);
    }
}
