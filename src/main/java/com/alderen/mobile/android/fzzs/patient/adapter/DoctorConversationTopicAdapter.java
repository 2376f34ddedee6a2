/*
 * Feeds a RecyclerView with one row per consultation topic, showing the doctor's portrait and
 * name, the problem, the creation time, a status label and the unread count. Pages are added with
 * update and the list is emptied with clear; both notify the whole data set. Row taps go to the
 * listener set through setOnItemClickListener, given the row's current adapter position.
 */
package com.alderen.mobile.android.fzzs.patient.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.entity.ConversationTopicEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的咨询列表: one row per consultation topic (doctor, problem, time, status, unread count).
 * update appends a page; clear empties the list before page 1 is loaded again.
 */
public class DoctorConversationTopicAdapter extends RecyclerView.Adapter<DoctorConversationTopicAdapter.ViewHolder> {

    private Context mContext;
    /**
     * Owned by the adapter; update copies the entries of each page into it, so later changes to
     * the caller's page list do not reach it.
     */
    private List<ConversationTopicEntity> lstEntity = new ArrayList<ConversationTopicEntity>();
    private OnItemClickListener mOnItemClickListener;

    public DoctorConversationTopicAdapter(Context context) {
        this.mContext = context;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public void update(List<ConversationTopicEntity> list) {
        // Entries are appended without any check, so the same page loaded twice shows each topic
        // twice.
        lstEntity.addAll(list);
        notifyDataSetChanged();
    }

    public void clear() {
        lstEntity.clear();
        notifyDataSetChanged();
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0..getItemCount()-1.
     */
    public ConversationTopicEntity getItem(int position) {
        return lstEntity.get(position);
    }

    @Override
    public int getItemCount() {
        return lstEntity.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params but not attached, because RecyclerView
        // attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.doctor_conversation_topic_adapter_item_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        ConversationTopicEntity entity = lstEntity.get(position);
        // No local path is given, so the portrait always comes from the doctor's header address.
        Utils.loadPortrait(mContext, holder.ivPortrait, null, entity.getDoctorDisplayHeader());
        holder.tvDoctorName.setText(entity.getDoctorName());
        holder.tvProblem.setText(entity.getProblemDescription());
        holder.tvTime.setText(entity.getCreateTimeString(mContext));
        // Status 1 shows waiting and 2 shows consulting; every other value, such as 0 or 3, shows
        // finished.
        switch (entity.getConsultingStatus()) {
            case 1:
                holder.tvStatus.setText(R.string.conversation_history_status_waiting);
                break;
            case 2:
                holder.tvStatus.setText(R.string.conversation_history_status_consulting);
                break;
            default:
                holder.tvStatus.setText(R.string.conversation_history_status_finished);
                break;
        }
        // Both branches set visibility because holders are reused: a row with 5 unread bound into
        // a holder that last showed 0 must become visible, and the reverse must hide it.
        if (entity.getPatientUnReadCount() > 0) {
            holder.tvUnRead.setText(String.valueOf(entity.getPatientUnReadCount()));
            holder.tvUnRead.setVisibility(View.VISIBLE);
        } else {
            holder.tvUnRead.setVisibility(View.GONE);
        }
        // A new listener is set on each bind, replacing the one the reused holder had before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    // The position is read at tap time instead of from the bound position, which
                    // may be stale after items move. A row being removed can report
                    // RecyclerView.NO_POSITION (-1).
                    mOnItemClickListener.onClick(v, holder.getAdapterPosition());
                }
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivPortrait;
        TextView tvDoctorName;
        TextView tvProblem;
        TextView tvTime;
        TextView tvStatus;
        TextView tvUnRead;

        public ViewHolder(View itemView) {
            super(itemView);
            ivPortrait = (ImageView) itemView.findViewById(R.id.doctor_conversation_topic_adapter_item_layout_iv_portrait);
            tvDoctorName = (TextView) itemView.findViewById(R.id.doctor_conversation_topic_adapter_item_layout_tv_doctor_name);
            tvProblem = (TextView) itemView.findViewById(R.id.doctor_conversation_topic_adapter_item_layout_tv_problem);
            tvTime = (TextView) itemView.findViewById(R.id.doctor_conversation_topic_adapter_item_layout_tv_time);
            tvStatus = (TextView) itemView.findViewById(R.id.doctor_conversation_topic_adapter_item_layout_tv_status);
            tvUnRead = (TextView) itemView.findViewById(R.id.doctor_conversation_topic_adapter_item_layout_tv_unread);
        }
    }

    public interface OnItemClickListener {
        void onClick(View view, int position);
    }
}
