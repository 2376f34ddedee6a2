/*
 * Sends the patient app's two login posts and two account lookups. requestIM and requestSignIn
 * build the same JSON credential body. They post it through AsyncHttpClientUtil to the
 * Account/Login path of two different server domains, and a failure becomes a Volley NetworkError.
 * requestAccount and requestFamilyMember use a VolleyUtils created on first use and tag each
 * request with this instance's REQUEST_TAG. stopAllReuqst cancels by that tag in the shared
 * SingleRequestQueue, but the two login posts carry no tag, so it does not reach them.
 */
package com.alderen.mobile.android.fzzs.patient.model.impl;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.content.Context;

import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.alderen.mobile.android.fzzs.patient.async.AsyncHttpClientUtil;
import com.alderen.mobile.android.fzzs.patient.FZZSPApplication;
import com.alderen.mobile.android.fzzs.patient.async.SingleRequestQueue;
import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;
import com.alderen.mobile.android.fzzs.patient.model.ILoginModel;
import com.alderen.mobile.android.fzzs.patient.presenter.LoginPresenter;

import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoginModel implements ILoginModel {
    private VolleyUtils volleyUtils;

    /**
     * A random UUID with its dashes removed gives 32 hex characters unique to this instance, so
     * cancelling by this tag stops only the requests this model queued, not those of other models
     * sharing the queue.
     */
    private final String REQUEST_TAG = UUID.randomUUID().toString().replace("-", "");

    /**
     * 登录即时通讯
     *
     * @param context
     * @param account
     * @param password
     * @param onErrorMessgeListener
     * @param onFinishedListener
     */
    @Override
    public void requestIM(final Context context, final String account, final String password, final LoginPresenter.OnErrorMessageListener onErrorMessgeListener, final VolleyUtils.OnFinishedListener<JSONObject> onFinishedListener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("UserName", account);
            jsonObject.put("Password", password);
            // The body sent is {UserName, Password, AccountType: 4, RememberMe: true};
            // requestSignIn sends the same fields and differs only in the target domain.
            jsonObject.put("AccountType", 4);
            jsonObject.put("RememberMe", true);

        } catch (Exception e) {
            // A failure here is only printed, and the request still goes out with whatever fields
            // were added before it.
            e.printStackTrace();
        }
        StringEntity entity = null;
        try {
            // The body is encoded as UTF-8 and marked application/json; if building the entity
            // fails, entity stays null and is still passed to post.
            entity = new StringEntity(jsonObject.toString(), "utf-8");
            entity.setContentType("application/json");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Posts with the application context taken from FZZSPApplication to IM_SERVER_DOMAIN +
        // Account/Login.
        AsyncHttpClientUtil.post(FZZSPApplication.getInstance().getApplicationContext(), Constants.IM_SERVER_DOMAIN + "Account/Login", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (onFinishedListener != null) {
                    // Success passes null to the listener: the response body is not parsed, so
                    // callers learn only that the server answered with a success status.
                    onFinishedListener.onSuccess(null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The failure is wrapped in a Volley NetworkError that keeps statusCode, uses
                // error.toString() as bytes for the data and has no headers, so the listener gets
                // the same VolleyError type as the Volley-based calls.
                NetworkResponse response = new NetworkResponse(statusCode, error.toString().getBytes(), null, false);
                VolleyError volleyError = new NetworkError(response);
                // When the server sent a body, it goes to the message listener, decoded with the
                // platform default charset, before onFailed fires.
                if (onErrorMessgeListener != null && responseBody != null) {
                    onErrorMessgeListener.onErrorMessage(new String(responseBody));
                }
                if (onFinishedListener != null) {
                    onFinishedListener.onFailed(volleyError);
                }
            }
        });


    }

    /**
     * 登录
     *
     * @param context
     * @param loginName
     * @param loginPsw
     * @param onErrorMessgeListener
     * @param onFinishedListener
     */
    @Override
    public void requestSignIn(final Context context, final String loginName, final String loginPsw, final LoginPresenter.OnErrorMessageListener onErrorMessgeListener, final VolleyUtils.OnFinishedListener<JSONObject> onFinishedListener) {
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("UserName", loginName);
            jsonObject.put("Password", loginPsw);
            jsonObject.put("AccountType", 4);
            jsonObject.put("RememberMe", true);

        } catch (Exception e) {
            e.printStackTrace();
        }
        StringEntity entity = null;
        try {
            entity = new StringEntity(jsonObject.toString(), "utf-8");
            entity.setContentType("application/json");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Same body as requestIM, posted to HEALTHIM_SERVER_DOMAIN instead of IM_SERVER_DOMAIN;
        // success and failure are reported the same way.
        AsyncHttpClientUtil.post(FZZSPApplication.getInstance().getApplicationContext(), Constants.HEALTHIM_SERVER_DOMAIN + "Account/Login", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (onFinishedListener != null) {
                    onFinishedListener.onSuccess(null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                NetworkResponse response = new NetworkResponse(statusCode, error.toString().getBytes(), null, false);
                VolleyError volleyError = new NetworkError(response);
                if (onErrorMessgeListener != null && responseBody != null) {
                    onErrorMessgeListener.onErrorMessage(new String(responseBody));
                }
                if (onFinishedListener != null) {
                    onFinishedListener.onFailed(volleyError);
                }
            }
        });
    }

    /**
     * 请求用户的服务业务逻辑
     *
     * @param onFinishedListener
     */
    @Override
    public void requestAccount(VolleyUtils.OnFinishedListener<String> onFinishedListener) {
        // VolleyUtils is created on first use and then shared by both lookup methods.
        if (volleyUtils == null) {
            volleyUtils = new VolleyUtils();
        }
        try {
            // Fetches HEALTHIM_SERVER_DOMAIN + api/Account/Patient and hands the body to the
            // listener as a String; an exception thrown while queuing is swallowed, and the
            // listener is then never called.
            volleyUtils.get(String.class, Constants.HEALTHIM_SERVER_DOMAIN + "api/Account/Patient", REQUEST_TAG, onFinishedListener);
        } catch (Exception e) {
        }
    }

    /**
     * 请求家庭成员的业务逻辑
     *
     * @param onFinishedListener
     */
    @Override
    public void requestFamilyMember(VolleyUtils.OnFinishedListener<JSONArray> onFinishedListener) {
        if (volleyUtils == null) {
            volleyUtils = new VolleyUtils();
        }
        try {
            // The format yields HEALTHIM_SERVER_DOMAIN + api/Account/GetFamilyMemberList, and the
            // response is parsed as a JSONArray.
            String url = String.format("%s/GetFamilyMemberList", Constants.HEALTHIM_SERVER_DOMAIN + "api/Account");
            volleyUtils.get(JSONArray.class, url, REQUEST_TAG, onFinishedListener);
        } catch (Exception e) {
        }
    }

    /**
     * 停止所有的网络请求
     */
    @Override
    public void stopAllReuqst() {
        // Cancels every request in the shared queue tagged with this instance's REQUEST_TAG, that
        // is, those from requestAccount and requestFamilyMember.
        SingleRequestQueue.getInstance().cancelAll(REQUEST_TAG);
    }
}
