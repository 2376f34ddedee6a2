/*
 * Stand-in for com.alipay.sdk.app.PayTask (Alipay billing), used because the Alipay SDK cannot be
 * had from Maven Central. No payment can be made here: pay answers with the result of a payment
 * the user cancelled (resultStatus 6001), so every order stays unpaid.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	/** Result status pay reports. Only tests change it (see setResultStatusForTest). */
	private static volatile String sResultStatus = "6001";

	public PayTask(Activity activity) {
	}

	/** For tests only: the status pay reports from now on, e.g. "9000" for paid; "6001" is unpaid. */
	public static void setResultStatusForTest(String resultStatus) {
		sResultStatus = resultStatus;
	}

	/** Answers in the SDK's result format: resultStatus={..};memo={..};result={..}. */
	public String pay(String orderInfo, boolean isShowPayLoading) {
		String status = sResultStatus;
		String memo = "6001".equals(status) ? "用户中途取消" : "";
		return "resultStatus={" + status + "};memo={" + memo + "};result={}";
	}
}
