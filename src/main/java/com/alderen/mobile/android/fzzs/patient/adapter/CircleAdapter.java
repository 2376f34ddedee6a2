/*
 * Shows a feed of posts stored in Realm in a RecyclerView. The newest posts come first, and a
 * header row sits above them with the signed-in account's portrait, its name and an unread-message
 * button. Row 0 is always the header, and row n shows mDatas[n-1]. mDatas is a leading slice of
 * mAllDatas, the sorted Realm results. updateItems resets or re-slices that slice and loadItems
 * grows it by one page. Each post bind creates a CircleItemPresenter that holds that row's holder
 * and post. The presenter calls back through the ICircleItemView methods here to refresh or remove
 * rows and to open the account-picker and comment-input dialogs. onDestory closes the two Realm
 * instances the constructor obtained.
 */
package com.alderen.mobile.android.fzzs.patient.adapter;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alderen.mobile.android.base.lib.listener.ShadowTouchListener;
import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.base.lib.view.CircleCommentDialog;
import com.alderen.mobile.android.base.lib.view.CircleCommentWindow;
import com.alderen.mobile.android.base.lib.view.CircleImageView;
import com.alderen.mobile.android.base.lib.view.CommonDialog;
import com.alderen.mobile.android.fzzs.patient.DoctorInforActivity;
import com.alderen.mobile.android.fzzs.patient.FZZSPApplication;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.PhotoViewerActivity;
import com.alderen.mobile.android.fzzs.patient.WebShareActivity;
import com.alderen.mobile.android.fzzs.patient.entity.AccountEntity;
import com.alderen.mobile.android.fzzs.patient.entity.AttachEntity;
import com.alderen.mobile.android.fzzs.patient.entity.CircleEntity;
import com.alderen.mobile.android.fzzs.patient.entity.ShowEntity;
import com.alderen.mobile.android.fzzs.patient.presenter.CircleItemPresenter;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPUtil;
import com.alderen.mobile.android.fzzs.patient.view.ICircleItemView;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves two view types: 0 for the header at position 0 and 1 for every post row.
 */
public class CircleAdapter extends RecyclerView.Adapter<CircleAdapter.ViewHolder> implements ICircleItemView {
    private Context mContext;
    /**
     * Number of posts added by each loadItems call, and the slice size that updateItems(true)
     * resets to.
     */
    private final int PAGE_SIZE = 20;
    /**
     * Ids assigned to inflated root views in onCreateViewHolder, so the ViewHolder constructor can
     * tell which layout it is wrapping.
     */
    private static final int HEADVIEWLAYOUTID = 16;
    private static final int ITEMVIEWLAYOUTID = 17;
    /**
     * Posts currently shown, always a prefix of mAllDatas once paging has run. It starts as an
     * empty list, so getItemCount is 1 (header only) until updateItems or loadItems fills it.
     */
    private List<CircleEntity> mDatas = new ArrayList<>();
    private AccountEntity mAccount;
    /**
     * Count shown on the header's unread button; the button is visible only while this is above
     * zero.
     */
    private int unReadCount = 0;
    /**
     * A single listener instance shared by the touch handling of every picture view in every row.
     */
    private ShadowTouchListener shadowTouchListener = new ShadowTouchListener();
    private Realm mRealm;
    /**
     * All posts sorted by publishTime descending, created once by initAllDatas; paging slices
     * views out of it.
     */
    private RealmResults<CircleEntity> mAllDatas;
    /**
     * At most one account-picker dialog is tracked; each showAccountsDialog replaces it.
     */
    private CommonDialog mAccountsDialog;
    /**
     * At most one comment input dialog is tracked; each showInputDialog replaces it.
     */
    private CircleCommentDialog inputDialog;
    private Realm mAccountRealm;

    public CircleAdapter(Context context) {
        super();
        try{
            this.mContext = context;
            // The signed-in account is found by the "user_id" string in the "session_table"
            // preferences, looked up as AccountEntity.id in the accounts Realm.
            SharedPreferences sharedPreferences = mContext.getSharedPreferences("session_table", Context.MODE_PRIVATE);
            mRealm = FZZSPApplication.getInstance().getSystemRealm();
            mAccountRealm = FZZSPApplication.getInstance().getAccountsRealm();
            mAccount = mAccountRealm.where(AccountEntity.class).equalTo("id", sharedPreferences.getString("user_id", "")).findFirst();
            // Any exception during this setup is swallowed, so the adapter is still built with
            // whichever fields were assigned before the failure.
            initAllDatas();
        }catch (Exception e){
        }
    }

    /**
     * Builds the sorted query only on the first call and reuses it after that. It returns true
     * once the results exist, so both paging methods do nothing until then.
     */
    public boolean initAllDatas() {
        if (mAllDatas == null) {
            mAllDatas = mRealm.allObjectsSorted(CircleEntity.class, "publishTime", Sort.DESCENDING);
        }
        return mAllDatas != null;
    }

