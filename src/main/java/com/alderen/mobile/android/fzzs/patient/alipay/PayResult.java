/*
 * Splits the pay result string at ";" and keeps the text inside the braces of resultStatus, result
 * and memo. Missing or empty input leaves all three null.
 */
package com.alderen.mobile.android.fzzs.patient.alipay;

import android.text.TextUtils;

/**
 * 支付结果: parses PayTask's answer "resultStatus={..};memo={..};result={..}".
 */
public class PayResult {
	private String resultStatus;
	private String result;
	private String memo;

	public PayResult(String rawResult) {
		if (TextUtils.isEmpty(rawResult)) {
			return;
		}
		for (String resultParam : rawResult.split(";")) {
			// resultStatus is tested before result because "resultStatus" also starts with
			// "result".
			if (resultParam.startsWith("resultStatus")) {
				resultStatus = getValue(resultParam, "resultStatus");
			} else if (resultParam.startsWith("result")) {
				result = getValue(resultParam, "result");
			} else if (resultParam.startsWith("memo")) {
				memo = getValue(resultParam, "memo");
			}
		}
	}

	private String getValue(String content, String key) {
		String prefix = key + "={";
		// Takes the text from after "key={" up to the last "}", for example "memo={ok}" gives
		// "ok".
		return content.substring(content.indexOf(prefix) + prefix.length(), content.lastIndexOf("}"));
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
