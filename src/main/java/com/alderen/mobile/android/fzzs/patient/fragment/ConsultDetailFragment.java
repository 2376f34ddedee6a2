/*
 * Shows one consultation for a patient: a list header with the question text, optional check items
 * and up to three thumbnails, a recycler list of replies, and a bar for sending text or one photo.
 * onCreateView reads the arguments, builds the views and fills the header; onStart asks a
 * ConsultDetailPresenter for the detail, and the presenter calls back requestDataSuccess, which
 * replaces the topic, redraws the header, stores pay status and reply count, and refills the
 * adapter. Text goes from onClick through sendReply to the presenter. Photos go from the camera or
 * album through onActivityResult and uiHandler to mHandlerMessage, uploadPhoto, UploadHelper and
 * onPhotoUploadedListener, which posts the reply; a successful post triggers a fresh fetch.
 * mPresenter is created only in getConsultDetailData, so the send, remind and order calls rely on
 * a fetch having been started first.
 */
package com.alderen.mobile.android.fzzs.patient.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alderen.mobile.android.base.lib.audio.AMRPlayerHandler;
import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.base.lib.view.CusListLoadingResultView;
import com.alderen.mobile.android.base.lib.view.WrapRecyclerView.WrapRecyclerView;
import com.alderen.mobile.android.fzzs.patient.CommonProblemDetailActivity;
import com.alderen.mobile.android.fzzs.patient.ConversationMainActivity;
import com.alderen.mobile.android.fzzs.patient.FZZSPApplication;
import com.alderen.mobile.android.fzzs.patient.PaymentOrderDetailActivity;
import com.alderen.mobile.android.fzzs.patient.PhotoViewActivity;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.adapter.AlbumListPopupWindowAdapter;
import com.alderen.mobile.android.fzzs.patient.adapter.ConversationContentListAdapter;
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
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 介绍:咨询详情
 */
@SuppressWarnings("unused")
public class ConsultDetailFragment extends Fragment implements IConsultDetailView, View.OnClickListener, ConversationContentListAdapter.OnAdapterEventClickListener {
    /**
     * Request code for the photo viewer and common-problem screens; onActivityResult does not
     * forward results with this code to uiHandler, so returning from those screens is never
     * handled as a camera or album result.
     */
    private static final int REFRESHREQUESTCODE = 0x13;
    /**
     * 拍照的照片存储位置
     */
    private static String takePhotoImagePath = null;
    /**
     * view
     */
    private View parentView;
    /**
     * 普通问题面板
     */
    private LinearLayout panelCost;
    /**
     * 紧急问题面板
     */
    private RelativeLayout panelUrgent;
    private TextView tvCostValue, tvReplyTimes, tvComment;
    private TextView tvSystemMsg;
    /**
     * Close button on the on-duty banner; it only hides the banner until the next successful fetch
     * sets its visibility again.
     */
    private ImageButton ibtDocotorDutuDelete;
    private TextView inspectionItems,questionCommon; //检查项目和问题描述

    private LinearLayout imgLayout,//问题描述的图片
            inspectionItemsLayout;//检查项目LinearLayout

    /**
     * headView is inflated once and added as the recycler header; urgentPanel lives inside it and
     * holds the price and reply-time values.
     */
    private View lineTop, urgentPanel, headView, rlCheckPanel, imagePanel;
    private TextView tvTime, tvPrice, tvReplyTime, tvCheckTitle, tvCheckValue, tvTimeout;
    private TextView headViewTime;
    /**
     * Fixed thumbnail slots whose tags 0, 1 and 2 are used as indexes into the topic's attachment
     * list when tapped.
     */
    private ImageView firstImg,secondImg,thirdImg;

    private View llTimeOutView;
    private View rlReplyPanel;

    /**
     * 内容view
     */
    private WrapRecyclerView recyclerView;
    /**
     * Renders the replies and receives copies of pay status, reply count, service type, consulting
     * status and reopen flag on each fetch.
     */
    private ConversationContentListAdapter adapter;
    /**
     * 发送消息view
     */
    private EditText etMessage;
    /**
     * btnGetPicSend opens the photo source dialog and btnSendReply sends the typed text; both are
     * gated in onClick.
     */
    private Button btnGetPicSend, btnSendReply;
    /**
     * loading
     */
    private CusListLoadingResultView loadingView;
    /**
     * 数据源
     */
    private ConsultDetailPresenter mPresenter;
    /**
     * Banner shown when the fetched topic reports isSchedule(), hidden otherwise.
     */
    private RelativeLayout rlDoctorOnDuty;

