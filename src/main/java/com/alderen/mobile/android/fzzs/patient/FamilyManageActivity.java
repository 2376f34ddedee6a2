/*
 * Screen that lists family members for management. When a network is available it shows the
 * loading panel and fetches the list; AsynHelper parses the response bytes on a background thread
 * and its callback fills the adapter or shows the empty view. Tapping a row opens
 * AddFamilyMembersActivity with that member, and the header's right button opens it with no
 * extras. Both launches use ADD_FAMILY_CODE, and a RESULT_OK reply triggers a reload.
 */
package com.alderen.mobile.android.fzzs.patient;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.alderen.mobile.android.base.lib.view.CusListLoadingResultView;
import com.alderen.mobile.android.fzzs.patient.adapter.FamilyManageAdapter;
import com.alderen.mobile.android.fzzs.patient.async.AsyncHttpClientUtil;
import com.alderen.mobile.android.fzzs.patient.async.NormalHttpResponseHandler;
import com.alderen.mobile.android.fzzs.patient.entity.MemberEntity;
import com.alderen.mobile.android.fzzs.patient.util.AsynHelper;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPUtil;

import java.util.List;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpStatus;

public class FamilyManageActivity extends Activity {
	private View vTopSplit;
	private CusListLoadingResultView loadingResultView;
	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private FamilyManageAdapter adapter;
	private int requestCode = 0;
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.family_member_manage_list_layout);
		initView();
	}

	private void initView() {
		loadingResultView = (CusListLoadingResultView)findViewById(R.id.family_member_list_layout_cus_loading_result_panel);
		recyclerView = (RecyclerView)findViewById(R.id.family_member_list_layout_list);
		vTopSplit = findViewById(R.id.family_member_manbage_list_layout_top_split);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(true);
		adapter = new FamilyManageAdapter(FamilyManageActivity.this, true);
		adapter.setOnItemClickListener(onItemClickListener);
		recyclerView.setAdapter(adapter);
		if (FZZSPUtil.isConnected()) {
			// Loading starts only if it is not already running, so startLoading is not called
			// twice.
			if (loadingResultView != null && !loadingResultView.isLoading()){
				loadingResultView.startLoading();
			}
			loadData();
		} else {
			// Offline, no request is sent; the divider and panel are hidden, and the list stays
			// empty until a RESULT_OK return triggers loadData.
			vTopSplit.setVisibility(View.GONE);
			loadingResultView.setVisibility(View.INVISIBLE);
			Toast.makeText(FamilyManageActivity.this, R.string.not_available_network_hint, Toast.LENGTH_SHORT).show();
		}
	}

	private FamilyManageAdapter.OnItemClickListener onItemClickListener = new FamilyManageAdapter.OnItemClickListener() {
		@Override
		public void onClick(View view, int position){
			try {
				// 修改家庭成员
				MemberEntity entity = (MemberEntity)adapter.getItem(position);
				Intent intent = new Intent(FamilyManageActivity.this, AddFamilyMembersActivity.class);
				// The modify flag and the member entity set this launch apart from the header
				// button's launch, which sends no extras.
				intent.putExtra("modify",true);
				intent.putExtra("extra_data",entity);
				startActivityForResult(intent, Constants.ADD_FAMILY_CODE);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	private void loadData() {
		String requestURL = Constants.HEALTHIM_SERVER_DOMAIN + "api/Account/GetFamilyMemberList";
		AsyncHttpClientUtil.get(FamilyManageActivity.this, requestURL, new NormalHttpResponseHandler(FamilyManageActivity.this) {
			@Override
			public void onRequestSuccess(int statusCode, Header[] headers, byte[] arg2, Object object) {
				// Only 200 and 201 are parsed; any other status reaching this callback leaves the
				// views unchanged.
				if (statusCode == 200 || statusCode == 201) {
					String jsonString = new String(arg2);
					// The tag selects which parse AsynHelper runs on the raw bytes; back() then
					// receives the resulting List<MemberEntity> on the callback side.
					AsynHelper asynHelper = new AsynHelper(AsynHelper.AsynHelperTag.REQUEST_FAMILY_MYMEMBER_LIST_TAG);
					asynHelper.setOnTaskFinishedListener(new AsynHelper.TaskFinishedListener() {
						@Override
						public void back(Object object) {
							List<MemberEntity> lstUsers = (List<MemberEntity>)object;
							if (lstUsers.size() > 0) {
								loadingResultView.hideEmptyView();
								vTopSplit.setVisibility(View.VISIBLE);
								adapter.update(lstUsers);
							} else {
								loadingResultView.showEmptyView();
								vTopSplit.setVisibility(View.GONE);
							}
							// The loading state stops in both the empty and the non-empty
							// branches.
							if (loadingResultView != null && loadingResultView.isLoading()) {
								loadingResultView.stopLoading();
							}
						}
					});
					// executeOnExecutor exists only from API level 11, so older devices use
					// execute.
					if (Build.VERSION.SDK_INT >= 11) {
						asynHelper.executeOnExecutor(Executors.newCachedThreadPool(), new Object[]{arg2});
					} else {
						asynHelper.execute(new Object[]{arg2});
					}
				}
			}

			@Override
			public void onRequestFailure(int statusCode, Header[] arg1, byte[] arg2, Throwable arg3, Object object) {
				// A 408 timeout sends the same request again and leaves the loading state on; any
				// other failure stops the loading state.
				if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT) {
					loadData();
				} else if (loadingResultView != null && loadingResultView.isLoading()) {
					loadingResultView.stopLoading();
				}
			}
		});
	}

	public void onClickListener(View v) {
		switch (v.getId()) {
			case R.id.common_head_layout_iv_left:
				this.finish();
				break;
			case R.id.common_head_layout_tv_right:
				Intent intent = new Intent(FamilyManageActivity.this, AddFamilyMembersActivity.class);
				startActivityForResult(intent,Constants.ADD_FAMILY_CODE);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK for ADD_FAMILY_CODE reloads, so a cancelled add or edit leaves the list
		// as it was.
		switch (resultCode) {
			case RESULT_OK:
				if (requestCode == Constants.ADD_FAMILY_CODE) {
					loadData();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen and Menu is consumed with no action; both return true, and
		// every other key goes to the superclass.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				FamilyManageActivity.this.finish();
				break;
			case KeyEvent.KEYCODE_MENU:
				break;
			default:
				return super.onKeyDown(keyCode, event);
		}
		return true;
	}
}
