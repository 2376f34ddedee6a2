/*
 * Screen that lists family members as people to start a consultation for. The list is requested
 * again on every onResume while online and after any activity result; AsynHelper parses the
 * response bytes on a background thread. The destroyed flag makes late network or parse callbacks
 * return early once onDestroy has run. Tapping a member opens PostConversationNewActivity with
 * that member's type, id and nickname, and both the empty view's button and the header's right
 * button open AddFamilyMembersActivity.
 */
package com.alderen.mobile.android.fzzs.patient;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.alderen.mobile.android.base.lib.view.CusListLoadingResultView;
import com.alderen.mobile.android.fzzs.patient.adapter.FamilyMemberListAdapter;
import com.alderen.mobile.android.fzzs.patient.async.AsyncHttpClientUtil;
import com.alderen.mobile.android.fzzs.patient.async.NormalHttpResponseHandler;
import com.alderen.mobile.android.fzzs.patient.async.SingleRequestQueue;
import com.alderen.mobile.android.fzzs.patient.entity.MemberConsultingEntity;
import com.alderen.mobile.android.fzzs.patient.listener.NoDoubleClickListener;
import com.alderen.mobile.android.fzzs.patient.util.AsynHelper;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPUtil;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpStatus;

public class FamilyMemberListActivity extends BaseActivity {
	/**
	 * A per-instance 32-character hex string, a UUID with its four hyphens removed, passed to
	 * cancelAll in onDestroy.
	 */
	private final String REQUEST_TAG = UUID.randomUUID().toString().replace("-", "");
	/**
	 * Set in onDestroy and checked in the callbacks, because the request and the parse can finish
	 * after the Activity is gone.
	 */
	private boolean destroyed = false;
	private LinearLayoutManager layoutManager;
	private FamilyMemberListAdapter adapter;
	private RecyclerView recyclerView;
	private CusListLoadingResultView loadingResultView;
	/**
	 * Set as the empty view's button listener in initView, so an empty list offers a way to add a
	 * member.
	 */
	private NoDoubleClickListener onAddMemberListener = new NoDoubleClickListener() {
		@Override
		public void onNoDoubleClick(View v) {
			try {
				Intent intent = new Intent(FamilyMemberListActivity.this, AddFamilyMembersActivity.class);
				startActivityForResult(intent, Constants.ADD_FAMILY_CODE); // 添加家庭成员
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	private FamilyMemberListAdapter.OnItemClickListener onItemClickListener = new FamilyMemberListAdapter
			.OnItemClickListener() {
		@Override
		public void onClick(View view, int position) {
			MemberConsultingEntity entity = adapter.getItem(position);
			Intent intent = new Intent(FamilyMemberListActivity.this, PostConversationNewActivity.class);
			// getCType() must return a numeric string, for example "2" becomes 2; anything else
			// throws NumberFormatException, which is not caught here.
			intent.putExtra("visit_item_type", Integer.parseInt(entity.getCType()));
			intent.putExtra("extra_patient_id", entity.getId());
			intent.putExtra("extra_patient_name",entity.getNickname());

			intent.putExtra("goBinding", false);
			// When this screen returns, onActivityResult reloads the list whatever the request and
			// result codes are.
			startActivityForResult(intent, 0x5001);
		}
	};
	private FamilyMemberListAdapter.OnItemLongClickListener onItemLongClickListener = new FamilyMemberListAdapter
			.OnItemLongClickListener() {
		@Override
		public void onLongClickListener(View view, int position) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.family_member_list_layout);
		initView();
	}

	/**
	 * 初始化View
	 *
	 */
	private void initView() {
		loadingResultView = (CusListLoadingResultView) findViewById(R.id.common_conversation_list_layout_cus_loading_result_panel);
		loadingResultView.setEmptyButtonClickListener(onAddMemberListener);
		recyclerView = (RecyclerView) findViewById(R.id.family_member_list_layout_list);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(true);
		adapter = new FamilyMemberListAdapter(this);
		adapter.setOnItemClickListener(onItemClickListener);
		adapter.setOnItemLongClickListener(onItemLongClickListener);
		recyclerView.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume runs after onCreate and after every return to the screen, so the list is
		// refreshed each time it becomes visible.
		if (FZZSPUtil.isConnected()) {
			loadData();
		} else {
			loadingResultView.setVisibility(View.INVISIBLE);
			Toast.makeText(FamilyMemberListActivity.this, R.string.not_available_network_hint, Toast.LENGTH_SHORT).show();
		}
	}

	// 每次进入界面都重新获得家庭联系人列表
	private void loadData() {
		// A previous empty state is cleared before the new request so it does not show while fresh
		// data is pending.
		if (loadingResultView != null && loadingResultView.isShowEmptyView()) {
			loadingResultView.hideEmptyView();
		}
		String requestURL = Constants.HEALTHIM_SERVER_DOMAIN + "Api/Consulting/FamilyMemberList";
		AsyncHttpClientUtil.get(this, requestURL, new NormalHttpResponseHandler(this) {
			@Override
			public void onRequestSuccess(int statusCode, Header[] headers, byte[] bytes, Object o) {
				// Unlike FamilyManageActivity, no status code is checked here: every successful
				// response body goes to the parser.
				AsynHelper asynHelper = new AsynHelper(AsynHelper.AsynHelperTag.ANALYSIS_CONSULTING_MEMBER_LIST_TAG);
				asynHelper.setOnTaskFinishedListener(new AsynHelper.TaskFinishedListener() {
					@Override
					public void back(Object object) {
						// After onDestroy the parsed result is dropped so no destroyed views are
						// touched.
						if (destroyed) {
							return;
						}
						if (loadingResultView != null && loadingResultView.isLoading()) {
							loadingResultView.stopLoading();
						}
						List<MemberConsultingEntity> lstUsers = (List<MemberConsultingEntity>) object;
						if (lstUsers.size() > 0) {
							// With members present, both the network-issue and empty overlays are
							// hidden before the adapter receives the list.
							if (loadingResultView.isShowNetworkIssueView()) {
								loadingResultView.hideNetworkIssue();
							}
							if (loadingResultView.isShowEmptyView()) {
								loadingResultView.hideEmptyView();
							}
							adapter.update(lstUsers);
						} else {
							loadingResultView.showEmptyView();
						}
					}
				});
				if (Build.VERSION.SDK_INT >= 11) {
					asynHelper.executeOnExecutor(Executors.newCachedThreadPool(), new Object[]{bytes});
				} else {
					asynHelper.execute(new Object[]{bytes});
				}
			}

			@Override
			public void onRequestFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable, Object
					o) {
				// This check comes before the retry, so a 408 arriving after the screen closes
				// does not send a new request.
				if (destroyed) {
					return;
				}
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
				Intent intent = new Intent(FamilyMemberListActivity.this, AddFamilyMembersActivity.class);
				startActivityForResult(intent,Constants.ADD_FAMILY_CODE);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onDestroy() {
		// The flag is set first so callbacks arriving during teardown return early; queued
		// requests are then cancelled and the loading state stopped before super.onDestroy().
		destroyed = true;
		SingleRequestQueue.getInstance().cancelAll(REQUEST_TAG);
		if (loadingResultView != null && loadingResultView.isLoading()) {
			loadingResultView.stopLoading();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads for every request and result code, including a cancelled add.
		loadData();
	}
}