    public int getPageSize() {
        return this.PAGE_SIZE;
    }

    /**
     * Notifies the header only when the count drops from positive to zero or below. For example, 5
     * to 0 rebinds item 0 and hides the button, while 0 to 3 notifies nothing, so the caller must
     * refresh the header itself after raising the count.
     */
    public void setUnReadCount(int count) {
        int oldCount = unReadCount;
        unReadCount = count;
        if (oldCount > 0 && count <= 0) {
            notifyItemChanged(0);
        }
    }

    public int getUnReadCount() {
        return this.unReadCount;
    }

    /**
     * One holder type for both layouts. Only the fields of the layout it wraps are looked up; the
     * other group stays null.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        //head_item_layout id
        public CircleImageView ivHeadPortrait;      //头部头像
        public TextView tvHeadName;      //头部用户昵称
        private Button btnUnRead;      //未读消息条数
        public TextView tvNoData;

        //item_layout id
        public CircleImageView ivPortrait;   //头像
        public ImageView imgDoctorHonor;  //医生头像加V标志
        public TextView tvNickName;     //昵称
        public TextView tvContent;      //朋友圈文字内容
        public TextView tvPulishTime;   //朋友圈动态发表时间
        public TextView tvShowMore;   //全文
        public LinearLayout llImagesPanel; //图片容器
        public TextView tvLike;         //赞文本
        public LinearLayout llCommonsPanel; //评论容器
        public ImageButton ibComment;    //评论菜单按键

        public LinearLayout llFirstPhotoRow;       //第一行的图片
        public LinearLayout llSecondPhotoRow;       //第二行的图片
        public LinearLayout llThirdPhotoRow;       //第三行行的图片
        public ImageView ivOnePhoto;   //一图的图片

        public TextView tvShareTitle;    //分享标题
        public ImageView ivShareImage;      //分享缩略图
        public FrameLayout flSharePanel;      //分享笼统容器
        public TextView tvShareContent;      //分享内容
        public View vLikeLine;      //赞下面的分割线

        public ViewHolder(View itemView) {
            super(itemView);
            // Depends on onCreateViewHolder having set the root id before this constructor runs.
            if (itemView.getId() == HEADVIEWLAYOUTID) {
                ivHeadPortrait = (CircleImageView) itemView.findViewById(R.id.circle_item_head_layout_iv_portrait);
                tvHeadName = (TextView) itemView.findViewById(R.id.circle_item_head_layout_tv_name);
                btnUnRead = (Button) itemView.findViewById(R.id.circle_head_item_layout_btn_unread);
                tvNoData = (TextView) itemView.findViewById(R.id.common_no_data_layout_tv_hint);
            } else {
                ivPortrait = (CircleImageView) itemView.findViewById(R.id.layout_iv_portrait);
                imgDoctorHonor = (ImageView) itemView.findViewById(R.id.img_doctor_honor_header);
                tvNickName = (TextView) itemView.findViewById(R.id.circle_item_layout_tv_nickname);
                tvContent = (TextView) itemView.findViewById(R.id.circle_item_layout_tv_content);
                tvPulishTime = (TextView) itemView.findViewById(R.id.circle_item_layout_tv_publish_time);
                tvShowMore = (TextView) itemView.findViewById(R.id.circle_item_layout_tv_show_more);
                llImagesPanel = (LinearLayout) itemView.findViewById(R.id.circle_item_layout_ll_image_panel);
                tvLike = (TextView) itemView.findViewById(R.id.circle_item_layout_tv_like);
                llCommonsPanel = (LinearLayout) itemView.findViewById(R.id.circle_item_layout_ll_common_panel);
                ibComment = (ImageButton) itemView.findViewById(R.id.circle_item_layout_ib_comment);

                llFirstPhotoRow = (LinearLayout) itemView.findViewById(R.id.circle_item_layout_tr_first_row);
                llSecondPhotoRow = (LinearLayout) itemView.findViewById(R.id.circle_item_layout_tr_second_row);
                llThirdPhotoRow = (LinearLayout) itemView.findViewById(R.id.circle_item_layout_tr_third_row);
                ivOnePhoto = (ImageView) itemView.findViewById(R.id.circle_item_layout_iv_only_one_photo);

                tvShareTitle = (TextView) itemView.findViewById(R.id.circle_item_layout_tv_share_title);
                ivShareImage = (ImageView) itemView.findViewById(R.id.circle_item_layout_iv_share_image);
                flSharePanel = (FrameLayout) itemView.findViewById(R.id.circle_item_layout_fl_share_panel);
                tvShareContent = (TextView) itemView.findViewById(R.id.circle_item_layout_tv_share_content);
                vLikeLine = itemView.findViewById(R.id.circle_item_layout_v_like_line);
            }
        }
    }

    @Override
    public CircleAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // getItemViewType returns 0 only for position 0, so only the header layout is built here.
        if (viewType == 0) {
            // Inflating with a null parent drops the XML root's layout params, which is why params
            // are assigned below.
            v = LayoutInflater.from(mContext).inflate(R.layout.circle_item_head_layout, null);
            v.setId(HEADVIEWLAYOUTID);
        } else {
            v = LayoutInflater.from(mContext).inflate(R.layout.circle_item_layout, null);
            v.setId(ITEMVIEWLAYOUTID);
        }
        // Rows wrap their height: a MATCH_PARENT row would fill the whole list (support 23.2+).
        LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        v.setLayoutParams(itemLp);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        try {
            // Header branch. If mAccount is null, the first call throws, the outer catch prints
            // it, and the header stays unbound.
            if (position == 0) {
                // A portrait URL that already contains "http" is used as is; otherwise it is
                // turned into a download URL by FZZSPUtil.getDownLoadUrl with type 0.
                if (mAccount.getPortraitUrl().contains("http")){
                    Utils.loadPortrait(mContext, holder.ivHeadPortrait, mAccount.getPortraitLocalPath(), mAccount.getPortraitUrl());
                }else {
                    Utils.loadPortrait(mContext, holder.ivHeadPortrait, mAccount.getPortraitLocalPath(), FZZSPUtil.getDownLoadUrl(0,mAccount.getPortraitUrl()));
                }
                holder.tvHeadName.setText(mAccount.getAccountName());
                if (unReadCount > 0) {
                    holder.btnUnRead.setVisibility(View.VISIBLE);
                    // The label is the count followed by a localized suffix, for example 5 becomes
                    // "5" plus that string.
                    holder.btnUnRead.setText(String.format("%s%s", unReadCount, mContext.getString(R.string.serveral_message)));
                    holder.btnUnRead.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Resetting to 0 makes setUnReadCount notify item 0, and the rebind
                            // then hides this button.
                            setUnReadCount(0);
                        }
                    });
                } else {
                    holder.btnUnRead.setVisibility(View.GONE);
                }
            } else {
                // Shifts past the header row: list position 3 shows mDatas.get(2).
                final int mPosition = position - 1;
                final CircleEntity entity = mDatas.get(mPosition);

                // A new presenter is made on every bind and captured by this row's listeners, so
                // actions always target the post bound most recently.
                final CircleItemPresenter mPresenter = new CircleItemPresenter(mRealm, holder, entity, this);

                // Recycled holders still show their last post. This reset must run first, because
                // the code below only turns on the parts the new post needs, such as making
                // tvContent visible again after an empty post hid it.
                recoveryControls(holder);
                // The comment menu button appears only for posts whose msgState is 3.
                holder.ibComment.setVisibility(entity.getMsgState() == 3 ? View.VISIBLE : View.GONE);

                Utils.loadPortrait(mContext, holder.ivPortrait, entity.getPortraitLocalPath(),        //缓存头像
                      FZZSPUtil.getDownLoadUrl(0,entity.getPortraitUrl()));      //加载头像

                // The content's line count is known only after layout, so the check runs just
                // before drawing. The listener removes itself, so it runs once per bind and shows
                // "show more" when the content has more than six lines, the collapsed limit.
                holder.tvShowMore.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        holder.tvShowMore.getViewTreeObserver().removeOnPreDrawListener(this);
                        int lineCount = holder.tvContent.getLineCount();
                        if (lineCount > 6) {
                            holder.tvShowMore.setVisibility(View.VISIBLE);
                        }
                        return true;
                    }
                });

                holder.tvNickName.setText(entity.getAccountName());

                // Null or whitespace-only content hides the text view instead of leaving an empty
                // gap.
                if (entity.getContent() == null || entity.getContent().trim().length() == 0) {
                    holder.tvContent.setVisibility(View.GONE);
                } else {
                    holder.tvContent.setText(entity.getContent());
                }

                holder.tvPulishTime.setText(Utils.dealCircleTime(entity.getPublishTime(), mContext));

                // Shared-link posts show the link panel with its title and thumbnail, and their
                // attachments are not loaded.
                if (entity.isShareLink()) {
                    holder.flSharePanel.setVisibility(View.VISIBLE);
                    holder.tvShareTitle.setVisibility(View.VISIBLE);
                    holder.tvShareTitle.setText(mContext.getResources().getString(R.string.some_one_share_a_link));
                    Utils.loadThumbnailPhoto(mContext, holder.ivShareImage, null, entity.getShareThumbnailUrl(), 0.25f, null);
                    holder.tvShareContent.setText(entity.getShareTitle());
                } else {
                    loadPicture(mPresenter, holder, entity);
                }

                // Likes and comments are loaded for both shared-link and picture posts.
                loadShow(mPresenter, holder, entity);

                initListener(mPresenter, holder, entity);
                // Only titleGrade 1 shows the badge. INVISIBLE keeps its space, so the layout does
                // not shift between rows.
                if (entity.getTitleGrade() == 1) {
                    holder.imgDoctorHonor.setVisibility(View.VISIBLE);
                } else {
                    holder.imgDoctorHonor.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception e) {
            // A failure anywhere above leaves the row partly bound with whatever was already set.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        // There is always one extra row for the header, even when no posts are shown.
        return mDatas == null ? 1 : mDatas.size() + 1;
    }

    /**
     * Counts posts only, without the header row.
     */
    public int getDataCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    /**
     * A refresh goes back to the first page, min(20, total). Otherwise it keeps the current count,
     * capped at the total. For example, with 45 posts and 40 shown, a refresh gives 20 and a
     * non-refresh gives 40; if the total has fallen to 35, the non-refresh gives 35. It returns
     * the number now shown, or 0 if the query was never built.
     */
    public int updateItems(boolean isRefresh) {
        int updateSize = 0;
        if (initAllDatas()) {
            if (isRefresh) {
                updateSize = getPageSize();
                if (updateSize > mAllDatas.size()) {
                    updateSize = mAllDatas.size();
                }
            } else {
                updateSize = getDataCount();
                if (updateSize > mAllDatas.size()) {
                    updateSize = mAllDatas.size();
                }
            }

            // With no posts (size 0), the whole, empty result set is used instead of a sublist.
            // The list is redrawn in both cases.
            if (updateSize > 0) {
                mDatas = mAllDatas.subList(0, updateSize);
                this.notifyDataSetChanged();
            } else {
                mDatas = mAllDatas;
                this.notifyDataSetChanged();
            }
        }
        return updateSize;
    }

