/*
 * Builds a collection item from server JSON: jsonToEntity is the only code that fills the fields,
 * since the class has no setters. It turns the text "null" into absence, reads only the first
 * attachment and, depending on the category, stores its Url as the link image or as an absolute
 * image and download address. The sender and the time are parsed by MemberEntity.parse and
 * Utils.getTimeInMilli.
 */
package com.alderen.mobile.android.fzzs.patient.entity;

import com.alderen.mobile.android.base.lib.common.Constants;
import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.lib.util.ConvertUtil;
import com.alderen.mobile.android.lib.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 收藏. Server JSON (as posted to api/Collection): {Id, Type, Content, FromModule,
 * FromUser: {Id, DisplayName, DisplayImage}, Attachment: [{Url}], CreateTime}.
 * Category (Type): 0 text, 1 image, 2 link, 3 post (text with images).
 */
public class CollectionEntity {

    private String id;
    private int category;
    private String text;
    private String imageUrl;
    private String imageLocalPath;
    private String downloadUrl;
    private String linkTitle;
    private String linkImageUrl;
    private String fromResource;
    private MemberEntity fromUser;
    private long date;

    public String getId() {
        return id;
    }

    public int getCategory() {
        return category;
    }

    public String getText() {
        return text;
    }

    /**
     * Full address of the first attached image, or null.
     */
    public String getImageUrl() {
        return imageUrl;
    }

    public String getImageLocalPath() {
        return imageLocalPath;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getLinkTitle() {
        return linkTitle;
    }

    /**
     * Server-relative path of the link's image, or null.
     */
    public String getLinkImageUrl() {
        return linkImageUrl;
    }

    public String getFromResource() {
        return fromResource;
    }

    public MemberEntity getFromUser() {
        return fromUser;
    }

    public long getDate() {
        return date;
    }

    /**
     * Never returns null: on a parse error the fields read so far are kept.
     */
    public static CollectionEntity jsonToEntity(JSONObject jsonObject) {
        CollectionEntity entity = new CollectionEntity();
        try {
            entity.id = JSONUtil.getJSONValue(jsonObject, "Id");
            // The category is the "Type" value converted by ConvertUtil.strToInt; only the value 2
            // changes how the attachment is used below.
            entity.category = ConvertUtil.strToInt(JSONUtil.getJSONValue(jsonObject, "Type"));
            String content = JSONUtil.getJSONValue(jsonObject, "Content");
            // The server may send JSON null, which arrives here as the text "null"; both that and
            // a missing value leave text at null.
            if (content != null && !"null".equals(content)) {
                entity.text = content;
            }
            entity.fromResource = JSONUtil.getJSONValue(jsonObject, "FromModule");
            // FromUser may be an object or its JSON text
            JSONObject fromUser = JSONUtil.getJSONObject(JSONUtil.getJSONValue(jsonObject, "FromUser"));
            if (fromUser != null) {
                // MemberEntity.parse takes JSON text, so the object found above is turned back
                // into a string first.
                entity.fromUser = MemberEntity.parse(fromUser.toString());
            }
            entity.date = Utils.getTimeInMilli(JSONUtil.getJSONValue(jsonObject, "CreateTime"));

            // url stays null unless the first attachment has a usable Url; attachments after index
            // 0 are ignored.
            String url = null;
            JSONArray attachs = JSONUtil.getJSONArray(jsonObject, "Attachment");
            if (attachs != null && attachs.length() > 0) {
                url = JSONUtil.getJSONValue(JSONUtil.getJSONObjectByIndex(attachs, 0), "Url");
                // An empty string and the text "null" are turned into null, so the branch below
                // only has to test for null.
                if (url == null || "null".equals(url) || url.length() == 0) {
                    url = null;
                }
            }
            // A link keeps its text as the title and its attachment path unchanged, with no domain
            // added, while imageUrl and downloadUrl stay null.
            if (entity.category == 2) {
                entity.linkTitle = entity.text;
                entity.linkImageUrl = url;
            } else if (url != null) {
                // Any url containing "http" anywhere counts as absolute; otherwise the IM server
                // domain is put in front, so "/files/a.jpg" becomes IM_SERVER_DOMAIN +
                // "/files/a.jpg". The image and the download then use the same address.
                String fullUrl = url.contains("http") ? url : Constants.IM_SERVER_DOMAIN + url;
                entity.imageUrl = fullUrl;
                entity.downloadUrl = fullUrl;
            }
        } catch (Exception e) {
            // The exception is only printed, and the partly filled entity is still returned.
            e.printStackTrace();
        }
        return entity;
    }
}
