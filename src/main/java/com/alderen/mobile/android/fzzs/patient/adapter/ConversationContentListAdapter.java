/*
 * Renders one consultation conversation in a RecyclerView: each reply entry becomes a doctor,
 * own-message, common-problem or system row, and sometimes one more row is added at the end. That
 * extra row is a buy-service prompt, a remind-doctor button or a closing system message. The
 * setters for pay status, service type, consulting status, doctor reply count and reopen flag must
 * run before update(), which reads them to fix count. getItemViewType and onBindData then compare
 * count with the list size to tell entry rows from that trailing row. Audio rows hand clicks to
 * onAudioClickListener, which finds a local file and calls playVoice. playVoice plays it through
 * AMRPlayerHandler on a background thread and keeps the row's animation in audioPathAnimMap under
 * a per-play key until stopVoicePlayAnim ends it.
 */
package com.alderen.mobile.android.fzzs.patient.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alderen.mobile.android.base.lib.audio.AMRPlayerHandler;
import com.alderen.mobile.android.base.lib.util.LogUtil;
import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.base.lib.view.CircleImageView;
import com.alderen.mobile.android.fzzs.patient.FZZSPApplication;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.entity.AttachEntity;
import com.alderen.mobile.android.fzzs.patient.entity.ConversationContentItemEntity;
import com.alderen.mobile.android.fzzs.patient.entity.ConversationTopicEntity;
import com.alderen.mobile.android.fzzs.patient.listener.NoDoubleClickListener;
import com.alderen.mobile.android.fzzs.patient.util.DownLoadFileCache;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPUtil;
import com.alderen.mobile.android.lib.imageloader.DisplayImageOptions;
import com.alderen.mobile.android.lib.imageloader.ImageLoader;
import com.alderen.mobile.android.lib.util.MessageBitmapCache;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class ConversationContentListAdapter extends RecyclerView.Adapter<ConversationContentListAdapter.ViewHolder> {

    private static final int REFRESHREQUESTCODE = 19;

    /**
     * 问诊状态
     */
    private static final int CONSULTING_STATUS_FINISHED = 4;
    private static final int CONSULTING_STATUS_REFUSED = 0x08; // 拒绝接诊
    private static final int CONSULTING_STATUS_OVERTIME = 0x10; // 超时自动撤回

    /**
     * View-type ids returned by getItemViewType and matched in onCreateViewHolder and the
     * ViewHolder constructor; any id not matched there gets the buy-VIP layout.
     */
    private static final int VIEW_ITEM_DOCTOR = 0;
    private static final int VIEW_ITEM_USER = 1;
    private static final int VIEW_ITEM_COMMON_PROBLEMS = 2;
    private static final int VIEW_ITEM_TIMEOUT = 3;
    private static final int VIEW_ITEM_REMIND = 4;
    private static final int VIEW_ITEM_DOCTOR_FOLLOW = 5;
    private static final int VIEW_ITEM_SYS_MSG = 6;
    private static final int VIEW_ITEM_NORMAL_END = 7;
    private static final int VIEW_ITEM_BUY_VIP = 8;

    /**
     * 首次问诊专家免费
     */
    private static final int SERVICE_TYPE_FIRST_FREE = 0x01;
    /**
     * 专家可免费回复3条
     */
    private static final int SERVICE_TYPE_FREE = 0x02;
    /**
     * VIP专享
     */
    private static final int SERVICE_TYPE_VIP = 0x04;

    /**
     * 加急问诊
     */
    private static final int SERVICE_TYPE_URGENT = 0x08;

    /**
     * Threshold for doctor replies: in update, only when doctorReplyTimes is above 3 can a pending
     * free, VIP or urgent consultation get a trailing row or have its last entry duplicated.
     */
    private static final int freeDocReplyTimes = 3;
    /**
     * Pay status values compared with payStatus in update and getItemViewType.
     */
    int PENDING = 1;//待付款
    int PAID = 2;//已付款
    int REFUNDED = 4;//已退款
    private String hintTip;// 提示
    /**
     * These fields are written only by their setters and read by update and getItemViewType;
     * changing one has no effect on the item count until update is called again.
     */
    private int doctorReplyTimes;
    private int consultingStatus; // 问诊的状态
    private int serviceType; // 服务类型
    private int payStatus;
    private boolean isReopen;

    private Context mContext;
    /**
     * The list passed to update is held by reference, so exchangeLstRelpies and clear change the
     * caller's own list.
     */
    private List<ConversationContentItemEntity> lstReplies;
    private ConversationTopicEntity entity;
    private String patientId;

    /**
     * Id of the signed-in user, compared with each entry's creator id to pick the own-message
     * layout.
     */
    private int userId;
    private DisplayImageOptions options;
    private Handler handler;
    /**
     * Entry most recently bound by onBindData.
     */
    ConversationContentItemEntity itemEntity;
    /**
     * Realm queried by the audio click handler to recover an attachment's local path when the
     * entry itself has none.
     */
    public Realm mRealm;

    /**
     * 正在播放的语音路径
     */
    private String playingPath = null;
    /**
     * Maps each play key (voice path plus a dashless UUID) to the animation of the row that
     * started it; an entry is removed only when stopVoicePlayAnim finds its animation running.
     */
    private volatile HashMap<String, AnimationDrawable> audioPathAnimMap = new HashMap<String, AnimationDrawable>();
    /**
     * Number of rows reported to RecyclerView, set only in update: either the list size, or the
     * list size plus one when a trailing row is shown.
     */
    private int count = 0;
    private int leftindex;
    private int maxIndex;
    private boolean isUnPay;
    public boolean isShowPhotoBack;
    private OnAdapterEventClickListener onAdapterEventClickListener;
    /**
     * Finds a playable file for the clicked entry in up to three steps: the path already on the
     * attachment, then the path stored in Realm for the same attachment id, then
     * DownLoadFileCache. A path returned at once is played now, and onFinished plays the
     * downloaded file later. Any exception, such as a bad position or a missing attachment, is
     * printed and dropped.
     */
    private OnAudioClickListener onAudioClickListener = new OnAudioClickListener() {

        @Override
        public void onClick(View v, int position) {
            try {
                final ConversationContentItemEntity itemEntity = lstReplies.get(position);
                AttachEntity attach = itemEntity.getAttachment();
                String path = attach.getAttachLocalPath();
                AttachEntity attachEntity1 = null;
                // Realm is queried only when the attachment has an id and no local path of its
                // own.
                if (attach.getId() != null && TextUtils.isEmpty(path)) {
                    attachEntity1 = mRealm.where(AttachEntity.class).equalTo("id", attach.getId()).findFirst();
                }
                if (TextUtils.isEmpty(path) && attachEntity1 != null) {
                    path = attachEntity1.getAttachLocalPath();
                    // The path found in Realm is copied onto the in-memory attachment so later
                    // clicks skip the query.
                    attach.setAttachLocalPath(path);
                }

                // A recorded path whose file no longer exists falls through to the download
                // branch.
                if (path != null && path.trim().length() != 0 && new File(path).exists()) {
                    playVoice(path, v);
                } else {
                    // getPath is passed the attachment together with a callback; both an immediate
                    // non-null return and the callback lead to playVoice.
                    String tmppath = DownLoadFileCache.getInstance().getPath(mContext, attach, new DownLoadFileCache.FileCallback() {
                        @Override
                        public void onFinished(String fileUrl, String localPath, Object... params) {
                            playVoice(localPath, v);
                        }
                    });
                    if (tmppath != null) {
                        playVoice(tmppath, v);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * The handler is passed to AMRPlayerHandler on every start and stop, and patientId is kept as
     * given.
     */
    public ConversationContentListAdapter(Context context, Handler handler, String patientId) {
        mContext = context;
        this.handler = handler;
        this.patientId = patientId;
        // The user id is stored as a string in the session preferences, and "0" is used when
        // absent; Integer.valueOf throws NumberFormatException if the stored value is not numeric.
        userId = Integer.valueOf(mContext.getSharedPreferences("session_table", Context.MODE_PRIVATE).getString("user_id", "0"));
        // Placeholder and failure images for thumbnails loaded through ImageLoader in
        // getAttachment.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_imageloading)
                .showImageOnFail(R.drawable.ic_imageload_failed)
                .build();
        mRealm = FZZSPApplication.getInstance().getSystemRealm();
    }

    public void setOnAdapterEventClickListener(OnAdapterEventClickListener onAdapterEventClickListener) {
        this.onAdapterEventClickListener = onAdapterEventClickListener;
    }

    public void setReopen(boolean reopen) {
        isReopen = reopen;
    }

    public void setConsultingStatus(int consultingStatus) {
        this.consultingStatus = consultingStatus;
    }

    //传入一条记录
    public void setEntity(ConversationTopicEntity entity) {
        this.entity = entity;
    }

    public void setDoctorReplyTimes(int doctorReplyTimes) {
        this.doctorReplyTimes = doctorReplyTimes;
    }

    public void setServiceType(int serviceType) {
        this.serviceType = serviceType;
    }

    public void setPayStatus(int payStatus) {
        this.payStatus = payStatus;
    }

    public void setHintTip(String hintTip) {
        this.hintTip = hintTip;
    }

    //可得到数据来源
    public void update(List<ConversationContentItemEntity> lstReplies) {
        this.lstReplies = lstReplies;
        // Pending free or VIP consultations with at least one reply.
        if ((payStatus == PENDING && lstReplies.size() > 0 && serviceType == SERVICE_TYPE_FREE) ||
                (payStatus == PENDING && lstReplies.size() > 0 && serviceType == SERVICE_TYPE_VIP)) {
            // A refused or timed-out consultation shows only its entries; both inner branches give
            // the same size.
            if (consultingStatus == CONSULTING_STATUS_OVERTIME || consultingStatus == CONSULTING_STATUS_REFUSED) {
                if (doctorReplyTimes > 0 || lstReplies.size() > 0) {
                    count = lstReplies.size();
                } else {
                    count = lstReplies.size();
                }
            } else if (consultingStatus == CONSULTING_STATUS_FINISHED) {
                // A finished consultation with more than three doctor replies duplicates its last
                // entry so that the final position can show it as a system message; otherwise it
                // shows its entries only.
                if (consultingStatus == CONSULTING_STATUS_FINISHED && doctorReplyTimes > freeDocReplyTimes) {
                    count = exchangeLstRelpies();
                } else {
                    count = lstReplies.size();
                }
            } else {
                // Open consultations add a trailing row only when the doctor has replied more than
                // three times and the consultation is not refused, timed out or reopened.
                count = (doctorReplyTimes <= freeDocReplyTimes
                        || consultingStatus == CONSULTING_STATUS_REFUSED
                        || consultingStatus == CONSULTING_STATUS_OVERTIME
                        || isReopen) ? lstReplies.size() : lstReplies.size() + 1;
            }
        } else if (payStatus == PENDING && serviceType == SERVICE_TYPE_URGENT) {
            // Urgent pending consultations follow the same rule but also require a non-empty list
            // before duplicating or adding a row.
            if (doctorReplyTimes > freeDocReplyTimes && lstReplies.size() > 0
                    && consultingStatus != CONSULTING_STATUS_OVERTIME
                    && consultingStatus != CONSULTING_STATUS_REFUSED) {
                if (consultingStatus == CONSULTING_STATUS_FINISHED) {
                    count = exchangeLstRelpies();
                } else {
                    count = lstReplies.size() + 1;
                }
            } else {
                count = lstReplies.size();
            }
        } else if (payStatus == PAID &&
                (consultingStatus == CONSULTING_STATUS_REFUSED || consultingStatus == CONSULTING_STATUS_OVERTIME)) {
            // Paid but refused or timed out: an empty list still gets count 1, a single trailing
            // row. With payStatus PAID and a refused status, getItemViewType makes that row
            // BUY_VIP, and onBindData's last branch fills in the doctor's name and portrait.
            count = lstReplies.size() > 0 ? lstReplies.size() : lstReplies.size() + 1;
        } else if (payStatus == PAID
                && consultingStatus != CONSULTING_STATUS_FINISHED
                && (consultingStatus != CONSULTING_STATUS_REFUSED && consultingStatus != CONSULTING_STATUS_OVERTIME)
                && !isReopen) {
            // Paid consultations still open, and not reopened, get one trailing row, which
            // getItemViewType makes a remind-doctor row.
            count = lstReplies.size() + 1;
        } else {
            count = lstReplies.size();
        }
        notifyDataSetChanged();
    }

    /**
     * Inserts a second reference to the last entry just before it, so the list grows by one and
     * its last two indices hold the same entry. Callers reach this only with a non-empty list; on
     * an empty one get(-1) would throw.
     */
    private int exchangeLstRelpies() {
        lstReplies.add(lstReplies.size() - 1, lstReplies.get(lstReplies.size() - 1));
        return lstReplies.size();
    }

    /**
     * Order of checks matters: a common-problem attachment wins over authorship, the user's own
     * entries come next, and an entry with no creator name is a system message. Everything else is
     * a doctor reply.
     */
    public int returnViewType(int position) {
        if (lstReplies.get(position).getCommonProblemEntity() != null) {
            return VIEW_ITEM_COMMON_PROBLEMS;
        } else if (lstReplies.get(position).getCreatorId() == userId) {
            return VIEW_ITEM_USER;
        } else if (lstReplies.get(position).getCreatorName() == null) {
            return VIEW_ITEM_SYS_MSG;
        } else {
            return VIEW_ITEM_DOCTOR;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Stays BUY_VIP if the lookup below throws or if the list is empty for a non-last
        // position.
        int viewType = VIEW_ITEM_BUY_VIP;
        try {
            Log.i("position", position + "");
            // With no extra row and an open consultation, every position maps straight to its
            // entry.
            if (lstReplies.size() == count && consultingStatus != CONSULTING_STATUS_FINISHED) {
                viewType = returnViewType(position);
            } else if (position < count - 1) {
                if (lstReplies.size() > 0) {
                    if (lstReplies.get(position).getCommonProblemEntity() != null) {
                        viewType = VIEW_ITEM_COMMON_PROBLEMS;
                    } else if (lstReplies.get(position).getCreatorId() == userId) {
                        viewType = VIEW_ITEM_USER;
                    } else if (lstReplies.get(position).getCreatorName() == null) {
                        viewType = VIEW_ITEM_SYS_MSG;
                    } else if (lstReplies.get(position).getCreatorName() != null) {
                        //医生列表内容
                        viewType = VIEW_ITEM_DOCTOR;
                    }

                }
            } else { //最后一条
                // On a finished consultation the last position is the duplicated final entry,
                // shown as a system message. Otherwise the extra row is a remind button when paid
                // and still open, or a buy prompt in every other case.
                if (consultingStatus == CONSULTING_STATUS_FINISHED) {
                    viewType = VIEW_ITEM_SYS_MSG;
                } else {
                    viewType = payStatus == PAID && consultingStatus != CONSULTING_STATUS_FINISHED
                            && consultingStatus != CONSULTING_STATUS_OVERTIME && consultingStatus != CONSULTING_STATUS_REFUSED ? VIEW_ITEM_REMIND : VIEW_ITEM_BUY_VIP;
                }
            }
        } catch (Exception e) {
            Log.i("error", e.toString());
            e.printStackTrace();
        }
        return viewType;
    }

    /**
     * Empties the shared list but leaves count unchanged and does not notify, so update must
     * follow before the next layout pass.
     */
    public void clear() {
        if (lstReplies != null) {
            lstReplies.clear();
        }
    }

    /**
     * Each known type gets its own layout, and BUY_VIP and any unknown type share the buy-VIP
     * layout. The holder copies the event listener current at creation, so
     * setOnAdapterEventClickListener must run before holders are created.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == VIEW_ITEM_USER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_content_list_content_item_right_layout,
                    parent, false);
        } else if (viewType == VIEW_ITEM_DOCTOR) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_content_list_content_item_left_layout,
                    parent, false);
        } else if (viewType == VIEW_ITEM_COMMON_PROBLEMS) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_content_list_content_item_problems_layout,
                    parent, false);
        } else if (viewType == VIEW_ITEM_REMIND) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_content_list_content_item_remind_doctor,
                    parent, false);
        } else if (viewType == VIEW_ITEM_DOCTOR_FOLLOW) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_content_list_content_item_follow_doctor,
                    parent, false);
        } else if (viewType == VIEW_ITEM_SYS_MSG) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_content_list_content_item_to_system_msg_layout,
                    parent, false);
        } else if (viewType == VIEW_ITEM_NORMAL_END) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_content_list_content_item_normal_end_layout,
                    parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_content_list_content_item_to_by_vip_layout,
                    parent, false);
        }

        ViewHolder viewHolder = new ViewHolder(viewType, view, onAdapterEventClickListener, onAudioClickListener);
        return viewHolder;
    }

    /**
     * isAdd is true when count equals the list size, meaning every position including the last
     * maps to an entry.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (lstReplies.size() == count) {
            onBindData(holder, position, true);
        } else {
            onBindData(holder, position, false);
        }
    }

    private void onBindData(ViewHolder viewHolder, int position, boolean isAdd) {
        try {
            recoveryControls(viewHolder);
            // Positions run from 0 to count - 1, so this condition does not hold for any position
            // RecyclerView binds.
            if (lstReplies.size() == count && position == count) {
                if (entity != null) {
                    if (entity.getDoctorDisplayHeader() != null) {
                        Utils.loadPortrait(mContext, viewHolder.civProfile, null, entity.getDoctorDisplayHeader());
                    }
                    viewHolder.tvQuestionOrOwner.setText(entity.getDoctorName());
                }
            } else if (lstReplies.size() > 0 && position < (isAdd ? count : count - 1))//添加一条
            {
                ConversationContentItemEntity whatsapp = lstReplies.get(position);
                itemEntity = lstReplies.get(position);
                switch (getItemViewType(position)) {
                    case VIEW_ITEM_DOCTOR://医生数据
                        Utils.loadPortrait(mContext, viewHolder.civProfile, null, whatsapp.getOwnerDisplayImageForDownLoad());
                        viewHolder.tvTime.setText(Utils.getDateFmtFromShortTime(whatsapp.getCreateTime()));
                        viewHolder.tvQuestionOrOwner.setText(whatsapp.getOwnerName());
                        // 如果是语音，显示点击播放
                        getAttachment(viewHolder, whatsapp, false);
                        // entity must have been set through setEntity; if it is null the exception
                        // is caught and the row keeps whatever the earlier bind left. A title
                        // grade of 1 shows the honor badge.
                        if (entity.getTitleGrade() == 1) {//1表示返回专家
                            viewHolder.imgDoctorHonor.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.imgDoctorHonor.setVisibility(View.INVISIBLE);
                        }
                        break;

                    case VIEW_ITEM_USER://用户数据
                        Utils.loadPortrait(mContext, viewHolder.civProfile, null, whatsapp.getOwnerDisplayImageForDownLoad());
                        viewHolder.tvTime.setText(Utils.getDateFmtFromShortTime(whatsapp.getCreateTime()));
                        // The user's own rows show a fixed label instead of the owner name, and
                        // getAttachment treats them as the side that can show images.
                        viewHolder.tvQuestionOrOwner.setText("我");
                        getAttachment(viewHolder, whatsapp, true);
                        break;
                    case VIEW_ITEM_COMMON_PROBLEMS:
                        if (whatsapp != null) {
                            // A common-problem row whose entry has lost its problem data is left
                            // unbound.
                            if (whatsapp.getCommonProblemEntity() == null) {
                                return;
                            }
                            viewHolder.tvFAQTitle.setText(whatsapp.getCommonProblemEntity().getQuestion());
                            viewHolder.tvFAQContent.setText(whatsapp.getCommonProblemEntity().getAnswerText());
                            viewHolder.tvTime.setText(Utils.getDateFmtFromShortTime(whatsapp.getCreateTime()));
                            viewHolder.tvQuestionOrOwner.setText(entity.getDoctorName());
                            Utils.loadPortrait(mContext, viewHolder.civProfile, null, entity.getDoctorDisplayHeader());
                            if (entity.getTitleGrade() == 1) {//1表示返回专家
                                viewHolder.imgDoctorHonor.setVisibility(View.VISIBLE);
                            } else {
                                viewHolder.imgDoctorHonor.setVisibility(View.INVISIBLE);
                            }
                        }
                        break;
                    case VIEW_ITEM_BUY_VIP:
                        if (entity != null) {
                            Utils.loadPortrait(mContext, viewHolder.civProfile, null, entity.getDoctorDisplayHeader());
                            viewHolder.tvQuestionOrOwner.setText(entity.getDoctorName());
                        }
                        break;
                    case VIEW_ITEM_SYS_MSG://消息提示
                        // The consultation-ended notice gets the muted sub-content colour, and
                        // every other system message gets the system colour.
                        if (whatsapp.getFeedbackContent() != null && whatsapp.getFeedbackContent().contains("该咨询已结束")) {
                            viewHolder.tvSystemMsg.setTextColor(mContext.getResources().getColor(R.color.common_text_sub_content_color));
                        } else {
                            viewHolder.tvSystemMsg.setTextColor(mContext.getResources().getColor(R.color.common_text_system_content_color));
                        }
                        viewHolder.tvSystemMsg.setText(whatsapp.getFeedbackContent());
                        // The follow view is hidden when this entry has both owner and creator
                        // names, or when the next entry has neither; otherwise it is shown.
                        // Example: an entry with no names followed by a doctor reply with both
                        // names shows it. The last counted row always hides it.
                        if (position + 1 < count) {
                            if ((whatsapp.getOwnerName() != null && whatsapp.getCreatorName() != null)
                                    || (lstReplies.get(position + 1).getOwnerName() == null && lstReplies.get(position + 1).getCreatorName() == null)) {
                                viewHolder.vDoctorFollow.setVisibility(View.GONE);
                            } else {
                                viewHolder.vDoctorFollow.setVisibility(View.VISIBLE);
                            }
                        } else {
                            viewHolder.vDoctorFollow.setVisibility(View.GONE);
                        }
                        break;
                }
            } else {
                // Trailing row: buy prompt and system rows get the doctor's name and portrait,
                // while remind rows are skipped because their holder binds no such views.
                if (entity != null && (getItemViewType(position) != VIEW_ITEM_REMIND)) {
                    viewHolder.tvQuestionOrOwner.setText(entity.getDoctorName());
                    Utils.loadPortrait(mContext, viewHolder.civProfile, null, entity.getDoctorDisplayHeader());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * isSetMsg is true for own rows and false for doctor rows. An image attachment on an own row
     * shows a thumbnail. Any other attachment with a thumbnail URL or type 3 shows the audio
     * panel. No attachment shows the text reply.
     */
    private void getAttachment(final ViewHolder viewHolder, ConversationContentItemEntity whatsapp, boolean isSetMsg) {
        AttachEntity attachEntity = whatsapp.getAttachment();
        if ((attachEntity != null && attachEntity.getAttachThumbnailUrl() != null) || (attachEntity != null && attachEntity.getAttachType() == 3)) {
            if (attachEntity.getAttachType() == 2 && isSetMsg && attachEntity.getAttachThumbnailUrl() != null) {
                viewHolder.tvComment.setVisibility(View.GONE);
                Bitmap convertBitmap;
                if (attachEntity != null) {
                    // A placeholder is shown first so a recycled row never shows the previous
                    // row's image while the thumbnail loads.
                    convertBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_imageloading);
                } else {
                    convertBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_imageload_failed);
                }
                viewHolder.chatImgLayout.setVisibility(View.VISIBLE);
                viewHolder.chatImgView.setImageBitmap(convertBitmap);

                String thumbnailPath = attachEntity.getAttachLocalPath();
                String thumbnailUrl = FZZSPUtil.getDownLoadUrl(attachEntity.getAttachThumbnailUrl());

                // A local file that exists is decoded through MessageBitmapCache at half scale;
                // otherwise the thumbnail is fetched from the download URL.
                if (thumbnailPath != null) {
                    if (new File(thumbnailPath).exists()) {
                        Bitmap bitmap = MessageBitmapCache.getInstance().getThumbnail(mContext, thumbnailPath, 0.5f);
                        viewHolder.chatImgView.setImageBitmap(bitmap);
                    } else {
                        ImageLoader.getInstance().displayImage(thumbnailUrl, viewHolder.chatImgView, options);
                    }
                } else {
                    ImageLoader.getInstance().displayImage(thumbnailUrl, viewHolder.chatImgView, options);
                }
                // The attachment is kept as the view's tag and read back by the click listener to
                // open the image viewer.
                viewHolder.chatImgView.setTag(attachEntity);
            } else {
                viewHolder.tvComment.setVisibility(View.GONE);
                viewHolder.audioView.setVisibility(View.VISIBLE);
                int lenth = whatsapp.getAttachment().getAudioLenth();
                // Shows the audio length followed by a double-quote mark.
                viewHolder.tvAudioDuration.setText(String.format("%s\"", lenth));
                // Bubble width grows with length above 4, up to 8 times default_audio_width.
                // Example: length 6 gives 6 widths and length 12 gives 8; lengths of 4 or less
                // keep the wrap-content width set by recoveryControls.
                if (lenth > 4) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.audioChatView.getLayoutParams();
                    params.width = lenth < 8 ? mContext.getResources().getDimensionPixelSize(R.dimen.default_audio_width) * lenth : mContext.getResources().getDimensionPixelSize(R.dimen.default_audio_width) * 8;
                    viewHolder.audioChatView.setLayoutParams(params);
                }
                // playVoice reads this tag from the clicked panel and takes the animation from the
                // tagged view's background.
                viewHolder.audioView.setTag(viewHolder.audioAnim);
            }
        } else {
            if (isSetMsg) {
                viewHolder.chatImgLayout.setVisibility(View.GONE);
            } else {
                viewHolder.audioView.setVisibility(View.GONE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.audioChatView.getLayoutParams();
                // -2 is WRAP_CONTENT, undoing any widening left from a previous audio bind of this
                // holder.
                params.width = -2;
                viewHolder.audioChatView.setLayoutParams(params);
            }
            viewHolder.tvComment.setText(whatsapp.getFeedbackContent());
            viewHolder.tvComment.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // Zero until update has run.
        return count;
    }

    /**
     * Each holder looks up only the views its type's layout defines; the rest stay null, so
     * binding code must touch only the fields of the matching type.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private View llReply;
        private View llBuyVIP;
        private View llSystemMsg;
        private Button btnBuyVIP;
        public TextView tvQuestionOrOwner;
        public CircleImageView civProfile;

        private View rlCommonProblemItem;
        public TextView tvFAQTitle;
        public TextView tvFAQContent;
        private TextView tvNormalEndMsg;

        private TextView tvSystemMsg;
        public View vDoctorFollow;

        private Button btnRemindConsult;
        public View vRemindView;
        public TextView tvComment;
        private ImageView imgDoctorHonor;//专家称号
        public TextView tvTime;

        private TextView tvRefuseTime;


//        左侧
        private TextView tvAudioDuration;
        // 语音
        public View audioView;
        public View audioChatView;//控制语音显示长度
                public View audioAnim;//控制动画显示
        public View vSystemMsg;


        //右侧
        private View chatImgLayout;
        private ImageView chatImgView;
        private OnAudioClickListener onAudioClickListener;
        private OnAdapterEventClickListener onAdapterEventClickListener;


        /**
         * Clicks are dispatched by view id. Positions passed on are the adapter position minus
         * one. With no event listener every click is ignored, including audio clicks.
         */
        private NoDoubleClickListener onNoDoubleClickListener = new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (onAdapterEventClickListener == null) {
                    return;
                }
                if (v.getId() == R.id.conversation_buy_vip_btn) {
                    onAdapterEventClickListener.onBuyServiceClickListener(v);
                } else if (v.getId() == R.id.conversation_content_list_content_item_layout_ll_audio_panel) {//语言
                    onAudioClickListener.onClick(v, getAdapterPosition() - 1);
                } else if (v.getId() == R.id.conversation_content_list_content_item_layout_rl_common_problems) {//常见问题
                    onAdapterEventClickListener.onCommonProblemClickListener(v, getAdapterPosition() - 1);
                } else if (v.getId() == R.id.conversation_remind_topic_btn) {//提醒接诊
                    onAdapterEventClickListener.onRemindCLickListener(v);
                } else if (v.getId() == R.id.chatting_item_msg_layout_iv_chat_image) {
                    // The image viewer receives a one-item list holding the attachment tagged on
                    // the image in getAttachment.
                    List<AttachEntity> lstPhotos = new ArrayList<>();
                    lstPhotos.add((AttachEntity) v.getTag());
                    onAdapterEventClickListener.onImageViewerClickListener(lstPhotos);
                } else {
                    onAdapterEventClickListener.onItemClickListener(v, getAdapterPosition() - 1);
                }
            }
        };

        /**
         * Only the buy, common-problem, remind, doctor-audio and own-image views get click
         * listeners.
         */
        public ViewHolder(int type, View itemView, OnAdapterEventClickListener onAdapterEventClickListener, OnAudioClickListener onAudioClickListener) {
            super(itemView);
            if (type == VIEW_ITEM_BUY_VIP) {
                this.llReply = itemView.findViewById(R.id.conversation_buy_vip_ll_reply);
                this.llBuyVIP = itemView.findViewById(R.id.conversation_buy_vip_ll_buy_service);
                this.llSystemMsg = itemView.findViewById(R.id.conversation_buy_vip_ll_system);
                this.btnBuyVIP = (Button) itemView.findViewById(R.id.conversation_buy_vip_btn);
                this.tvQuestionOrOwner = (TextView) itemView.findViewById(R.id.conversation_content_list_content_item_layout_tv_rule);
                this.civProfile =  (CircleImageView) itemView.findViewById(R.id.conversation_content_list_content_item_layout_civ_profile);
                btnBuyVIP.setOnClickListener(onNoDoubleClickListener);
            } else if (type == VIEW_ITEM_COMMON_PROBLEMS) {
                this.imgDoctorHonor = (ImageView) itemView.findViewById(R.id.img_doctor_honor_header);
                this.tvTime = (TextView) itemView.findViewById(R.id.conversation_content_list_content_item_layout_tv_time);
                this.tvQuestionOrOwner = (TextView) itemView.findViewById(R.id.conversation_content_list_content_item_layout_tv_rule);
                this.civProfile = (CircleImageView) itemView.findViewById(R.id.conversation_content_list_content_item_layout_civ_profile);
                this.rlCommonProblemItem = itemView.findViewById(R.id.conversation_content_list_content_item_layout_rl_common_problems);
                this.tvFAQTitle = (TextView) itemView.findViewById(R.id.conversation_content_list_content_item_layout_tv_common_problems_title);
                this.tvFAQContent = (TextView) itemView.findViewById(R.id.conversation_content_list_content_item_layout_tv_faq_content);
                rlCommonProblemItem.setOnClickListener(onNoDoubleClickListener);
            } else if (type == VIEW_ITEM_NORMAL_END) {
                this.tvNormalEndMsg = (TextView) itemView.findViewById(R.id.conversation_content_list_content_item_layout_tv_system_msg);
            } else if (type == VIEW_ITEM_SYS_MSG) {
                this.tvSystemMsg = (TextView) itemView.findViewById(R.id.conversation_content_list_content_item_layout_tv_system_msg);
                this.vDoctorFollow = itemView.findViewById(R.id.conversation_content_list_content_ll_item_doctor_follow);
            } else if (type == VIEW_ITEM_REMIND) {
                this.btnRemindConsult = (Button) itemView.findViewById(R.id.conversation_remind_topic_btn);
                this.vRemindView = itemView.findViewById(R.id.conversation_remind_ll_remind_consult);
                btnRemindConsult.setOnClickListener(onNoDoubleClickListener);
            } else if (type == VIEW_ITEM_USER || type == VIEW_ITEM_DOCTOR) {
                this.tvComment =  (TextView) itemView.findViewById(R.id.conversation_content_list_content_item_layout_tv_reply_value);
                this.tvTime = (TextView) itemView.findViewById(R.id.conversation_content_list_content_item_layout_tv_time);
                this.tvQuestionOrOwner = (TextView) itemView.findViewById(R.id.conversation_content_list_content_item_layout_tv_rule);
                this.civProfile =  (CircleImageView) itemView.findViewById(R.id.conversation_content_list_content_item_layout_civ_profile);

                this.tvAudioDuration = (TextView) itemView.findViewById(R.id.conversation_content_list_content_item_layout_tv_chat_audio_duration);
                if (type == VIEW_ITEM_DOCTOR) {
                    this.audioView = itemView.findViewById(R.id.conversation_content_list_content_item_layout_ll_audio_panel);
                    this.audioChatView = itemView.findViewById(R.id.conversation_content_list_content_item_layout_ll_chat_audio);
                    this.audioAnim = itemView.findViewById(R.id.conversation_content_list_content_item_layout_v_chat_audio);
                    audioView.setOnClickListener(onNoDoubleClickListener);
                    this.imgDoctorHonor = (ImageView) itemView.findViewById(R.id.img_doctor_honor_header);
                }

                if (type == VIEW_ITEM_USER) {
                    this.chatImgLayout = itemView.findViewById(R.id.chatting_item_msg_layout);
                    this.chatImgView = (ImageView) itemView.findViewById(R.id.chatting_item_msg_layout_iv_chat_image);
                    chatImgView.setOnClickListener(onNoDoubleClickListener);
                }
            }
            this.onAdapterEventClickListener = onAdapterEventClickListener;
            this.onAudioClickListener = onAudioClickListener;
        }
    }

    /**
     * Stops any current playback first. Clicking the path already playing only stops it, which
     * toggles it off. Otherwise a new key ties this playback to the row's animation, and the same
     * key is handed to startPlay. Playback starts on a new thread after a 500 ms pause, and the
     * animation starts only if startPlay reports success.
     */
    private void playVoice(String path, View v) {
        // 正在播放，则停止目前的、开始新的播放。
        if (AMRPlayerHandler.getInstance().isPlaying()) {
            AMRPlayerHandler.getInstance().stopPlayer(handler);
            if (path != null && playingPath != null && playingPath.equals(path)) {
                return; // 在播放当前选中的，则停止就好了。
            }
        }
        // v is the audio panel whose tag getAttachment set to the animation view.
        final AnimationDrawable animationDrawable = (AnimationDrawable) ((View) v.getTag()).getBackground();
        final String VOICE_KEY = path + UUID.randomUUID().toString().replace("-", "");
        audioPathAnimMap.put(VOICE_KEY, animationDrawable);
        this.playingPath = path;
        final String finalPath = path;
        Thread myThread = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                    if (AMRPlayerHandler.getInstance().startPlay(finalPath, VOICE_KEY, handler)) {
                        animationDrawable.start();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    LogUtil.log(ex.toString());
                }
            }
        };
        myThread.start();
    }


    /**
     * Stops, rewinds to the first frame and forgets the animation for this key only when it is
     * running; a key whose animation is not running stays in the map.
     */
    public void stopVoicePlayAnim(String VOICE_KEY) {
        if (VOICE_KEY == null)
            return;
        if (audioPathAnimMap.containsKey(VOICE_KEY)) {
            AnimationDrawable anim = audioPathAnimMap.get(VOICE_KEY);
            if (anim != null) {
                if (anim.isRunning()) {
                    anim.stop();
                    anim.selectDrawable(0);
                    audioPathAnimMap.remove(VOICE_KEY);
                }
            }
        }
    }

    /**
     * Stops the player only; running animations are left for stopVoicePlayAnim.
     */
    public void stopVoice() {
        if (AMRPlayerHandler.getInstance().isPlaying()) {
            AMRPlayerHandler.getInstance().stopPlayer(handler);
        }
    }

    /**
     * Callbacks for row events; positions given to them are the adapter position minus one.
     */
    public interface OnAdapterEventClickListener {
        void onItemClickListener(View v, int position);

        void onRemindCLickListener(View v);

        void onCommonProblemClickListener(View v, int position);

        void onBuyServiceClickListener(View v);

        void onImageViewerClickListener(List<AttachEntity> lstPhotos);
    }

    public interface OnAudioClickListener {
        void onClick(View v, int position);
    }


    /**
     * 恢复语音显示控件到默认状态。
     */
    public void recoveryControls(ViewHolder holder) {
        // Only doctor holders have audioAnim. A fresh animation background replaces any left
        // running from a recycled row, and the bubble width returns to wrap content before
        // getAttachment widens it again. setBackground exists only from API 16, so older versions
        // use setBackgroundDrawable.
        if (holder.audioAnim != null) {
            AnimationDrawable animationDrawable = (AnimationDrawable) mContext.getResources().getDrawable(
                    R.drawable.voice_play_mine_theme_green_left);
            if (Build.VERSION.SDK_INT >= 16) {
                holder.audioAnim.setBackground(animationDrawable);
            } else {
                holder.audioAnim.setBackgroundDrawable(animationDrawable);
            }
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.audioChatView.getLayoutParams();
            params.width = -2;
            holder.audioChatView.setLayoutParams(params);
        }
    }

    public void setShowPhotoBack(boolean isShowPhotoBack) {
        this.isShowPhotoBack = isShowPhotoBack;
    }

}
