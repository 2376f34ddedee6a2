/*
 * Shows a patient's consultation topics, loaded from the server ten at a time, and lets the
 * patient write a new question with up to three photos. onCreate takes the patient from the intent
 * or from the stored account, builds a main-thread handler, lets initView wire the views, and then
 * asks for page 1. Each later page comes from onLoad when the list is pulled from its end. On
 * commit, a known doctorId sends the photos to UploadHelper first, and the last finished upload
 * calls submitData, which posts the question and opens the payment screen; with no doctorId, the
 * text and photos go to the doctor selection screen instead. Camera, album and preview results
 * reach mHandleMessage through the handler, change lstPhotos, and redraw the thumbnail row through
 * mesurePhoto.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.alderen.mobile.android.base.lib.listener.PhotoPreDrawListener;
import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.base.lib.view.CusListLoadingResultView;
import com.alderen.mobile.android.fzzs.patient.adapter.DoctorConversationTopicAdapter;
import com.alderen.mobile.android.fzzs.patient.async.AsyncHttpClientUtil;
import com.alderen.mobile.android.fzzs.patient.async.NormalHttpResponseHandler;
import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;
import com.alderen.mobile.android.fzzs.patient.common.Constants;
import com.alderen.mobile.android.fzzs.patient.entity.AccountEntity;
import com.alderen.mobile.android.fzzs.patient.entity.AttachEntity;
import com.alderen.mobile.android.fzzs.patient.entity.ConversationTopicEntity;
import com.alderen.mobile.android.fzzs.patient.entity.MessageInfoEntity;
import com.alderen.mobile.android.fzzs.patient.util.AsynHelper;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPToastUtils;
import com.alderen.mobile.android.fzzs.patient.util.UploadHelper;
import com.alderen.mobile.android.lib.album.AlbumActivity;
import com.alderen.mobile.android.lib.util.CommonHelper;
import com.alderen.mobile.android.lib.util.ConvertUtil;
import com.alderen.mobile.android.lib.util.MessageBitmapCache;
import com.alderen.mobile.android.lib.util.ViewUtil;
import com.alderen.mobile.android.lib.view.CusHeadView;
import com.alderen.mobile.android.lib.view.CusPhotoFromDialog;
import com.alderen.mobile.android.lib.view.CusSwipeRefreshLayout;

import io.realm.Realm;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the swipe layout's load listener so that pulling from the end of the list calls
 * onLoad for the next page.
 */
public class PostConversationNewActivity extends Activity implements CusSwipeRefreshLayout.OnLoadListener {
    /**
     * Random hex string made once per instance and passed as the tag of every list GET made
     * through volleyUtils.
     */
    private final String REQUEST_TAG = UUID.randomUUID().toString().replace("-", "");

    /**
     * Preferences file "session_table"; onCreate reads "user_id" from it when the intent names no
     * patient.
     */
    private SharedPreferences preferences;
    private Realm accountRealm;
    private String photoId;
    /**
     * uploadCount counts finished photo uploads for one commit and is only changed inside a block
     * synchronized on uploadCountLock.
     */
    private Object uploadCountLock = "lock";
    private int uploadCount = 0;

