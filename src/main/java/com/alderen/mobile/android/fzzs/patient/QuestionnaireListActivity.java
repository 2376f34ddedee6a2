package com.alderen.mobile.android.fzzs.patient;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alderen.mobile.android.base.lib.view.CusLoadingProgress;
import com.alderen.mobile.android.fzzs.patient.adapter.NQuestionAdapter;
import com.alderen.mobile.android.fzzs.patient.async.AsyncHttpClientUtil;
import com.alderen.mobile.android.fzzs.patient.async.NormalHttpResponseHandler;
import com.alderen.mobile.android.fzzs.patient.customview.QuestionnaireContentListView;
import com.alderen.mobile.android.fzzs.patient.entity.QuestionnaireEntity;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPToastUtils;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPUtil;
import com.alderen.mobile.android.lib.util.CommonHelper;
import com.alderen.mobile.android.lib.view.CusHeadView;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;

/**
 * 填写问卷: shows the questions of the questionnaire in extra_data (单选、多选、问答) and, until it
 * is completed, lets the patient answer and submit them (PUT api/QuestionnaireAnswer/{id}).
 * A submitted questionnaire returns RESULT_OK so the list reloads.
 */
public class QuestionnaireListActivity extends BaseActivity {

    private CusHeadView chHead;
    private QuestionnaireContentListView lvQuestions;
    private CusLoadingProgress mProgress;

    private QuestionnaireEntity entity;
    private NQuestionAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questionnaire_list_layout);
        chHead = (CusHeadView) findViewById(R.id.activity_questionnaire_list_layout_ch_head);
        lvQuestions = (QuestionnaireContentListView) findViewById(R.id.activity_questionnaire_list_layout_lv_questions);
        mProgress = new CusLoadingProgress(this);

        entity = (QuestionnaireEntity) getIntent().getSerializableExtra("extra_data");
        // 已完成的问卷只能查看
        boolean canAnswer = entity.getStatus() != QuestionnaireEntity.COMPLETE;

        View header = LayoutInflater.from(this).inflate(R.layout.activity_questionnaire_list_header_layout, lvQuestions, false);
        ((TextView) header.findViewById(R.id.activity_questionnaire_list_header_layout_tv_title)).setText(entity.getTitle());
        lvQuestions.addHeaderView(header, null, false);

        adapter = new NQuestionAdapter(this, entity, false, canAnswer);
        lvQuestions.setAdapter(adapter);

        if (canAnswer) {
            chHead.getRightTv().setText(R.string.questionnaire_submit);
            chHead.getRightTv().setVisibility(View.VISIBLE);
        }
    }

    public void onClickListener(View v) {
        CommonHelper.clapseSoftInputMethod(this);
        if (v.getId() == R.id.common_head_layout_iv_left) {
            finish();
        } else if (v.getId() == R.id.common_head_layout_tv_right) {
            if (FZZSPUtil.isConnected()) {
                chHead.getRightTv().setEnabled(false);
                submit();
            } else {
                FZZSPToastUtils.showToast(this, R.string.not_available_network_hint, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * 提交答案
     */
    private void submit() {
        try {
            // 答卷人: the patient the questionnaire was sent to (its "Patient", parsed as the owner)
            StringEntity params = new StringEntity(entity.toAnswerJSON(entity.getOwner().getId()).toString(), "utf-8");
            params.setContentType("application/json");
            if (mProgress != null && !mProgress.isShowing()) {
                mProgress.show();
            }
            String url = String.format("%s/%s", Constants.HEALTHIM_QUESTIONNAIRE_FOR_PATIENT, entity.getId());
            AsyncHttpClientUtil.put(this, url, params, new NormalHttpResponseHandler(this) {
                @Override
                public void onRequestSuccess(int statusCode, Header[] headers, byte[] responseBody, Object args) {
                    if (mProgress != null && mProgress.isShowing()) {
                        mProgress.dismiss();
                    }
                    Toast.makeText(QuestionnaireListActivity.this, R.string.questionnaire_submit_success, Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void onRequestFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error, Object args) {
                    if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT) {
                        submit();
                    } else {
                        if (mProgress != null && mProgress.isShowing()) {
                            mProgress.dismiss();
                        }
                        chHead.getRightTv().setEnabled(true);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            chHead.getRightTv().setEnabled(true);
        }
    }
}
