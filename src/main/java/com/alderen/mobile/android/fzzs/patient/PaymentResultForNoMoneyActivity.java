/*
 * Shows the outcome of a payment that needs no money and then sends the user to the next screen.
 * onCreate copies intent extras into fields before initWidget reads them. initWidget uses
 * "extra_payment_result_action" (default 2) to choose which single panel to reveal, and for the
 * VIP panel it builds the text from the doctor name and serviceType. The confirm button, the back
 * key and onBackPressed all call goBack. goBack picks the next screen from intentActionFrom and
 * paymentResultAction, passes the payment-flow screen names to destroyOneActivity, and finishes.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.alderen.mobile.android.lib.view.CusHeadView;

public class PaymentResultForNoMoneyActivity extends BaseActivity {

    private View llFreePanel;
    private View llUrgentPanel;
    private View llVIPPanel;
    private View llFailedPanel;
    private TextView tvVIPPaymentContent;

    private String doctorName;
    private String doctorId;
    /**
     * Maps to panels in initWidget: 5 failed, 3 urgent, 2 free, 4 and 16406 VIP. Any other value
     * reveals no panel. In goBack, 16406 also selects the CommonProblemActivity route.
     */
    private int paymentResultAction;
    private int intentActionFrom;
    private int visitListItemType;
    private String serviceType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.payment_result_for_no_money_layout);

        Intent intent = getIntent();

        // If the extra is missing, the default of 2 shows the free panel.
        paymentResultAction = intent.getIntExtra("extra_payment_result_action", 2);
        doctorName = intent.getStringExtra("extra_doctor_name");

        // doctorId stays null unless the extra is present. It is only forwarded on the 16406 route
        // in goBack.
        if (intent.hasExtra("extra_doctor_id")) {
            doctorId = intent.getStringExtra("extra_doctor_id");
        }
        // The default 16407 differs from 16408, so an intent without this extra never takes the
        // PostConversationNewActivity route.
        intentActionFrom = intent.getIntExtra("extra_intent_action", 16407);
        visitListItemType = intent.getIntExtra("visit_item_type", 1);
        serviceType = intent.getStringExtra("serviceType");

        initWidget();
    }

    private void initWidget() {
        CusHeadView cusHead = (CusHeadView) findViewById(R.id.payment_result_for_no_money_layout_ch_head);
        llFreePanel = findViewById(R.id.payment_result_for_no_money_layout_free_panel);
        llUrgentPanel = findViewById(R.id.payment_result_for_no_money_layout_urgent_panel);
        llVIPPanel = findViewById(R.id.payment_result_for_no_money_layout_vip_panel);
        llFailedPanel = findViewById(R.id.payment_result_for_no_money_layout_failed_panel);
        tvVIPPaymentContent = (TextView) findViewById(R.id.payment_result_for_no_money_layout_tv_vip_content);

        switch (paymentResultAction) {
            case 5:
                // Unlike the other cases, the failure case leaves the header at whatever
                // visibility the layout gives it.
                llFailedPanel.setVisibility(View.VISIBLE);
                break;

            case 3:
                cusHead.setVisibility(View.VISIBLE);
                llUrgentPanel.setVisibility(View.VISIBLE);
                break;

            case 2:
                cusHead.setVisibility(View.VISIBLE);
                llFreePanel.setVisibility(View.VISIBLE);
                break;

            case 4:
                cusHead.setVisibility(View.VISIBLE);
                llVIPPanel.setVisibility(View.VISIBLE);

                if (!TextUtils.isEmpty(doctorName)) {
                    // serviceType "2" (compared case-insensitively) selects the VIP wording, and
                    // any other value selects the ordinary membership wording. The doctor name is
                    // inserted through %s only when it is non-empty.
                    if (serviceType.equalsIgnoreCase(String.valueOf(2))) {
                        tvVIPPaymentContent.setText(String.format("恭喜你成为%s的VIP会员，等待医生回复！", doctorName));
                    } else {
                        tvVIPPaymentContent.setText(String.format("恭喜你成为%s的普通会员，等待医生回复！", doctorName));
                    }
                } else {
                    if (serviceType.equalsIgnoreCase(String.valueOf(2))) {
                        tvVIPPaymentContent.setText("恭喜你成为VIP会员，等待医生回复！");
                    } else {
                        tvVIPPaymentContent.setText("恭喜你成为普通会员，等待医生回复！");
                    }
                }
                break;
            // Same panel and wording choice as case 4, but the text has no trailing clause about
            // waiting for the doctor's reply.
            case 16406:
                cusHead.setVisibility(View.VISIBLE);
                llVIPPanel.setVisibility(View.VISIBLE);

                if (!TextUtils.isEmpty(doctorName)) {
                    if (serviceType.equalsIgnoreCase(String.valueOf(2))) {
                        tvVIPPaymentContent.setText(String.format("恭喜你成为%s的VIP会员", doctorName));
                    } else {
                        tvVIPPaymentContent.setText(String.format("恭喜你成为%s的普通会员", doctorName));
                    }
                } else {
                    if (serviceType.equalsIgnoreCase(String.valueOf(2))) {
                        tvVIPPaymentContent.setText("恭喜你成为VIP会员");
                    } else {
                        tvVIPPaymentContent.setText("恭喜你成为普通会员");
                    }
                }
                break;
        }
    }

    public void onClickListener(View v) {
        switch (v.getId()) {
            case R.id.payment_result_for_no_money_layout_btn_confirm:
                goBack();
                break;

            default:
                break;
        }
    }

    /**
     * Back calls goBack, which finishes the screen, and then returns false, so the event is not
     * marked as consumed here.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Priority is intentActionFrom == 16408 first, then paymentResultAction == 16406, otherwise
     * RESULT_OK. For example, 16408 with action 16406 opens PostConversationNewActivity and never
     * CommonProblemActivity. Only the last branch sets a result.
     */
    public void goBack() {
        FZZSPApplication fzzspApplication = (FZZSPApplication) getApplication();

        if (intentActionFrom == 16408) {
            Intent intent = new Intent();

            intent.setClass(this, PostConversationNewActivity.class);
            intent.putExtra("visit_item_type", visitListItemType);
            intent.putExtra("goBinding", false);
            startActivity(intent);
            // Only this route also passes "DoctorDetailActivity" to destroyOneActivity.
            fzzspApplication.destroyOneActivity("DoctorDetailActivity");
        } else if (paymentResultAction == 16406) {
            Intent intent = new Intent(PaymentResultForNoMoneyActivity.this, CommonProblemActivity.class);

            intent.setAction("extra_payment_common_problem_action");
            intent.putExtra("extra_doctor_id", doctorId);
            intent.putExtra("extra_doctor_name", doctorName);
            startActivity(intent);
        } else {
            setResult(RESULT_OK);
        }

        // Runs after every branch, so the five payment-flow pool names are always passed to
        // destroyOneActivity before this screen finishes.
        fzzspApplication.destroyOneActivity("PayServiceFamilyMemberListActivity");
        fzzspApplication.destroyOneActivity("PaymentOrderDetailActivity");
        fzzspApplication.destroyOneActivity("SelectDoctorActivity");
        fzzspApplication.destroyOneActivity("PaymentSelectServiceActivity");
        fzzspApplication.destroyOneActivity("PostConsultAndCheckActivity");

        PaymentResultForNoMoneyActivity.this.finish();
    }
}
