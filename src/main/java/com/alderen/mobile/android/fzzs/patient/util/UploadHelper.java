/*
 * Uploads one message's attachment and reports the outcome. The listener and Handler are optional
 * and are read only when the response arrives, so they must be set before uploadAttach runs.
 * uploadAttach builds a multipart request from the attachment's local file. On success it writes
 * the server URLs into that same AttachEntity object, then passes it to the listener.
 */
package com.alderen.mobile.android.fzzs.patient.util;

import android.os.Handler;

import com.alderen.mobile.android.base.lib.common.Constants;
import com.alderen.mobile.android.fzzs.patient.FZZSPApplication;
import com.alderen.mobile.android.fzzs.patient.async.AsyncHttpClientUtil;
import com.alderen.mobile.android.fzzs.patient.async.NormalHttpResponseHandler;
import com.alderen.mobile.android.fzzs.patient.entity.AttachEntity;
import com.alderen.mobile.android.fzzs.patient.entity.MessageInfoEntity;
import com.alderen.mobile.android.lib.util.JSONUtil;
import com.loopj.android.http.RequestParams;

import java.io.File;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

/**
 * 附件上传: sends the message's attachment file to the IM file server (File/UploadToPublic), writes
 * the returned Url / PreviewUrl into the attachment and reports it through
 * FileUploadedCallbackListener.onUploaded(attachment). A failed upload is posted to the handler, if
 * one is set, as Constants.UPLOAD_IMG_FAILED (a 408 is retried).
 */
public class UploadHelper {
    private FZZSPApplication mApplication;
    private MessageInfoEntity mMessageInfoEntity;
    private FileUploadedCallbackListener fileUploadedCallbackListener;
    private Handler mHandler;

    public UploadHelper(FZZSPApplication application, MessageInfoEntity messageInfoEntity) {
        this.mApplication = application;
        this.mMessageInfoEntity = messageInfoEntity;
    }

    public void setFileUploadedCallbackListener(FileUploadedCallbackListener fileUploadedCallbackListener) {
        this.fileUploadedCallbackListener = fileUploadedCallbackListener;
    }

    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }

    /**
     * 上传附件
     */
    public void uploadAttach() {
        // The message's attach object must be an AttachEntity. The cast sits outside the try, so
        // any other type throws before any upload starts.
        final AttachEntity attachEntity = (AttachEntity) mMessageInfoEntity.getAttachObj();
        RequestParams params = new RequestParams();
        try {
            // The file is always sent under the field "file" as image/jpeg. A missing local file
            // makes put throw FileNotFoundException, which is reported as an upload failure.
            params.put("file", new File(attachEntity.getAttachLocalPath()), "image/jpeg");
        } catch (Exception e) {
            e.printStackTrace();
            uploadFailed();
            return;
        }

        AsyncHttpClientUtil.post(mApplication, Constants.IM_SERVER_DOMAIN + "File/UploadToPublic", params,
                new NormalHttpResponseHandler(mApplication) {
                    @Override
                    public void onRequestSuccess(int statusCode, Header[] headers, byte[] responseBody, Object args) {
                        JSONObject resultObject = JSONUtil.getJSONObject(new String(responseBody));
                        // Only an answer containing Url counts as success. PreviewUrl may be
                        // absent and is stored as whatever getJSONValue returns for it.
                        if (resultObject == null || !resultObject.has("Url")) {
                            uploadFailed();
                            return;
                        }
                        attachEntity.setAttachUrl(JSONUtil.getJSONValue(resultObject, "Url"));
                        attachEntity.setAttachThumbnailUrl(JSONUtil.getJSONValue(resultObject, "PreviewUrl"));
                        // With no listener set, the URLs are still stored in the attachment, but
                        // nobody is told.
                        if (fileUploadedCallbackListener != null) {
                            fileUploadedCallbackListener.onUploaded(attachEntity);
                        }
                    }

                    @Override
                    public void onRequestFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error, Object args) {
                        // A timeout calls uploadAttach again, rebuilding the request from the
                        // local file. Every other error is reported as a failure.
                        if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT) {
                            uploadAttach();
                        } else {
                            uploadFailed();
                        }
                    }
                });
    }

    /**
     * With no Handler set, failures are dropped without any notice.
     */
    private void uploadFailed() {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(Constants.UPLOAD_IMG_FAILED);
        }
    }

    /**
     * onUploaded receives the updated AttachEntity typed as Object, so receivers cast it back.
     */
    public interface FileUploadedCallbackListener {
        void onUploaded(Object args);
    }
}
