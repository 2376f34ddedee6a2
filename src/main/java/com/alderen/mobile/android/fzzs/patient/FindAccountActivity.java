package com.alderen.mobile.android.fzzs.patient;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alderen.mobile.android.fzzs.patient.util.FZZSPToastUtils;
import com.alderen.mobile.android.lib.util.CommonHelper;

/**
 * 扫一扫: takes the text of a doctor's QR code as the scanner delivers it (a scanner types it into
 * the field and ends with Enter), and hands it with the caller's extras to
 * FindAccountResultActivity ("qrcode_scan_result"). Joins the activity pool as
 * "FindAccountActivity", so the result and binding screens can close it.
 */
public class FindAccountActivity extends BaseActivity {

    private EditText etScanResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_account_layout);
        ((FZZSPApplication) getApplication()).addToActivityPool(this, "FindAccountActivity");
        etScanResult = (EditText) findViewById(R.id.activity_find_account_layout_et_result);
        etScanResult.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    findAccount();
                    return true;
                }
                return false;
            }
        });
    }

    public void onClickListener(View v) {
        if (v.getId() == R.id.common_head_layout_iv_left) {
            CommonHelper.clapseSoftInputMethod(this);
            finish();
        } else if (v.getId() == R.id.activity_find_account_layout_btn_ok) {
            findAccount();
        }
    }

    private void findAccount() {
        String result = etScanResult.getText().toString().trim();
        if (result.length() == 0) {
            FZZSPToastUtils.showToast(this, R.string.find_account_scan_hint, Toast.LENGTH_SHORT);
            return;
        }
        Intent intent = new Intent(this, FindAccountResultActivity.class);
        intent.putExtras(getIntent());
        intent.putExtra("qrcode_scan_result", result);
        startActivityForResult(intent, 4168);
    }

    /**
     * A doctor chosen for a check consultation (visit_item_type 2) goes back to the caller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4168 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
