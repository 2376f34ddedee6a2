/*
 * Binds a list of family members to RecyclerView rows that show a portrait, a nickname and the
 * bound state. Bound members show "已绑定" and hide the arrow, while unbound ones show an empty label
 * and the arrow. The last row hides its bottom divider line. Row clicks go to the listener held by
 * each ViewHolder, which reports the adapter position.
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

/**
 * 绑定家庭成员页面的RecyclerView数据适配器
 */
public class BindingFamilyAdapter extends RecyclerView.Adapter<BindingFamilyAdapter.ViewHolder> {
    private Context mContext;
    /**
     * Starts empty, so a null list passed to the constructor gives zero rows instead of a failure
     * in getItemCount.
     */
    private List<MemberEntity> lstMemberData = new ArrayList<>();

    private OnItemClickListerner onItemClickListerner;

    public BindingFamilyAdapter(Context context, List<MemberEntity> datas) {
        this.mContext = context;
        if (datas != null) {
            this.lstMemberData = datas;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.binding_family_item_layout, parent, false);
        // The listener is captured when the holder is created, so setOnItemClickListener must be
        // called before rows are laid out for it to reach every row.
        ViewHolder viewHolder = new ViewHolder(itemView, onItemClickListerner);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (null != lstMemberData) {
            MemberEntity entity = lstMemberData.get(position);
            String url = entity.getPortraitUrl();
            // A non-null portrait URL without "http" is replaced by the entity's download URL; a
            // null URL is passed on unchanged to Utils.loadPortrait, together with the local path.
            if (null != url && !url.contains("http")) {
                url = entity.getPortraitUrlForDownLoad();
            }
            Utils.loadPortrait(mContext, holder.imLogo, entity.getPortraitLocalPath(), url);
            holder.tvName.setText(entity.getNickname());
            // Both branches set the label and the arrow, so a recycled row never keeps the state
            // of a previous member.
            if (entity.isBind()) {
                holder.tvIsBinding.setText("已绑定");
                holder.vArrow.setVisibility(View.GONE);
            } else {
                holder.tvIsBinding.setText("");
                holder.vArrow.setVisibility(View.VISIBLE);
            }
            // Example: with three members, only position 2 hides its divider.
            if (position == getItemCount() - 1) {
                holder.vBottomLine.setVisibility(View.GONE);
            } else {
                holder.vBottomLine.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Only swaps the list; the caller must call notifyDataSetChanged to redraw, and a null list
     * would make getItemCount throw.
     */
    public void updateDate(List<MemberEntity> datas) {
        this.lstMemberData = datas;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an id changes when members are inserted or removed before it.
        return position;
    }

    /**
     * Returns the entity as Object, so callers cast it to MemberEntity.
     */
    public Object getItem(int position) {
        return lstMemberData.get(position);
    }

    @Override
    public int getItemCount() {
        return lstMemberData.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private OnItemClickListerner onItemClickListerner;

        private ImageView imLogo;
        private TextView tvName;
        private TextView tvIsBinding;
        private View vArrow;
        private View vBottomLine;

        public ViewHolder(View itemView, OnItemClickListerner onItemClickListerner) {
            super(itemView);
            this.onItemClickListerner = onItemClickListerner;
            imLogo = (ImageView) itemView.findViewById(R.id.binding_family_layout_civ_portrait);
            tvName = (TextView) itemView.findViewById(R.id.binding_family_layout_name);
            tvIsBinding = (TextView) itemView.findViewById(R.id.binding_family_layout_tv_binding);
            vArrow = itemView.findViewById(R.id.binding_family_layout_arrow_view);
            vBottomLine = itemView.findViewById(R.id.bingding_family_item_layout_v_line);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (onItemClickListerner != null) {
                // The position can be RecyclerView.NO_POSITION (-1) during adapter updates.
                onItemClickListerner.OnClick(view, getAdapterPosition());
            }
        }
    }

    public interface OnItemClickListerner {
        public void OnClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListerner onItemClickListener) {
        this.onItemClickListerner = onItemClickListener;
    }
}
