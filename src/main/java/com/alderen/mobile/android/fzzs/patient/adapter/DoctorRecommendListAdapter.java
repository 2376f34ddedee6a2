/*
 * Binds a list of doctor recommendations into RecyclerView rows. Each row shows a formatted
 * creation time, an image resource, the doctor name, the department, and the rating as both text
 * and stars. The adapter keeps the list reference it was given and whatever click and long-click
 * listeners are set. Those listeners are copied into each ViewHolder when the holder is created,
 * so they should be set before rows are first laid out. Row taps are reported back as the tapped
 * view plus its adapter position.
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
import com.alderen.mobile.android.base.lib.view.RatingBarView;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.entity.DoctorRecommendEntity;
import com.alderen.mobile.android.lib.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 医生推荐列表Adapter
 */
public class DoctorRecommendListAdapter extends RecyclerView.Adapter<DoctorRecommendListAdapter.ViewHolder> {

    /**
     * Replaced by the constructor argument, which may be null; getItemCount treats a null list as
     * zero rows.
     */
    private List<DoctorRecommendEntity> lstRecommentItems = new ArrayList<DoctorRecommendEntity>();
    private Context mContext;
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;
    private ImageLoader imageLoader;

    public DoctorRecommendListAdapter(Context context, List<DoctorRecommendEntity> lstRecommentItems) {
        mContext = context;
        // The caller's list is held by reference, so changes the caller makes to it appear only
        // after a refresh such as update().
        this.lstRecommentItems = lstRecommentItems;
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Swaps in a new list reference and redraws every row; passing null leaves the adapter with no
     * rows.
     */
    public void update(List<DoctorRecommendEntity> lstRecommentItems){
        this.lstRecommentItems = lstRecommentItems;
        notifyDataSetChanged();
    }
    /**
     * Only holders created after this call receive the listener, because each holder copies the
     * listener in onCreateViewHolder.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.mOnItemLongClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.doctor_recommend_list_item_layout, parent, false);

        // The holder stores the listener values current at this moment, not a link back to the
        // adapter fields.
        ViewHolder vh = new ViewHolder(v, mOnItemClickListener, mOnItemLongClickListener);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Any exception thrown while binding is printed and swallowed. The row then keeps whatever
        // was set before the failure, which may include values left over from the entity this
        // recycled holder showed earlier.
        try {
            DoctorRecommendEntity entity = lstRecommentItems.get(position);
            holder.tvTime.setText(Utils.getDateFormateForChina(entity.getCreateTime()));
            holder.ivImage.setImageResource(entity.getImageId());
            holder.tvDoctorName.setText(entity.getDoctorName());
            holder.tvDepartment.setText(entity.getDepartment());
            // The same rating feeds both the text label and the star bar, so for a rating of 4 the
            // label reads "4" and the bar shows 4 stars.
            holder.tvEvaluate.setText(String.valueOf(entity.getEvaluateRating()));
            holder.evaluateRatingBar.setStar(entity.getEvaluateRating());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return lstRecommentItems != null ? lstRecommentItems.size() : 0;
    }


    /**
     * Caches the row's child views once, so binding does not look them up again for every item.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView tvTime;
        public TextView tvDoctorName;
        public TextView tvDepartment;
        public TextView tvEvaluate;
        public RatingBarView evaluateRatingBar;
        public ImageView ivImage;

        private OnItemClickListener mOnItemClickListener;
        private OnItemLongClickListener mOnItemLongClickListener;

        public ViewHolder(View rootView, OnItemClickListener listener, OnItemLongClickListener longListener) {
            super(rootView);
            tvTime = (TextView) rootView.findViewById(R.id.doctor_recommend_list_item_layout_tv_time);
            tvDoctorName = (TextView) rootView.findViewById(R.id.doctor_recommend_list_item_layout_tv_doctor_name);
            tvDepartment = (TextView) rootView.findViewById(R.id.doctor_recommend_list_item_layout_tv_department);
            tvEvaluate = (TextView) rootView.findViewById(R.id.doctor_recommend_list_item_layout_tv_evaluate);
            evaluateRatingBar = (RatingBarView) rootView.findViewById(R.id.doctor_recommend_list_item_layout_evaluate_rating);
            ivImage = (ImageView) rootView.findViewById(R.id.doctor_recommend_list_item_layout_iv_photo);

            rootView.setOnClickListener(this);
            rootView.setOnLongClickListener(this);
            mOnItemClickListener = listener;
            mOnItemLongClickListener = longListener;
        }

        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                // getAdapterPosition() can be RecyclerView.NO_POSITION (-1) while the item is
                // being removed or a layout is pending, so listeners should check for that value.
                mOnItemClickListener.onClick(v, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (mOnItemLongClickListener != null) {
                mOnItemLongClickListener.onLongClickListener(v, getAdapterPosition());
                // Returning true consumes the long press, so no ordinary click follows when the
                // finger lifts.
                return true;
            }
            // Without a long-click listener the long press is left unconsumed, so the click
            // listener fires when the touch is released.
            return false;
        }
    }

    public interface OnItemClickListener {
        void onClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        /**
         * Called with the long-pressed row view and its adapter position at the time of the press.
         */
        void onLongClickListener(View view, int position);
    }
}