    /**
     * 图片加载管理器
     */
    private ImageLoader imageLoader;

    /**
     * Parsed with Integer.parseInt for the userId field of every posted reply; a non-numeric value
     * throws inside the try blocks, so nothing is posted.
     */
    private String patientId;
    private String doctorId;
    /**
     * Replaced with a new list on each successful fetch; onCommonProblemClickListener indexes it
     * directly with the position the adapter reports.
     */
    List<ConversationContentItemEntity> lstReplies = new ArrayList<>(); //回复的内容集合

    /**
     * Starts as the "extra_data" argument and is replaced by the fetched topic; while it is null,
     * getConsultDetailData sends no request.
     */
    private ConversationTopicEntity conversationTopicEntity = null;
    private int visitListItemType;
    private int docReplyTimes = 0;
    /**
     * Doctor reply count from the last fetch; with payStatus 1 and more than 3 replies, text
     * replies need isReopen and photo replies are refused.
     */
    private int doctorReplyTimes;

    private Activity activity = null;

    private boolean isReopen;
    /**
     * Created in onCreateView before initViews because the adapter constructor receives it; it is
     * also handed to UploadHelper and to the voice player when stopping.
     */
    protected Handler uiHandler = null;
    /**
     * 图片加载事件
     */
    View.OnClickListener imgOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unboxes the Integer tag set in initViews (0, 1 or 2) and passes it as the starting
            // index for the preview dialog.
            onPhotoItemClickListener.onClick(v, (int) v.getTag());
        }
    };

    /**
     * 图片上传事件回调
     */
    private UploadHelper.FileUploadedCallbackListener onPhotoUploadedListener = new UploadHelper.FileUploadedCallbackListener() {

        @Override
        public void onUploaded(Object args) {
            // The upload result is posted as a reply with an empty description and one attachment,
            // through the same presenter call used for text replies.
            AttachEntity attach = (AttachEntity) args;
            JSONObject params = new JSONObject();

            try {
                params.put("ConsultingId", conversationTopicEntity.getId());
                params.put("userId", Integer.parseInt(patientId));
                params.put("Description", "");
                params.put("IsRefuse", false);
                JSONArray attachs = new JSONArray();
                JSONObject attachItem = new JSONObject();
                attachItem.put("Url", attach.getAttachUrl());
                attachItem.put("Thumbnail", attach.getAttachThumbnailUrl());
                attachItem.put("AttachmentType", 2); // 2 图片
                attachs.put(attachItem);
                params.put("Attachment", attachs);

                // A successful post ends in postReplyDataSuccess, whose refetch dismisses the
                // progress shown by uploadPhoto.
                mPresenter.postReplyData(params);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while building or posting the payload hides the spinner that
                // uploadPhoto started.
                dismissProgress();
            }
        }
    };

    /**
     * Values set here are overwritten in onCreateView whenever the fragment has arguments.
     */
    public void setPatientId(String patientId) {
        this.patientId = patientId;

    }

    public void setDoctorId(String doctorId) {
        this.doctorId = doctorId;
    }
    /**
     * 绘制内容
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root and header views are inflated only once and reused on later onCreateView calls,
        // while initViews still runs each time and builds a new adapter.
        if (parentView == null) {
            parentView = inflater.inflate(R.layout.consult_consult_detail_layout, container, false);
            headView = inflater.inflate(R.layout.conversation_content_list_head_layout,
                    container, false);
        }

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            patientId = bundle.getString("extra_patient_id");
            conversationTopicEntity = (ConversationTopicEntity) bundle.getSerializable("extra_data");
            // Falls back to 1 when the argument is absent.
            visitListItemType = bundle.getInt("visit_item_type", 1);
            doctorId = bundle.getString("extra_doctor_id");
            

        }

        // Order matters: the handler must exist before initViews gives it to the adapter, and
        // initViews must look up the header views before initHeadViewData fills them.
        initHandler();
        initViews(parentView);
        initHeadViewData();
        return parentView;
    }

    /**
     * 初次绘制数据
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            // isShowPhotoBack is set before opening the photo viewer or a common problem; on
            // return, onStart skips one refetch and clears the flag, and every other start fetches
            // again.
            if (!adapter.isShowPhotoBack) {
                getConsultDetailData();
            } else {
                adapter.isShowPhotoBack = false;
            }
        } catch (Exception e) {
            
        }

    }

    /**
     * 问题描述绘制
     */
    private void initHeadViewData() {
        // Any exception here, such as a null topic, stops filling the rest of the header and only
        // prints the stack trace.
        try {
            headViewTime.setText(Utils.getDateFmtFromShortTime(conversationTopicEntity.getCreateTime()));
            //检查项目
            if (conversationTopicEntity.getType() == 2) {
                inspectionItemsLayout.setVisibility(View.VISIBLE);
                inspectionItems.setText(conversationTopicEntity.getCheckType());
            } else {
                inspectionItemsLayout.setVisibility(View.GONE);
            }

            questionCommon.setText(conversationTopicEntity.getProblemDescription());


            //设置图片显示
            List<AttachEntity> attachList = conversationTopicEntity.getAttachs();
            // Only 1 to 3 attachments fill slots: for example, size 2 shows the first two views
            // and loads index 1 into secondImg and index 0 into firstImg; four or more shows the
            // container but loads nothing.
            if (attachList != null && attachList.size() > 0) {
                int size = attachList.size();
                imgLayout.setVisibility(View.VISIBLE);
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
                    default:
                        break;
                }
            }


            // The urgent panel is visible only for service type 8; requestDataSuccess hides it
            // again when the price is missing.
            urgentPanel.setVisibility(conversationTopicEntity.getServiceType() == 8 ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 图片
     * @param item
     * @param view
     */
    private void loadImage(AttachEntity item, ImageView view) {
        // The thumbnail URL is derived from the attachment by FZZSPUtil and loaded asynchronously
        // by the shared ImageLoader.
        imageLoader.displayImage(FZZSPUtil.getAttachThumbnailUrlForDownLoad(item), view);
    }

    /**
     * 消息回传
     */
    private void initHandler() {
        // The handler binds to the thread that creates it, here the one running onCreateView, and
        // forwards each message to the overridable mHandlerMessage.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                mHandlerMessage(msg);
            }
        };
    }

    /**
     * 消息回调处理
     * @param msg
     */
    protected void mHandlerMessage(Message msg) {
        // msg.what is either a code forwarded by onActivityResult (camera or album),
        // HANDLER_STOP_PLAY for a voice item, or UPLOAD_IMG_FAILED; all failures are caught and
        // printed.
        try {
            switch (msg.what) {
                case Constants.HANDLER_STOP_PLAY: // 停止语音播放动画
                    stopVoicePlayAnim((String) msg.obj);
                    break;
                case Constants.TAKE_PHOTO_CODE: // 拍照
                    // The camera intent data is not read; the photo is found through
                    // takePhotoImagePath, set before the camera was launched.
                    Intent obj = (Intent) msg.obj;
                    if (takePhotoImagePath != null) {
                        AttachEntity entity = new AttachEntity();
                        entity.setAttachType(2);
                        entity.setAttachLocalPath(takePhotoImagePath);
                        // Same gate as the photo button, checked again because the stored counts
                        // may have changed since the dialog opened.
                        if (payStatus == 1 && doctorReplyTimes > 3){
                            FZZSPToastUtils.showToast(getActivity(), R.string.patient_postconverstation_visit_please_buy_service, Toast.LENGTH_SHORT);
                        }else{
                            uploadPhoto(entity);
                        }

                        // The path is cleared after use, so a later camera result without a new
                        // capture shows the failure toast.
                        takePhotoImagePath = null;
                    } else {
                        Toast.makeText(activity, R.string.take_photo_failed, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case Constants.SELECT_PHOTO_CODE: // 图库获取
                    Intent data = (Intent) msg.obj;
                    if (data != null) {
                        Bundle bundle = data.getExtras();
                        if (bundle != null) {
                            List<String> lstSelectResult = new ArrayList<String>();
                            // The album returns a list of paths under AlbumActivity.EXTRAS; the
                            // loop keeps only the first entry, matching the selection count of 1
                            // requested when opening it.
                            lstSelectResult = (List<String>) bundle.get(AlbumActivity.EXTRAS);
                            AttachEntity mAttachEntity = null;
                            if (lstSelectResult != null && lstSelectResult.size() > 0) {
                                for (int i = 0; i < lstSelectResult.size(); i++) {
                                    if (i == 0) {
                                        String filePath = lstSelectResult.get(i);
                                        AttachEntity attachEntity = new AttachEntity();
                                        attachEntity.setAttachType(2);
                                        attachEntity.setAttachLocalPath(filePath);
                                        mAttachEntity = attachEntity;
                                        break;
                                    }
                                }
                            }
                            if (payStatus == 1 && doctorReplyTimes > 3){
                                FZZSPToastUtils.showToast(getActivity(), R.string.patient_postconverstation_visit_please_buy_service, Toast.LENGTH_SHORT);
                            }else{
                                uploadPhoto(mAttachEntity);
                            }
                        } else {
                            // An album result without extras is reported as an unsupported photo
                            // format.
                            Toast.makeText(activity, R.string.error_photo_format, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case Constants.UPLOAD_IMG_FAILED: // 图片上传失败
                    // Upload failure hides the spinner started in uploadPhoto before showing the
                    // toast.
                    dismissProgress();
                    Toast.makeText(activity, R.string.img_upload_failed, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * @param attachEntity 待上传的图片附件
     */
    private void uploadPhoto(AttachEntity attachEntity) {
        // Offline state only shows a toast; otherwise the attachment is wrapped as a single
        // attachment in a MessageInfoEntity, success arrives in onPhotoUploadedListener, and the
        // handler lets the helper post messages such as UPLOAD_IMG_FAILED.
        if (FZZSPUtil.isConnected()) {
            MessageInfoEntity entity = new MessageInfoEntity();
            entity.setAttachList(false);
            entity.setAttachObj(attachEntity);
            UploadHelper uploadHelper = new UploadHelper(FZZSPApplication.getInstance(), entity);
            uploadHelper.setFileUploadedCallbackListener(onPhotoUploadedListener);
            uploadHelper.setHandler(uiHandler);
            // The spinner is started before the upload and stays until the post and refetch finish
            // or a failure dismisses it.
            showProgress();
            uploadHelper.uploadAttach();
        } else {
            FZZSPToastUtils.showToast(getActivity(), R.string.network_unvaliable, Toast.LENGTH_SHORT);
        }
    }

    /**
     * The path identifies which voice item in the list stops its playing animation.
     */
    protected void stopVoicePlayAnim(String path) {
        adapter.stopVoicePlayAnim(path);
    }

    private void initViews(View view) {
        activity = getActivity();
        imageLoader = ImageLoader.getInstance();
        // Header widgets are looked up on headView, not on the fragment root, because the header
        // is a separate inflated layout.
        headViewTime = (TextView) headView.findViewById(R.id.conversation_content_list_head_tv_time);
        inspectionItemsLayout = (LinearLayout) headView.findViewById(R.id.conversation_content_list_head__project_layout); //检查项目
        inspectionItems = (TextView) headView.findViewById(R.id.conversation_content_list_head__project_value);//检查项目值
        questionCommon = (TextView) headView.findViewById(R.id.conversation_content_list_head_question_comment); //问题描述
        imgLayout =  (LinearLayout) headView.findViewById(R.id.conversation_content_list_head_img_layout); //图片
        firstImg = (ImageView)headView.findViewById(R.id.conversation_content_list_head_img_first);
        // The tags are the attachment indexes read back by imgOnClickListener.
        firstImg.setTag(0);
        firstImg.setOnClickListener(imgOnClickListener);
        secondImg = (ImageView)headView.findViewById(R.id.conversation_content_list_head_img_second);
        secondImg.setTag(1);
        secondImg.setOnClickListener(imgOnClickListener);
        thirdImg = (ImageView)headView.findViewById(R.id.conversation_content_list_head_img_third);
        thirdImg.setTag(2);
        thirdImg.setOnClickListener(imgOnClickListener);

        tvPrice = (TextView) headView.findViewById(R.id.conversation_content_list_content_layout_tv_cost_value);
        tvReplyTime = (TextView) headView.findViewById(R.id.conversation_content_list_content_layout_tv_reply_time_value);
        urgentPanel = headView.findViewById(R.id.conversation_content_list_content_layout_ll_panel_type_and_image);

        loadingView = (CusListLoadingResultView) view
                .findViewById(R.id.consult_detail_layout_cus_loading_result_panel);
        btnSendReply = (Button) view.findViewById(R.id.doctor_conversation_content_list_layout_btn_send); //发送
        btnGetPicSend = (Button) view.findViewById(R.id.doctor_conversation_content_list_layout_pic);
        recyclerView = (WrapRecyclerView) view.findViewById(R.id.doctor_conversation_content_list_layout_list);
        rlDoctorOnDuty = (RelativeLayout) view.findViewById(R.id.doctor_conversation_content_list_layout_doctor_on_duty);
        ibtDocotorDutuDelete = (ImageButton) view.findViewById(R.id.doctor_conversation_content_list_itb_delete_system_msg);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The header is attached before the adapter is set, so the question block stays first in
        // the list.
        recyclerView.addHeaderView(headView);

        // patientId must already be read from the arguments here, which onCreateView guarantees by
        // reading the bundle first.
        adapter = new ConversationContentListAdapter(getActivity(), uiHandler, patientId);
        recyclerView.setAdapter(adapter);
        etMessage = (EditText) view.findViewById(R.id.doctor_conversation_content_list_layout_et_message);
        rlReplyPanel = view.findViewById(R.id.doctor_conversation_content_list_layout_ll_reply_panel);
        btnSendReply.setOnClickListener(this);
        btnGetPicSend.setOnClickListener(this);
        adapter.setOnAdapterEventClickListener(this);
        ibtDocotorDutuDelete.setOnClickListener(this);
    }

    /**
     * Builds a new presenter on every call; for topic id 57 and patient 12 the URL is
     * HEALTHIM_SERVER_DOMAIN + "api/Consulting/57?userId=12".
     */
    public void getConsultDetailData() {
        // 数据拉取,这里需要处理条件
        if (conversationTopicEntity != null) {
            mPresenter = new ConsultDetailPresenter(this,getActivity());
            String url = String.format("%s/%s?userId=%s", Constants.HEALTHIM_SERVER_DOMAIN + "api/Consulting", conversationTopicEntity.getId(),patientId);
            
            mPresenter.requestConsultDetail(url);
        } else {
            dismissProgress();
        }
    }

    @Override
    public void showProgress() {
        // Starting is skipped when already loading, so overlapping upload and fetch calls do not
        // restart the animation.
        if (loadingView != null) {
            if (!loadingView.isLoading()) {
                loadingView.startLoading();
            }
        }
    }

    @Override
    public void dismissProgress() {
        if (loadingView != null) {
            if (loadingView.isLoading()) {
                loadingView.stopLoading();
            }
        }
    }

    private int payStatus, serviceType, servicePriceId;
    private String servicePriceType;
    private String price;

    @Override
    public void requestDataSuccess(Object object) {
        // The presenter delivers a ConversationTopicEntity; the progress is dismissed first so it
        // stops even if processing throws.
        dismissProgress();
        try {
            List<ConversationContentItemEntity> lstReplies = new ArrayList<ConversationContentItemEntity>();
            ConversationTopicEntity conversationTopicEntity = (ConversationTopicEntity) object;
            /**
             * 赋值给成员变量
             */
            this.conversationTopicEntity = conversationTopicEntity;
            initHeadViewData();//问题描述绘制

            // A price of null or the literal text "null" hides the urgent panel; otherwise the
            // price is parsed as a double, so "30" shows as "30.00元" and reply time 24 shows as
            // "24小时".
            if (conversationTopicEntity.getPrice() != null && !conversationTopicEntity.getPrice().equalsIgnoreCase("null")) {
                DecimalFormat df = new DecimalFormat("##0.00");
                tvPrice.setText(String.format("%.2f元", Double.valueOf(conversationTopicEntity.getPrice())));// 价格
                tvReplyTime.setText(String.format("%s小时", conversationTopicEntity.getReplyTime())); //回复时间
            } else {
                urgentPanel.setVisibility(View.GONE);
            }
            // Casts the host activity to ConversationMainActivity, so this fragment must be hosted
            // there to set the doctor header.
            setConversationMainTitle(conversationTopicEntity); // 标题赋值
            // Copies the replies into a fresh list, so the list held by the adapter is separate
            // from the entity's own list.
            for (int i = 0; i < conversationTopicEntity.getReplies().size(); i++) {
                lstReplies.add(conversationTopicEntity.getReplies().get(i));
            }

            /**
             * List<ConversationContentItemEntity>  记录内容回复集合赋值
             */
            this.lstReplies = lstReplies;

            // 状态4、8、16隐藏回复面板
            int consultingStatus = conversationTopicEntity.getConsultingStatus();
            // The hint tip is cleared on each fetch before the new state is applied.
            adapter.setHintTip(null);
            // Consulting status 4, 8 or 16 hides the reply panel; status 2 and every other value
            // show it.
            if (consultingStatus == 4) {
                rlReplyPanel.setVisibility(View.GONE);
            } else if (consultingStatus == 8) {
                rlReplyPanel.setVisibility(View.GONE);
            } else if (consultingStatus == 16) {
                rlReplyPanel.setVisibility(View.GONE);
            } else if (consultingStatus == 2) {
                rlReplyPanel.setVisibility(View.VISIBLE);
            } else {
                rlReplyPanel.setVisibility(View.VISIBLE);
            }

            int serviceType = conversationTopicEntity.getServiceType();
            rlDoctorOnDuty.setVisibility(conversationTopicEntity.isSchedule() ? View.VISIBLE : View.GONE);

            // Runs before adapter.update so the adapter renders the new list with the refreshed
            // pay and reply state.
            getAdapterFilterData(conversationTopicEntity);
            setBuyVIPData(conversationTopicEntity);

            isReopen = conversationTopicEntity.isReopen();
            adapter.setReopen(conversationTopicEntity.isReopen());
            adapter.update(lstReplies);
            recyclerView.getAdapter().notifyDataSetChanged();
            // Scrolls to the adapter's item count so the newest reply comes into view.
            recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView, null, adapter.getItemCount());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setBuyVIPData(ConversationTopicEntity object) {
        // The adapter receives the whole topic to build its own purchase prompts.
        adapter.setEntity(object);
    }

    private void setConversationMainTitle(ConversationTopicEntity entity) {
        ConversationMainActivity conversationMainActivity = ((ConversationMainActivity) getActivity());
        conversationMainActivity.setChHead(entity.getDoctor());

    }
    //---------医生已回复次数
    private void getAdapterFilterData(ConversationTopicEntity object) throws JSONException {
        // These fields are also the ones onClick and mHandlerMessage read to decide whether a
        // reply may be sent.
        payStatus = object.getPayStatus();
        serviceType = object.getServiceType();
        
        servicePriceId = object.getServicePriceId();
        doctorReplyTimes = object.getReplyTimes();
        // Stored as text because the payment screen receives the service type as a string extra.
        servicePriceType = String.valueOf(object.getServicePriceType());
        price = object.getPrice();

        adapter.setDoctorReplyTimes(doctorReplyTimes);
        adapter.setServiceType(serviceType);
        adapter.setPayStatus(payStatus);
        adapter.setConsultingStatus(object.getConsultingStatus());
    }

    @Override
    public void postReplyDataSuccess(JSONObject object) {
        // Clears the input, refetches the detail, hides the keyboard and scrolls;
        // requestDataSuccess scrolls again once the new replies arrive.
        etMessage.setText("");
        getConsultDetailData();
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etMessage.getWindowToken(), 0);
        recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView, null, adapter.getItemCount());

    }

    private void sendReply() {
        JSONObject params = new JSONObject();
        try {
            // Example payload: {"userId":12,"ConsultingId":57,"Description":"hello"}, with the
            // text trimmed before sending.
            params.put("userId", Integer.parseInt(patientId));
            params.put("ConsultingId", conversationTopicEntity.getId());
            params.put("Description", etMessage.getText().toString().trim());
            mPresenter.postReplyData(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.doctor_conversation_content_list_itb_delete_system_msg:
                rlDoctorOnDuty.setVisibility(View.GONE);
                break;
            case R.id.doctor_conversation_content_list_layout_btn_send:
                // Checks run in order: empty trimmed text, untrimmed length over 200, no network,
                // then payment; payStatus 2 always sends, payStatus 1 sends with up to 3 doctor
                // replies or when reopened, and any other payStatus sends nothing; for example
                // payStatus 1, 4 replies, not reopened shows the buy-service toast.
                if (TextUtils.isEmpty(etMessage.getText().toString().trim())) {
                    FZZSPToastUtils.showToast(getActivity(), R.string.patient_postconverstation_visit_input_reply, Toast.LENGTH_SHORT);
                    
                } else if (etMessage.getText().toString().length() > 200) {
                    FZZSPToastUtils.showToast(getActivity(), R.string.patient_postconverstation_visit_more200, Toast.LENGTH_SHORT);
                    
                } else if (!FZZSPUtil.isConnected()) {
                    FZZSPToastUtils.showToast(getActivity(), R.string.network_unvaliable, Toast.LENGTH_SHORT);

                } else if (payStatus == 2) {
                    sendReply();
                } else if (payStatus == 1) {
                    if (doctorReplyTimes > 3) {
                        if (isReopen) {
                            sendReply();
                        }else {
                            FZZSPToastUtils.showToast(getActivity(), R.string.patient_postconverstation_visit_please_buy_service, Toast.LENGTH_SHORT);
                        }
                    } else {
                        sendReply();
                    }
                }
                break;

            case R.id.doctor_conversation_content_list_layout_pic: // 发送图片

                // Photo sending is blocked only for payStatus 1 with more than 3 doctor replies;
                // isReopen is not consulted on this path.
                if (payStatus == 1 && doctorReplyTimes > 3) {
                    FZZSPToastUtils.showToast(getActivity(), R.string.patient_postconverstation_visit_please_buy_service, Toast.LENGTH_SHORT);
                } else {
                    Utils.showPhotoFromDialog(activity, photoFromClickListener);
                }
                break;

        }
    }

    @Override
    public void onBuyServiceClickListener(View view) {
        // For topic id 57 the URL becomes HEALTHIM_SERVER_DOMAIN +
        // "api/Consulting/GetOrderId?consultingId=57"; the reply arrives in getOrderIdSuccess.
        String url = String
                .format("%s/%s?consultingId=%s", Constants.HEALTHIM_SERVER_DOMAIN + "api/Consulting",
                        "GetOrderId", conversationTopicEntity.getId());
        
        mPresenter.getOrderId(url);
    }

    @Override
    public void onImageViewerClickListener(List<AttachEntity> lstPhotos) {
        Intent intent = new Intent(getActivity(), PhotoViewActivity.class);
        Bundle extras = new Bundle();
        extras.putSerializable("imagelist", (Serializable) lstPhotos);
        intent.setAction("consult_chat_img_show");
        intent.putExtras(extras);
        // The flag makes the next onStart skip its refetch when the viewer closes.
        adapter.setShowPhotoBack(true);
        startActivityForResult(intent, REFRESHREQUESTCODE);

    }

    @Override
    public void onCommonProblemClickListener(View view, int position) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), CommonProblemDetailActivity.class);
        // The reply at the tapped position supplies the common problem and its question and answer
        // text for the detail screen.
        intent.putExtra("commonProblem",
                lstReplies.get(position).getCommonProblemEntity());
        intent.putExtra("commom_problem_flag", "Consulting");
        intent.putExtra("common_problem_title", lstReplies.get(position).getCommonProblemEntity().getQuestion());
        intent.putExtra("common_problem_content", lstReplies.get(position).getCommonProblemEntity().getAnswerText());
        // As with the photo viewer, returning from the common problem screen skips one refetch.
        adapter.setShowPhotoBack(true);
        startActivityForResult(intent, REFRESHREQUESTCODE);
    }

    @Override
    public void onRemindCLickListener(View view) {
        
        // Uses the presenter created by the last fetch; the server's reply is shown by
        // putRemindDoctorSuccess.
        mPresenter.putRemindDoctor(conversationTopicEntity.getId());
    }

    @Override
    public void onItemClickListener(View view, int position) {

    }

    /**
     * 提醒成功回调处理
     */
    @Override
    public void putRemindDoctorSuccess(JSONObject object) {
        try {
            // The server text under "Message" is shown as is; a missing key prints the
            // JSONException and shows nothing.
            String message = object.getString("Message");
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void postReplyErrorMessage(String message) {
        FZZSPToastUtils.showToast(getActivity(), message, Toast.LENGTH_SHORT);
    }

    @Override
    public void getOrderIdSuccess(JSONObject object) {
        // The order id from the response is passed together with the topic's price, service and
        // user details to the payment screen; numeric values are sent as strings.
        String orderId = JSONUtil.getJSONValue(object, "OrderId");

        Intent intent = new Intent(getActivity(), PaymentOrderDetailActivity.class);
        intent.putExtra("extra_patient_id", patientId);
        intent.putExtra("extra_doctor_id", doctorId);
        // action is fixed at 1 for payments started from this screen.
        intent.putExtra("action", 1);
        intent.putExtra("ReplyTime", String.valueOf(conversationTopicEntity.getReplyTime()));
        intent.putExtra("Price", conversationTopicEntity.getPrice());
        intent.putExtra("serviceType", String.valueOf(conversationTopicEntity.getServicePriceType()));
        intent.putExtra("servicePriceId", String.valueOf(conversationTopicEntity.getServicePriceId()));
        intent.putExtra("extra_doctor_name", conversationTopicEntity.getDoctorName());
        intent.putExtra("extra_patient_name", conversationTopicEntity.getCreateUser().getNickname());
        intent.putExtra("extra_consulting_id", conversationTopicEntity.getId());
        intent.putExtra("orderId", orderId);

        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results with codes other than REFRESHREQUESTCODE reach the handler,
        // where msg.what carries the camera or album request code and msg.obj the returned intent.
        if (resultCode == Activity.RESULT_OK && requestCode != REFRESHREQUESTCODE) {
            Message msg = uiHandler.obtainMessage();
            msg.what = requestCode;
            msg.obj = data;
            uiHandler.sendMessage(msg);
        }

    }

    /**
     * 图片集合选择事件
     */
    private AlbumListPopupWindowAdapter.OnItemClickListener onPhotoItemClickListener = new AlbumListPopupWindowAdapter.OnItemClickListener() {

        @Override
        public void onClick(View view, int position) {
            // Opens a view-only preview over the topic's attachments, starting at the tapped
            // index.
            PhotoPreviewDialog dialog = new PhotoPreviewDialog(getActivity(), PhotoPreviewDialog.PhotoPreviewDialogMode.VIEW, conversationTopicEntity.getAttachs(), position);
            dialog.show();
        }
    };

    /**
     * 图片集合选择事件
     */
    private View.OnClickListener onImageListClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Lists the topic's attachments in a popup anchored to the tapped view, with taps
            // routed to onPhotoItemClickListener.
            AlbumListPopupWindow albumListPopupWindow = new AlbumListPopupWindow(getActivity(),
                    conversationTopicEntity.getAttachs(), onPhotoItemClickListener);
            albumListPopupWindow.showPopupWindow(v);
        }
    };

    private CusPhotoFromDialog.PhotoFromClickListener photoFromClickListener = new CusPhotoFromDialog.PhotoFromClickListener() {
        @SuppressLint("NewApi")
        @Override
        public void back(View v) {
            switch (v.getId()) {
                case R.id.cus_photo_from_dialog_layout_btn_take_photo:
                    // 拍照
                    String mkdirPath = Constants.SD_PHOTO_PATH;
                    // A random UUID without dashes (32 hex characters) names the file, so each
                    // capture gets its own file.
                    String photoId = UUID.randomUUID().toString().replace("-", "");
                    String fileName = photoId + ".jpg";
                    // The path is stored before the camera starts, because the result handler
                    // reads it instead of the returned intent; being static, it is shared by all
                    // instances of this fragment.
                    takePhotoImagePath = mkdirPath + fileName;
                    // The directory is created first so the camera app can write the file to it.
                    ViewUtil.createMkdir(mkdirPath);

                    File photoFile = new File(mkdirPath, fileName);
                    Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Asks the camera app to write the full image to the chosen file rather than
                    // returning a thumbnail.
                    intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    startActivityForResult(intentCamera, Constants.TAKE_PHOTO_CODE);
                    break;
                case R.id.cus_photo_from_dialog_layout_btn_album:
                    // 图库获取
                    Intent intent = new Intent(activity, AlbumActivity.class);
                    Bundle extras = new Bundle();
                    // Limits the album to one selection, matching the handler that uploads only
                    // the first path.
                    extras.putInt("extra_image_select_count", 1);
                    intent.putExtras(extras);
                    
                    intent.setAction("select_photo_for_publish");
                    startActivityForResult(intent, Constants.SELECT_PHOTO_CODE);
                    // The album animation is applied right after the launch so it plays for this
                    // transition.
                    activity.overridePendingTransition(R.anim.album_enter, R.anim.album_stay);

                    break;

                default:
                    break;
            }

        }
    };

    @Override
    public void onStop() {

        // Stops voice playback started from the list when the fragment is no longer visible,
        // before calling the superclass.
        if (AMRPlayerHandler.getInstance().isPlaying()) {
            AMRPlayerHandler.getInstance().stopPlayer(uiHandler);
        }
        super.onStop();
    }

}
