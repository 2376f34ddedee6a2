/*
 * An Android screen that lets a patient find a doctor by name, or receive one doctor already
 * filled in from the intent, and then act on the doctor they tap. A search runs a GET request and
 * fills lstData, which the adapter displays. A tap either opens BindingFamilyActivity or posts a
 * binding request. When binding succeeds, the screen either returns the doctor to its caller or
 * creates a consultation and opens the payment screen; before creating the consultation it uploads
 * any photos, and a shared counter waits for every upload to finish. doctorId, doctorName and
 * doctorPortrait are set on tap and read by the later requests, and one progress dialog is shown
 * and dismissed across all of them.
 */
package com.alderen.mobile.android.fzzs.patient;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alderen.mobile.android.base.lib.view.CusLoadingProgress;
import com.alderen.mobile.android.fzzs.patient.adapter.SearchDoctorAdapter;
import com.alderen.mobile.android.fzzs.patient.async.AsyncHttpClientUtil;
import com.alderen.mobile.android.fzzs.patient.async.NormalHttpResponseHandler;
import com.alderen.mobile.android.fzzs.patient.entity.AccountEntity;
import com.alderen.mobile.android.fzzs.patient.entity.AttachEntity;
import com.alderen.mobile.android.fzzs.patient.entity.DoctorEntity;
import com.alderen.mobile.android.fzzs.patient.entity.MessageInfoEntity;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPToastUtils;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPUtil;
import com.alderen.mobile.android.fzzs.patient.util.UploadHelper;
import com.alderen.mobile.android.lib.util.CommonHelper;
import com.alderen.mobile.android.lib.util.JSONUtil;

