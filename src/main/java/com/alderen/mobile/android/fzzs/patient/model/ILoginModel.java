/*
 * Declares the login-flow requests: IM login, sign-in, account lookup and family-member lookup.
 */
package com.alderen.mobile.android.fzzs.patient.model;

import android.content.Context;

import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;
import com.alderen.mobile.android.fzzs.patient.presenter.LoginPresenter;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ILoginModel{
    /**
     * requestIM and requestSignIn take a Context and credentials, and report errors through a
     * separate LoginPresenter.OnErrorMessageListener in addition to the finished listener.
     */
    void requestIM(Context context, String account, String password, LoginPresenter.OnErrorMessageListener errorListener, VolleyUtils.OnFinishedListener<JSONObject> listener);
    void requestSignIn(Context context, String account, String password, LoginPresenter.OnErrorMessageListener errorListener, VolleyUtils.OnFinishedListener<JSONObject> listener);
    /**
     * Returns the account as a String, while requestFamilyMember returns a JSONArray.
     */
    void requestAccount( VolleyUtils.OnFinishedListener<String> listener);
    void requestFamilyMember( VolleyUtils.OnFinishedListener<JSONArray> listener);
    /**
     * Cancels pending login requests.
     */
    void stopAllReuqst();
}
