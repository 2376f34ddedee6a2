/*
 * Lists family members' consultation conversations in two sections chosen by cType. Personal
 * consultations ("1") form the first section and questionnaire reports (any other value) form the
 * second. Binding assumes every type-1 entry comes before the others. The first section title goes
 * on position 0 and the second on the position equal to the number of type-1 entries. Each row
 * shows an unread badge, a portrait, a relative time, and either a single name line or a name plus
 * a question or report-type line. Click and long-click listeners are copied into each holder when
 * it is created.
 */
package com.alderen.mobile.android.fzzs.patient.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jauker.widget.BadgeView;
import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.base.lib.view.CircleImageView;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.entity.MemberConsultingEntity;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 家庭结成员列表Adapter
 */
public class FamilyMemberListAdapter extends RecyclerView.Adapter<FamilyMemberListAdapter.ViewHolder> {

    /**
     * Both cType and the unread count are stored as strings and parsed with Integer.parseInt
     * during binding, so a non-numeric value throws NumberFormatException.
     */
    private List<MemberConsultingEntity> lstEntity = new ArrayList<MemberConsultingEntity>();
    private Context mContext;
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;

    public FamilyMemberListAdapter(Context context) {
        mContext = context;
    }

    public void update(List<MemberConsultingEntity> lstTmp) {
        // The previous list is emptied in place before the reference is swapped, so any caller
        // still holding that earlier list sees it cleared.
        lstEntity.clear();
        lstEntity = lstTmp;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.mOnItemLongClickListener = listener;
    }

    public MemberConsultingEntity getItem(int position) {
        return lstEntity.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.family_member_list_item_layout, parent, false);

