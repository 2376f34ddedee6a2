/*
 * Shows a tappable list of family members parsed from a JSON array passed in the "extra_data"
 * extra, and forwards the chosen member's id and nickname to PaymentOrderDetailActivity. onCreate
 * registers the screen in the application's activity pool under
 * "PayServiceFamilyMemberListActivity", which is the name the payment result screens later pass to
 * destroyOneActivity. It then builds the RecyclerView and adapter before parsing the data into
 * that adapter. The header's left button returns RESULT_CANCELED to the caller.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alderen.mobile.android.fzzs.patient.adapter.FamilyManageAdapter;
import com.alderen.mobile.android.fzzs.patient.entity.MemberEntity;
import com.alderen.mobile.android.lib.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayServiceFamilyMemberListActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private FamilyManageAdapter adapter;

    /**
     * Reuses getIntent() and only retargets it with setClass, so every extra this screen received,
     * including "extra_data", travels on to PaymentOrderDetailActivity along with the patient id
     * and name. Any exception is printed and no navigation happens.
     */
    private FamilyManageAdapter.OnItemClickListener onItemClickListener = new FamilyManageAdapter.OnItemClickListener() {
        @Override
        public void onClick(View v, int position) {
            try {
                MemberEntity memberEntity = (MemberEntity) adapter.getItem(position);

                Intent intent = getIntent();
                intent.setClass(PayServiceFamilyMemberListActivity.this, PaymentOrderDetailActivity.class);
                intent.putExtra("extra_patient_id", memberEntity.getId());
                intent.putExtra("extra_patient_name", memberEntity.getNickname());

                startActivity(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pay_service_family_member_list_layout);

        ((FZZSPApplication) getApplication()).addToActivityPool(this, "PayServiceFamilyMemberListActivity");

        // initViews must run first because initData calls adapter.update. In the other order the
        // adapter would be null, the exception would be caught, and the list would stay empty.
        initViews();
        initData();
    }

    private void initData() {
        Intent intent = getIntent();

        try {
            List<MemberEntity> lstMembers = new ArrayList<MemberEntity>();
            // Each array element must have DisplayName, DisplayImage, Gender and Id keys. Gender
            // must parse as an int. One bad Gender throws before adapter.update, so no member is
            // shown at all, not just the bad one.
            JSONArray memberArray = JSONUtil.getJSONArray(intent.getStringExtra("extra_data"));

            for (int i = 0; i < memberArray.length(); i++) {
                MemberEntity friendEntity = new MemberEntity();
                JSONObject jsonObject = JSONUtil.getJSONObjectByIndex(memberArray, i);

                friendEntity.setNickname(JSONUtil.getJSONValue(jsonObject, "DisplayName"));
                friendEntity.setPortraitUrl(JSONUtil.getJSONValue(jsonObject, "DisplayImage"));
                friendEntity.setSex(Integer.parseInt(JSONUtil.getJSONValue(jsonObject, "Gender")));
                friendEntity.setId(JSONUtil.getJSONValue(jsonObject, "Id"));

                lstMembers.add(friendEntity);
            }

            // The adapter gets the whole list in one call, and only after every element has
            // parsed.
            adapter.update(lstMembers);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initViews() {
        try {
            recyclerView = (RecyclerView) findViewById(R.id.pay_service_family_member_list_layout_recyclerView);

            LinearLayoutManager layoutManager = new LinearLayoutManager(this);

            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);

            adapter = new FamilyManageAdapter(this, false);
            adapter.setOnItemClickListener(onItemClickListener);

            recyclerView.setAdapter(adapter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only the header's left button is handled; any other view id is ignored.
     */
    public void onClickListener(View v) {
        switch (v.getId()) {
            case R.id.common_head_layout_iv_left:
                setResult(RESULT_CANCELED);

                finish();
                break;
        }
    }
}
