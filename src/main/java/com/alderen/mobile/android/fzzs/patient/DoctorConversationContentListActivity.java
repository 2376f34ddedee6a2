/*
 * Shows one consultation thread to the patient: a header with the question's date, text, optional
 * inspection item, up to three attachment thumbnails and, for service type 8, price and reply
 * time, placed above a RecyclerView of replies. getData asks ConsultDetailPresenter for the
 * consultation detail, and requestDataSuccess stores the returned entity, caches pay status,
 * service type and reply count, sets the reply panel's visibility and refreshes the adapter. Text
 * replies are posted directly in sendReply. Photo replies go from the camera or album through
 * onActivityResult and uiHandler to uploadPhoto, then UploadHelper, then onPhotoUploadedListener,
 * which calls the presenter's postReplyData. After a successful reply the whole detail is fetched
 * again rather than appended locally. onCreate must read the intent and run initHandler,
 * initViews, initHeadViewData and getData in that order, because each step uses fields set by the
 * one before.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.base.lib.view.CusLoadingProgress;
import com.alderen.mobile.android.base.lib.view.WrapRecyclerView.WrapRecyclerView;
import com.alderen.mobile.android.fzzs.patient.adapter.AlbumListPopupWindowAdapter;
import com.alderen.mobile.android.fzzs.patient.adapter.ConversationContentListAdapter;
import com.alderen.mobile.android.fzzs.patient.async.AsyncHttpClientUtil;
import com.alderen.mobile.android.fzzs.patient.async.NormalHttpResponseHandler;
import com.alderen.mobile.android.fzzs.patient.common.Constants;
import com.alderen.mobile.android.fzzs.patient.customview.AlbumListPopupWindow;
import com.alderen.mobile.android.fzzs.patient.customview.PhotoPreviewDialog;
import com.alderen.mobile.android.fzzs.patient.entity.AttachEntity;
import com.alderen.mobile.android.fzzs.patient.entity.ConversationContentItemEntity;
import com.alderen.mobile.android.fzzs.patient.entity.ConversationTopicEntity;
import com.alderen.mobile.android.fzzs.patient.entity.MessageInfoEntity;
import com.alderen.mobile.android.fzzs.patient.presenter.ConsultDetailPresenter;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPToastUtils;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPUtil;
import com.alderen.mobile.android.fzzs.patient.util.UploadHelper;
import com.alderen.mobile.android.fzzs.patient.view.IConsultDetailView;
import com.alderen.mobile.android.lib.album.AlbumActivity;
import com.alderen.mobile.android.lib.imageloader.ImageLoader;
import com.alderen.mobile.android.lib.util.JSONUtil;
import com.alderen.mobile.android.lib.util.ViewUtil;
import com.alderen.mobile.android.lib.view.CusPhotoFromDialog;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the presenter's view (the IConsultDetailView callbacks below), as the click listener for
 * the send-image button, and as the listener for buy, remind, image and common-problem events
 * raised by the reply adapter.
 */
