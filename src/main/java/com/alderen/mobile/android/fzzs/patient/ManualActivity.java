package com.alderen.mobile.android.fzzs.patient;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alderen.mobile.android.lib.view.CusHeadView;

/**
 * 使用说明: extra_intent_action 16416 (from the settings) shows the app's function manual,
 * 16417 (from the service selection) explains the consulting services.
 */
public class ManualActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_layout);
        CusHeadView chHead = (CusHeadView) findViewById(R.id.activity_manual_layout_ch_head);
        TextView tvContent = (TextView) findViewById(R.id.activity_manual_layout_tv_content);
        if (getIntent().getIntExtra("extra_intent_action", 16416) == 16417) {
            chHead.setTvTitleString(getString(R.string.manual_service_title));
            tvContent.setText(R.string.manual_service_content);
        } else {
            chHead.setTvTitleString(getString(R.string.manual_function_title));
            tvContent.setText(R.string.manual_function_content);
        }
    }

    public void onClickListener(View v) {
        if (v.getId() == R.id.common_head_layout_iv_left) {
            finish();
        }
    }
}
