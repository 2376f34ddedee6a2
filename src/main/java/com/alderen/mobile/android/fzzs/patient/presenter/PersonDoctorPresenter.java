/*
 * Fetches the personal-doctor data at a URL and hands the response text to the view. The URL is
 * first encoded with ConvertUtil, then fetched with AsyncHttpClientUtil using the Context passed
 * to the constructor. Both success and failure dismiss the view's progress; a failure does nothing
 * else.
 */
package com.alderen.mobile.android.fzzs.patient.presenter;

import android.content.Context;

import com.alderen.mobile.android.fzzs.patient.FZZSPApplication;
import com.alderen.mobile.android.fzzs.patient.async.AsyncHttpClientUtil;
import com.alderen.mobile.android.fzzs.patient.async.NormalHttpResponseHandler;
import com.alderen.mobile.android.fzzs.patient.model.IPersonDoctorModel;
import com.alderen.mobile.android.fzzs.patient.model.impl.PersonDoctorModel;
import com.alderen.mobile.android.fzzs.patient.view.IPersonDoctorView;
import com.alderen.mobile.android.lib.util.ConvertUtil;

import org.apache.http.Header;

public class PersonDoctorPresenter extends BasePresenter {

	private IPersonDoctorView mView;
	private Context context;
	private IPersonDoctorModel mModel;

	public PersonDoctorPresenter(Context mContext, IPersonDoctorView mView) {
		this.mView = mView;
		this.context = mContext;
		// Two contexts are kept: the caller's context, used for the HTTP request, and the
		// application context in BasePresenter's mContext.
		this.mContext = FZZSPApplication.getInstance().getApplicationContext();
		mModel = new PersonDoctorModel();
	}

	public void requestPersonDoctorData(String url) {
		String uri = ConvertUtil.urlEncoder(url);
		AsyncHttpClientUtil.get(context, uri, new NormalHttpResponseHandler() {

			@Override
			public void onRequestFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable throwable, Object args) {
				mView.dismissProgress();
			}

			@Override
			public void onRequestSuccess(int statusCode, Header[] headers, byte[] responseBody,
					Object args) {
				mView.dismissProgress();
				// The body bytes are turned into text with the platform default charset.
				mView.requestDataSuccess(new String(responseBody));
			}
		});
	}

}
