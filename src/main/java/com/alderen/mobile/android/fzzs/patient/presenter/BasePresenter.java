/*
 * Base presenter: loads the private session preferences at construction and sends 401 or 407
 * responses to the shared session-out path.
 */
package com.alderen.mobile.android.fzzs.patient.presenter;

import android.content.Context;
import android.content.SharedPreferences;

import com.alderen.mobile.android.fzzs.patient.FZZSPApplication;
import com.alderen.mobile.android.fzzs.patient.async.AsyncHttpClientUtil;

public class BasePresenter {

    protected SharedPreferences sharedPreferences;

    protected Context mContext;

    public BasePresenter() {
        // Uses the application context, so mContext does not need to be set yet.
        this.sharedPreferences = FZZSPApplication.getInstance().getApplicationContext().getSharedPreferences("session_table", Context.MODE_PRIVATE);
    }


    /** 401/407 on a presenter's request: the same session-out path as a 401 on a loopj request. */
    protected void unauthorized() {
        // Falls back to the application when a subclass has left mContext unset.
        new AsyncHttpClientUtil().unAuthorized(mContext != null ? mContext : FZZSPApplication.getInstance());
    }
}
