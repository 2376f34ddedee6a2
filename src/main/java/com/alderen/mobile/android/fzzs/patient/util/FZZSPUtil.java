package com.alderen.mobile.android.fzzs.patient.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.alderen.mobile.android.base.lib.common.Constants;
import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.base.lib.view.CircleImageView;
import com.alderen.mobile.android.fzzs.patient.FZZSPApplication;
import com.alderen.mobile.android.fzzs.patient.entity.AttachEntity;

/**
 * 患者端工具
 */
public class FZZSPUtil {

    /**
     * 网络是否可用
     */
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) FZZSPApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 文件下载地址: an absolute URL is kept; a relative path lies under the IM file host
     * (null or "null" gives "").
     */
    public static String getDownLoadUrl(String url) {
        if (url != null && (url.contains("http://") || url.contains("https://"))) {
            return url;
        }
        return (url != null && !"null".equals(url)) ? String.format("%s%s", Constants.IM_SERVER_DOMAIN, url) : "";
    }

    /**
     * 文件下载地址
     *
     * @param fileType the kind of file (0 picture); every kind is served from the same IM file host
     * @param url      absolute URL or relative path
     */
    public static String getDownLoadUrl(int fileType, String url) {
        return getDownLoadUrl(url);
    }

    /**
     * 附件缩略图地址, the attachment itself when it has no thumbnail
     */
    public static String getAttachThumbnailUrlForDownLoad(AttachEntity attachEntity) {
        String url = attachEntity.getAttachThumbnailUrl();
        if (TextUtils.isEmpty(url)) {
            url = attachEntity.getAttachUrl();
        }
        return TextUtils.isEmpty(url) ? "" : getDownLoadUrl(url);
    }

    /**
     * 附件原文件地址 ("" when the attachment has no URL)
     */
    public static String getOnlyAttachUrlForDownLoad(AttachEntity attachEntity) {
        String url = attachEntity.getAttachUrl();
        return TextUtils.isEmpty(url) ? "" : getDownLoadUrl(url);
    }

    /**
     * 医生职称 (1, 2, 4, 8; any other code gives "")
     */
    public static String getPostionTitle(int position) {
        switch (position) {
            case Constants.DOCTOR_POSITION_RESIDENTDOCTOR:
                return "住院医师";
            case Constants.DOCTOR_POSITION_ATTENDINGDOCTOR:
                return "主治医师";
            case Constants.DOCTOR_POSITION_ASSOCIATEPROFESSOR:
                return "副主任医师";
            case Constants.DOCTOR_POSITION_PROFESSOR:
                return "主任医师";
            default:
                return "";
        }
    }

    /**
     * 加载头像
     */
    public static void loadPortrait(Context context, CircleImageView ivPortrait, String portraitLocalPath, String portraitUrl) {
        Utils.loadPortrait(context, ivPortrait, portraitLocalPath, portraitUrl);
    }
}