        ViewHolder vh = new ViewHolder(mContext, v, mOnItemClickListener, mOnItemLongClickListener);
        return vh;
    }

    /**
     * Counts entries whose cType parses to 1. For example, types [1, 1, 2] give 2. This is a full
     * scan of the list and is repeated on each bind of a type-1 row and each bind of any other
     * row.
     */
    public int getConversationMemberCount() {
        int count = 0;
        for (int i = 0; i < lstEntity.size(); i++) {
            //cType 1为个人问诊 2为问卷检测报告
            MemberConsultingEntity entity = lstEntity.get(i);
            if (Integer.parseInt(entity.getCType()) == 1) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        MemberConsultingEntity entity = lstEntity.get(position);
        // An unread count of "0" hides the badge and "3" shows it with the text "3". Setting both
        // the visibility and the text on every bind clears state left by a recycled holder.
        holder.vRemind.setVisibility(Integer.parseInt(entity.getUnReadCount()) > 0 ? View.VISIBLE : View.GONE);
        holder.vRemind.setText(entity.getUnReadCount());
        //用户头像
        String tag = entity.getPortraitUrl();
        // A non-empty portrait URL without "http" is swapped for the download URL. An empty or
        // null URL, or one that already contains "http", is passed on unchanged.
        if (!TextUtils.isEmpty(tag) && !tag.contains("http")) {
            tag = entity.getPortraitUrlForDownLoad();
        }

        // The chosen URL is stored as the view's tag before FZZSPUtil.loadPortrait is given the
        // same value.
        holder.civProfile.setTag(tag);


        FZZSPUtil.loadPortrait(mContext, holder.civProfile, entity.getPortraitLocalPath(), tag);

        // 时间
        if (entity.getUpdateTime() != 0) {
            // An update time of 0 clears the text, so a recycled row does not keep a previous
            // conversation's time.
            holder.tvTime.setText(Utils.dealVisitTime(entity.getUpdateTime(), mContext));
        } else {
            holder.tvTime.setText("");
        }
        //cType 1为个人问诊 2为问卷检测报告
        if (Integer.parseInt(entity.getCType()) == 1) {
            // Only position 0 gets the consultation title, which relies on type-1 entries being
            // listed first.
            if (position == 0) {
                holder.tvGroupTitle.setVisibility(View.VISIBLE);
                holder.tvGroupTitle.setText(R.string.conversation_type_visit);
            } else {
                holder.tvGroupTitle.setVisibility(View.GONE);
            }

            // For types [1, 1, 2, 2], the count is 2, so position 1 hides its bottom line and
            // closes the first section.
            if (position == getConversationMemberCount() - 1) {
                holder.bottomLine.setVisibility(View.GONE);
            } else {
                holder.bottomLine.setVisibility(View.VISIBLE);
            }

            //判断是有问题描述 没有就不显示问题，显示姓名,有则显示简介和问题，姓名。
            if (TextUtils.isEmpty(entity.getProblemDescription())) {
                holder.llQuestionName.setVisibility(View.GONE);
                holder.tvSigelName.setVisibility(View.VISIBLE);
                holder.tvSigelName.setText(entity.getNickname());
                // The question text is cleared even though its container is hidden, so stale text
                // cannot reappear when the container is shown later.
                holder.tvQuestion.setText("");
            } else {
                holder.llQuestionName.setVisibility(View.VISIBLE);
                holder.tvSigelName.setVisibility(View.GONE);
                holder.tvName.setText(entity.getNickname());
                // The question line is a string resource prefix followed directly by the problem
                // description, with no separator added.
                holder.tvQuestion.setText(String.format("%s%s", mContext.getResources().getString(R.string.consult_doctor_item_question_title), entity.getProblemDescription()));
            }
            //问卷检测报告
        } else {
            // For types [1, 1, 2, 2], the report title appears on position 2, the first row after
            // the two consultations.
            if (position == getConversationMemberCount()) {
                holder.tvGroupTitle.setVisibility(View.VISIBLE);
                holder.tvGroupTitle.setText(R.string.conversation_type_check);
            } else {
                holder.tvGroupTitle.setVisibility(View.GONE);
            }

            //底部线
            if (position == getItemCount() - 1) {
                // Only the final row of the whole list hides its bottom line; in the example
                // above, that is position 3.
                holder.bottomLine.setVisibility(View.GONE);
            } else {
                holder.bottomLine.setVisibility(View.VISIBLE);
            }
            //问卷检测报告直接显示问卷名称
            if (TextUtils.isEmpty(entity.getConsultingTypeName()) || entity.getConsultingTypeName().equalsIgnoreCase("null")) {
                // A type name that is empty, or the literal text "null" in any case, is treated as
                // missing, and the row falls back to showing only the nickname.
                holder.tvQuestion.setText("");
                holder.llQuestionName.setVisibility(View.GONE);
                holder.tvSigelName.setVisibility(View.VISIBLE);
                holder.tvSigelName.setText(entity.getNickname());
            } else {
                holder.llQuestionName.setVisibility(View.VISIBLE);
                holder.tvSigelName.setVisibility(View.GONE);
                holder.tvName.setText(entity.getNickname());
                // The report line is a string resource prefix followed by the questionnaire type
                // name.
                holder.tvQuestion.setText(String.format("%s%s", mContext.getResources().getString(R.string.consult_doctor_item_type_title), entity.getConsultingTypeName()));
            }
        }
    }

    @Override
    public int getItemCount() {
        return lstEntity != null ? lstEntity.size() : 0;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public TextView tvGroupTitle;
        public CircleImageView civProfile;
        public View bottomLine;
        public BadgeView vRemind;
        public TextView tvName;
        public TextView tvSigelName;
        public TextView tvQuestion;
        public TextView tvTime;
        public LinearLayout llQuestionName;
        /**
         * Held so the constructor can read the badge colour from resources.
         */
        public Context mContext;

        private OnItemClickListener mOnItemClickListener;
        private OnItemLongClickListener mOnItemLongClickListener;

        public ViewHolder(Context mContext, View rootView, OnItemClickListener listener, OnItemLongClickListener longListener) {
            super(rootView);
            this.mContext = mContext;
            tvGroupTitle = (TextView) rootView.findViewById(R.id.family_member_list_item_layout_tv_group_title);
            civProfile = (CircleImageView) rootView.findViewById(R.id.family_member_list_item_layout_civ_portrait);
            bottomLine = rootView.findViewById(R.id.family_member_list_item_layout_v_bottom_line);
            // The badge background is set once here, so each bind only changes the badge's
            // visibility and text.
            vRemind = (BadgeView) rootView.findViewById(R.id.family_member_list_item_layout_v_remind);
            //红点
            vRemind.setBackground(9, mContext.getResources().getColor(R.color.common_badge_background_color));

            tvName = (TextView) rootView.findViewById(R.id.family_member_list_item_layout_tv_member_name);
            tvSigelName = (TextView) rootView.findViewById(R.id.family_member_list_item_layout_tv_sigle_name);
            llQuestionName = (LinearLayout) rootView.findViewById(R.id.family_member_list_item_layout_ll_member_question);
            tvQuestion = (TextView) rootView.findViewById(R.id.family_member_list_item_layout_tv_question);
            tvTime = (TextView) rootView.findViewById(R.id.family_member_list_item_layout_tv_time);

            rootView.setOnClickListener(this);
            rootView.setOnLongClickListener(this);
            mOnItemClickListener = listener;
            mOnItemLongClickListener = longListener;
        }

        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                // getAdapterPosition() may be RecyclerView.NO_POSITION (-1) if the item is being
                // removed or layout is pending.
                mOnItemClickListener.onClick(v, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (mOnItemLongClickListener != null) {
                mOnItemLongClickListener.onLongClickListener(v, getAdapterPosition());
            }
            // The long press is consumed when a listener handles it, so no click fires when the
            // press is released.
            return mOnItemLongClickListener != null;
        }
    }

    public interface OnItemClickListener {
        void onClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        void onLongClickListener(View view, int position);
    }
}