    /**
     * Grows the visible slice by one page, capped at the total, and returns how many posts were
     * added. For example, with 45 total: 20 shown gives 40 (adds 20); 40 shown gives 45 (adds 5);
     * 45 shown adds 0 and does not notify.
     */
    public int loadItems() {
        int loadSize = 0;
        if (initAllDatas()) {
            int sumSize = getDataCount() + getPageSize();
            if (sumSize > mAllDatas.size()) {
                sumSize = mAllDatas.size();
            }
            loadSize = sumSize - getDataCount();
            if (loadSize > 0) {
                mDatas = mAllDatas.subList(0, sumSize);
                this.notifyDataSetChanged();
            }
        }
        return loadSize;
    }

    /**
     * Returns the id of the last post currently shown, or null when none are shown.
     */
    public String getLastItemId() {
        return mDatas != null && mDatas.size() > 0 ? mDatas.get(mDatas.size() - 1).getId() : null;
    }


    /**
     * Builds one comment line and appends it to the row's comment panel. The label reads "name
     * reply other：" when the comment answers someone, otherwise "name：". docotorId is the post
     * owner's id, passed on when replying.
     */
    private void createCommentView(final CircleItemPresenter mPresenter, final ViewHolder holder, final ShowEntity entity, final String docotorId) {
        final View view = LayoutInflater.from(mContext).inflate(R.layout.circle_item_comment_layout, null);
        TextView nickName = (TextView) view.findViewById(R.id.circle_comment_nickname);
        TextView commentString = (TextView) view.findViewById(R.id.circle_comment_text);
        String otherFriendNickname = entity.getOtherFriendNickName();
        String str;
        if (otherFriendNickname.length() > 0) {
            str = String.format("%s %s %s：", entity.getNickname(), mContext.getString(R.string.reply), otherFriendNickname);
        } else {
            str = String.format("%s：", entity.getNickname());
        }
        nickName.setText(str);
        commentString.setText(entity.getContent());
        holder.llCommonsPanel.addView(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on someone else's comment (neither its friendId nor its agentId is the
                // signed-in account) starts a reply through the presenter. A tap on your own
                // comment runs the long-click handler below, which offers delete.
                if (!entity.getFriendId().equals(mAccount.getId()) && !entity.getAgentId().equals(mAccount.getId())) {
                    mPresenter.requestAccountFilter(docotorId, entity.getId(), entity.getNickname());
                } else {
                    view.performLongClick();
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {

            // These are created on the first long press and kept for this comment view's lifetime,
            // so later presses reuse the same dialog.
            private String[] circleCommentItems;
            private CommonDialog circleCommentDialog;

            @Override
            public boolean onLongClick(View v) {
                String creatorId = entity.getFriendId();
                if (circleCommentItems == null) {
                    circleCommentItems = new String[]{mContext.getString(R.string.delete)};
                }
                // Only comments written by the signed-in account, directly or as agent, open the
                // dialog. Others are still consumed, so the press produces no further effect.
                if (creatorId.equals(mAccount.getId()) || entity.getAgentId().equals(mAccount.getId())) {
                    if (circleCommentDialog == null) {
                        circleCommentDialog = new CommonDialog(mContext, 0, circleCommentItems);
                        circleCommentDialog.setCommonDialogItemListener(new CommonDialog.CommonDialogItemListener() {
                            @Override
                            public void back(int positon) {
                                // The dialog's only item is delete, so any selection requests
                                // deleting this comment.
                                mPresenter.requestDelComment(entity.getFriendId(), entity.getId());
                            }
                        });
                    }
                    circleCommentDialog.show();
                    // The title is hidden after show().
                    circleCommentDialog.hideTitle();
                }
                return true;
            }
        });
    }

    /**
     * Scans the post's shows. Type 2 entries each become a comment line in the panel; type 1
     * entries are likes whose nicknames are joined into one string. Any other type is skipped.
     */
    private boolean loadShow(final CircleItemPresenter mPresenter, final ViewHolder holder, final CircleEntity entity) {
        boolean hasComments = false;
        try {
            RealmList<ShowEntity> showList = entity.getShowList();
            if (showList != null && showList.size() > 0) {
                // The panel is opened as soon as there is any show, even if none has type 1 or 2.
                holder.llCommonsPanel.setVisibility(View.VISIBLE);
                boolean hasComment = false;
                boolean hasLike = false;
                StringBuffer likenames = new StringBuffer();
                int likeCount = 0;
                for (ShowEntity showEntity : showList) {
                    if (showEntity.getShowType() == 2) {
                        hasComment = true;
                        createCommentView(mPresenter, holder, showEntity, entity.getFriendId());
                    } else if (showEntity.getShowType() == 1) {
                        hasLike = true;
                        if (likeCount == 0) {
                            likenames.append(showEntity.getNickname());
                        } else {
                            // Names after the first get a full-width comma, so likes from A, B and
                            // C read "A，B，C".
                            likenames.append(String.format("，%s", showEntity.getNickname()));
                        }
                        likeCount++;
                    }
                }

                if (hasLike) {
                    // The one-character text "1" is entirely covered by the like icon span, so the
                    // icon is drawn in place of that character, followed by the names.
                    ImageSpan span = new ImageSpan(mContext, R.drawable.likeicon);
                    SpannableString spanStr = new SpannableString("1");
                    spanStr.setSpan(span, spanStr.length() - 1, spanStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    holder.tvLike.setText(spanStr);
                    holder.tvLike.append(likenames.toString());
                    holder.tvLike.setVisibility(View.VISIBLE);
                }
                // The divider under the likes shows only when there are both likes and comments.
                if (hasLike && hasComment) {
                    holder.vLikeLine.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasComments;

    }

    //加载图片
    private void loadPicture(final CircleItemPresenter mPresenter, final ViewHolder holder, final CircleEntity entity) {
        // Fills the picture area for a post that is not a shared link. One attachment goes into
        // the large single image; two or more fill a three-by-three grid. Errors are printed and
        // leave the row as recoveryControls left it.
        try {
            final String belongId = entity.getId();
            final int belongType = 1;     //普通动态的类型为1
            RealmList<AttachEntity> attachList = entity.getAttachs();
            if (attachList != null) {
                // An empty attachment list keeps the whole picture panel hidden.
                holder.llImagesPanel.setVisibility(attachList.size() > 0 ? View.VISIBLE : View.GONE);
                if (attachList.size() == 1) {
                    holder.ivOnePhoto.setVisibility(View.VISIBLE);
                    AttachEntity attach = attachList.get(0);
                    // Both URLs are built by putting Constants.IM_SERVER_DOMAIN in front of the
                    // stored path.
                    String thumbnailUri = String.format("%s%s", Constants.IM_SERVER_DOMAIN,attach.getAttachThumbnailUrl());
                    String imageUri =  String.format("%s%s", Constants.IM_SERVER_DOMAIN, attach.getAttachUrl());
                    String imagePath = attach.getAttachLocalPath();
                    attach.getOrderNum();
                    // When there is no local copy of the image, the full image URL is loaded
                    // instead of the thumbnail.
                    if (thumbnailUri == null || thumbnailUri.length() == 0 || imagePath == null) {
                        thumbnailUri = imageUri;
                    }
                    if (imagePath != null || thumbnailUri != null)
                        Utils.loadThumbnailPhotoForOne(mContext, holder.ivOnePhoto, imagePath, thumbnailUri);
                    // The single image opens the viewer at index 0.
                    initPictureListener(mPresenter, holder.ivOnePhoto, 0, thumbnailUri, belongId, belongType);
                } else {
                    for (int i = 0; i < attachList.size(); i++) {
                        final AttachEntity attach = attachList.get(i);
                        String thumbnailUri = String.format("%s%s", Constants.IM_SERVER_DOMAIN,attach.getAttachThumbnailUrl());
                        String imageUri = String.format("%s%s", Constants.IM_SERVER_DOMAIN, attach.getAttachUrl());
                        String  imagePath = attach.getAttachLocalPath();
                        attach.getOrderNum();
                        if (thumbnailUri == null || thumbnailUri.length() == 0 || imagePath == null) {
                            thumbnailUri = imageUri;
                        }
                        // Attachment i goes to row i / 3 and column i % 3; for example, i = 4 goes
                        // to the second row, child 1. Attachments at index 9 and above are not
                        // shown.
                        if (i < 3) {
                            holder.llFirstPhotoRow.setVisibility(View.VISIBLE);
                            // The loading placeholder is set before the asynchronous load, so a
                            // recycled cell never shows the previous post's picture.
                            final View view = holder.llFirstPhotoRow.getChildAt(i);
                            ((ImageView) view).setImageResource(R.drawable.ic_imageloading);
                            view.setVisibility(View.VISIBLE);
                            Utils.loadThumbnailPhoto(mContext, (ImageView) view, imagePath, thumbnailUri, 0.25f, null);
                            initPictureListener(mPresenter, view, i, thumbnailUri, belongId, belongType);
                        } else if (i > 2 && i < 6) {
                            holder.llSecondPhotoRow.setVisibility(View.VISIBLE);
                            final View view = holder.llSecondPhotoRow.getChildAt(i - 3);
                            ((ImageView) view).setImageResource(R.drawable.ic_imageloading);
                            view.setVisibility(View.VISIBLE);
                            Utils.loadThumbnailPhoto(mContext, (ImageView) view, imagePath, thumbnailUri, 0.25f, null);
                            initPictureListener(mPresenter, view, i, thumbnailUri, belongId, belongType);
                        } else if (i > 5 && i < 9) {
                            holder.llThirdPhotoRow.setVisibility(View.VISIBLE);
                            final View view = holder.llThirdPhotoRow.getChildAt(i - 6);
                            ((ImageView) view).setImageResource(R.drawable.ic_imageloading);
                            view.setVisibility(View.VISIBLE);
                            Utils.loadThumbnailPhoto(mContext, (ImageView) view, imagePath, thumbnailUri, 0.25f, null);
                            initPictureListener(mPresenter, view, i, thumbnailUri, belongId, belongType);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tapping opens PhotoViewerActivity at pictureIndex of the images belonging to belongId and
     * belongType; long press is consumed and does nothing.
     */
    private void initPictureListener(final CircleItemPresenter mPrsenter, View view, final int pictureIndex, final String imageUrl, final String belongId, final int belongType) {
        // This shared listener handles touch on every picture view.
        view.setOnTouchListener(shadowTouchListener);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, PhotoViewerActivity.class);
                Bundle data = new Bundle();
                // The viewer receives the owning post id, its type and the tapped index under
                // these keys, not the image URL.
                data.putString("extra_data", belongId);
                data.putInt("extra_entity", belongType);
                data.putInt("current_position", pictureIndex);
                intent.putExtras(data);
                mContext.startActivity(intent);
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {

            private String[] circleImageItems;
            private CommonDialog circleImageDialog;

            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }


    //回复工作状态默认界面
    private void recoveryControls(final ViewHolder holder) {
        //item_layout
        holder.ivPortrait.setBackgroundResource(0);
        // Puts a recycled item row back to its defaults: placeholder avatar, empty texts, content
        // collapsed to six lines, and the share panel, likes, comments and every photo hidden.
        // Binding code then only needs to turn on the parts a post uses.
        holder.ivPortrait.setImageResource(R.drawable.ic_avatar);
        holder.tvShowMore.setVisibility(View.GONE);
        holder.tvShowMore.setText(mContext.getResources().getString(R.string.show_more));
        holder.tvNickName.setText("");
        holder.tvContent.setText("");
        holder.tvPulishTime.setText("");
        holder.tvContent.setVisibility(View.VISIBLE);
        // Six is the collapsed limit that the pre-draw check and the "show more" toggle also use.
        holder.tvContent.setMaxLines(6);

        holder.tvShareTitle.setVisibility(View.GONE);
        holder.flSharePanel.setVisibility(View.GONE);
        holder.ivShareImage.setImageDrawable(null);

        holder.tvLike.setText("");
        holder.tvLike.setVisibility(View.GONE);

        holder.vLikeLine.setVisibility(View.GONE);

        // Keeps the panel's first two children and removes everything appended after them by
        // createCommentView. For example, 5 children lose the 3 from index 2.
        if (holder.llCommonsPanel.getChildCount() > 2) {
            holder.llCommonsPanel.removeViews(2, holder.llCommonsPanel.getChildCount() - 2);
        }
        holder.llCommonsPanel.setVisibility(View.GONE);

        holder.ivOnePhoto.setVisibility(View.GONE);
        // The single photo's size is set back to full width and content height before the next
        // bind.
        LinearLayout.LayoutParams onePhotoLp = (LinearLayout.LayoutParams) holder.ivOnePhoto.getLayoutParams();
        onePhotoLp.width = LinearLayout.LayoutParams.MATCH_PARENT;
        onePhotoLp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        holder.ivOnePhoto.setLayoutParams(onePhotoLp);
        holder.llImagesPanel.setVisibility(View.GONE);
        holder.llFirstPhotoRow.setVisibility(View.GONE);
        holder.llSecondPhotoRow.setVisibility(View.GONE);
        holder.llThirdPhotoRow.setVisibility(View.GONE);

        // Each of the three grid rows has three ImageView children. Unused cells are made
        // INVISIBLE rather than GONE, so the cells that are shown keep their column positions.
        for (int i = 0; i < 3; i++) {
            ((ImageView) holder.llFirstPhotoRow.getChildAt(i)).setImageDrawable(null);
            ((ImageView) holder.llFirstPhotoRow.getChildAt(i)).setVisibility(View.INVISIBLE);
            ((ImageView) holder.llSecondPhotoRow.getChildAt(i)).setImageDrawable(null);
            ((ImageView) holder.llSecondPhotoRow.getChildAt(i)).setVisibility(View.INVISIBLE);
            ((ImageView) holder.llThirdPhotoRow.getChildAt(i)).setImageDrawable(null);
            ((ImageView) holder.llThirdPhotoRow.getChildAt(i)).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void refreshAll() {
        // Redraws every row, including the header.
        this.notifyDataSetChanged();
    }

    @Override
    public void refreshItem(CircleEntity entity) {
        // The header offset applies here too. If the post is not in mDatas, indexOf returns -1 and
        // item 0, the header, is rebound.
        int position = mDatas.indexOf(entity);
        this.notifyItemChanged(position + 1);
    }

    @Override
    public void removeItem(CircleEntity entity) {
        // Only a post that is currently shown is deleted. The Realm delete must run inside a write
        // transaction.
        int position = mDatas.indexOf(entity);
        if (position >= 0 && position < mDatas.size()) {
            mRealm.beginTransaction();
            entity.removeFromRealm();
            mRealm.commitTransaction();
            // Shrinks the visible count by one, capped at the sorted results' size; for example,
            // 20 shown becomes subList(0, 19). If the removed post was the only one shown, the
            // slice becomes an empty list.
            int endIndex = getDataCount() - 1;
            if (endIndex > mAllDatas.size()) {
                endIndex = mAllDatas.size();
            }
            mDatas = endIndex > 0 ? mAllDatas.subList(0, endIndex) : new ArrayList<CircleEntity>();
            // The removed list index is shifted by one for the header row.
            this.notifyItemRemoved(position + 1);
        }
    }

    @Override
    public void showInputDialog(final CircleItemPresenter mPresenter, String hint, final String requestAccountId, final String parentShowId) {
        // Any open input dialog is closed first and a new one is built for each request, so the
        // send action always uses this call's account and parent show.
        dismissInputDialog();
        inputDialog = new CircleCommentDialog(mContext, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is ignored and the dialog stays open. Otherwise the comment is sent
                // as requestAccountId, in reply to parentShowId (which may be null for a top-level
                // comment), and the dialog closes.
                if (inputDialog.getCommentText().length() > 0) {
                    mPresenter.requestComment(requestAccountId, parentShowId, inputDialog.getCommentText().toString());
                    dismissInputDialog();
                }
            }
        });
        if (!inputDialog.isShowing()) {
            inputDialog.show();
        }
        // The hint is set after show(), on the dialog's edit field.
        inputDialog.getEtComent().setHint(hint);
        inputDialog.getEtComent().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    public void dismissInputDialog() {
        if (inputDialog != null && inputDialog.isShowing()) {
            inputDialog.dismiss();
        }
    }

    @Override
    public void showAccountsDialog(final CircleItemPresenter mPresenter, final String[] mIds, final String[] mNames, final String otherAccountName, final String parentShowId) {
        dismissAccountsDialog();
        mAccountsDialog = new CommonDialog(mContext, -1, mNames);
        mAccountsDialog.setCanceledOnTouchOutside(true);
        mAccountsDialog.setCancelable(true);
        mAccountsDialog.setCommonDialogItemListener(new CommonDialog.CommonDialogItemListener() {
            @Override
            public void back(int positon) {
                String hint = null;
                // With no target name, the hint reads "name + comment：". With one, it reads "name
                // + reply + target：".
                if (otherAccountName == null || otherAccountName.length() == 0) {
                    hint = String.format("%s%s：", mNames[positon], mContext.getString(R.string.comment));
                } else {
                    hint = String.format("%s%s%s：", mNames[positon], mContext.getString(R.string.reply), otherAccountName);
                }
                // The picker closes before the input dialog opens, so only one of the two is
                // showing at a time.
                dismissAccountsDialog();
                showInputDialog(mPresenter, hint, mIds[positon], parentShowId);
            }
        });
        if (!mAccountsDialog.isShowing()) {
            mAccountsDialog.show();
        }
        mAccountsDialog.setTitle(mContext.getString(R.string.please_select));
    }

    @Override
    public void dismissAccountsDialog() {
        if (mAccountsDialog != null && mAccountsDialog.isShowing()) {
            mAccountsDialog.dismiss();
        }
    }

    /**
     * Wires this bind's post and presenter into the row's listeners. Each bind replaces the
     * previous listeners, so a recycled row never acts on its old post.
     */
    private void initListener(final CircleItemPresenter mPresenter, final ViewHolder holder, final CircleEntity entity) {
        holder.ibComment.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Dims the comment button on press and restores it on release or cancel. Before
                // HONEYCOMB the int setAlpha overload is used, with a range of 0 to 255, so 0x88
                // is about half. Returning false lets the click still fire.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        holder.ibComment.setAlpha(0.5f);
                    } else {
                        holder.ibComment.setAlpha(0x88);
                    }
                    holder.ibComment.invalidate();
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        holder.ibComment.setAlpha(1.0f);
                    } else {
                        holder.ibComment.setAlpha(0xFF);
                    }
                    holder.ibComment.invalidate();
                }
                return false;
            }
        });

        holder.ibComment.setOnClickListener(new View.OnClickListener() {
            // The popup window is built with this same listener, so onClick below handles both the
            // row button and the window's panels, told apart by view id. One window is created for
            // each bind.
            CircleCommentWindow commentWindow = new CircleCommentWindow(mContext, this);

            @Override
            public void onClick(View v) {
                try {
                    if (v.getId() == R.id.circle_item_layout_ib_comment) {
                        commentWindow.setPraised(entity.isHasPraised());
                        commentWindow.showPopupWindow(v);
                    } else if (v.getId() == R.id.circle_comment_window_layout_rl_comment_panel) {
                        commentWindow.dismiss();
                        // Commenting on the post itself passes a null reply target, so the account
                        // picker's hint uses the plain comment form.
                        mPresenter.requestAccountFilter(entity.getFriendId(), entity.getId(), null);
                    } else if (v.getId() == R.id.circle_comment_window_layout_rl_collection_panel) {
                        commentWindow.dismiss();
                        mPresenter.requestCollectCircle();
                    } else if (v.getId() == R.id.circle_comment_window_layout_rl_like_panel) {
                        commentWindow.dismiss();
                        // The like panel toggles: an already-praised post requests unlike,
                        // otherwise like.
                        if (entity.isHasPraised()) {
                            mPresenter.requestCancelLike();
                        } else {
                            mPresenter.requestLike();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        holder.flSharePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the shared link screen for a result. The cast requires mContext to be an
                // Activity.
                Intent intent = new Intent(mContext, WebShareActivity.class);
                intent.putExtra("extra_web_share_title", entity.getShareTitle());
                intent.putExtra("extra_web_share_thumbnail_address", entity.getShareThumbnailUrl());
                intent.putExtra("extra_web_share_address", entity.getShareUrl());
                ((Activity) mContext).startActivityForResult(intent, Constants.VIEW_WEB_SHARE_CODE);
            }
        });

        holder.tvShowMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle is decided by comparing the current label text. Expanded uses 1024
                // max lines; collapsed goes back to six.
                String showText = mContext.getResources().getString(R.string.show_more);
                String hideText = mContext.getResources().getString(R.string.hide_text);
                if (holder.tvShowMore.getText().equals(showText)) {
                    holder.tvShowMore.setText(hideText);
                    holder.tvContent.setMaxLines(1024);
                } else if (holder.tvShowMore.getText().equals(hideText)) {
                    holder.tvShowMore.setText(showText);
                    holder.tvContent.setMaxLines(6);
                }
            }
        });

        //头像点击
        holder.ivPortrait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the profile screen with the post owner's id under
                // "extra_current_position".
                Intent intent = new Intent();
                intent.setClass(mContext, DoctorInforActivity.class);
                intent.putExtra("extra_current_position", entity.getFriendId());
                mContext.startActivity(intent);
            }
        });

        // Long press on the content is consumed and shows nothing; the two fields stay unused.
        holder.tvContent.setOnLongClickListener(new View.OnLongClickListener() {

            private String[] circleContentItems;
            private CommonDialog circleContentDialog;

            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    /**
     * Closes the system and accounts Realm instances. Realm objects and results from a closed
     * instance can no longer be read, so this belongs after the list stops binding.
     */
    public void onDestory() {
        if (mRealm != null) {
            mRealm.close();
        }
        if (mAccountRealm != null) {
            mAccountRealm.close();
        }
    }
}