    private TextView tvCancle, tvCommit,tvNoDateHint,tvCousultTilte;
    private CusHeadView cusHeadView;
    private View vHeadLine,vLine;
    private RelativeLayout rlPanel;
    private EditText etComment;
    private LinearLayout llFirstPhotoRow, llPanelImage;
    private TextView tvUpPhoto,tvPostConVerSation;
    private CusListLoadingResultView loadingResultView;
    /**
     * nextPage is set to page + 1 after each successful load, so a failed load leaves it unchanged
     * and the next pull asks for the same page. pageSize gives the skip value (page - 1) * 10, so
     * page 3 skips 20 rows.
     */
    private int nextPage = 1, pageSize = 10;
    private DoctorConversationTopicAdapter adapter;
    /**
     * Set when a commit is accepted and cleared by onActivityResult and by both submit callbacks.
     * While it is true, taps on commit do nothing.
     */
    private boolean singleTaskFlag;
    /**
     * Path chosen for the camera output before the camera starts. The TAKE_PHOTO_CODE case reads
     * it and sets it back to null, and it is kept in the saved state across recreation.
     */
    private String takePhotoImagePath;
    private VolleyUtils volleyUtils;
    private Handler handler;
    private AccountEntity accountEntity;
    private String patientId,doctorId,patientName;
    private String consultingId;
    /**
     * Chooses which loader a load drives: the full-panel loadingResultView when true, the swipe
     * spinner when false. Only initView sets it to true and only onLoad sets it to false, so after
     * the first pull every reload, including the one in onRestart, uses the swipe branch.
     */
    private boolean isFirstLoad = false;
    private CusSwipeRefreshLayout mSwipeRefresh;
    private RecyclerView mRecyclerView;
    /**
     * Photos of the draft question. The index of each photo is its thumbnail slot index and the
     * tag the delete and preview listeners read. The picker, the camera path and the submit code
     * together keep it to three.
     */
    private List<AttachEntity> lstPhotos = new ArrayList<>();
    /**
     * Taken from extra "visit_item_type" with a default of 1. It picks the head title and fills
     * the CType filter of the list query.
     */
    private int visitListItemType;
    private boolean goBinding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_convesation_for_check_new_layout);
        // Accounts Realm held by the application, used only for the account lookup below.
        accountRealm = FZZSPApplication.getInstance().getAccountsRealm();
        preferences = getSharedPreferences("session_table", MODE_PRIVATE);
        Intent intent = getIntent();
        goBinding = intent.getBooleanExtra("goBinding",true);
        visitListItemType = getIntent().getIntExtra("visit_item_type", 1);
        // doctorId is set only when the caller names a doctor. If it stays null, commit sends the
        // draft to SelectDoctorActivity and does not post it.
        if (intent != null && intent.hasExtra("extra_doctor_id")) {
            doctorId = intent.getStringExtra("extra_doctor_id");
        }
        if(intent != null && intent.hasExtra("extra_patient_id")) {
            patientId = intent.getStringExtra("extra_patient_id");
            patientName = intent.getStringExtra("extra_patient_name");
        }else {
           // Falls back to the logged-in account, whose id is stored under "user_id". This needs a
           // matching account row, because getId is called on the result directly.
           accountEntity = accountRealm.where(AccountEntity.class)
                    .equalTo("id", preferences.getString("user_id", ""))
                    .findFirst();
            patientId = accountEntity.getId();
            patientName = accountEntity.getAccountName();
        }

        // Built in onCreate, so the handler binds to the main looper and mHandleMessage runs on
        // the UI thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                mHandleMessage(msg);
            }
        };
        if (isFirstLoad) {
            if (loadingResultView != null && !loadingResultView.isLoading()) {
                loadingResultView.startLoading();
            }
        } else {
            if (mSwipeRefresh != null && !mSwipeRefresh.isRefreshing()) {
                mSwipeRefresh.setRefreshing(true);
            }
        }
        // initView has to run before the restore below, because mesurePhoto uses the photo row
        // views it finds.
        initView();
        if (savedInstanceState != null) {
            String savedPath = savedInstanceState.getString("ImageFilePath");
            // onSaveInstanceState stores takePhotoImagePath + "", which turns a null path into the
            // text "null", so that text is treated as no path.
            if (savedPath != null && !"null".equals(savedPath)) {
                takePhotoImagePath = savedPath;
            }
            // Restores the draft photos and redraws the row, so slots and tags match the restored
            // list.
            List<AttachEntity> savedPhotos = (List<AttachEntity>) savedInstanceState.getSerializable("Images");
            if (savedPhotos != null) {
                lstPhotos = savedPhotos;
                mesurePhoto();
            }
        }
        // First load: isFirstLoad is now true, so page 1 uses the full-panel loader.
        getData(1);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onRestart() {
        // Reloads page 1 whenever the activity comes back into view, so topics changed on screens
        // opened from here show up. A page 1 load clears the adapter before it adds rows.
        getData(1);
        super.onRestart();
    }
    /**
     * Finds every view, sets the title from visitListItemType and attaches the list adapter and
     * listeners. If any step throws, it is caught and printed, and the fields after that step stay
     * null.
     */
    public void initView(){
        try{
            TextView tvCusHeadTitle = (TextView)findViewById(R.id.common_head_layout_tv_title);
            tvCusHeadTitle.setText(visitListItemType == 1 ?
                    getResources().getString(R.string.post_consult_text) :
                    getResources().getString(R.string.post_check_head_view_left_text));
            loadingResultView = (CusListLoadingResultView) findViewById(R.id.common_conversation_list_layout_cus_loading_result_panel);
            tvNoDateHint = (TextView) loadingResultView.findViewById(R.id.common_list_loading_result_hint_layout_tv_empty);
            mSwipeRefresh = (CusSwipeRefreshLayout)findViewById(R.id.post_conversation_for_visit_new_layout_swipeRefresh);
            mSwipeRefresh.setOnLoadListener(this);
            mSwipeRefresh.setColor(R.color.holo_blue_bright, R.color.holo_green_light,R.color.holo_orange_light,R.color.holo_red_light);
            // PULL_FROM_END makes a pull at the bottom of the list call onLoad, so later pages
            // append below the loaded ones.
            mSwipeRefresh.setMode(CusSwipeRefreshLayout.Mode.PULL_FROM_END);
            vHeadLine = findViewById(R.id.post_conversation_for_visit_layout_line_header);
            vLine = findViewById(R.id.post_conversation_for_visit_layout_person_line);
            cusHeadView = (CusHeadView)findViewById(R.id.post_conversation_for_visit_layout_ch_header);
            tvCancle = (TextView)findViewById(R.id.post_conversation_for_visit_layout_tv_cancle);
            tvCommit = (TextView)findViewById(R.id.post_conversation_for_visit_new_layout_tv_commit);
            etComment = (EditText)findViewById(R.id.post_conversation_for_visit_layout_et_comment);
            tvUpPhoto = (TextView)findViewById(R.id.post_conversation_for_visit_layout_tv_upload_photo);
            tvPostConVerSation = (TextView)findViewById(R.id.post_conversation_for_visit_new_layout_tv_post_conversation);
            rlPanel = (RelativeLayout)findViewById(R.id.post_conversation_for_visit_layout_panel_content);
            tvCousultTilte = (TextView)findViewById(R.id.doctor_conversation_topic_list_item_layout_tv_new_consult);
            mRecyclerView = (RecyclerView) findViewById(R.id.post_conversation_for_visit_new_layout_list);
            llPanelImage =(LinearLayout)findViewById(R.id.post_conversation_for_visit_layout_panel_image) ;
            llFirstPhotoRow =(LinearLayout)findViewById(R.id.my_publish_photos_layout_ll_first_row) ;
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            mRecyclerView.setLayoutManager(linearLayoutManager);
            adapter = new DoctorConversationTopicAdapter(this);
            adapter.setOnItemClickListener(onConversationTopicItemClickListener);
            mRecyclerView.setAdapter(adapter);
            // The watcher only changes the colour of the commit text. The commit check itself
            // happens in onClickListener.
            etComment.addTextChangedListener(new editChangedListener());
            // Makes the first getData call show the full-panel loader and not the swipe spinner.
            isFirstLoad = true;
            tvUpPhoto.setEnabled(true);
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }
    /**
     * Requests one page of topics for patientId. The reply string is parsed by an AsynHelper, and
     * its callback fills the adapter and updates the loaders.
     */
    private void getData(final int page) {
        if (isFirstLoad && loadingResultView != null && !loadingResultView.isLoading()) {
            loadingResultView.startLoading();
        }
        if (volleyUtils == null) {
            volleyUtils = new VolleyUtils<String>();
        }
        try {
            // Builds an OData-style query filtered by CType, sorted by unread count and then
            // update time. For page 2 this gives $top=10&$skip=10. The whole URL then goes through
            // ConvertUtil.urlEncoder.
            String url = String.format("%s?userId=%s&$filter=(CType eq '%s') &$top=%s&$skip=%s&$orderby=PatientUnReadCount desc,UpdateTime desc", Constants.HEALTHIM_SERVER_DOMAIN + "Api/Consulting/GetList", patientId, visitListItemType, pageSize, (page - 1) * pageSize);
            url = ConvertUtil.urlEncoder(url);
            volleyUtils.get(String.class, url, REQUEST_TAG, new VolleyUtils.OnFinishedListener<String>() {
                @Override
                public void onSuccess(final String response) {
                    // The raw reply goes to AsynHelper with the visit conversation tag, and the
                    // helper's callback receives a List of ConversationTopicEntity.
                    AsynHelper helper = new AsynHelper(AsynHelper.AsynHelperTag.REQUEST_FOR_VOSIT_CONVERSATION_TAG);
                    helper.setOnTaskFinishedListener(new AsynHelper.TaskFinishedListener() {
                        @Override
                        public void back(Object object) {
                            // Clears the swipe layout's loading state on every success, whether
                            // the page had rows or not.
                            mSwipeRefresh.setLoading(false);
                            List<ConversationTopicEntity> listDatas = (List<ConversationTopicEntity>) object;
                            // Only page 1 clears the adapter, so the first load and onRestart
                            // reloads replace the list while later pages append.
                            if (page == 1) {
                                adapter.clear();
                            }
                            // The toast appears only for a page requested through a pull that
                            // comes back empty, not for the first load.
                            if (!isFirstLoad) {
                                if(listDatas.size() == 0 ){
                                    Toast.makeText(PostConversationNewActivity.this, "没有更多数据了",Toast.LENGTH_LONG).show();
                                }
                            }
                            adapter.update(listDatas);
                            if (isFirstLoad) {
                                if (loadingResultView != null && loadingResultView.isLoading()) {
                                    loadingResultView.stopLoading();
                                }
                            } else {
                                if(mSwipeRefresh != null && mSwipeRefresh.isRefreshing()){
                                    mSwipeRefresh.setRefreshing(false);
                                }
                            }
                            // An adapter with no rows after the update shows the empty view.
                            // Otherwise the section title is shown and any earlier network or
                            // empty panel is hidden.
                            if (adapter.getItemCount() == 0) {
                                setEmptyView();
                            } else {
                                tvCousultTilte.setVisibility(View.VISIBLE);
                                if (loadingResultView.isShowNetworkIssueView()) {
                                    loadingResultView.hideNetworkIssue();
                                }
                                if (loadingResultView.isShowEmptyView()) {
                                    loadingResultView.hideEmptyView();
                                }
                            }
                            // Advanced only here, after the rows are added, so each pull continues
                            // from the last page that loaded.
                            nextPage = page + 1;
                        }
                    });
                    // API 11 and above runs the helper on a new cached thread pool; older APIs use
                    // execute. A null reply is passed on as an empty string.
                    if (Build.VERSION.SDK_INT >= 11) {
                        helper.executeOnExecutor(Executors.newCachedThreadPool(), response == null ? "" : response);
                    } else {
                        helper.execute(response == null ? "" : response);
                    }
                }

                @Override
                public void onFailed(VolleyError error) {
                    // Every failure ends the swipe loading state and the panel loader before
                    // processError picks a branch by error kind.
                    mSwipeRefresh.setLoading(false);
                    if (loadingResultView != null && loadingResultView.isLoading()) {
                        loadingResultView.stopLoading();
                    }
                    VolleyUtils.processError(PostConversationNewActivity.this, error, new VolleyUtils.OnRequestTimeoutListener() {
                        @Override
                        public void onTimeout() {
                            // A timeout reloads the page that was requested.
                            getData(page);
                        }
                    }, new VolleyUtils.OnNetworkErrorListener() {
                        @Override
                        public void onNetworkError() {
                            // A network error shows the network issue panel once and does not add
                            // it again if it is already visible.
                            if (!loadingResultView.isShowNetworkIssueView()) {
                                loadingResultView.showNetworkIssue();
                            }
                        }
                    }, new VolleyUtils.OnRequestOtherErrorListener() {
                        @Override
                        public void onResponseOtherError() {
                            // Other errors stop whichever loader isFirstLoad selects. The empty
                            // view appears only when no rows are listed, so rows already loaded
                            // stay visible.
                            if (isFirstLoad) {
                                if (loadingResultView != null && loadingResultView.isLoading()) {
                                    loadingResultView.stopLoading();
                                }
                            } else {
                                if(mSwipeRefresh != null && mSwipeRefresh.isRefreshing()){
                                    mSwipeRefresh.setRefreshing(false);
                                }
                            }
                            if (adapter.getItemCount() == 0) {
                                loadingResultView.showEmptyView();
                            }
                        }
                    });
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Shows the empty panel, hides the section title and sets the hint text from
     * visitListItemType.
     */
    private void setEmptyView(){
        loadingResultView.showEmptyView();
        tvCousultTilte.setVisibility(View.GONE);
        tvNoDateHint.setText(visitListItemType == 1 ? getResources().getString(R.string.conversation_to_no_consult_hint_content) :
                getResources().getString(R.string.conversation_to_no_consult_hint_content));
    }
    /**
     * Sends clicks to different actions by view id.
     */
    public void onClickListener(View v){
        switch (v.getId()){
            // Back hides the keyboard and returns RESULT_OK before it finishes.
            case R.id.common_head_layout_iv_left:
                CommonHelper.clapseSoftInputMethod(this);
                setResult(RESULT_OK);
                finish();
                break;
            // Opens PostConsultAndCheckActivity for this patient and type with request code 8201.
            case R.id.post_conversation_for_visit_new_layout_tv_post_conversation:
                Intent intent = new Intent();
                intent.setClass(PostConversationNewActivity.this,PostConsultAndCheckActivity.class);
                intent.putExtra("extra_patient_name",patientName);
                intent.putExtra("extra_patient_id",patientId);
                intent.putExtra("visit_item_type", visitListItemType);
                startActivityForResult(intent,8201);
                break;
            case R.id.post_conversation_for_visit_layout_tv_upload_photo:
                Utils.showPhotoFromDialog(this, photoFromClickListener);
                break;
            // Cancel slides the compose panel up out of view, hides it and closes the keyboard.
            // The draft text and photos stay.
            case R.id.post_conversation_for_visit_layout_tv_cancle:
                rlPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_top));
                rlPanel.setVisibility(View.GONE);
                CommonHelper.clapseSoftInputMethod(this);
                break;
            case R.id.post_conversation_for_visit_new_layout_tv_commit:
                // An ignored tap leaves the flag alone. Text that is empty after trimming only
                // shows a toast and does not set the flag.
                if (!singleTaskFlag) {
                    if(!TextUtils.isEmpty(etComment.getText().toString().trim())){
                        singleTaskFlag = true;
                        // With a doctor, photos are uploaded first and submitData is called from
                        // the upload callback; with no photos it posts at once.
                        if(doctorId != null){
                            if (lstPhotos.size() > 0) {
                                uploadPhoto();
                            } else {
                                submitData();
                            }
                        }else{
                            // With no doctor, the trimmed text and the photo list go to
                            // SelectDoctorActivity with goBinding false and request code 4167. The
                            // flag is cleared again when that screen returns.
                            Intent selectDoctorIntent = new Intent();
                            selectDoctorIntent.setClass(PostConversationNewActivity.this,SelectDoctorActivity.class);
                            selectDoctorIntent.putExtra("visit_item_type",visitListItemType);
                            selectDoctorIntent.putExtra("extra_patient_id",patientId);
                            selectDoctorIntent.putExtra("extra_patient_name",patientName);
                            selectDoctorIntent.putExtra("extra_problem_context",etComment.getText().toString().trim());
                            selectDoctorIntent.putExtra("extra_photos_list",(Serializable) lstPhotos);
                            selectDoctorIntent.putExtra("goBinding",false);
                            startActivityForResult(selectDoctorIntent,4167);
                        }
                    }else{
                        FZZSPToastUtils.showToast(getApplication(), getString(R.string.patient_postconverstation_visit_input_problem),Toast.LENGTH_SHORT);
                    }
                }
                break;
        }
    }
    /**
     * Starts one UploadHelper for each of the first three photos. Each helper reports to
     * onPhotoUploadedListener, which calls submitData once the count is reached.
     */
    private void uploadPhoto() {
        int photosSize = lstPhotos.size();
        if (photosSize > 3) {
            photosSize = 3;
        }
        for (int i = 0; i < photosSize; i++) {
            MessageInfoEntity entity = new MessageInfoEntity();
            entity.setAttachList(false);
            entity.setAttachObj(lstPhotos.get(i));
            UploadHelper uploadHelper = new UploadHelper(FZZSPApplication.getInstance(), entity);
            uploadHelper.setFileUploadedCallbackListener(onPhotoUploadedListener);
            uploadHelper.uploadAttach();
        }
    }
    /**
     * Posts the question as JSON and opens the payment screen with the returned consulting id. The
     * panel loader runs until a reply comes back.
     */
    public void submitData(){
        if (loadingResultView != null && !loadingResultView.isLoading()) {
            loadingResultView.startLoading();
        }
        JSONObject args = new JSONObject();
        try {
            // The server takes the patient and doctor ids as integers, so both strings are parsed
            // here.
            args.put("OwnerId", Integer.parseInt(patientId));
            args.put("ServiceType", 1);
            args.put("ProblemDescription", etComment.getText().toString().trim());
            args.put("DoctorId", Integer.parseInt(doctorId));
            JSONArray attachArray = new JSONArray();
            // Attachments are the first three photos, each sent with its Url, Thumbnail and
            // AttachmentType values from the AttachEntity.
            int photosSize = lstPhotos.size();
            if (photosSize > 3) {
                photosSize = 3;
            }
            for (int i = 0; i < photosSize; i++) {
                AttachEntity attach = lstPhotos.get(i);
                JSONObject attachItem = new JSONObject();
                attachItem.put("Url", attach.getAttachUrl());
                attachItem.put("Thumbnail", attach.getAttachThumbnailUrl());
                attachItem.put("AttachmentType", attach.getAttachType());
                attachArray.put(attachItem);
            }
            args.put("Attachment", attachArray);
            args.put("CType",1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        StringEntity params = null;
        try {
            // The JSON is sent as a UTF-8 body with content type application/json.
            params = new StringEntity(args.toString(), "utf-8");
            params.setContentType("application/json");
        } catch (Exception e) {
            e.printStackTrace();
        }
        AsyncHttpClientUtil.post(this, Constants.HEALTHIM_SERVER_DOMAIN + "api/Consulting", params, new NormalHttpResponseHandler() {

            @Override
            public void onRequestFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error, Object args) {
                // The flag is cleared at once, so commit works again after any failure. A 408
                // timeout posts the whole question again, and any other status only stops the
                // loader.
                singleTaskFlag = false;
                if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT) {
                    submitData();
                } else {
                    if (loadingResultView != null && loadingResultView.isLoading()) {
                        loadingResultView.stopLoading();
                    }
                }
            }

            @Override
            public void onRequestSuccess(int statusCode, Header[] headers, byte[] responseBody, Object args) {
                try {
                    // The reply body is read as JSON, and its "Id" becomes consultingId.
                    // PaymentSelectServiceActivity is then opened with request code 8201.
                    singleTaskFlag = false;
                    if (loadingResultView != null && loadingResultView.isLoading()) {
                        loadingResultView.stopLoading();
                    }

                    String res = new String(responseBody);
                    JSONObject jsonObject = new JSONObject(res);
                    consultingId = jsonObject.get("Id").toString();
                    Intent intent = new Intent();
                    intent.setClass(PostConversationNewActivity.this,PaymentSelectServiceActivity.class);
                    intent.putExtra("visit_item_type",visitListItemType);
                    intent.putExtra("extra_patient_id",patientId);
                    intent.putExtra("extra_doctor_id",doctorId);
                    intent.putExtra("extra_patient_name",patientName);
                    intent.putExtra("extra_consulting_id",consultingId);
                    startActivityForResult(intent, 8201);

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Turns the commit text blue while the comment has any characters and back to the hint colour
     * when it is empty. Spaces count as characters here, though commit trims them.
     */
    public class editChangedListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() != 0) {
                tvCommit.setTextColor(getResources().getColor(R.color.common_blue_color));
            } else {
                tvCommit.setTextColor(getResources().getColor(R.color.common_text_input_hint_color));
            }
        }
    }
    /**
     * Opens ConversationMainActivity for the tapped topic and passes the topic entity, its doctor
     * id and the patient id, with request code 20483.
     */
    private DoctorConversationTopicAdapter.OnItemClickListener onConversationTopicItemClickListener = new DoctorConversationTopicAdapter.OnItemClickListener() {
        @Override
        public void onClick(View view, int position) {
            try {
                ConversationTopicEntity entity = adapter.getItem(position);
                Intent intent = new Intent(PostConversationNewActivity.this, ConversationMainActivity.class);
                intent.putExtra("visit_item_type", visitListItemType);
                intent.putExtra("extra_doctor_id", entity.getDoctorId());
                intent.putExtra("extra_patient_id", patientId);
                intent.putExtra("extra_data", entity);
                startActivityForResult(intent, 20483);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    /**
     * Runs on the main thread for results posted by onActivityResult. msg.what is the request code
     * and msg.obj the result Intent. Any exception is caught and shown as an unknown-error toast.
     */
    private void mHandleMessage(Message msg) {
        try {
            switch (msg.what) {
                case Constants.TAKE_PHOTO_CODE:
                    Intent intent = (Intent) msg.obj;
                    // The camera writes to the file named through EXTRA_OUTPUT, so the stored
                    // path, not the Intent, finds the photo. Setting the path back to null
                    // afterwards keeps a later result from adding the same file again.
                    if (takePhotoImagePath != null) {
                        AttachEntity entity = new AttachEntity();
                        entity.setAttachLocalPath(takePhotoImagePath);
                        // Type 2 is the attachment type given to every local photo here and in the
                        // album branch.
                        entity.setAttachType(2);
                        lstPhotos.add(entity);
                        mesurePhoto();
                        takePhotoImagePath = null;
                    } else {
                        Toast.makeText(PostConversationNewActivity.this, R.string.take_photo_failed, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case Constants.SELECT_PHOTO_CODE:
                    Intent data = (Intent) msg.obj;
                    if (data != null) {
                        Bundle bundle = data.getExtras();
                        if (bundle != null) {
                            List<AttachEntity> lstAttachs = new ArrayList<AttachEntity>();
                            // The album returns a List of file path strings under
                            // AlbumActivity.EXTRAS, and each one is appended as a type 2 photo.
                            List<String> lstSelectResult = (List<String>) bundle.get(AlbumActivity.EXTRAS);
                            if (lstSelectResult != null && lstSelectResult.size() > 0) {
                                for (int i = 0; i < lstSelectResult.size(); i++) {
                                    String filePath = lstSelectResult.get(i);
                                    AttachEntity attachEntity = new AttachEntity();
                                    attachEntity.setAttachType(2);
                                    attachEntity.setAttachLocalPath(filePath);
                                    lstPhotos.add(attachEntity);
                                }
                            }
                            lstPhotos.addAll(lstAttachs);
                            mesurePhoto();
                        } else {
                            // A result Intent that carries no extras shows the photo format toast.
                            Toast.makeText(PostConversationNewActivity.this, R.string.error_photo_format, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case 4100:
                    Intent updateDataIntent = (Intent)msg.obj;
                    // The preview screen returns the edited list under "imagelist", and it
                    // replaces lstPhotos as a whole, so deletions made in preview take effect.
                    lstPhotos = (List<AttachEntity>)updateDataIntent.getSerializableExtra("imagelist");
                    mesurePhoto();
                    break;
                
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(PostConversationNewActivity.this, R.string.unkown_error, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Syncs the upload button and each slot of the first photo row with lstPhotos. The upload
     * button stays enabled while fewer than three photos are held.
     */
    private void mesurePhoto() {
        try {
            if (lstPhotos.size() < 3) {
                tvUpPhoto.setEnabled(true);
            } else {
                tvUpPhoto.setEnabled(false);
            }
            // One loop pass per slot view. With two photos and three slots, slots 0 and 1 show
            // thumbnails with delete buttons and slot 2 is made invisible.
            for (int i = 0; i < llFirstPhotoRow.getChildCount(); i++) {
                View view = llFirstPhotoRow.getChildAt(i);
                if (i < lstPhotos.size()) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.INVISIBLE);
                }
                // The whole image panel and row are hidden when the list is empty and shown
                // otherwise, and this is set again on each pass.
                if (lstPhotos.size() == 0) {
                    llPanelImage.setVisibility(View.GONE);
                    llFirstPhotoRow.setVisibility(View.GONE);
                } else {
                    llPanelImage.setVisibility(View.VISIBLE);
                    llFirstPhotoRow.setVisibility(View.VISIBLE);
                }
                if (lstPhotos.size() > 0 && i <= lstPhotos.size() - 1) {
                    AttachEntity photo = lstPhotos.get(i);
                    String photoPath = photo.getAttachLocalPath();
                    if (photoPath == null || photoPath.trim().length() == 0) {
                        photoPath = photo.getAttachLocalPath();
                    }
                    // Thumbnails come from MessageBitmapCache at a 0.25 scale. Each slot must be a
                    // RelativeLayout whose child 0 is the image and child 1 the delete button.
                    Bitmap bitmap = MessageBitmapCache.getInstance().getThumbnail(this, photoPath, 0.25f);
                    ImageView photoView = (ImageView) ((RelativeLayout) view).getChildAt(0);
                    photoView.setImageBitmap(bitmap);
                    View deleteView = ((RelativeLayout) view).getChildAt(1);
                    deleteView.setVisibility(View.VISIBLE);
                    // The delete button's tag is the slot index that photoDeleteClickListener
                    // removes.
                    deleteView.setTag(i);
                    deleteView.setOnClickListener(photoDeleteClickListener);
                } else {
                    ((ImageView) ((RelativeLayout) view).getChildAt(0)).setImageResource(R.drawable.ic_add_photo);
                    ((RelativeLayout) view).getChildAt(1).setVisibility(View.INVISIBLE);
                }
                view.getViewTreeObserver().addOnPreDrawListener(new PhotoPreDrawListener(view));
                // The slot tag lets photoClickListener tell a filled slot (preview) from an empty
                // one (add photo).
                view.setTag(i);
                view.setOnClickListener(photoClickListener);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the photo list and the pending camera path so a recreated activity can restore
        // them in onCreate.
        super.onSaveInstanceState(outState);
        try {
            if (lstPhotos != null) {
                outState.putSerializable("Images", (Serializable) lstPhotos);
            }
            // The + "" turns a null path into "null", which onCreate checks for.
            outState.putString("ImageFilePath", takePhotoImagePath + "");
            outState.putString("photoId", photoId + "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Any returned result, including ones from the doctor, payment and topic screens,
            // clears the commit guard.
            singleTaskFlag = false;
            if (resultCode == RESULT_OK) {
                // Only the camera (TAKE_PHOTO_CODE), album (SELECT_PHOTO_CODE) and preview (4100)
                // results carry photo data. They are handed to the handler so lstPhotos is changed
                // on the looper the handler was built on.
                if (requestCode == Constants.TAKE_PHOTO_CODE ||
                        requestCode == Constants.SELECT_PHOTO_CODE||
                        requestCode == 4100) {
                    Message msg = handler.obtainMessage();
                    msg.what = requestCode;
                    msg.obj = data;
                    handler.sendMessage(msg);
                }

            } else if (resultCode == RESULT_FIRST_USER
                    || (resultCode == RESULT_CANCELED && requestCode == Constants.TAKE_PHOTO_CODE)
                    || (resultCode == RESULT_CANCELED && requestCode == Constants.SELECT_PHOTO_CODE)) {

            } else {
                // Every other result that is not OK resets the draft. Text, photos and the doctor
                // are cleared and the panel is hidden. For example, leaving the preview (4100)
                // with RESULT_CANCELED lands here and empties the photos.
                cusHeadView.setVisibility(View.VISIBLE);
                tvPostConVerSation.setVisibility(View.VISIBLE);
                lstPhotos.clear();
                llFirstPhotoRow.setVisibility(View.GONE);
                llPanelImage.setVisibility(View.GONE);
                etComment.setText("");
                etComment.setHint("请详细描述您的问题，包括身体状况，症状等");
                etComment.setHintTextColor(getResources().getColor(R.color.common_text_input_hint_color));
                rlPanel.setVisibility(View.GONE);
                tvUpPhoto.setEnabled(true);
                // Clearing doctorId sends the next commit to SelectDoctorActivity, even if this
                // screen was opened for one doctor.
                doctorId = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /*******************************************************相册 start************************************************************/
    /**
     * 选择照片时候的监听
     */
    private CusPhotoFromDialog.PhotoFromClickListener photoFromClickListener = new CusPhotoFromDialog.PhotoFromClickListener() {
        @SuppressLint("NewApi")
		@Override
        public void back(View v) {
            switch (v.getId()) {
                case R.id.cus_photo_from_dialog_layout_btn_take_photo:// 拍照
                    // Picks a new random .jpg name in SD_PHOTO_PATH and stores the full path
                    // before the camera starts, so the result handler can find the file. The
                    // folder is created first because the camera writes straight to it.
                    String mkdirPath = Constants.SD_PHOTO_PATH;
                    String photoId = UUID.randomUUID().toString().replace("-", "");
                    String fileName = photoId + ".jpg";
                    takePhotoImagePath = mkdirPath + fileName;
                    ViewUtil.createMkdir(mkdirPath);
                    File photoFile = new File(mkdirPath, fileName);
                    Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    startActivityForResult(intentCamera, Constants.TAKE_PHOTO_CODE);
                    break;
                case R.id.cus_photo_from_dialog_layout_btn_album:// 相册选图
                    // The album may return only the free slots: with one photo held, 3 - 1 allows
                    // two more picks.
                    Intent intent = new Intent(PostConversationNewActivity.this, AlbumActivity.class);
                    Bundle extras = new Bundle();
                    extras.putInt("extra_image_select_count", 3 - lstPhotos.size());
                    intent.putExtras(extras);
                    intent.setAction("select_photo_for_publish");
                    startActivityForResult(intent, Constants.SELECT_PHOTO_CODE);
                    overridePendingTransition(R.anim.album_enter, R.anim.album_stay);
                    break;
                case R.id.cus_photo_from_dialog_layout_tv_cancle:// 取消
                    break;
            }
        }
    };
    /**
     * 图片上传完成回调监听
     */
    private UploadHelper.FileUploadedCallbackListener onPhotoUploadedListener = new UploadHelper.FileUploadedCallbackListener() {
        @Override
        public void onUploaded(Object args) {
            // Each finished upload adds to the counter inside the lock. When it equals the size of
            // lstPhotos, the counter goes back to zero and submitData runs once. With two photos,
            // the second callback posts.
            synchronized (uploadCountLock) {
                uploadCount++;
                if (uploadCount == lstPhotos.size()) {
                    uploadCount = 0;
                    submitData();
                }
            }
        }
    };
    /**
     * 删除本地图片
     */
    private View.OnClickListener photoDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the slot index set in mesurePhoto. The bounds check ignores a tag that no
            // longer matches the list. Removing a photo shifts later photos left, and the redraw
            // gives new tags.
            int position = (int) v.getTag();
            if (position >= 0 && position < lstPhotos.size()) {
                lstPhotos.remove(position);
                mesurePhoto();
            }
        }
    };
    /**
     * 查看大图监听
     */
    private View.OnClickListener photoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                // A slot past the end of the list opens the photo source dialog. A filled slot
                // opens PreviewActivity with the whole list and that index, and its result comes
                // back through case 4100.
                int position = (int) v.getTag();
                if (position >= lstPhotos.size()) {
                    Utils.showPhotoFromDialog(PostConversationNewActivity.this, photoFromClickListener);
                    return;
                } else {
                    Intent intent = new Intent(PostConversationNewActivity.this, PreviewActivity.class);
                    Bundle extras = new Bundle();
                    extras.putSerializable("imagelist", (Serializable) lstPhotos);
                    extras.putInt("current_position", position);
                    intent.setAction("publish_view_photo_action");
                    intent.putExtras(extras);
                    startActivityForResult(intent, 4100);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /*******************************************************相册 end************************************************************/
    @Override
    public void onLoad() {
        // onLoad switches later pages to the swipe spinner. setLoading(false) is called when the
        // answer arrives, so a second pull meanwhile does not ask for the same page again.
        isFirstLoad = false;
        getData(nextPage);
    }
}