import io.realm.Realm;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class SearchDoctorActivity extends Activity implements View.OnClickListener {

	private CusLoadingProgress mProgress;
	private SharedPreferences preferences;
	private EditText etSearchNmae;
	private RecyclerView recyclerView;
	/**
	 * The adapter holds this same list. A search success clears and refills it, and
	 * addQRSearchResult appends one entry to it.
	 */
	private List<DoctorEntity> lstData = new ArrayList<DoctorEntity>();
	private SearchDoctorAdapter adapter;
	private String doctorName;
	/**
	 * Set from the intent extra or from the tapped item. submitData parses it as an int, so it
	 * must hold digits when a consultation is created.
	 */
	private String doctorId;
	private Button btnClear;
	private String problemContext;
	private String patientName;
	private RelativeLayout rlSearch;
	private TextView tvNoDate;
	private View btnSearch;

	private FZZSPApplication fzzspApplication;
	private String consultingId;
	/**
	 * Taken from the intent first; init falls back to the session's "user_id", or "0" when that is
	 * absent.
	 */
	private String patientId;
	private int ctType;
	private Realm accountRealm;

	private List<AttachEntity> lstPhotos;

	/**
	 * Monitor object that guards uploadCount, since each photo upload reports through its own
	 * callback.
	 */
	private Object uploadCountLock = "lock";

	/**
	 * Counts finished photo uploads in the current round and goes back to 0 once it reaches the
	 * number of photos.
	 */
	private int uploadCount = 0;

	/**
	 * Stays 0 unless the intent carries extra_intent_action. Together with goBinding and
	 * visitListItemType it picks the path taken on tap and after binding.
	 */
	private int actionFrom;

	private boolean goBinding;
	private String doctorPortrait;
	/**
	 * Defaults to 1. It sets CType in submitData and decides whether a binding success goes on to
	 * create a consultation.
	 */
	private int visitListItemType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_doctor_layout);


		fzzspApplication = (FZZSPApplication) getApplication();
		// Registered under this name so the submitData success handler can remove it with
		// destroyOneActivity using the same string.
		fzzspApplication.addToActivityPool(SearchDoctorActivity.this, "SearchDoctorActivity");
		preferences = getSharedPreferences("session_table", Context.MODE_PRIVATE);

		// Held for the life of the screen and closed in onDestroy.
		accountRealm = FZZSPApplication.getInstance().getAccountsRealm();
		// initView must run first, because init uses recyclerView, rlSearch and the edit text it
		// looks up.
		initView();
		init();
	}

	private void initView() {
		mProgress = new CusLoadingProgress(this);
		tvNoDate = (TextView) findViewById(R.id.search_doctor_layout_tv_no_data);
		etSearchNmae = (EditText) findViewById(R.id.add_doctor_layout_search_name_et);
		btnClear = (Button) findViewById(R.id.add_doctor_layout_btn_clear);
		rlSearch = (RelativeLayout) findViewById(R.id.search_doctor_layout_search_rl);
		btnClear.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(linearLayoutManager);
		btnSearch = findViewById(R.id.add_doctor_layout_search_im);
		btnSearch.setOnClickListener(this);
	}

	private void init() {
		etSearchNmae.addTextChangedListener(textWatcher);
		etSearchNmae.setOnEditorActionListener(onEditorActionListener);
		// The adapter is given lstData itself, so later changes to the list only need
		// notifyDataSetChanged.
		adapter = new SearchDoctorAdapter(this, lstData);
		adapter.setOnItemClickListener(OnItemClickListener);
		recyclerView.setAdapter(adapter);

		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("extra_problem_context")) {
			problemContext = getIntent().getStringExtra("extra_problem_context");
		}
		if (intent != null && intent.hasExtra("extra_photos_list")) {
			lstPhotos = (List<AttachEntity>) getIntent().getSerializableExtra("extra_photos_list");
		}
		// A given doctor id hides the search bar and seeds the list with one doctor parsed from
		// extra_data, so the user just taps that entry.
		if (intent != null && intent.hasExtra("extra_doctor_id")) {
			rlSearch.setVisibility(View.GONE);
			doctorId = intent.getStringExtra("extra_doctor_id");
			addQRSearchResult(JSONUtil.getJSONObject(intent.getStringExtra("extra_data")));
		}
		if (intent != null && intent.hasExtra("extra_intent_action")) {
			actionFrom = intent.getIntExtra("extra_intent_action", 16407);
		}
		goBinding = intent.getBooleanExtra("goBinding", false);
		consultingId = intent.getStringExtra("extra_consulting_id");
		patientId = intent.getStringExtra("extra_patient_id");
		patientName = intent.getStringExtra("extra_patient_name");

		// With no patient from the caller, the logged-in user is used, and the name comes from
		// their AccountEntity in the accounts Realm. A record with that id is expected to exist.
		if ((patientId == null) || ("".equals(patientId))) {
			patientId = preferences.getString("user_id", "0");

			AccountEntity accountEntity = accountRealm.where(AccountEntity.class).equalTo("id", patientId).findFirst();
			patientName = accountEntity.getAccountName();
		}

		visitListItemType = getIntent().getIntExtra("visit_item_type", 1);

	}

	/**
	 * Hides the soft keyboard before finishing, so it does not stay open over the screen
	 * underneath.
	 */
	public void onClickListener(View v) {
		switch (v.getId()) {
		case R.id.common_head_layout_iv_left:
			CommonHelper.clapseSoftInputMethod(SearchDoctorActivity.this);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_doctor_layout_search_im:
			// Uses the same space-stripped text as the keyboard's search action.
			findAccountInfo(getSearchText());
			break;
		case R.id.add_doctor_layout_btn_clear:
			// Emptying the text fires textWatcher, which then hides this clear button.
			etSearchNmae.setText("");
			break;

		default:
			break;
		}
	}

	/**
	 * Starts one upload per photo without waiting between them. submitData runs from
	 * onPhotoUploadedListener only after the last upload reports back.
	 */
	private void uploadPhoto() {
		for (int i = 0; i < lstPhotos.size(); i++) {
			MessageInfoEntity entity = new MessageInfoEntity();
			entity.setAttachList(false);
			entity.setAttachObj(lstPhotos.get(i));
			UploadHelper uploadHelper = new UploadHelper(FZZSPApplication.getInstance(), entity);
			uploadHelper.setFileUploadedCallbackListener(onPhotoUploadedListener);
			uploadHelper.uploadAttach();
		}
	}

	/**
	 * 上传数据
	 */
	public void submitData() {

		if (mProgress != null && !mProgress.isShowing()) {
			mProgress.show();
		}
		JSONObject args = new JSONObject();// 上传参数
		try {
			// CType is 1 for visit type 1 and 2 for any other value. For example, visit type 3
			// gives CType 2.
			if (visitListItemType == 1) {
				ctType = 1;
			} else {
				ctType = 2;
			}
			// Ids are sent as numbers here. If parsing fails, the exception is caught below, args
			// stays partly filled, and the post still goes out.
			args.put("OwnerId", Integer.parseInt(patientId));
			args.put("ServiceType", 0);
			args.put("ProblemDescription", problemContext);
			args.put("DoctorId", Integer.parseInt(doctorId));
			JSONArray attachArray = new JSONArray();
			AttachEntity attach = null;
			if (lstPhotos != null) {
				for (int i = 0; i < lstPhotos.size(); i++) {
					attach = lstPhotos.get(i);
					JSONObject attachItem = new JSONObject();
					attachItem.put("Url", attach.getAttachUrl());
					attachItem.put("Thumbnail", attach.getAttachThumbnailUrl());
					attachItem.put("AttachmentType", attach.getAttachType());
					attachArray.put(attachItem);
				}
			}
			// Attachment is always present; it is an empty array when there are no photos.
			args.put("Attachment", attachArray);
			args.put("CType", ctType);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		StringEntity params = null;
		try {
			// UTF-8 keeps non-ASCII problem text intact. If this fails, params stays null and the
			// post is still made with it.
			params = new StringEntity(args.toString(), "utf-8");
			params.setContentType("application/json");
		} catch (Exception e) {
			e.printStackTrace();
		}

		AsyncHttpClientUtil.post(this, Constants.HEALTHIM_SERVER_DOMAIN + "api/Consulting", params,
				new NormalHttpResponseHandler(this) {

					@Override
					public void onRequestSuccess(int statusCode, Header[] headers, byte[] responseBody, Object args) {
						try {
							if (mProgress != null && mProgress.isShowing()) {
								mProgress.dismiss();
							}
							String res = new String(responseBody);
							JSONObject jsonObject = new JSONObject(res);
							// The new consultation's Id from the response is passed forward to the
							// payment screen.
							consultingId = jsonObject.get("Id").toString();
							Intent intent = new Intent();
							intent.setClass(SearchDoctorActivity.this, PaymentSelectServiceActivity.class);
							intent.putExtra("visit_item_type", visitListItemType);
							intent.putExtra("extra_patient_id", patientId);
							intent.putExtra("extra_doctor_id", doctorId);
							intent.putExtra("extra_doctor_name", doctorName);
							intent.putExtra("extra_doctor_portrait", doctorPortrait);
							intent.putExtra("extra_patient_name", patientName);
							intent.putExtra("extra_problem_context", problemContext);
							intent.putExtra("extra_photos_list", (Serializable) lstPhotos);
							intent.putExtra("extra_consulting_id", consultingId);
							intent.putExtra("goPage", 1);
							((FZZSPApplication) getApplication()).destroyOneActivity("SearchDoctorActivity");
							startActivityForResult(intent, 0x1004);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onRequestFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error, Object args) {
						// On a 408 timeout, the whole submission is rebuilt and posted again while
						// the dialog stays up; any other failure just dismisses the dialog.
						if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT) {
							submitData();
						} else {
							if (mProgress != null && mProgress.isShowing()) {
								mProgress.dismiss();
							}
						}
						Log.i("error", error.getMessage());
					}
				});

	}

	/**
	 * Records the tapped doctor, which the later requests read.
	 */
	public SearchDoctorAdapter.OnItemClickListerner OnItemClickListener = new SearchDoctorAdapter.OnItemClickListerner() {
		@Override
		public void OnClick(View view, int position) {
			DoctorEntity friendEntity = adapter.getItem(position);
			doctorId = friendEntity.getId();
			doctorName = friendEntity.getNickname();
			doctorPortrait = friendEntity.getPortraitUrlForDownLoad();

			// Only when the intent asked for goBinding with action 16409 does a tap open
			// BindingFamilyActivity; otherwise the binding request is sent from here.
			if (goBinding && actionFrom == 16409) {
				if (lstData.size() > 0 && lstData != null) {
					Intent intent = new Intent();
					intent.setClass(SearchDoctorActivity.this, BindingFamilyActivity.class);
					intent.putExtra("TAG", "searchDoctor");
					intent.putExtra("extra_doctor_id", doctorId);
					intent.putExtra("extra_doctor_name", doctorName);
					intent.putExtra("extra_patient_id", patientId);
					intent.putExtra("extra_patient_name", patientName);
					intent.putExtra("extra_doctor_portrait", doctorPortrait);
					startActivity(intent);
				}
			} else {
				doctorId = friendEntity.getId();
				doctorName = friendEntity.getNickname();
				doctorPortrait = friendEntity.getPortraitUrlForDownLoad();
				bindFamilyRequest();
			}

		}
	};

	/**
	 * @Description : 绑定医生
	 */
	public void bindFamilyRequest() {
		try {

			// Unlike submitData, these ids go into the body as strings.
			JSONObject args = new JSONObject();// 上传参数
			args.put("DoctorId", doctorId);
			args.put("PatientId", patientId);

			StringEntity params = null;
			try {
				params = new StringEntity(args.toString(), "utf-8");
				params.setContentType("application/json");
			} catch (Exception e) {
				e.printStackTrace();
			}

			AsyncHttpClientUtil.post(this, Constants.HEALTHIM_SERVER_DOMAIN + "api/Member/BindMemeber", params,
					new NormalHttpResponseHandler(this) {

						@Override
						public void onRequestFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error, Object args) {
							// A 408 timeout resends the same binding; other failures only dismiss
							// the dialog.
							if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT) {
								bindFamilyRequest();
							} else {
								if (mProgress != null && mProgress.isShowing()) {
									mProgress.dismiss();
								}
							}
						}

						@Override
						public void onRequestSuccess(int statusCode, Header[] headers, byte[] responseBody, Object args) {
							if (mProgress != null && mProgress.isShowing()) {
								mProgress.dismiss();
							}
							// Visit type 1 with action 16407 goes on to create a consultation,
							// uploading photos first if there are any. Every other case returns
							// the doctor and patient name to the caller as RESULT_OK and closes.
							if (visitListItemType == 1 && actionFrom == 16407) {
								if (lstPhotos != null && lstPhotos.size() > 0) {
									uploadPhoto();
								} else {
									submitData();
								}

							} else {
								Intent intent = new Intent();
								intent.putExtra("extra_doctor_name", doctorName);
								intent.putExtra("extra_doctor_id", doctorId);
								intent.putExtra("extra_patient_name", patientName);
								setResult(RESULT_OK, intent);
								finish();
							}
						}
					});

			// Shown after the request is issued; each callback dismisses it.
			if (mProgress != null && !mProgress.isShowing()) {
				mProgress.show();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// The clear button shows only while the stripped text is non-empty, so input of only
			// spaces ("   " becomes "") keeps it hidden.
			btnClear.setVisibility(getSearchText().length() > 0 ? View.VISIBLE : View.GONE);
		}
	};

	public String getSearchText() {
		String result = "";
		try {
			// Trims the text and then removes every inner space, so " Li  Ming " becomes "LiMing".
			result = etSearchNmae.getText().toString().trim().replace(" ", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Returns false, so the editor's default action handling still runs after the search
			// starts.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				String searchKey = getSearchText();
				CommonHelper.clapseSoftInputMethod(SearchDoctorActivity.this);
				findAccountInfo(searchKey);
			}
			return false;
		}
	};

	/**
	 * @Note :根据关键字查找用户信息
	 */
	private void findAccountInfo(String key) {
		try {
			// Empty text, including text of only spaces, shows a toast and sends no request.
			if ("".equals(key)) {
				FZZSPToastUtils.showToast(SearchDoctorActivity.this, "请输入医生姓名", Toast.LENGTH_SHORT);
				return;
			}

			if (FZZSPUtil.isConnected()) {
				// The key is URL-encoded as the field query parameter, so non-ASCII names survive
				// the query string.
				String requestUrl = String.format("%s?field=%s", Constants.HEALTHIM_SERVER_DOMAIN + "api/Account/DoctorByName", URLEncoder.encode(key, "UTF-8"));
				AsyncHttpClientUtil.get(this, requestUrl, new NormalHttpResponseHandler(this) {

					@Override
					public void onRequestFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error, Object args) {

						if (mProgress != null && mProgress.isShowing()) {
							mProgress.dismiss();
						}

					}

					@Override
					public void onRequestSuccess(int statusCode, Header[] headers, byte[] responseBody, Object args) {

						// Each success replaces the earlier results. Zero results show the no-data
						// text and hide the list.
						lstData.clear();
						JSONArray response = JSONUtil.getJSONArray(new String(responseBody));
						for (int i = 0; i < response.length(); i++) {
							DoctorEntity friendEntity = DoctorEntity.jsonToSearchResultEntity(JSONUtil.getJSONObjectByIndex(response, i));
							lstData.add(friendEntity);
						}

						if (lstData.size() == 0) {
							tvNoDate.setVisibility(View.VISIBLE);
							recyclerView.setVisibility(View.GONE);
						} else {
							tvNoDate.setVisibility(View.GONE);
							recyclerView.setVisibility(View.VISIBLE);
							adapter.updateDate(lstData);
							adapter.notifyDataSetChanged();
						}
						if (mProgress != null && mProgress.isShowing()) {
							mProgress.dismiss();
						}
					}
				});

				if (mProgress != null && !mProgress.isShowing()) {
					mProgress.show();
				}
			} else {
				Toast.makeText(this, R.string.network_unvaliable, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @Description : 将扫描的二维码查询结果返回
	 */
	private void addQRSearchResult(JSONObject result) {

		try {

			// Parsed with getDoctorInfoEntity, not the search-result parser. A parse error is
			// caught, so the list stays empty.
			DoctorEntity friendEntity = DoctorEntity.getDoctorInfoEntity(result);

			lstData.add(friendEntity);
			adapter.updateDate(lstData);
			adapter.notifyDataSetChanged();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private UploadHelper.FileUploadedCallbackListener onPhotoUploadedListener = new UploadHelper.FileUploadedCallbackListener() {

		@Override
		public void onUploaded(Object args) {

			// Counts under the lock so exactly one callback sees the total. For 3 photos, the
			// third callback resets the count to 0 and calls submitData.
			synchronized (uploadCountLock) {
				uploadCount++;
				if (uploadCount == lstPhotos.size()) {
					uploadCount = 0;
					submitData();
				}
			}

		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Closes the Realm fetched in onCreate.
		if (accountRealm != null) {
			accountRealm.close();
		}
	}

}
