/*
 * Sends payment requests through a VolleyUtils created on first use. These are a generic JSON GET
 * and two order posts that build one body shape and differ only in endpoint, one Alipay and one
 * WeChat. Every request is tagged with this instance's REQUEST_TAG, so stopAllRequest can cancel
 * them together in the shared SingleRequestQueue.
 */
package com.alderen.mobile.android.fzzs.patient.model.impl;

import com.alderen.mobile.android.base.lib.common.Constants;
import com.alderen.mobile.android.fzzs.patient.async.SingleRequestQueue;
import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;
import com.alderen.mobile.android.fzzs.patient.model.IPaymentOrderModel;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class PaymentOrderModel implements IPaymentOrderModel {

    private VolleyUtils volleyUtils;

    /**
     * A 32-hex-character tag unique to this instance, shared by all three request methods.
     */
    private final String REQUEST_TAG = UUID.randomUUID().toString().replace("-", "");

    /**
     * 停止所有的网络请求
     **/
    @Override
    public void stopAllRequest() {
        SingleRequestQueue.getInstance().cancelAll(REQUEST_TAG);
    }

    /**
     * 请求网络数据
     *
     * @param url
     * @param onFinishedListener
     */
    @Override
    public void requestData(String url, final VolleyUtils.OnFinishedListener<JSONObject> onFinishedListener) {
        if (volleyUtils == null) {
            volleyUtils = new VolleyUtils();
        }
        try {
            // The caller supplies the full URL; the response is parsed as a JSONObject, and a
            // queuing error is printed without calling the listener.
            volleyUtils.get(JSONObject.class, url, REQUEST_TAG, onFinishedListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求阿里的业务服务
     *
     * @param userId
     * @param doctorId
     * @param sevierPriceId
     * @param consultingId
     * @param coins
     * @param paymentMethod
     * @param orderId
     * @param onFinishedListener
     */
    @Override
    public void postAlipay(String userId, String doctorId, String sevierPriceId, String consultingId, double coins, int paymentMethod, String orderId, VolleyUtils.OnFinishedListener onFinishedListener) {
        if (volleyUtils == null) {
            volleyUtils = new VolleyUtils();
        }
        try {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("UserId", userId);
                jsonObject.put("DoctorId", doctorId);
                jsonObject.put("ServicePriceId", sevierPriceId);
                jsonObject.put("ConsultingId", consultingId);
                // Coins is sent as a string with two decimals in Locale.US, so 12.5 becomes
                // "12.50" and the decimal separator is always a dot, whatever the device locale.
                jsonObject.put("Coins", String.format(Locale.US, "%.2f", coins));
                jsonObject.put("PaymentMethod", paymentMethod);
                jsonObject.put("OrderId", orderId);
                // Posted to HEALTHIM_SERVER_DOMAIN + api/AlipaySDKOrder from inside the inner try,
                // so an exception while building the body also means nothing is posted.
                volleyUtils.post(Constants.HEALTHIM_SERVER_DOMAIN + "api/AlipaySDKOrder", jsonObject, REQUEST_TAG, onFinishedListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 请求微信的业务服务
     *
     * @param userId
     * @param doctorId
     * @param servicePriceId
     * @param consultingId
     * @param coins
     * @param paymentMethod
     * @param orderId
     * @param onFinishedListener
     */
    @Override
    public void requestWXPay(String userId, String doctorId, String servicePriceId, String consultingId, double coins, int paymentMethod, String orderId, VolleyUtils.OnFinishedListener<JSONObject> onFinishedListener) {

        if (volleyUtils == null) {
            volleyUtils = new VolleyUtils();
        }
        try {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("UserId", userId);
                jsonObject.put("DoctorId", doctorId);
                jsonObject.put("ServicePriceId", servicePriceId);
                jsonObject.put("ConsultingId", consultingId);
                jsonObject.put("Coins", String.format(Locale.US, "%.2f", coins));
                jsonObject.put("PaymentMethod", paymentMethod);
                jsonObject.put("OrderId", orderId);
                // Same body as postAlipay, including the Locale.US coin format, posted to
                // HEALTHIM_SERVER_DOMAIN + api/WeiXin/PaymentOrder.
                volleyUtils.post(Constants.HEALTHIM_SERVER_DOMAIN + "api/WeiXin/PaymentOrder", jsonObject, REQUEST_TAG, onFinishedListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
