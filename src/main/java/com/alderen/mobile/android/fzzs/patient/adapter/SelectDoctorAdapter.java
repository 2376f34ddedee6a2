/*
 * Lists doctors in a RecyclerView, binding each DoctorEntity to a row with portrait, name,
 * hospital, department, membership level, position title and honor badge. The list is held by
 * reference, so update, addAndUpdate and clear all work on the caller's list and then redraw every
 * row with notifyDataSetChanged. onCreateViewHolder gives each ViewHolder the click and long-press
 * listeners that are current at that moment. The holder then reports taps with getAdapterPosition.
 * Because of that capture, the listener setters need to run before the RecyclerView creates its
 * first rows.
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
import com.alderen.mobile.android.base.lib.view.CircleImageView;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.entity.DoctorEntity;

import java.util.ArrayList;
import java.util.List;

public class SelectDoctorAdapter extends RecyclerView.Adapter<SelectDoctorAdapter.ViewHolder> {

    /**
     * Empty when the constructor gets null; otherwise it is the caller's own list, not a copy.
     */
    private List<DoctorEntity> lstEntity = new ArrayList<>();
    private Context mContext;
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;

    public SelectDoctorAdapter(Context context, List<DoctorEntity> entityList) {
        mContext = context;
        if (entityList != null) {
            lstEntity = entityList;
        }
    }

    public void update(List<DoctorEntity> entityList) {
        lstEntity = entityList;
        notifyDataSetChanged();
    }

    /**
     * Appends to the held list, which may be the list the caller passed to the constructor or to
     * update; a null argument makes addAll throw NullPointerException.
     */
    public void addAndUpdate(List<DoctorEntity> entityList){
        this.lstEntity.addAll(entityList);
        notifyDataSetChanged();
    }

    /**
     * Empties the shared list in place, so a list the caller still holds is emptied too.
     */
    public void clear() {
        lstEntity.clear();
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        mOnItemLongClickListener = onItemLongClickListener;
    }

    public DoctorEntity getItem(int position) {
        return lstEntity.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_doctor_list_item_layout, parent, false);
        ViewHolder vh = new ViewHolder(v, mOnItemClickListener, mOnItemLongClickListener);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DoctorEntity entity = lstEntity.get(position);
        // Reset to visible first because the last level branch hides it, and a recycled holder
        // would otherwise carry that hidden state into a new row.
        holder.tvLevelTitle.setVisibility(View.VISIBLE);
        Utils.loadPortrait(mContext, holder.civProfile,entity.getPortraitLocalPath(), entity.getPortraitUrlForDownLoad());
        holder.tvDoctorName.setText(entity.getNickname());
        holder.tvHospital.setText(entity.getHospital());
        holder.tvDepartment.setText(entity.getDepartment());
        // Level is compared ignoring case. "VIP" shows the icon and hides the text, while "普通"
        // (ordinary) shows the text "普通会员" (ordinary member) and hides the icon; null or any other
        // value falls to the last branch.
        if(entity.getLevel()!=null&&entity.getLevel().equalsIgnoreCase("VIP")){
            holder.ivVIPlevel.setVisibility(View.VISIBLE);
            holder.tvVIPlevel.setVisibility(View.GONE);
            holder.ivVIPlevel.setBackgroundResource(R.drawable.icon_vip);
        }else
            if(entity.getLevel() != null && entity.getLevel().equalsIgnoreCase("普通")) {
                holder.ivVIPlevel.setVisibility(View.GONE);
                holder.tvVIPlevel.setVisibility(View.VISIBLE);
                holder.tvVIPlevel.setText("普通会员");
            }else {
                holder.tvVIPlevel.setVisibility(View.GONE);
                holder.ivVIPlevel.setVisibility(View.INVISIBLE);
                if (entity.getLevel() != null && entity.getLevel().equalsIgnoreCase("免费")) {
                    holder.tvLevelTitle.setVisibility(View.INVISIBLE);
                } else {
                    holder.tvLevelTitle.setVisibility(View.INVISIBLE);
                }
            }

        // Set on every bind so that a recycled holder which was last in the list gets its divider
        // back.
        if (position==getItemCount()-1) {
            holder.bottomLine.setVisibility(View.GONE);
        }else {
            holder.bottomLine.setVisibility(View.VISIBLE);
        }

        // Uses the same code-to-title table as the search list: 1, 2, 4 and 8 map to resident,
        // attending, associate chief and chief physician, and any other code goes through default
        // and shows an empty title.
        String mpositon = "";
        switch (entity.getPosition()) {
            case 1:
                mpositon = "住院医师";
                break;
            case 2:
                mpositon = "主治医师";
                break;
            case 4:
                mpositon = "副主任医师";
                break;
            case 8:
                mpositon = "主任医师";
                break;
            default:

                break;
        }
        holder.tvPosition.setText(mpositon);
        // INVISIBLE rather than GONE keeps the badge's space, so the row layout does not shift
        // with titleGrade.
        if(entity.getTitleGrade() == 1) {
            holder.imgDoctorHonor.setVisibility(View.VISIBLE);
        }else {
            holder.imgDoctorHonor.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return lstEntity.size();
    }


    /**
     * Fields are public so onBindViewHolder can reach them directly; the holder also stores the
     * two listeners it was built with.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private OnItemClickListener mOnItemClickListener;
        private OnItemLongClickListener mOnItemLongClickListener;
        public CircleImageView civProfile;
        public TextView tvDoctorName;
        public TextView tvDepartment;
        public TextView tvPosition;
        public TextView tvHospital;
        public TextView tvVIPlevel;
        public TextView tvLevelTitle;
        public TextView tvDutyTitle;
        public TextView tvDutyValue;
        public View bottomLine;
        public ImageView imgDoctorHonor;
        public ImageView ivVIPlevel;

        public ViewHolder(View rootView, OnItemClickListener onItemClickListener, OnItemLongClickListener onItemLongClickListener) {
            super(rootView);
            civProfile = (CircleImageView) rootView.findViewById(R.id.layout_iv_portrait);
            imgDoctorHonor = (ImageView) rootView.findViewById(R.id.img_doctor_honor_header);
            tvDoctorName = (TextView) rootView.findViewById(R.id.select_doctor_list_item_layout_tv_doctor_name);
            bottomLine = rootView.findViewById(R.id.select_doctor_list_item_layout_v_bottom_line);
            tvLevelTitle = (TextView) rootView.findViewById(R.id.select_doctor_list_item_layout_tv_doctor_level_title);
            tvDutyValue  = (TextView) rootView.findViewById(R.id.select_doctor_list_item_layout_tv_doctor_duty_value);
            tvDutyTitle  = (TextView) rootView.findViewById(R.id.select_doctor_list_item_layout_tv_doctor_duty_title);
            tvHospital = (TextView) rootView.findViewById(R.id.select_doctor_list_item_layout_tv_doctor_hospital);
            tvDepartment = (TextView) rootView.findViewById(R.id.select_doctor_list_item_layout_tv_doctor_department_value);
            tvPosition = (TextView) rootView.findViewById(R.id.select_doctor_list_item_layout_tv_doctor_position_title);
            tvVIPlevel = (TextView) rootView.findViewById(R.id.select_doctor_list_item_layout_tv_doctor_level_tv);
            ivVIPlevel = (ImageView) rootView.findViewById(R.id.select_doctor_list_item_layout_tv_doctor_level_iv);

            rootView.setOnClickListener(this);
            rootView.setOnLongClickListener(this);
            mOnItemClickListener = onItemClickListener;
            mOnItemLongClickListener = onItemLongClickListener;
        }

        /**
         * The position may be RecyclerView.NO_POSITION while the row is being removed, and it is
         * passed on unchanged.
         */
        @Override
        public void onClick(View v) {

            if (mOnItemClickListener != null) {
                mOnItemClickListener.onClick(v, getAdapterPosition());
            }
        }

        /**
         * The long press is consumed, so releasing it does not also pick the doctor.
         */
        @Override
        public boolean onLongClick(View v) {
            if (mOnItemLongClickListener != null) {
                mOnItemLongClickListener.onLongClickListener(v, getAdapterPosition());
            }
            return true;
        }
    }

    public interface OnItemClickListener {
        void onClick(View v, int position);
    }

    public interface OnItemLongClickListener {
        void onLongClickListener(View v, int position);
    }
}
