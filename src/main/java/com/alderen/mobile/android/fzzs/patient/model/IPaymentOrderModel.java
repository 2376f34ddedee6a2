/*
 * Declares the payment-order requests: loading the order and starting an Alipay or WeChat Pay
 * request.
 */
package com.alderen.mobile.android.fzzs.patient.model;

import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;

import org.json.JSONObject;

public interface IPaymentOrderModel{
    void requestData(String url, VolleyUtils.OnFinishedListener<JSONObject> listener);
    /**
     * postAlipay and requestWXPay take the same parameter list, with total_fee as a double and
     * paypalt_form as an int.
     */
    void postAlipay(String order_id, String subject, String body, String out_trade_no, double total_fee,
                    int paypalt_form,  String it_b_pay, VolleyUtils.OnFinishedListener<JSONObject> listener);
    void requestWXPay(String order_id, String subject, String body, String out_trade_no, double total_fee,
                      int paypalt_form,  String it_b_pay, VolleyUtils.OnFinishedListener<JSONObject> listener);
    /**
     * Cancels pending payment requests.
     */
    void stopAllRequest();
}
