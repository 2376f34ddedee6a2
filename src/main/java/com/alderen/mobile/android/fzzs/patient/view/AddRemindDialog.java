/*
 * Two-choice menu shown over the reminders screen. It keeps that screen so each editor is started
 * from the screen itself, and the editor's result goes to the screen's onActivityResult rather
 * than to this dialog, which has already closed by then.
 */
package com.alderen.mobile.android.fzzs.patient.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alderen.mobile.android.base.lib.common.Constants;
import com.alderen.mobile.android.fzzs.patient.AddTakeMedicineActivity;
import com.alderen.mobile.android.fzzs.patient.AddVisitRemindActivity;
import com.alderen.mobile.android.fzzs.patient.PatientRemindActivity;
import com.alderen.mobile.android.fzzs.patient.R;

/**
 * 添加提醒: choose a medication reminder or a visit reminder. Each opens its editor for a result
 * on the reminders screen (PATIENT_ADD_TAKE_MEDICINE_CODE / PATIENT_ADD_VIST_REMIND_CODE, as the
 * screen's own add button does).
 */
public class AddRemindDialog extends Dialog implements View.OnClickListener {

    /**
     * Kept as the concrete reminders screen so that startActivityForResult runs on it and the
     * request codes come back to that screen.
     */
    private PatientRemindActivity mActivity;

    public AddRemindDialog(PatientRemindActivity activity) {
        super(activity, R.style.common_dialog_style);
        this.mActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_remind_dialog_layout);
        // A tap outside the panel closes the dialog without starting either editor.
        setCanceledOnTouchOutside(true);
        findViewById(R.id.add_remind_dialog_tv_medication_remind).setOnClickListener(this);
        findViewById(R.id.add_remind_dialog_tv_visit_remind).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Each case sets its own action string and request code, so the screen can tell a new
        // medication reminder from a new visit reminder when the result arrives.
        switch (v.getId()) {
            case R.id.add_remind_dialog_tv_medication_remind:
                intent = new Intent(mActivity, AddTakeMedicineActivity.class);
                intent.setAction("patient_add_medicine_action");
                mActivity.startActivityForResult(intent, Constants.PATIENT_ADD_TAKE_MEDICINE_CODE);
                break;
            case R.id.add_remind_dialog_tv_visit_remind:
                intent = new Intent(mActivity, AddVisitRemindActivity.class);
                intent.setAction("patient_add_visit_remind_action");
                mActivity.startActivityForResult(intent, Constants.PATIENT_ADD_VIST_REMIND_CODE);
                break;
        }
        // Runs after either branch. The editor has already been started, so closing the dialog
        // here leaves it in place of the menu.
        dismiss();
    }
}
