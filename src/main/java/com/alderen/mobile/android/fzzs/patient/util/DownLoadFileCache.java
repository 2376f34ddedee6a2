/*
 * Keeps a process-wide map from download URL to local file path, and fetches missing files over
 * HTTP. A fetched file is saved under Constants.SD_AUDIO_PATH and its path is recorded on the
 * matching AttachEntity in Realm. Callers go through the singleton's getPath: it returns the
 * cached path at once when the file still exists; otherwise it starts loadFile and returns null,
 * and the path arrives later through FileCallback on the main looper. A successful download
 * updates Realm first, then calls the callback, then fills the cache; a 408 failure repeats the
 * same request.
 */
package com.alderen.mobile.android.fzzs.patient.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alderen.mobile.android.fzzs.patient.async.AsyncHttpClientUtil;
import com.alderen.mobile.android.fzzs.patient.async.NormalHttpResponseHandler;
import com.alderen.mobile.android.base.lib.util.LogUtil;
import com.alderen.mobile.android.base.lib.util.PictureCache;
import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.fzzs.patient.FZZSPApplication;
import com.alderen.mobile.android.fzzs.patient.common.Constants;
import com.alderen.mobile.android.fzzs.patient.entity.AttachEntity;

import io.realm.Realm;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpStatus;

public class DownLoadFileCache {
    /**
     * Static, so entries outlive the instance. Values are soft references, so a path can turn null
     * under memory pressure, and getPath then treats the entry as a miss and downloads again.
     */
    private static HashMap<String, SoftReference<String>> fileCache = new HashMap<>();

    private static DownLoadFileCache instance=null;
    /**
     * Created on the thread that first calls getInstance, so that thread must have a Looper.
     */
    public Handler handler = new Handler();

    /**
     * Lazily creates the single instance; synchronized so that concurrent first calls cannot build
     * two.
     */
    public static synchronized DownLoadFileCache getInstance()
    {
        if(instance==null)
            instance= new DownLoadFileCache();
        return instance;
    }




    public final String TAG = getClass().getSimpleName();
    int threadCount = Runtime.getRuntime().availableProcessors();

    /**
     * Sized at the processor count plus one, e.g. 9 threads on an eight-core device.
     */
    ExecutorService executorService = Executors.newFixedThreadPool(threadCount + 1);

    private DownLoadFileCache() {

    }



    /**
     * Ignores an empty url or path, so the cache never stores either.
     */
    private void put(String url, String filePath) {
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(filePath)) {
            fileCache.put(url, new SoftReference<>(filePath));
        }
    }

    /**
     * id must name an AttachEntity already stored in Realm, because this download path only
     * updates an existing record.
     */
    public String getPath(Context context, String id, String url, FileCallback fileCallback) {
        String strfilePath = null;
        try {
            if (TextUtils.isEmpty(url)) {
                return null;
            }

            if (fileCache.containsKey(url)) {
                SoftReference<String> reference = fileCache.get(url);
                strfilePath = reference.get();
                if (strfilePath != null && new File(strfilePath).exists()) {
                    return strfilePath;
                } else {
                    loadFile(context, fileCallback, id, url);
                }
            } else {
                loadFile(context, fileCallback, id, url);
            }
        } catch (Exception e) {
            LogUtil.log(PictureCache.class.toString(), e.toString());
        }

        return null;
    }

    /**
     * On 200 or 201 it saves the body using the last URL segment as the file name (.../b.mp3
     * becomes b.mp3) and sets that path on the stored attachment inside a transaction. Other
     * success codes do nothing, and only a 408 failure retries.
     */
    public void loadFile(final Context context, final FileCallback fileCallback, final String id, final String fileUrl){
        AsyncHttpClientUtil.get(context, fileUrl, new NormalHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onRequestSuccess(int statusCode, Header[] headers, byte[] responseBody, Object extra) {
                if (statusCode == 200 || statusCode == 201) {
                    Realm realm = FZZSPApplication.getInstance().getSystemRealm();
                    try {
                        realm.beginTransaction();
                        // If no attachment has this id, setAttachLocalPath throws, the catch
                        // prints the error, and the callback and cache update are skipped.
                        AttachEntity attachEntity = realm.where(AttachEntity.class).equalTo("id", id).findFirst();
                        //本地音频保存
                        String fileName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
                        Utils.writeFile(responseBody, Constants.SD_AUDIO_PATH, fileName);
                        String filepath = String.format("%s%s", Constants.SD_AUDIO_PATH, fileName);
                        attachEntity.setAttachLocalPath(filepath);
                        realm.commitTransaction();

                        if (fileCallback != null) {
                            fileCallback.onFinished(fileUrl, filepath);
                        }
                        DownLoadFileCache.this.put(fileUrl, filepath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (realm != null) {
                            realm.close();
                        }
                    }
                }
            }

            @Override
            public void onRequestFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error, Object extra) {
                if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT){
                    loadFile(context, fileCallback, id, fileUrl);
                }
            }
        });
    }

    /**
     * Unlike the id-based overload, an attachment not yet in Realm is written from the passed
     * entity by copyToRealmOrUpdate, so this path can create the record. It has no catch, so an
     * exception propagates after the finally closes the Realm.
     */
    public void loadFile(final Context context, final FileCallback fileCallback, final String fileUrl, final AttachEntity attachEntity){
        AsyncHttpClientUtil.get(context, fileUrl, new NormalHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onRequestSuccess(int statusCode, Header[] headers, byte[] responseBody, Object extra) {
                if (statusCode == 200 || statusCode == 201) {
                    Realm realm = FZZSPApplication.getInstance().getSystemRealm();
                    try {
                        realm.beginTransaction();
                        AttachEntity attach = realm.where(AttachEntity.class).equalTo("id", attachEntity.getId()).findFirst();
                        if (attach == null){
                            attach = attachEntity;
                        }
                        //本地音频保存
                        String fileName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
                        Utils.writeFile(responseBody, Constants.SD_AUDIO_PATH, fileName);
                        String filepath = String.format("%s%s", Constants.SD_AUDIO_PATH, fileName);
                        attach.setAttachLocalPath(filepath);
                        realm.copyToRealmOrUpdate(attach);
                        realm.commitTransaction();

                        if (fileCallback != null) {
                            fileCallback.onFinished(fileUrl, filepath);
                        }
                        DownLoadFileCache.this.put(fileUrl, filepath);
                    } finally {
                        if (realm != null) {
                            realm.close();
                        }
                    }
                }
            }

            @Override
            public void onRequestFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error, Object extra) {
                if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT){
                    loadFile(context, fileCallback, fileUrl, attachEntity);
                }
            }
        });
    }

    /**
     * Derives the URL with FZZSPUtil.getOnlyAttachUrlForDownLoad and applies the same
     * cache-or-download rule, using the overload that can insert the attachment.
     */
    public String getPath(final Context context, final AttachEntity attachEntity, final FileCallback fileCallback) {
        try {
            String url = FZZSPUtil.getOnlyAttachUrlForDownLoad(attachEntity);
            if (TextUtils.isEmpty(url)) {
                return null;
            }
            if (fileCache.containsKey(url)) {
                SoftReference<String> reference = fileCache.get(url);
                String filePath = reference.get();
                if (filePath != null && new File(filePath).exists()) {
                    return filePath;
                } else {
                    loadFile(context, fileCallback, url, attachEntity);
                }
            } else {
                loadFile(context, fileCallback, url, attachEntity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    public interface FileCallback {
        void onFinished(String url, String filePath, Object... objects);
    }
}
