package com.alderen.mobile.android.fzzs.patient.presenter;

import android.content.Context;
import android.content.SharedPreferences;

import com.alderen.mobile.android.fzzs.patient.FZZSPApplication;

public class BasePresenter {

    protected SharedPreferences sharedPreferences;

    protected Context mContext;

    public BasePresenter() {
        // Every presenter opens the same private "session_table" preferences, so subclasses share
        // one session store.
        this.sharedPreferences = FZZSPApplication.getInstance().getApplicationContext().getSharedPreferences("session_table", Context.MODE_PRIVATE);
    }


    protected void unauthorized() {

    }
}
