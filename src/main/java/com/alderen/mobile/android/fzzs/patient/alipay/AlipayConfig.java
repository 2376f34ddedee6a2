package com.alderen.mobile.android.fzzs.patient.alipay;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * 支付宝移动支付: builds and signs the order string that PayTask.pay takes.
 */
public class AlipayConfig {
	// 商户PID、收款账号、商户私钥: the merchant's own values; none is kept in this code
	private static final String PARTNER = "YOUR_ALIPAY_PARTNER";
	private static final String SELLER = "YOUR_ALIPAY_SELLER";
	private static final String RSA_PRIVATE = "";

	private static final String ALIPAY_PACKAGE = "com.eg.android.AlipayGphone";
	private static final String SIGN_ALGORITHMS = "SHA1WithRSA";

	/**
	 * 创建订单信息
	 *
	 * @param outTradeNo 商户订单号
	 * @param body       商品详情
	 * @param subject    商品名称
	 * @param price      商品金额
	 * @param notifyUrl  服务器异步通知页面路径
	 */
	public static String getOrderInfo(String outTradeNo, String body, String subject, String price, String notifyUrl) {
		String orderInfo = "partner=" + "\"" + PARTNER + "\"";
		orderInfo += "&seller_id=" + "\"" + SELLER + "\"";
		orderInfo += "&out_trade_no=" + "\"" + outTradeNo + "\"";
		orderInfo += "&subject=" + "\"" + subject + "\"";
		orderInfo += "&body=" + "\"" + body + "\"";
		orderInfo += "&total_fee=" + "\"" + price + "\"";
		orderInfo += "&notify_url=" + "\"" + notifyUrl + "\"";
		// 服务接口名称，固定值
		orderInfo += "&service=\"mobile.securitypay.pay\"";
		// 支付类型，固定值
		orderInfo += "&payment_type=\"1\"";
		orderInfo += "&_input_charset=\"utf-8\"";
		// 未付款交易的超时时间
		orderInfo += "&it_b_pay=\"30m\"";
		return orderInfo;
	}

	/**
	 * 对订单信息进行签名 (RSA with the merchant's private key; "" while no key is configured)
	 */
	public static String sign(String content) {
		if (RSA_PRIVATE.length() == 0) {
			return "";
		}
		try {
			PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(Base64.decode(RSA_PRIVATE, Base64.DEFAULT));
			PrivateKey priKey = KeyFactory.getInstance("RSA").generatePrivate(priPKCS8);
			java.security.Signature signature = java.security.Signature.getInstance(SIGN_ALGORITHMS);
			signature.initSign(priKey);
			signature.update(content.getBytes("UTF-8"));
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 签名方式
	 */
	public static String getSignType() {
		return "sign_type=\"RSA\"";
	}

	/**
	 * 是否安装了支付宝客户端
	 */
	public static boolean isInstall(Context context) {
		try {
			context.getPackageManager().getPackageInfo(ALIPAY_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
