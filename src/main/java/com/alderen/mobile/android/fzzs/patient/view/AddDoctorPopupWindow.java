/*
 * Shows a drop-down popup with two choices. Each choice closes the popup and starts another screen
 * for a result, passing along the consultation and patient data the popup was built with. The
 * constructor stores that data, inflates the layout, hooks both rows to onClick and sizes the
 * window from dimension resources. showPopupWindow toggles the popup under an anchor view. The
 * context passed in must be an Activity, because onClick casts it to one in order to start the
 * next screen.
 */
package com.alderen.mobile.android.fzzs.patient.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.alderen.mobile.android.fzzs.patient.FindAccountActivity;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.SearchDoctorActivity;
import com.alderen.mobile.android.fzzs.patient.entity.AttachEntity;

import java.io.Serializable;
import java.util.List;

public class AddDoctorPopupWindow extends PopupWindow implements View.OnClickListener {

    private Context mContext;
    private View root;
    private RelativeLayout rlAddDotor;
    private RelativeLayout rlSweep;

    /**
     * Both rows forward this unchanged as the "goBinding" extra; the constructor always overwrites
     * this default.
     */
    private boolean flag = true;

    private String consultingId;
    private String patientId;
    private String patientName;

    private String problemContext;
    /**
     * Sent as a Serializable extra, so the list object passed in must actually be Serializable at
     * runtime, or the cast in onClick throws.
     */
    private List<AttachEntity> lstPhotos;
    private int visitListItemType;
    private int actionFrom;

    public AddDoctorPopupWindow(Context context, boolean flag, String patientId, String patientName, String problemContext, List<AttachEntity> lstPhotos, int visitListItemType, String consultingId, int actionFrom) {

        this.mContext = context;
        this.flag = flag;

        this.patientId = patientId;
        this.patientName = patientName;
        this.problemContext = problemContext;
        this.lstPhotos = lstPhotos;
        this.consultingId = consultingId;
        this.visitListItemType = visitListItemType;
        this.actionFrom = actionFrom;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        root = inflater.inflate(R.layout.add_doctor_pop_layout,
                null);

        rlAddDotor = (RelativeLayout) root.findViewById(R.id.add_doctor_pop_layout_add_doctor_rl);
        rlSweep = (RelativeLayout) root.findViewById(R.id.add_doctor_pop_layout_sweep_rl);

        rlAddDotor.setOnClickListener(this);
        rlSweep.setOnClickListener(this);

        this.setContentView(root);
        this.setWidth(context.getResources().getDimensionPixelSize(R.dimen.add_doctor_popupwindow_width));
        this.setHeight(context.getResources().getDimensionPixelSize(R.dimen.add_doctor_popupwindow_height));
        // Focusable lets the popup take key input; outside-touchable lets it react to touches
        // beyond its bounds.
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.update();
        // A fully transparent background, so only the inflated layout is visible.
        ColorDrawable dw = new ColorDrawable(0x00000000);
        this.setBackgroundDrawable(dw);
    }

    @Override
    public void onClick(View v) {

        // One Intent is filled by whichever branch runs. The two branches set identical extra keys
        // and values and differ only in the target class.
        Intent intent = new Intent();

        switch (v.getId()) {
            case R.id.add_doctor_pop_layout_add_doctor_rl:
                // Dismissed before launching, so the popup is not left open over the screen being
                // started.
                dismiss();
                // Both rows start their screen with request code 4168, so the host Activity's
                // onActivityResult gets the same code from either row and cannot tell them apart
                // by code alone.
                intent.setClass(mContext, SearchDoctorActivity.class);
                intent.putExtra("goBinding", flag);
                intent.putExtra("extra_consulting_id", consultingId);
                intent.putExtra("extra_patient_id", patientId);
                intent.putExtra("extra_patient_name", patientName);
                intent.putExtra("visit_item_type", visitListItemType);
                intent.putExtra("extra_problem_context", problemContext);
                intent.putExtra("extra_photos_list", (Serializable) lstPhotos);
                intent.putExtra("extra_intent_action", actionFrom);

                ((Activity) mContext).startActivityForResult(intent, 4168);
                break;

            case R.id.add_doctor_pop_layout_sweep_rl:
                dismiss();
                intent.setClass(mContext, FindAccountActivity.class);
                intent.putExtra("goBinding", flag);
                intent.putExtra("extra_consulting_id", consultingId);
                intent.putExtra("extra_patient_id", patientId);
                intent.putExtra("extra_patient_name", patientName);
                intent.putExtra("visit_item_type", visitListItemType);
                intent.putExtra("extra_problem_context", problemContext);
                intent.putExtra("extra_photos_list", (Serializable) lstPhotos);
                intent.putExtra("extra_intent_action", actionFrom);

                ((Activity) mContext).startActivityForResult(intent, 4168);
                break;

        }

    }

    /**
     * Works as a toggle: a call while the popup is showing closes it, so one tap on the anchor
     * opens it and the next tap closes it.
     */
    public void showPopupWindow(View parent) {
        if (!this.isShowing()) {
            // 以下拉方式显示popupwindow
            this.showAsDropDown(parent);
        } else {
            this.dismiss();
        }
    }
}
