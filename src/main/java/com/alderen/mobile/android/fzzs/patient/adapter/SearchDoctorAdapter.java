/*
 * Shows doctor search results in a RecyclerView, one row per DoctorEntity with portrait, name,
 * department, hospital and position title. onCreateViewHolder inflates a row and hands both
 * listeners to each new ViewHolder. onBindViewHolder fills the row from the list, and row taps
 * come back through OnItemClickListerner with the adapter position. Each holder keeps the listener
 * references it got when it was created, so the setters need to run before the RecyclerView first
 * creates its rows.
 */
package com.alderen.mobile.android.fzzs.patient.adapter;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.entity.DoctorEntity;

import java.util.ArrayList;
import java.util.List;

public class SearchDoctorAdapter extends RecyclerView.Adapter<SearchDoctorAdapter.ViewHolder> {

    /**
     * Listener for the add button, handed to each holder when the holder is created.
     */
    private OnBtnClickListerner onAddBtnClickListerner;
    private OnItemClickListerner onItemClickListerner;
    private final Context mContext;
    /**
     * Starts empty, so getItemCount returns 0 when the constructor gets null; otherwise the
     * caller's list is held by reference, not copied.
     */
    private List<DoctorEntity> lstData = new ArrayList<>();

    public SearchDoctorAdapter(Context context, List<DoctorEntity> list) {
        this.mContext = context;
        if (list != null)
            this.lstData = list;
    }

    /**
     * Swaps the backing list without notifying the RecyclerView, so callers need to call
     * notifyDataSetChanged themselves for the rows to redraw.
     */
    public void updateDate(List<DoctorEntity> list) {
        this.lstData = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_doctor_item_layout, parent, false);

        ViewHolder vh = new ViewHolder(v, onItemClickListerner, onAddBtnClickListerner);

        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Any exception while binding is printed and swallowed, which leaves the row showing
        // whatever a recycled holder last displayed.
        try {
            if(lstData!=null) {
                DoctorEntity entity = lstData.get(position);
                if (entity.getPortraitUrl() != null) {
                    String url = entity.getPortraitUrl();
                    // relative paths are resolved against the server root
                    if (!url.contains("http")) {
                        // No separator is added, so a portrait path "/img/a.png" becomes
                        // IM_SERVER_DOMAIN immediately followed by "/img/a.png".
                        url = String.format("%s%s", Constants.IM_SERVER_DOMAIN, url);
                    }
                    Utils.loadPortrait(mContext, holder.imLogo,entity.getPortraitLocalPath(), url);
                } else {
                    holder.imLogo.setImageResource(R.drawable.ic_avatar);
                }
                // Maps the position code to a title: 1 is resident physician, 2 attending
                // physician, 4 associate chief physician and 8 chief physician; any other code
                // leaves the level text empty.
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

                }
                holder.tvName.setText(entity.getNickname());
                holder.tvPart.setText(entity.getDepartment());
                holder.tvHospital.setText(entity.getHospital());
                holder.tvLevel.setText(mpositon);

                // Both branches are set because holders are recycled; a holder once used for the
                // last row would otherwise keep its divider hidden.
                if (position == getItemCount()-1) {
                    holder.vBottomLine.setVisibility(View.GONE);
                }else {
                    holder.vBottomLine.setVisibility(View.VISIBLE);
                }

                // The portrait container grows to hold the honor badge when titleGrade is 1 and
                // shrinks back to the portrait height otherwise. LayoutParams heights are in
                // pixels, so a 40 px badge and a 100 px portrait give a container of 40 + 100 + 28
                // = 168 px.
                RelativeLayout.LayoutParams sL = (RelativeLayout.LayoutParams) holder.rl_portrait
                        .getLayoutParams();
                if (entity.getTitleGrade() == 1) {
                    sL.height = holder.imgDoctorHonor.getLayoutParams().height
                            + holder.imLogo.getLayoutParams().height+28;
                    holder.imgDoctorHonor.setVisibility(View.VISIBLE);
                    holder.rl_portrait.setLayoutParams(sL);
                } else {
                    holder.imgDoctorHonor.setVisibility(View.GONE);
                    sL.height = holder.imLogo.getLayoutParams().height;
                    holder.rl_portrait.setLayoutParams(sL);
                }
                if (entity.getPortraitUrl() != null) {
                    String url = entity.getPortraitUrl();
                    if (!url.contains("http")) {
                        url = String.format("%s%s", Constants.IM_SERVER_DOMAIN, url);
                    }
                    Utils.loadPortrait(mContext, holder.imLogo,entity.getPortraitLocalPath(), url);
                } else {
                    holder.imLogo.setImageResource(R.drawable.ic_avatar);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * IDs follow positions, so an item's ID changes whenever rows are inserted or removed before
     * it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list.
     */
    public DoctorEntity getItem(int position) {
        return lstData.get(position);
    }

    @Override
    public int getItemCount() {
        return lstData.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView imLogo;
        private TextView tvName;
        private TextView tvPart;
        private TextView tvLevel;
        private TextView tvHospital;
        private View vBottomLine;
        private Button btnAdd;
        private OnItemClickListerner onItemClickListerner;
        private OnBtnClickListerner onAddBtnClickListerner;
        private ImageView imgDoctorHonor;
        private LinearLayout rl_portrait;

        public ViewHolder(View itemView, OnItemClickListerner onItemClickListerner, OnBtnClickListerner onBtnClickListerner) {
            super(itemView);
            this.onItemClickListerner = onItemClickListerner;
            this.onAddBtnClickListerner = onBtnClickListerner;

            imLogo = (ImageView) itemView.findViewById(R.id.layout_iv_portrait);
            imgDoctorHonor = (ImageView) itemView.findViewById(R.id.img_doctor_honor_header);

            rl_portrait = (LinearLayout) itemView
                    .findViewById(R.id.add_doctor_rl_portrait);
            tvName = (TextView) itemView.findViewById(R.id.add_doctor_layout_name);
            tvPart = (TextView) itemView.findViewById(R.id.add_doctor_layout_part);
            tvLevel = (TextView) itemView.findViewById(R.id.add_doctor_layout_level);
            tvHospital = (TextView) itemView.findViewById(R.id.add_doctor_layout_hospital);
            vBottomLine = itemView.findViewById(R.id.search_doctor_item_layout_v_line);
            itemView.setOnClickListener(this);
        }

        /**
         * getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the row is being
         * removed, and that value is passed on unchanged.
         */
        @Override
        public void onClick(View v) {
            if (onItemClickListerner != null)
                onItemClickListerner.OnClick(v, getAdapterPosition());
        }
    }

    /**
     * Only holders created after this call get the new listener; existing holders keep the one
     * they were built with.
     */
    public void setOnItemClickListener(OnItemClickListerner onItemClickListerner) {
        this.onItemClickListerner = onItemClickListerner;
    }

    public void setOnBtnClickListener(OnBtnClickListerner onBtnClickListerner) {
        this.onAddBtnClickListerner = onBtnClickListerner;
    }

    public interface OnItemClickListerner {
        void OnClick(View v, int position);
    }

    public interface OnBtnClickListerner {
        void OnClick(View v, int position);
    }
}
