/*
 * Shows family members in RecyclerView rows with a portrait, a nickname, an optional arrow, and a
 * divider that is hidden on the last row. One constructor starts with an empty list; the other
 * uses the given list unless it is null. update() replaces the list and redraws, while
 * updateDate() only replaces it, so after updateDate() the caller must trigger a refresh. The
 * click listener is handed to each holder when the holder is created.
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
import com.alderen.mobile.android.fzzs.patient.entity.MemberEntity;

import java.util.ArrayList;
import java.util.List;

public class FamilyManageAdapter extends RecyclerView.Adapter<FamilyManageAdapter.ViewHolder> {
    /**
     * getItemCount calls size() on this list without a null check, so it must be non-null whenever
     * the RecyclerView asks for the count.
     */
    private List<MemberEntity> lstMemberData = new ArrayList<MemberEntity>();
    private Context mContext;
    private OnItemClickListener onItemClickListener;

    /**
     * Fixed at construction and applied to every row, so the arrow is shown on all rows or hidden
     * on all rows.
     */
    private boolean isShowArrow;
    public FamilyManageAdapter(Context context, boolean isShowArrow) {
        mContext = context;
        this.isShowArrow = isShowArrow;
    }

    public FamilyManageAdapter(Context context, boolean isShowArrow, List<MemberEntity> lstMemberData) {
        mContext = context;
        this.isShowArrow = isShowArrow;

        // A null argument keeps the empty default list.
        if (lstMemberData != null) {
            this.lstMemberData = lstMemberData;
        }
    }

    public void update(List<MemberEntity> lstRecommentItems) {
        this.lstMemberData = lstRecommentItems;
        // Redraws every row, which also moves the hidden divider to the new last row.
        notifyDataSetChanged();
    }

    @Override
    public FamilyManageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.binding_family_item_layout, parent, false);
        FamilyManageAdapter.ViewHolder vh = new FamilyManageAdapter.ViewHolder(v, onItemClickListener);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (lstMemberData != null) {
            // Only the last row hides its divider; with 3 members, position 2 hides it. The else
            // branch is needed because a recycled holder may have had its divider hidden before.
            if (position == getItemCount() - 1) {
                holder.vline.setVisibility(View.GONE);
            } else {
                holder.vline.setVisibility(View.VISIBLE);
            }
            MemberEntity entity = lstMemberData.get(position);
            // When a portrait URL is present, Utils.loadPortrait receives both the local path and
            // the download URL. Otherwise the row shows the default avatar, which also replaces
            // any image left over from recycling.
            if (entity.getPortraitUrl() != null) {
                Utils.loadPortrait(mContext, holder.imLogo, entity.getPortraitLocalPath(), entity.getPortraitUrlForDownLoad());
            } else {
                holder.imLogo.setImageResource(R.drawable.ic_avatar);
            }
            holder.tvName.setText(entity.getNickname());
            holder.vArrow.setVisibility(isShowArrow ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does not call notifyDataSetChanged, so rows already on screen keep showing old data until
     * the caller refreshes.
     */
    public void updateDate(List<MemberEntity> lstMemberData) {
        this.lstMemberData = lstMemberData;
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so an item's id changes whenever items before it are
        // inserted or removed.
        return position;
    }

    public Object getItem(int position) {
        return lstMemberData.get(position);
    }

    @Override
    public int getItemCount() {
        return lstMemberData.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView imLogo;
        private TextView tvName;
        private View vArrow;
        private View vline;
        private View vlongLine;
        private OnItemClickListener onItemClickListener;

        public ViewHolder(View itemView, OnItemClickListener l) {
            super(itemView);

            onItemClickListener = l;
            imLogo = (ImageView) itemView.findViewById(R.id.binding_family_layout_civ_portrait);
            tvName = (TextView) itemView.findViewById(R.id.binding_family_layout_name);
            vArrow = itemView.findViewById(R.id.binding_family_layout_arrow_view);
            vline = itemView.findViewById(R.id.bingding_family_item_layout_v_line);
            vlongLine = itemView.findViewById(R.id.bingding_family_item_layout_v_long_line);

            // The whole row is clickable, not just the portrait or the name.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (onItemClickListener != null) {
                // getAdapterPosition() can be RecyclerView.NO_POSITION (-1) during removals or
                // pending layouts.
                onItemClickListener.onClick(v, getAdapterPosition());
            }
        }
    }

    /**
     * 定义事件回调接口
     */
    public interface OnItemClickListener {
        void onClick(View view, int position);
    }

    /**
     * 自定义点击事件
     *
     * @param listener
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        // Holders that already exist keep the listener they were created with.
        this.onItemClickListener = listener;
    }
}
