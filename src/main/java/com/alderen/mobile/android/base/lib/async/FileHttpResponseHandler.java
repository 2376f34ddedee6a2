package com.alderen.mobile.android.base.lib.async;

import com.loopj.android.http.BinaryHttpResponseHandler;

import org.apache.http.Header;

/**
 * 抽象类，用于封装文件读写请求对象 BinaryHttpResponseHandler
 * 
 * @method override onSuccess - 请求成功调用的方法
 * @method override onFailure - 请求失败调用的方法
 * @method abstract onRequestSuccess - 请求成功调用的方法
 * @method abstract onRequestFailure - 请求失败调用的方法
 * 
 */
public abstract class FileHttpResponseHandler extends BinaryHttpResponseHandler {

	/**
	 * Forwards loopj callbacks unchanged to the abstract hooks. Subclasses implement
	 * onRequestSuccess and onRequestFailure instead of overriding loopj's methods.
	 */
	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
		onRequestFailure(statusCode, headers, binaryData, error);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
		onRequestSuccess(statusCode, headers, binaryData);
	}

	public abstract void onRequestSuccess(int statusCode, Header[] headers, byte[] binaryData);

	public abstract void onRequestFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error);
}
