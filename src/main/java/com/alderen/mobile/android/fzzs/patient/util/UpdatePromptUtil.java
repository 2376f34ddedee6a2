/*
 * The update runs as a chain started by the dialog's button. requestLastVersion fetches the latest
 * package path. downloadPackage loads the whole archive into memory and writes it to a new file.
 * isSignedAsInstalledPackage then decides between starting the system installer and deleting the
 * file. Every step shares mContext, and every failure ends in the same retry toast. A 408 answer
 * re-sends the request of that step.
 */
package com.alderen.mobile.android.fzzs.patient.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.alderen.mobile.android.base.lib.common.Constants;
import com.alderen.mobile.android.base.lib.view.VersionInfoDialog;
import com.alderen.mobile.android.fzzs.patient.async.AsyncHttpClientUtil;
import com.alderen.mobile.android.fzzs.patient.async.NormalHttpResponseHandler;
import com.alderen.mobile.android.lib.util.JSONUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

/**
 * 强制更新提示 (server answer 306/505): shows the server's text in the update dialog, which cannot be
 * closed; its button fetches the latest package (api/versions/latest) and hands it to the system
 * installer when it is signed like the installed app, as the settings screen does.
 */
public class UpdatePromptUtil {
    /**
     * Used for the dialog, both HTTP requests, the toasts, the package manager and starting the
     * installer.
     */
    private Context mContext;

    public UpdatePromptUtil(Context context) {
        this.mContext = context;
    }

    /**
     * @param message the server's "Message" (the prompt)
     * @param info    the server's "Info" (more text about the new version), may be empty
     */
    public void updateApplicationLastVersion(String message, String info) {
        try {
            VersionInfoDialog dialog = new VersionInfoDialog(mContext);
            dialog.setOnVersionInfoDialogUpdateClickListener(new VersionInfoDialog.OnVersionInfoDialogUpdateClickListener() {
                @Override
                public void onClick() {
                    requestLastVersion();
                }
            });
            dialog.show();
            // An empty info, or the literal text "null", shows only the message. Otherwise both
            // appear on two lines; for example, "请更新" and "修复问题" become "请更新\n修复问题".
            dialog.setContent(TextUtils.isEmpty(info) || "null".equals(info) ? message : String.format("%s\n%s", message, info));
        } catch (Exception e) {
            // If the dialog cannot be built or shown, the error is only printed and no prompt
            // appears.
            e.printStackTrace();
        }
    }

    /**
     * 获取最新版本的安装包地址
     */
    private void requestLastVersion() {
        // Builds HEALTHIM_SERVER_DOMAIN + "api/versions/latest?app=patient", so the domain
        // constant must end with a slash.
        String url = String.format("%s/latest?app=%s", Constants.HEALTHIM_SERVER_DOMAIN + "api/versions", "patient");
        AsyncHttpClientUtil.get(mContext, url, new NormalHttpResponseHandler(mContext) {
            @Override
            public void onRequestSuccess(int statusCode, Header[] headers, byte[] responseBody, Object args) {
                // The body is parsed before the status is checked. A download starts only for
                // status 200 with a non-empty PackagePath.
                JSONObject jsonObject = JSONUtil.getJSONObject(new String(responseBody));
                String packagePath = JSONUtil.getJSONValue(jsonObject, "PackagePath");
                if (statusCode == 200 && !TextUtils.isEmpty(packagePath)) {
                    downloadPackage(packagePath);
                } else {
                    Toast.makeText(mContext, "下载更新文件失败，请重试", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onRequestFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error, Object args) {
                // A timeout starts a fresh request with a new handler. Any other failure just
                // shows the toast.
                if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT) {
                    requestLastVersion();
                } else {
                    Toast.makeText(mContext, "下载更新文件失败，请重试", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 下载安装包: written to <root>/Download/<millis>.apk and installed when signed like this app.
     */
    private void downloadPackage(final String packagePath) {
        AsyncHttpClientUtil.get(mContext, packagePath, new NormalHttpResponseHandler(mContext) {
            @Override
            public void onRequestSuccess(int statusCode, Header[] headers, byte[] responseBody, Object args) {
                try {
                    if (statusCode != 200) {
                        Toast.makeText(mContext, "下载更新文件失败，请重试", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The root directory is expected to end with a separator. For example, a root
                    // of "/r/" gives "/r/Download/".
                    File downloadDir = new File(String.format("%sDownload/", Constants.getRootDir()));
                    if (!downloadDir.exists()) {
                        downloadDir.mkdirs();
                    }
                    // The millisecond timestamp gives each download its own file name.
                    File apkFile = new File(downloadDir, System.currentTimeMillis() + ".apk");
                    FileOutputStream fos = new FileOutputStream(apkFile);
                    try {
                        fos.write(responseBody);
                    } finally {
                        // Closing in finally releases the file even when writing fails. The
                        // exception still reaches the outer catch, which shows the toast.
                        fos.close();
                    }
                    // An archive that fails the signature check is deleted and never offered for
                    // install.
                    if (isSignedAsInstalledPackage(apkFile.getPath())) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // NEW_TASK lets the installer start even when mContext is not an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                        mContext.startActivity(intent);
                    } else {
                        apkFile.delete();
                        Toast.makeText(mContext, "下载更新文件失败，请重试", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, "下载更新文件失败，请重试", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onRequestFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error, Object args) {
                if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT) {
                    downloadPackage(packagePath);
                } else {
                    Toast.makeText(mContext, "下载更新文件失败，请重试", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The archive must be this app's package, signed with the same signatures as the installed copy.
     */
    private boolean isSignedAsInstalledPackage(String apkPath) {
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            // Returns false for an archive that is unreadable, carries no signatures, or belongs
            // to another package.
            if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                    || !mContext.getPackageName().equals(archiveInfo.packageName)) {
                return false;
            }
            PackageInfo installedInfo = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals matches the two signature arrays element by element, in order.
            return Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
        } catch (Exception e) {
            e.printStackTrace();
            // Any lookup or parsing error counts as a mismatch.
            return false;
        }
    }
}
