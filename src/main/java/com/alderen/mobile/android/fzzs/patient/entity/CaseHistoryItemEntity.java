/*
 * Represents one case-history note with its text, creation time, creator and image attachments,
 * and builds one from a server JSON object. toEntity reads each known key only when present. It
 * keeps the creation time both as text and as milliseconds. It turns each element of the
 * attachment array into an AttachEntity collected into the note's image list. Unlike the
 * attachment class, it is a plain Serializable object rather than a Realm model.
 */
package com.alderen.mobile.android.fzzs.patient.entity;

import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.lib.util.JSONUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CaseHistoryItemEntity implements Serializable {

    private String id;
    private String content;
    private String date;
    private String time;
    private long dateTime;
    private String ownerId;
    private String ownerName;
    private boolean isLink;

    private int msgState = 0;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isSinglePhoto() {
        // True only for exactly one attachment; zero, two or more give false.
        return lstImageItems.size() == 1;
    }

    /**
     * Starts as an empty list, so hasPhoto and isSinglePhoto work before any attachments are set.
     */
    private List<AttachEntity> lstImageItems = new ArrayList<>();

    public List<AttachEntity> getImageItems() {
        return lstImageItems;
    }

    public void setImageItems(List<AttachEntity> lstImageItems) {
        // A null argument is ignored, so the field never becomes null through this setter. A
        // non-null list is kept by reference, not copied.
        if (lstImageItems != null) {
            this.lstImageItems = lstImageItems;
        }
    }

    public long getDateTime() {
        return dateTime;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public boolean isLink() {
        return isLink;
    }

    public void setLink(boolean isLink) {
        this.isLink = isLink;
    }

    public boolean hasPhoto() {
        return (lstImageItems != null && lstImageItems.size() > 0);
    }

    /**
     * Returns a new item even when parsing fails partway: any exception is printed and the fields
     * read so far are kept.
     */
    public static CaseHistoryItemEntity toEntity(JSONObject obj) {
        CaseHistoryItemEntity item = new CaseHistoryItemEntity();
        try {
            // The creator's id and display name are set only when the Creator value yields an
            // object containing those keys. Otherwise ownerId and ownerName stay null.
            JSONObject creatorObj = JSONUtil.getJSONObject(JSONUtil.getJSONValue(obj, "Creator"));
            if (creatorObj != null) {
                if (creatorObj.has("Id")) {
                    item.setOwnerId(JSONUtil.getJSONValue(creatorObj, "Id"));
                }
                if (creatorObj.has("DisplayName")) {
                    item.setOwnerName(JSONUtil.getJSONValue(creatorObj, "DisplayName"));
                }
            }

            // The same CreateTime value feeds date and time as text, and feeds dateTime as a
            // number through Utils.getTimeInMilli.
            if (obj.has("CreateTime")) {
                item.setDate(JSONUtil.getJSONValue(obj, "CreateTime"));
            }

            if (obj.has("CreateTime")) {
                item.setDateTime(Utils.getTimeInMilli(JSONUtil.getJSONValue(obj, "CreateTime")));
            }

            if (obj.has("Content")) {
                item.setContent(JSONUtil.getJSONValue(obj, "Content"));
            }

            if (obj.has("CreateTime")) {
                item.setTime(JSONUtil.getJSONValue(obj, "CreateTime"));
            }

            if (obj.has("Id")) {
                item.setId(JSONUtil.getJSONValue(obj, "Id"));
            }

            // When Attachment is absent or an empty array, the item keeps its initial empty list,
            // so hasPhoto returns false.
            JSONArray arrAttach = JSONUtil.getJSONArray(JSONUtil.getJSONValue(obj, "Attachment"));


            if (arrAttach != null && arrAttach.length() > 0) {
                List<AttachEntity> lstImageItems = new ArrayList<>();
                for (int j = 0; j < arrAttach.length(); j++) {

                    JSONObject attachObj = JSONUtil.getJSONObjectByIndex(arrAttach, j);

                    AttachEntity imageItem = new AttachEntity();

                    // Each attachment is built fresh, and Id and Url are read every time. A null
                    // or "null" Url is ignored by setAttachUrl, which leaves attachUrl null.
                    imageItem.setId(JSONUtil.getJSONValue(attachObj, "Id"));

                    String url = JSONUtil.getJSONValue(attachObj, "Url");
                    if (url != null && url.contains("http")) {
                        imageItem.setAttachUrl(url);
                    } else {
                        imageItem.setAttachUrl(url);
                    }

                    // When Extra holds ThumbnailUrl, that value becomes the thumbnail address.
                    // When Extra is present without it, only the original URL is set, and the
                    // thumbnail stays null.
                    if (attachObj.has("Extra")) {
                        JSONObject arrPreview = JSONUtil.getJSONObject(attachObj, "Extra");
                        if (arrPreview != null && arrPreview.has("ThumbnailUrl")) {
                            String previewUrl = JSONUtil.getJSONValue(arrPreview, "ThumbnailUrl");
                            imageItem.setAttachThumbnailUrl(previewUrl);
                        } else {
                            imageItem.setAttachUrl(url);
                        }
                    }

                    lstImageItems.add(imageItem);
                    // Runs on every pass but always passes the same list, so the item's list grows
                    // as each attachment is added.
                    item.setImageItems(lstImageItems);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return item;
    }
}
