/*
 * Shows a patient's consultation history as three swipeable tabs (waiting, consulting and
 * finished), each backed by a CommonConversationHistoryListFragment. The patient id, doctor id and
 * consulting type come from the launching intent and are copied into every fragment's arguments.
 * Positions 0, 1 and 2 tie together the title list, the fragment list, the fragment lookup tag and
 * both refresh switches, so reordering one means reordering all. The fragment on the visible page
 * reloads its data whenever the activity resumes and whenever a tab is selected.
 */
package com.alderen.mobile.android.fzzs.patient;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.alderen.mobile.android.fzzs.patient.fragment.CommonConversationHistoryListFragment;
import com.alderen.mobile.android.lib.adapter.PagerTabAdapter;

import java.util.ArrayList;
import java.util.List;

public class VisitConversationHistoryListActivity extends FragmentActivity {
	private SmartTabLayout tabs;
	private ViewPager viewPager;
	private List<Fragment> lstFragments = new ArrayList<Fragment>();
	private List<String> lstTitle = new ArrayList<String>();
	/**
	 * Held as fields so onResume and onPageSelected can call refreshData on a specific page.
	 */
	private CommonConversationHistoryListFragment waitingReplyListFragment;
	private CommonConversationHistoryListFragment consultingListFragment;
	private CommonConversationHistoryListFragment consultingFinishedListFragment;

	private int consultingTypeId;
	private String userId;
	private String doctorId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.doctor_conversation_history_list_layout);

		Intent intent = this.getIntent();
		// Extras are read only when a patient id is present; otherwise the type stays 0 and both
		// ids stay null. With a patient id but no visit_item_type, the type defaults to 1.
		if (intent != null
				&& intent.hasExtra("extra_patient_id")) {
			this.consultingTypeId = intent.getIntExtra("visit_item_type", 1);
			this.userId = intent.getStringExtra("extra_patient_id");
			this.doctorId = intent.getStringExtra("extra_doctor_id");
		}
		this.initVies();
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Only the page currently shown is refreshed; exceptions from the fragments are
			// printed and resume carries on.
			switch (this.viewPager.getCurrentItem()) {
			case 0:
				waitingReplyListFragment.refreshData();
				break;
			case 1:
				consultingListFragment.refreshData();
				break;
			case 2:
				consultingFinishedListFragment.refreshData();
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void initVies() {
		try {
			// Titles are added in page order so that title i labels fragment i in the adapter.
			this.lstTitle.add(this.getString(R.string.conversation_history_status_waiting));
			this.lstTitle.add(this.getString(R.string.conversation_history_status_consulting));
			this.lstTitle.add(this.getString(R.string.conversation_history_status_finished));
			String.format("%s/GetList", Constants.HEALTHIM_SERVER_DOMAIN + "api/Consulting");
			String.format("orderby=DoctorLatestReply desc,CreateTime desc");

			// the fragments read the patient, doctor and type from their arguments
			Bundle args = new Bundle();
			args.putString("extra_patient_id", this.userId);
			args.putString("extra_doctor_id", this.doctorId);
			args.putInt("extra_consulting_id", this.consultingTypeId);

			//waitingReplyListFragment
			this.waitingReplyListFragment = this.findOrCreateFragment(0, args);
			// setUserId is applied even to a restored fragment, which keeps its earlier arguments
			// rather than the new bundle.
			this.waitingReplyListFragment.setUserId(this.userId);

			//consultingListFragment
			this.consultingListFragment = this.findOrCreateFragment(1, args);
			this.consultingListFragment.setUserId(this.userId);

			//consultingFinishedListFragment
			this.consultingFinishedListFragment = this.findOrCreateFragment(2, args);
			this.consultingFinishedListFragment.setUserId(this.userId);

			//add fragment to list
			this.lstFragments.add(this.waitingReplyListFragment);
			this.lstFragments.add(this.consultingListFragment);
			this.lstFragments.add(this.consultingFinishedListFragment);

			this.tabs = (SmartTabLayout) this.findViewById(R.id.doctor_conversation_history_list_layout_viewpagertab);
			this.viewPager = (ViewPager) this.findViewById(R.id.doctor_conversation_history_list_layout_pager);
			this.viewPager.setAdapter(new PagerTabAdapter(this.getSupportFragmentManager(), this.lstFragments, this.lstTitle));
			this.tabs.setViewPager(this.viewPager);
			this.tabs.setOnPageChangeListener(this.onPageChangeListener);
			// The pager already sits at item 0, so this call does not fire onPageSelected; page
			// 0's first refresh comes from onResume.
			this.viewPager.setCurrentItem(0, true);
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("com.alderen.fzzs", "VisitConversationHistoryListActivity:initViews"+ ex.toString());
		}
	}

	/**
	 * Looks up the fragment under android:switcher:<pager id>:<position>, the tag
	 * FragmentPagerAdapter gives its pages, so after recreation the restored instance is reused
	 * instead of a second copy. A new fragment gets its own copy of args, so a later change to one
	 * bundle does not reach another.
	 */
	private CommonConversationHistoryListFragment findOrCreateFragment(int position, Bundle args) {
		Fragment fragment = this.getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.doctor_conversation_history_list_layout_pager + ":" + position);
		if (fragment instanceof CommonConversationHistoryListFragment) {
			return (CommonConversationHistoryListFragment) fragment;
		}
		CommonConversationHistoryListFragment created = new CommonConversationHistoryListFragment();
		created.setArguments(new Bundle(args));
		return created;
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
			// Each case moves focus to the selected tab's title view, clears it from a
			// neighbouring tab and reloads that page's fragment.
			switch (position) {
			case 0:
				tabs.getTabAt(position)
						.findViewById(R.id.common_list_tab_layout_tv_title)
						.requestFocus();
				tabs.getTabAt(1).clearFocus();
				waitingReplyListFragment.refreshData();
				break;
			case 1:
				tabs.getTabAt(position)
						.findViewById(R.id.common_list_tab_layout_tv_title)
						.requestFocus();
				tabs.getTabAt(0).clearFocus();
				consultingListFragment.refreshData();
				break;
			case 2:
				tabs.getTabAt(position)
						.findViewById(R.id.common_list_tab_layout_tv_title)
						.requestFocus();
				tabs.getTabAt(1).clearFocus();
				consultingFinishedListFragment.refreshData();
				break;
			}
		}
	};
	
	/**
	 * Only the header's back button is handled; other views fall through to default and do
	 * nothing.
	 */
	public void onClickListener(View view) {
		switch (view.getId()) {
		case R.id.common_head_layout_iv_left:
			finish();
			break;
		default:
			break;
		}
	}

}
