package com.alderen.mobile.android.fzzs.patient.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alderen.mobile.android.fzzs.patient.FZZSPApplication;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.ByteArrayOutputStream;

/**
 * 微信分享 (through the application's IWXAPI)
 */
public class WxShareUtils {
    // 缩略图边长 (WeChat takes thumbnails below 32 KB)
    private static final int THUMB_SIZE = 150;

    /**
     * 分享网页
     *
     * @param url         网页地址
     * @param title       标题
     * @param description 描述
     * @param isFriend    true: to a chat (friend); false: to the timeline (moments)
     * @param thumb       缩略图, may be null
     */
    public static void shareUrltoWx(String url, String title, String description, boolean isFriend, Bitmap thumb) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;
        if (thumb != null) {
            msg.thumbData = bmpToByteArray(Bitmap.createScaledBitmap(thumb, THUMB_SIZE, THUMB_SIZE, true));
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // the WXEntryActivity recognises a share answer by "Share" in the transaction
        req.transaction = "webpageShare" + System.currentTimeMillis();
        req.message = msg;
        req.scene = isFriend ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        FZZSPApplication.api.sendReq(req);
    }

    /**
     * 分享网页, the thumbnail from a drawable
     */
    public static void shareUrltoWx(String url, String title, String description, boolean isFriend, int thumbResId) {
        Bitmap thumb = BitmapFactory.decodeResource(FZZSPApplication.getInstance().getResources(), thumbResId);
        shareUrltoWx(url, title, description, isFriend, thumb);
    }

    private static byte[] bmpToByteArray(Bitmap bmp) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, output);
        return output.toByteArray();
    }
}
