/*
 * Shows the consultation types offered by one doctor and returns the picked one to the caller.
 * onCreate reads the doctor id, sets up the list and fetches the types only when the device is
 * online. Each item of the response array becomes a map with its Name and Id as strings, which is
 * added to the adapter. A tap sends back the Id as an Integer and the Name with RESULT_OK. A
 * progress dialog covers the request, and a timeout is retried once per screen instance.
 */
package com.alderen.mobile.android.fzzs.patient;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.alderen.mobile.android.base.lib.view.CusLoadingProgress;
import com.alderen.mobile.android.fzzs.patient.adapter.SelectVisitCheckTypeAdapter;
import com.alderen.mobile.android.fzzs.patient.async.AsyncHttpClientUtil;
import com.alderen.mobile.android.fzzs.patient.async.NormalHttpResponseHandler;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPUtil;

import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 描述: 选择检查类型的的页面
 */
public class SelectVisitCheckTypeActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private SelectVisitCheckTypeAdapter adapter;
    private CusLoadingProgress mProgress;
    private String doctorId;
    /**
     * Set on the first 408 timeout and never cleared, so at most one retry happens for the
     * screen's lifetime.
     */
    private boolean timeoutRetried = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_visit_checktype_layout);

        doctorId=getIntent().getStringExtra("extra_doctor_id");

        initWidget();
        // Offline, only a toast is shown; the list stays empty and no request is made.
        if(FZZSPUtil.isConnected()){
            loadData();
        }else{
            if (null != mProgress && mProgress.isShowing()) {
                mProgress.dismiss();
            }
            Toast.makeText(SelectVisitCheckTypeActivity.this,R.string.network_unvaliable,Toast.LENGTH_SHORT).show();

        }



    }

    private void initWidget() {
        try {
            mProgress = new CusLoadingProgress(this);
            recyclerView = (RecyclerView) findViewById(R.id.select_visit_checktype_layout_recyclerview);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);

            adapter = new SelectVisitCheckTypeAdapter(this);
            adapter.setOnItemClickListener(onItemClickListener);
            recyclerView.setAdapter(adapter);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void onClickListener(View v) {
        switch (v.getId()) {
            case R.id.common_head_layout_iv_left: {
                finish();
                break;
            }

        }
    }

    private void loadData() {
        AsyncHttpClientUtil.get(SelectVisitCheckTypeActivity.this,
                String.format("%s/GetList?doctorId=%s", Constants.HEALTHIM_SERVER_DOMAIN + "api/ConsultingType", doctorId),
                new NormalHttpResponseHandler(this) {
                    @Override
                    public void onRequestSuccess(int statusCode, Header[] headers, byte[] responseBody, Object args) {
                        // Both 200 and 201 are parsed; other codes leave the list empty.
                        if (statusCode == 200 || statusCode == 201) {
                            try {
                                JSONArray jsonArray = new JSONArray(new String(responseBody));
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    HashMap<String, Object> map = new HashMap<String, Object>();
                                    JSONObject object = (JSONObject) jsonArray.get(i);
                                    // Name and Id are stored as strings; if an item lacks either
                                    // key, the exception is caught and only the rows added before
                                    // that item remain.
                                    map.put("Name", object.get("Name").toString());
                                    map.put("Id", object.get("Id").toString());
                                    adapter.add(map);
                                }

                                if (null != mProgress && mProgress.isShowing()) {
                                    mProgress.dismiss();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    @Override
                    public void onRequestFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error, Object args) {
                        // The first timeout triggers one more request; a second timeout, or any
                        // other failure, dismisses the dialog.
                        if (HttpStatus.SC_REQUEST_TIMEOUT == statusCode && !timeoutRetried) {
                            timeoutRetried = true;
                            loadData();
                        } else {
                            if (null != mProgress && mProgress.isShowing()) {
                                mProgress.dismiss();
                            }

                        }
                    }
                });
        // The dialog is shown for every call, including the retry; the isShowing check prevents
        // showing it twice.
        if (null != mProgress && !mProgress.isShowing()) {
            mProgress.show();
        }
    }


    private SelectVisitCheckTypeAdapter.OnItemClickListener onItemClickListener = new SelectVisitCheckTypeAdapter.OnItemClickListener() {

        @Override
        public void onClick(View view, int position) {
                Intent mIntent = new Intent();

                // The Id string is parsed back to an Integer for the result, so the caller
                // receives "extra_check_type_id" as an int extra.
                mIntent.putExtra("extra_check_type_id",Integer.valueOf(adapter.getItem(position).get("Id").toString()));
                mIntent.putExtra("extra_check_type_name",adapter.getItem(position).get("Name").toString());
                setResult(Activity.RESULT_OK, mIntent);
                finish();
        }

    };

}
