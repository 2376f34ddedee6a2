/*
 * Lists doctors from a Realm query, with rows flagged as having new messages first and then by
 * update time, newest first, paged into a RecyclerView 20 at a time. mAllDatas holds the whole
 * query result, and mDatas holds a prefix of it that updateItems and loadItems resize before
 * notifying. Tapping a row checks the doctor's membership status and free-read time. A doctor who
 * passes opens the common-problem screen and has the unread flag cleared. Otherwise a confirmation
 * dialog is shown, and confirming starts the payment screen for a result.
 */
package com.alderen.mobile.android.fzzs.patient.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.fzzs.patient.CommonProblemActivity;
import com.alderen.mobile.android.fzzs.patient.CommonProblemDoctorsActivity;
import com.alderen.mobile.android.fzzs.patient.FZZSPApplication;
import com.alderen.mobile.android.fzzs.patient.PaymentSelectServiceActivity;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.entity.CommonProblemDoctorEntity;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPUtil;
import com.alderen.mobile.android.fzzs.patient.view.CommonConfirmDialog;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class CommonProblemDoctorsAdapter extends RecyclerView.Adapter<CommonProblemDoctorsAdapter.ViewHolder> {


    /**
     * Always a prefix of mAllDatas; onBindViewHolder indexes it by adapter position.
     */
    private List<CommonProblemDoctorEntity> mDatas = new ArrayList<CommonProblemDoctorEntity>();
    private RealmResults<CommonProblemDoctorEntity> mAllDatas;
    private final int PAGE_SIZE = 20;

    private Context mContext;
    // 持有Realm实例的引用
    private Realm mRealm;

    public CommonProblemDoctorsAdapter(Context cxt) {
        mContext = cxt;
        mRealm = FZZSPApplication.getInstance().getSystemRealm();
        initAllData();
    }


    private boolean initAllData() {
        if (mAllDatas == null) {
            // Sort keys apply in order: hasNewMessage descending puts true before false, then
            // updateTime descending orders rows within each group.
            mAllDatas = mRealm.allObjectsSorted(CommonProblemDoctorEntity.class, "hasNewMessage", Sort.DESCENDING, "updateTime", Sort.DESCENDING);
        }
        return (mAllDatas != null);
    }

    @Override
    public CommonProblemDoctorsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Because the item is inflated against the parent without attaching, the root's layout
        // params from the XML are applied.
        View convertView = LayoutInflater.from(mContext).inflate(R.layout.doctors_cure_item_layout, parent, false);
        CommonProblemDoctorsAdapter.ViewHolder viewHolder = new CommonProblemDoctorsAdapter.ViewHolder(convertView);
        return viewHolder;

    }

    @Override
    public void onBindViewHolder(CommonProblemDoctorsAdapter.ViewHolder holder, int position) {
        // Final so the click listener below can capture it; the listener reads its fields when the
        // tap happens, not at bind time.
        final CommonProblemDoctorEntity entity = mDatas.get(position);
        Utils.loadPortrait(mContext, holder.ivPortrait, null, FZZSPUtil.getDownLoadUrl(0, entity.getPortraitUrl()));
        holder.tvName.setText(String.format("%s ", entity.getAccountName()));
        // getHospital and getBelongDepartment must not return null, since length() is called on
        // them; an empty value shows a placeholder label instead.
        holder.tvHospital.setText((entity.getHospital().length() == 0) ? mContext.getString(R.string.belong_hospital) : entity.getHospital());
        holder.tvDepartment.setText(String.format("%s", (entity.getBelongDepartment().length() == 0) ? mContext.getString(R.string.department) : entity.getBelongDepartment()));
        holder.tvPosition.setText(String.format("%s", FZZSPUtil.getPostionTitle(entity.getPosition())));
        holder.tvQuestion.setText(String.format("%s%s", mContext.getResources().getString(R.string.question_to), entity.getLastQuestion()));
        holder.tvAnswer.setText(String.format("%s%s", mContext.getResources().getString(R.string.answer_for), entity.getLastAnswer()));
        holder.rlItemPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // memberStatus is stored as text; a value that is not a decimal integer makes
                // parseInt throw NumberFormatException on tap.
                int memberStatus = Integer.parseInt(entity.getMemberStatus());

                // Access is granted for status 2 or 4, or while the current time in epoch
                // milliseconds is still before freeReadTime.
                if ((memberStatus == 2 || memberStatus == 4)
                        || (System.currentTimeMillis() < entity.getFreeReadTime())) {

                    if (entity.isHasNewMessage()) {
                        // The flag is changed inside a transaction because a managed Realm object
                        // can only be written within one.
                        mRealm.beginTransaction();
                        entity.setHasNewMessage(false);
                        mRealm.commitTransaction();
                    }

                    Intent chatIntent = new Intent(mContext, CommonProblemActivity.class);
                    chatIntent.putExtra("extra_doctor_id", entity.getId());
                    chatIntent.putExtra("extra_doctor_name", entity.getAccountName());
                    mContext.startActivity(chatIntent);

                } else {
                    // The doctor's name fills the format argument of the hint text shown in the
                    // dialog.
                    String promptInfo = String.format(mContext.getResources().getString(R.string.buy_menbership_info_hint), entity.getAccountName());
                    promptInfo.replace("XXX", entity.getAccountName());
                    CommonConfirmDialog commonConfirmDialog = new CommonConfirmDialog(mContext, "", promptInfo);
                    // Confirming opens the payment screen with the doctor's id and name, started
                    // through the activity so the result returns there; this cast requires
                    // mContext to be a CommonProblemDoctorsActivity.
                    commonConfirmDialog.setOnSureActionExecuteDialogUpdateClickListener(new CommonConfirmDialog.OnSureActionExecuteDialogUpdateClickListener() {
                        @Override
                        public void onClick(Object obj) {
                            Intent intentService = new Intent(mContext, PaymentSelectServiceActivity.class);
                            intentService.putExtra("extra_doctor_id", entity.getId());
                            intentService.putExtra("extra_doctor_name", entity.getAccountName());
                            intentService.putExtra("extra_payment_from_action", 16406);
                            intentService.putExtra("extra_page_action", 16404);
                            ((CommonProblemDoctorsActivity) mContext).startActivityForResult(intentService, 20485);
                        }
                    });
                    commonConfirmDialog.show();

                }
            }
        });

        // INVISIBLE keeps the badge's space in the layout, while the unread tag below uses GONE,
        // which removes its space.
        if (entity.getTitleGrade() == 1) {
            holder.imgDoctorHonor.setVisibility(View.VISIBLE);
        } else {
            holder.imgDoctorHonor.setVisibility(View.INVISIBLE);
        }


        if (entity.isHasNewMessage()) {
            holder.tvTag.setVisibility(View.VISIBLE);
        } else {
            holder.tvTag.setVisibility(View.GONE);
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a doctor whose row moves after a re-sort gets a different id.
        return position;
    }

    @Override
    public int getItemCount() {
        return (mDatas == null) ? 0 : mDatas.size();
    }


    /**
     * updateTime of the last shown row; 0 when nothing is shown.
     */
    public long getLastItemTime() {
        long updateTime = 0;
        if (mDatas != null && mDatas.size() > 0) {
            CommonProblemDoctorEntity entity = mDatas.get(mDatas.size() - 1);
            updateTime = entity.getUpdateTime();
        }

        return updateTime;
    }

    /**
     * Sets the length rather than growing it: refresh gives min(20, total), otherwise the current
     * length capped at the total. A size of 0 is also applied, so an empty query empties the list
     * and notifies.
     */
    public int updateItems(boolean refresh) {
        int size = 0;
        if (initAllData()) {

            if (refresh) {
                size = PAGE_SIZE;

                if (size > mAllDatas.size()) {
                    size = mAllDatas.size();
                }

            } else {
                size = getItemCount();

                if (size > mAllDatas.size()) {
                    size = mAllDatas.size();
                }
            }

            if (size >= 0) {

                mDatas = mAllDatas.subList(0, size);
                notifyDataSetChanged();
            }
        }
        return size;
    }

    /**
     * Adds up to one page: with 20 shown of 35, endIndex is 35 and 15 is returned. Once every row
     * is shown, it returns 0 without notifying.
     */
    public int loadItems() {
        int loadcount = 0;
        if (initAllData()) {

            int endIndex = getItemCount() + PAGE_SIZE;
            if (endIndex > mAllDatas.size()) {
                endIndex = mAllDatas.size();

            }

            loadcount = endIndex - getItemCount();

            if (loadcount > 0) {


                mDatas = mAllDatas.subList(0, endIndex);
                notifyDataSetChanged();
            }
        }
        return loadcount;
    }

    /**
     * Holds one row's child views, looked up once when the holder is created.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private View convertView;
        private ImageView ivPortrait;
        private ImageView imgDoctorHonor;
        private TextView tvName;
        private TextView tvHospital;
        private TextView tvDepartment;
        private TextView tvPosition;
        private TextView tvQuestion;
        private TextView tvAnswer;
        private View rlItemPanel;
        private TextView tvTag;

        public ViewHolder(View itemView) {
            super(itemView);
            convertView = itemView;
            ivPortrait = (ImageView) convertView.findViewById(R.id.layout_iv_portrait);
            imgDoctorHonor = (ImageView) convertView.findViewById(R.id.img_doctor_honor_header);
            tvName = (TextView) convertView.findViewById(R.id.doctors_cure_item_layout_tv_name);
            tvHospital = (TextView) convertView.findViewById(R.id.doctors_cure_item_layout_tv_hospital);
            tvDepartment = (TextView) convertView.findViewById(R.id.doctors_cure_item_layout_tv_department);
            tvPosition = (TextView) convertView.findViewById(R.id.doctors_cure_item_layout_tv_position);
            tvQuestion = (TextView) convertView.findViewById(R.id.doctors_cure_item_layout_tv_question);
            tvAnswer = (TextView) convertView.findViewById(R.id.doctors_cure_item_layout_tv_answer);
            rlItemPanel = convertView.findViewById(R.id.doctors_cure_item_layout_rl_item);
            tvTag = (TextView) convertView.findViewById(R.id.doctors_cure_item_layout_tv_tag);
        }
    }
}