public class DoctorConversationContentListActivity extends BaseActivity implements IConsultDetailView ,
        View.OnClickListener, ConversationContentListAdapter.OnAdapterEventClickListener {

    // Views
    private ViewGroup mViewGroup;
    private TextView headViewTime;
    private TextView inspectionItems;
    private LinearLayout inspectionItemsLayout;
    private TextView questionCommon;
    private LinearLayout imgLayout;
    private ImageView firstImg;
    private ImageView secondImg;
    private ImageView thirdImg;
    private EditText etMessage;
    private RelativeLayout panelUrgent;
    private LinearLayout panelCost;
    private TextView tvCostValue;
    private TextView tvReplyTimes;
    private TextView tvComment;
    private TextView tvTimeout;
    private TextView tvReplyTime;
    private TextView tvPrice;
    private TextView tvCheckValue;
    private TextView tvCheckTitle,tvSystemMsg;
    private TextView tvTime;
    private View rlReplyPanel;
    private View rlCheckPanel;
    private View imagePanel;
    /**
     * Inflated in onCreate and added to the RecyclerView as a header, so all head* views are
     * looked up inside it rather than in the activity layout.
     */
    private View headView;
    private View llTimeOutView;
    private View urgentPanel;
    private View lineTop;
    /**
     * One progress dialog shared by text sending, photo upload and detail loading; every show or
     * dismiss checks isShowing first, so repeated calls are harmless.
     */
    private CusLoadingProgress mProgress;
    private WrapRecyclerView recyclerView;
    //Adapter
    private ConversationContentListAdapter adapter;
    //数据模型
    private ConversationTopicEntity conversationTopicEntity;
    //Params
    private String doctorId;
    private String patientId;
    private String servicePriceType;
    private String price;
    private String replyTime;
    private int serviceType;
    private int servicePriceId;
    /**
     * Copied from the entity's reply count in getAdapterFilterData; when payStatus is 1, a value
     * above 3 blocks further replies unless the consultation is reopened.
     */
    private int doctorReplyTimes;
    private int visitListItemType;
    /**
     * Pay status of the consultation: 2 lets the send button post freely, 1 applies the
     * reply-count limit, and any other value makes the send button do nothing.
     */
    private int payStatus;
    private int docReplyTimes = 0;
    /**
     * Static, so it is shared by every instance of this activity; it holds the camera output path
     * between launching the camera and handling its result, and is reset to null once used.
     */
    private static  String takePhotoImagePath = null;
    /**
     * Created in initHandler before initViews, because the adapter and UploadHelper receive it and
     * post messages to it.
     */
    protected Handler uiHandler = null;
    /**
     * Created in getData, so it is null until the first detail request; upload, remind and buy
     * paths depend on it existing.
     */
    private ConsultDetailPresenter mPresenter;

    /**
     * Replaced wholesale by each requestDataSuccess; indexes handed back by adapter events are
     * looked up in this list.
     */
    private List<ConversationContentItemEntity> lstReplies = new ArrayList<>();

    /**
     * Request code for PhotoViewActivity; onActivityResult forwards it as a handler message like
     * any other code.
     */
    private static final int REFRESHREQUESTCODE = 19;

    private Button sendImgBtn = null;

    private ImageLoader imageLoader;

    /**
     * Mirrors the server's reopen flag; when true it lifts the more-than-three-replies limit on
     * text replies.
     */
    private boolean isReopen;

    /**
     * Limits a timed-out reply to one automatic retry; it is cleared on success and on the second
     * failure, so the next send starts fresh.
     */
    private boolean replyRetried;

    /**
     * Each header thumbnail carries its attachment index as a tag (0, 1 or 2, set in initViews),
     * so tapping the third image opens the preview at position 2.
     */
    View.OnClickListener imgOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onPhotoItemClickListener.onClick(v, (int) v.getTag());
        }
    };
    /**
     * 图片列表选择监听器
     */
    private View.OnClickListener onImageListClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A new popup is built on each click from the current attachment list, so it reflects
            // the entity most recently loaded.
            AlbumListPopupWindow albumListPopupWindow = new AlbumListPopupWindow(DoctorConversationContentListActivity.this, conversationTopicEntity.getAttachs(), onPhotoItemClickListener);
            albumListPopupWindow.showPopupWindow(v);
        }
    };
    /**
     * 图片预览处理器
     */
    private AlbumListPopupWindowAdapter.OnItemClickListener onPhotoItemClickListener = new AlbumListPopupWindowAdapter.OnItemClickListener() {
        @Override
        public void onClick(View view, int position) {
            // Opens the preview in view-only mode over all the consultation's attachments,
            // starting at the tapped position.
            PhotoPreviewDialog dialog = new PhotoPreviewDialog(DoctorConversationContentListActivity.this, PhotoPreviewDialog.PhotoPreviewDialogMode.VIEW, conversationTopicEntity.getAttachs(), position);
            dialog.show();
        }
    };
    /**
     * 获取照片来源点击事件
     */
    private CusPhotoFromDialog.PhotoFromClickListener photoFromClickListener = new CusPhotoFromDialog.PhotoFromClickListener() {
        @SuppressLint("NewApi")
        @Override
        public void back(View v) {
            switch (v.getId()) {
                case R.id.cus_photo_from_dialog_layout_btn_take_photo:
                    String mkdirPath = Constants.SD_PHOTO_PATH;
                    // A random UUID with its hyphens removed gives 32 hex characters, so the file
                    // name is those characters followed by .jpg.
                    String photoId = UUID.randomUUID().toString().replace("-","");
                    String fileName = photoId + ".jpg";
                    // The path has to be stored before launching, because with EXTRA_OUTPUT the
                    // camera writes the image to that file and the TAKE_PHOTO_CODE handler reads
                    // the path from this field.
                    takePhotoImagePath = mkdirPath + fileName;
                    //创建文件夹
                    ViewUtil.createMkdir(mkdirPath);
                    File photoFile = new File(mkdirPath, fileName);
                    Intent intentCamera = new Intent("android.media.action.IMAGE_CAPTURE");
                    // Passes a file URI so the camera saves the full image at photoFile instead of
                    // returning only a thumbnail in the result intent.
                    intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));

                    DoctorConversationContentListActivity.this.startActivityForResult(intentCamera, Constants.TAKE_PHOTO_CODE);
                    break;
                case R.id.cus_photo_from_dialog_layout_btn_album:
                    Intent intent = new Intent(DoctorConversationContentListActivity.this, AlbumActivity.class);
                    //设置最大选择相片数量，
                    Bundle extras = new Bundle();
                    // Caps the album picker at one image, matching the handler, which uploads only
                    // the first path it gets back.
                    extras.putInt("extra_image_select_count", 1);
                    intent.putExtras(extras);
                    intent.setAction("select_photo_for_publish");
                    DoctorConversationContentListActivity.this.startActivityForResult(intent, Constants.SELECT_PHOTO_CODE);
                    DoctorConversationContentListActivity.this.overridePendingTransition(R.anim.album_enter, R.anim.album_stay);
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
            // UploadHelper hands back the uploaded AttachEntity, whose remote URL and thumbnail
            // URL go into the reply body.
            AttachEntity attach = (AttachEntity) args;
            JSONObject params = new JSONObject();
            try{
                //问题的ID
                params.put("ConsultingId", conversationTopicEntity.getId());
                //用户的ID
                params.put("userId", Integer.parseInt(patientId));
                //回复内容
                params.put("Description", "");
                //是否拒绝
                params.put("IsRefuse", false);
                //图片Path
                JSONArray attachs = new JSONArray();
                JSONObject attachItem = new JSONObject();
                attachItem.put("Url", attach.getAttachUrl());
                attachItem.put("Thumbnail", attach.getAttachThumbnailUrl());
                //类型: 2为图片
                attachItem.put("AttachmentType", 2);
                attachs.put(attachItem);
                params.put("Attachment", attachs);
                // postReplyData sends the image-only reply; postReplyDataSuccess is the view
                // callback that re-fetches the thread afterwards.
                mPresenter.postReplyData(params);
            }catch (Exception e){
                e.printStackTrace();
                // Without this the dialog shown in uploadPhoto would stay up after a failure to
                // build the request.
                DoctorConversationContentListActivity.this.dismissProgress();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.doctor_conversation_content_list_layout);
        Intent intent = getIntent();
        if (intent != null) {
            patientId = intent.getStringExtra("extra_patient_id");
            // The serialized topic is required: getData, the header and the reply requests all
            // read its id and fields before any server data arrives.
            conversationTopicEntity = (ConversationTopicEntity) intent.getSerializableExtra("extra_data");
            // Falls back to 1 when the caller does not supply an item type.
            visitListItemType = intent.getIntExtra("visit_item_type", 1);
            doctorId = intent.getStringExtra("extra_doctor_id");
        }
        mViewGroup = (ViewGroup) this.getWindow().getDecorView();
        // attachToRoot is false, so the header is not added to the decor view and can be handed to
        // the RecyclerView instead.
        headView = LayoutInflater.from(this).inflate(R.layout.conversation_content_list_head_layout, mViewGroup, false);
        // initHandler must come first because initViews passes uiHandler to the adapter, and
        // initViews must precede initHeadViewData because it binds the header views.
        initHandler();
        initViews();
        initHeadViewData();
        getData();
    }

    /**
     * 为headView设置数据
     */
    private void initHeadViewData() {
        try {
            // Fills the header from the entity passed in the intent; requestDataSuccess calls this
            // again once the server copy replaces it.
            headViewTime.setText(Utils.getDateFmtFromShortTime(conversationTopicEntity.getCreateTime()));
            // Only consultations of type 2 show the inspection-item row, filled from getCheckType.
            if (conversationTopicEntity.getType() == 2) {
                inspectionItemsLayout.setVisibility(View.VISIBLE);
                inspectionItems.setText(conversationTopicEntity.getCheckType());
            } else {
                inspectionItemsLayout.setVisibility(View.GONE);
            }

            questionCommon.setText(conversationTopicEntity.getProblemDescription());

            List<AttachEntity> attachList = conversationTopicEntity.getAttachs();

            // A null or empty list leaves the image row as the layout defines it.
            if (attachList != null && attachList.size() > 0) {
                int size = attachList.size();
                imgLayout.setVisibility(View.VISIBLE);

                // Attachment count selects how many slots are shown: 2 attachments show and load
                // the first and second slots. A list longer than three matches no case, so no slot
                // is changed.
                switch (size) {
                    case 1:
                        firstImg.setVisibility(View.VISIBLE);
                        loadImage(attachList.get(0), firstImg);
                        break;
                    case 2:
                        firstImg.setVisibility(View.VISIBLE);
                        secondImg.setVisibility(View.VISIBLE);
                        loadImage(attachList.get(1), secondImg);
                        loadImage(attachList.get(0), firstImg);
                        break;
                    case 3:
                        firstImg.setVisibility(View.VISIBLE);
                        secondImg.setVisibility(View.VISIBLE);
                        thirdImg.setVisibility(View.VISIBLE);
                        loadImage(attachList.get(2), thirdImg);
                        loadImage(attachList.get(1), secondImg);
                        loadImage(attachList.get(0), firstImg);
                        break;
                }
            }
            // Service type 8 shows the price and reply-time panel: price "12.5" is shown as
            // "12.50元" and reply time 24 as "24小时". A price that cannot be parsed as a double
            // throws and is caught below.
            if (conversationTopicEntity.getServiceType() == 8) {
                urgentPanel.setVisibility(View.VISIBLE);
                tvPrice.setText(String.format("%.2f元", Double.valueOf(conversationTopicEntity.getPrice())));
                tvReplyTime.setText(String.format("%s小时", conversationTopicEntity.getReplyTime()));
            } else {
                urgentPanel.setVisibility(View.GONE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears the adapter's hint tip every time the screen comes back to the foreground.
        this.adapter.setHintTip(null);
    }

    private void loadImage(AttachEntity item,ImageView view){
        // Header slots show the thumbnail URL that FZZSPUtil derives from the attachment, not the
        // full image.
        imageLoader.displayImage(FZZSPUtil.getAttachThumbnailUrlForDownLoad(item),view);
    }

    @Override
    protected void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // 隐藏软键盘
        imm.hideSoftInputFromWindow(etMessage.getWindowToken(), 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * 绑定视图
     */
    private void initViews() {
        mProgress = new CusLoadingProgress(this);
        imageLoader = ImageLoader.getInstance();
        headViewTime = (TextView)headView.findViewById(R.id.conversation_content_list_head_tv_time);
        inspectionItemsLayout = (LinearLayout) headView.findViewById(R.id.conversation_content_list_head__project_layout);
        inspectionItems = (TextView) headView.findViewById(R.id.conversation_content_list_head__project_value);
        questionCommon = (TextView)headView.findViewById(R.id.conversation_content_list_head_question_comment);
        imgLayout = (LinearLayout)headView.findViewById(R.id.conversation_content_list_head_img_layout);
        firstImg = (ImageView) headView.findViewById(R.id.conversation_content_list_head_img_first);
        // The tag is the attachment index that imgOnClickListener passes to the preview handler.
        firstImg.setTag(0);
        firstImg.setOnClickListener(imgOnClickListener);
        secondImg = (ImageView) headView.findViewById(R.id.conversation_content_list_head_img_second);
        secondImg.setTag(1);
        secondImg.setOnClickListener(imgOnClickListener);
        thirdImg = (ImageView) headView.findViewById(R.id.conversation_content_list_head_img_third);
        thirdImg.setTag(2);
        thirdImg.setOnClickListener(imgOnClickListener);
        tvReplyTime = (TextView)headView.findViewById(R.id.conversation_content_list_content_layout_tv_reply_time_value);
        urgentPanel = headView.findViewById(R.id.conversation_content_list_content_layout_ll_panel_type_and_image);
        tvPrice = (TextView)headView.findViewById(R.id.conversation_content_list_content_layout_tv_cost_value);
        recyclerView = (WrapRecyclerView) this.findViewById(R.id.doctor_conversation_content_list_layout_list);
        // Declares that content changes do not change the RecyclerView's own size, letting it skip
        // a re-layout on each update.
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The header must be added before setAdapter so that the wrapping view can place it ahead
        // of the reply items.
        recyclerView.addHeaderView(headView);

        // The adapter gets uiHandler and patientId, so both have to be set before this line runs.
        adapter = new ConversationContentListAdapter(this,uiHandler,patientId);
        recyclerView.setAdapter(adapter);
        etMessage = (EditText) findViewById(R.id.doctor_conversation_content_list_layout_et_message);
        rlReplyPanel = findViewById(R.id.doctor_conversation_content_list_layout_ll_reply_panel);
        llTimeOutView = findViewById(R.id.consult_detail_include_layout_ll_timeout);
        tvSystemMsg = (TextView)findViewById(R.id.conversation_content_list_content_item_layout_tv_system_msg);
        adapter.setOnAdapterEventClickListener(this);

        sendImgBtn = (Button)this.findViewById(R.id.doctor_conversation_content_list_layout_pic);
        sendImgBtn.setOnClickListener(this);
    }

    private void initHandler(){
        // A Handler built with no arguments binds to the current thread's looper; since
        // initHandler runs in onCreate, messages are handled on the main thread.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                mHandlerMessage(msg);
            }
        };
    }

    /**
     * Single dispatcher for handler messages: voice-stop notices, activity results forwarded from
     * onActivityResult (where msg.what is the request code), and the upload-failure code. Any
     * exception is caught and logged so a bad message cannot crash the activity.
     */
    protected void mHandlerMessage(Message msg) {
        try{
            switch(msg.what) {
                case Constants.HANDLER_STOP_PLAY:
                    // 停止语音播放动画
                    String audioPath = (String)msg.obj;
                    // msg.obj carries the audio path whose play animation the adapter should stop.
                    stopVoicePlayAnim(audioPath);
                    break;
                case Constants.TAKE_PHOTO_CODE:
                    //照相
                    Intent result = (Intent)msg.obj;
                    // A null path means no camera launch is pending in this process, so the user
                    // gets a failure toast instead of an upload.
                    if (takePhotoImagePath != null) {
                        AttachEntity entity = new AttachEntity();
                        entity.setAttachType(2);
                        entity.setAttachLocalPath(takePhotoImagePath);
                        uploadPhoto(entity);
                        // Cleared after starting the upload so a later, unrelated result cannot
                        // upload the same file twice.
                        takePhotoImagePath = null;
                    } else {
                        Toast.makeText(this, R.string.take_photo_failed, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case Constants.SELECT_PHOTO_CODE:
                    //内置相簿
                    Intent data = (Intent)msg.obj;
                    if (data != null) {
                        AttachEntity mAttachEntity = null;
                        List<String> lstSelectResult = null;

                        Bundle bundle = data.getExtras();

                        if (bundle != null) {
                            lstSelectResult = new ArrayList<>();
                            // The list picked in the album replaces the empty list created on the
                            // previous line.
                            lstSelectResult = (List<String>)bundle.get(AlbumActivity.EXTRAS);

                            if (lstSelectResult != null && lstSelectResult.size() > 0) {
                                // The loop breaks on the first pass, so only the first selected
                                // path becomes an attachment; with three paths only index 0 is
                                // uploaded.
                                for(int i = 0; i < lstSelectResult.size(); i++) {
                                    if (i == 0){
                                        String filePath = lstSelectResult.get(i);
                                        AttachEntity attachEntity = new AttachEntity();
                                        attachEntity.setAttachType(2);
                                        attachEntity.setAttachLocalPath(filePath);
                                        mAttachEntity = attachEntity;
                                        break;
                                    }
                                }
                            }

                            // Runs whenever the result has extras, even when no path was picked.
                            uploadPhoto(mAttachEntity);
                        } else {
                            Toast.makeText(this, R.string.error_photo_format, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case Constants.UPLOAD_IMG_FAILED:
                    // 图片上传失败
                    dismissProgress();

                    Toast.makeText(this, R.string.img_upload_failed, Toast.LENGTH_SHORT).show();
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    protected void stopVoicePlayAnim(String path) {
        // Delegates to the adapter, which owns the voice items and their animations.
        this.adapter.stopVoicePlayAnim(path);
    }


    /**
     * 获取咨询详情信息
     */
    private void getData() {
        mPresenter = new ConsultDetailPresenter(this,this);
        // Builds the detail URL: with id 42 and patientId "7" it becomes HEALTHIM_SERVER_DOMAIN +
        // "api/Consulting/42?userId=7". A new presenter is created on each call.
        String url = String.format("%s/%s?userId=%s", Constants.HEALTHIM_SERVER_DOMAIN + "api/Consulting",conversationTopicEntity.getId(),patientId);
        mPresenter.requestConsultDetail(url);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // The adapter flag is set before opening the photo viewer or a common-problem page, so
        // returning from them skips one reload and clears the flag; every other restart re-fetches
        // the thread.
        if (!this.adapter.isShowPhotoBack){
            getData();
        } else{
            this.adapter.isShowPhotoBack = false;
        }
    }

    private void sendReply() {
        // The progress is shown before validation, so the empty-text branch below leaves it on
        // screen.
        if (mProgress != null && !mProgress.isShowing()) {
            mProgress.show();
        }
        // Trimmed text decides emptiness; a message of only spaces counts as empty.
        final String msg = etMessage.getText().toString().trim();

        if (!TextUtils.isEmpty(msg)) {
            RequestParams params = new RequestParams();

            // userId is sent as an integer and the description is read again from the field, so a
            // retry sends whatever the box holds at that moment.
            params.put("userId",Integer.parseInt(patientId));
            params.put("ConsultingId", conversationTopicEntity.getId());
            params.put("Description", etMessage.getText().toString().trim());

            AsyncHttpClientUtil.post(DoctorConversationContentListActivity.this, Constants.HEALTHIM_SERVER_DOMAIN + "api/ReplyConsulting", params, new NormalHttpResponseHandler(DoctorConversationContentListActivity.this){

                @Override
                public void onRequestFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error, Object args) {
                    // An HTTP 408 timeout retries once by calling sendReply again with
                    // replyRetried set; a second 408 or any other failure resets the flag and
                    // dismisses the progress.
                    if(statusCode == HttpStatus.SC_REQUEST_TIMEOUT && !replyRetried){
                        replyRetried = true;
                        sendReply();
                    }else {
                        replyRetried = false;
                        if (mProgress != null && mProgress.isShowing()) {
                            mProgress.dismiss();
                        }
                    }
                }

                @Override
                public void onRequestSuccess(int statusCode, Header[] headers, byte[] responseBody, Object args) {
                    replyRetried = false;
                    try {
                        etMessage.setText("");
                        // The reply is not added to the list locally; the refreshed detail brings
                        // it back from the server.
                        getData();//获取咨询详情信息
                        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(etMessage.getWindowToken(), 0);

                        // Scrolling to the item count targets the end of the list, past the last
                        // reply.
                        recyclerView.smoothScrollToPosition(adapter.getItemCount());

                        if (mProgress != null && mProgress.isShowing()) {
                            mProgress.dismiss();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // Reached when the trimmed text is empty.
            Toast.makeText(DoctorConversationContentListActivity.this, "回复内容不能为空", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The header back button hides the keyboard and returns RESULT_OK to the caller; the send
     * button applies the checks below before sendReply.
     */
    public void onClickListener(View v){
        switch (v.getId()) {
            case R.id.common_head_layout_iv_left:
                InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                DoctorConversationContentListActivity.this.setResult(RESULT_OK);
                DoctorConversationContentListActivity.this.finish();
                break;
            case R.id.doctor_conversation_content_list_layout_btn_send:
                // Checks run in order: empty after trimming, then more than 200 characters
                // (untrimmed, so surrounding spaces count), then network state; only the first
                // failing check is reported.
                if (TextUtils.isEmpty(etMessage.getText().toString().trim())) {
                    this.showToast(R.string.patient_postconverstation_visit_input_reply);
                } else if (etMessage.getText().toString().length() > 200) {
                    this.showToast(R.string.patient_postconverstation_visit_more200);
                }else if (!FZZSPUtil.isConnected()) {
                    FZZSPToastUtils.showToast(this, R.string.network_unvaliable, Toast.LENGTH_SHORT);
                } else {
                    //是否可以继续提交咨询追问
                    if (payStatus == 2){
                        sendReply();
                    } else if (payStatus == 1) {
                        if (serviceType == 8) {

                            // With service type 8, a count of 3 still sends, while 4 sends only
                            // when the consultation is reopened and otherwise asks the user to buy
                            // the service.
                            if(doctorReplyTimes > 3){
                                if (isReopen){
                                    sendReply();
                                }else{
                                    this.showToast(R.string.patient_postconverstation_visit_please_buy_service);
                                }
                            }else {
                                sendReply();
                            }
                        } else if (serviceType == 4 || serviceType == 2){

                            // Service types 4 and 2 follow the same more-than-three rule; under
                            // payStatus 1 any other service type sends nothing and shows no
                            // message.
                            if (doctorReplyTimes > 3) {
                                if (isReopen){
                                    sendReply();
                                }else{
                                    this.showToast(R.string.patient_postconverstation_visit_please_buy_service);
                                }
                            }else {
                                sendReply();
                            }

                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key finishes without calling setResult, unlike the header back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void showProgress() {
        if (mProgress != null && !mProgress.isShowing()) {
            mProgress.show();
        }
    }

    @Override
    public void dismissProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }

    @Override
    public void requestDataSuccess(Object object) {
        // Ends the progress shown while loading or after a reply before the new data is applied.
        dismissProgress();
        try {
            dismissProgress();
            // Copies the server's replies into a new list, which then becomes the field that
            // adapter event indexes refer to.
            List<ConversationContentItemEntity> lstReplies = new ArrayList<>();
            ConversationTopicEntity conversationTopicEntity = (ConversationTopicEntity) object;
            this.conversationTopicEntity = conversationTopicEntity;
            for (int i = 0; i < conversationTopicEntity.getReplies().size(); i++) {
                lstReplies.add(conversationTopicEntity.getReplies().get(i));
            }
            this.lstReplies = lstReplies;
            //咨询状态
            int consultingStatus = conversationTopicEntity.getConsultingStatus();
            this.adapter.setHintTip(null);
            if (consultingStatus == 4){
                rlReplyPanel.setVisibility(View.GONE);
            } else if (consultingStatus == 8 ){
                rlReplyPanel.setVisibility(View.GONE);
            }else if (consultingStatus == 16){
                rlReplyPanel.setVisibility(View.GONE);
            } else if (consultingStatus == 2){
                rlReplyPanel.setVisibility(View.VISIBLE);
            } else {
                rlReplyPanel.setVisibility(View.VISIBLE);
            }
            // Header fields are redrawn from the server entity, which replaced the intent copy two
            // lines earlier.
            initHeadViewData();
            // Caches pay status, service type and reply count before the adapter is updated, so
            // the send gates and adapter rows use the same values.
            getAdapterFilterData(conversationTopicEntity);
            setBuyVIPData(conversationTopicEntity);
            // Read before the adapter update so that text sends and adapter rows agree on whether
            // the limit is lifted.
            isReopen = conversationTopicEntity.isReopen();
            adapter.setReopen(conversationTopicEntity.isReopen());
            adapter.update(lstReplies);
            recyclerView.getAdapter().notifyDataSetChanged();
            // Scrolls to the end so the newest reply is in view after each reload.
            recyclerView.smoothScrollToPosition(adapter.getItemCount());
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void setBuyVIPData(ConversationTopicEntity object) {
        // Hands the whole entity to the adapter, which uses it for its buy-service rows.
        adapter.setEntity(object);
    }

    private void getAdapterFilterData(ConversationTopicEntity object) {
        // Each value is stored both here, for the send and photo gates, and in the adapter, so
        // both use the same reply count and status.
        payStatus = object.getPayStatus();
        serviceType = object.getServiceType();
        servicePriceId = object.getServicePriceId();
        doctorReplyTimes = object.getReplyTimes();
        servicePriceType = String.valueOf(object.getServicePriceType());
        price = object.getPrice();
        adapter.setDoctorReplyTimes(doctorReplyTimes);
        adapter.setServiceType(serviceType);
        adapter.setPayStatus(payStatus);
        adapter.setConsultingStatus(object.getConsultingStatus());
    }

    @Override
    public void postReplyDataSuccess(JSONObject object) {

        // After a photo reply succeeds the thread is reloaded, then the keyboard is hidden and the
        // list scrolled to its end, the same steps as a text reply.
        getData();//获取咨询详情信息
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(etMessage.getWindowToken(), 0);

        recyclerView.smoothScrollToPosition(adapter.getItemCount());
    }

    /**
     * 购买咨询服务
     * @param view
     */
    @Override
    public void onBuyServiceClickListener(View view) {
        // Builds the order-id URL: for consultation 42 it is HEALTHIM_SERVER_DOMAIN +
        // "api/Consulting/GetOrderId?consultingId=42"; the result comes back in getOrderIdSuccess.
        String url = String.format("%s/%s?consultingId=%s", Constants.HEALTHIM_SERVER_DOMAIN + "api/Consulting","GetOrderId",conversationTopicEntity.getId());
        mPresenter.getOrderId(url);
    }

    @Override
    public void onImageViewerClickListener(List<AttachEntity> lstPhotos) {
        Intent intent = new Intent(this, PhotoViewActivity.class);
        Bundle extras = new Bundle();
        // The list is cast to Serializable so that it can travel in the Bundle.
        extras.putSerializable("imagelist", (Serializable) lstPhotos);
        intent.setAction("consult_chat_img_show");
        intent.putExtras(extras);

        // Set before launching so that onRestart skips the detail reload when the viewer closes.
        this.adapter.setShowPhotoBack(true);
        startActivityForResult(intent, REFRESHREQUESTCODE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.doctor_conversation_content_list_layout_pic:
                // Photo replies are blocked when payStatus is 1 and the doctor has replied more
                // than 3 times; this check does not look at service type or isReopen.
                if (payStatus == 1 && doctorReplyTimes > 3){
                    FZZSPToastUtils.showToast(this,R.string.patient_postconverstation_visit_please_buy_service, Toast.LENGTH_SHORT);
                }else{
                    Utils.showPhotoFromDialog(this, photoFromClickListener);
                }

                break;
        }

    }

    @Override
    public void onCommonProblemClickListener(View view, int index) {

        Intent intent = new Intent();
        intent.setClass(this,CommonProblemDetailActivity.class);
        intent.putExtra("commom_problem_flag","Consulting");
        // index must be a valid position in lstReplies as last loaded, since the entry's common
        // problem supplies the question and answer passed on.
        intent.putExtra("commonProblem",lstReplies.get(index).getCommonProblemEntity());
        intent.putExtra("common_problem_title",lstReplies.get(index).getCommonProblemEntity().getQuestion());
        intent.putExtra("common_problem_content",lstReplies.get(index).getCommonProblemEntity().getAnswerText());
        // Suppresses the reload in onRestart when the user comes back from the problem page.
        adapter.setShowPhotoBack(true);
        startActivity(intent);
    }

    @Override
    public void onItemClickListener(View view, int index) {

    }

    /**
     * 催促医生回复问题
     * @param view
     */
    @Override
    public void onRemindCLickListener(View view) {
        // Asks the presenter to remind the doctor about this consultation; the reply message is
        // shown by putRemindDoctorSuccess.
        mPresenter.putRemindDoctor(conversationTopicEntity.getId());
    }

    /**
     * 催促医生result
     * @param object
     */
    @Override
    public void putRemindDoctorSuccess(JSONObject object) {
        String message = null;
        try {
            // Shows the server's Message field; if the field is missing, the JSONException is
            // logged and no toast appears.
            message = object.getString("Message");
            Toast.makeText(this,message,Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 回复问题错误信息提示
     * @param message
     */
    @Override
    public void postReplyErrorMessage(String message) {
        // Shows the presenter's error text for a failed reply as a short toast.
        FZZSPToastUtils.showToast(this,message, Toast.LENGTH_SHORT);
    }

    /**
     * 购买服务
     * @param object
     */
    @Override
    public void getOrderIdSuccess(JSONObject object) {

        // The order id from the response goes to the payment screen with the consultation's
        // doctor, price, service values and names.
        String orderId = JSONUtil.getJSONValue(object,"OrderId");

        Intent intent = new Intent(this, PaymentOrderDetailActivity.class);
        intent.putExtra("extra_patient_id", patientId);
        intent.putExtra("extra_doctor_id", doctorId);
        intent.putExtra("action", 1);
        // Numeric values are sent as strings, so the payment screen has to read them with
        // getStringExtra.
        intent.putExtra("ReplyTime", String.valueOf(conversationTopicEntity.getReplyTime()));
        intent.putExtra("Price", conversationTopicEntity.getPrice());
        intent.putExtra("serviceType", String.valueOf(conversationTopicEntity.getServicePriceType()));
        intent.putExtra("servicePriceId", String.valueOf(conversationTopicEntity.getServicePriceId()));
        intent.putExtra("extra_doctor_name",conversationTopicEntity.getDoctorName());
        intent.putExtra("extra_patient_name", conversationTopicEntity.getCreateUser().getNickname());
        intent.putExtra("extra_consulting_id", conversationTopicEntity.getId());
        intent.putExtra("orderId", orderId);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are forwarded; the request code becomes msg.what, so a camera
        // result reaches the TAKE_PHOTO_CODE case with the result intent in msg.obj.
        if (resultCode == Activity.RESULT_OK){
            Message msg = uiHandler.obtainMessage();
            msg.what = requestCode;
            msg.obj = data;
            // Posting through the handler defers processing to a later turn of the main loop
            // instead of running it inside onActivityResult.
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * 上传图片处理
     * @param attachEntity
     */
    private void uploadPhoto(AttachEntity attachEntity) {
        MessageInfoEntity entity = new MessageInfoEntity();
        // Wraps a single attachment, not a list, in the message entity that UploadHelper uploads.
        entity.setAttachList(false);
        entity.setAttachObj(attachEntity);
        UploadHelper uploadHelper = new UploadHelper(FZZSPApplication.getInstance(), entity);
        uploadHelper.setFileUploadedCallbackListener(onPhotoUploadedListener);
        // UploadHelper gets uiHandler, which is where the UPLOAD_IMG_FAILED case handled in
        // mHandlerMessage is dispatched.
        uploadHelper.setHandler(uiHandler);
        // The progress stays up until the upload fails, request building fails, or the reloaded
        // detail dismisses it.
        showProgress();
        uploadHelper.uploadAttach();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any voice playback the adapter started and releases the presenter when the
        // activity is destroyed.
        this.adapter.stopVoice();
         mPresenter.onDestory();
    }

    private void showToast(int strId){
        // Short toast with a string resource, used by the send checks.
        FZZSPToastUtils.showToast(this, strId, Toast.LENGTH_SHORT);
    }
}
