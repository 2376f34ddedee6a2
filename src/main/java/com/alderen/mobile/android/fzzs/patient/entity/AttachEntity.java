/*
 * Describes one attachment (name, size, URLs, local path, audio length, order, state and type)
 * that belongs to an owner given by belongId and belongType. It is stored through Realm and is
 * also Serializable. The copy constructor builds a new object from another one field by field. The
 * name, URL, thumbnail and local path setters ignore null and the literal text "null", so a
 * missing value never erases one already set.
 */
package com.alderen.mobile.android.fzzs.patient.entity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;

public class AttachEntity extends RealmObject implements Serializable {

    @PrimaryKey
    private String id;
    private int belongType;// 所属类型
    private String belongId;// 所属ID
    private String attachName;// 附件名称
    private String attachSize;// 附件大小
    private int scope;// 范围
    private String attachThumbnailUrl;// 缩略图地址
    private String attachLocalPath;// 本地路径
    private String attachUrl;// 图片 原图地址
    /**
     * Starts at 0, so an attachment with no recorded audio reports a length of 0.
     */
    private int audioLenth = 0;
    private int orderNum;// 显示顺序号
    /**
     * Starts at 0 until setAttchState changes it.
     */
    private int attchState = 0;// 云端状态
    private int attachType; // 类型
    /**
     * The copy constructor does not carry this flag over, so a copy always starts at false.
     */
    private boolean isSelected;

    /**
     * Declaring the copy constructor removes Java's implicit no-argument constructor. This empty
     * one keeps construction without arguments possible, which Realm requires of its model
     * classes.
     */
    public AttachEntity() {

    }

    /**
     * Reads every field of olderEntity except isSelected through its getters. olderEntity must not
     * be null, or the first getter call throws a NullPointerException.
     */
    public AttachEntity(AttachEntity olderEntity) {
        this.id = olderEntity.getId();
        this.belongType = olderEntity.getBelongType();
        this.belongId = olderEntity.getBelongId();
        this.attachName = olderEntity.getAttachName();
        this.attachSize = olderEntity.getAttachSize();// 附件大小
        this.attachThumbnailUrl = olderEntity.getAttachThumbnailUrl();// 缩略图地址
        this.attachLocalPath = olderEntity.getAttachLocalPath();// 本地路径
        this.attachUrl = olderEntity.getAttachUrl();// 图片 原图地址
        this.audioLenth = olderEntity.getAudioLenth();
        this.orderNum = olderEntity.getOrderNum();// 显示顺序号
        this.attchState = olderEntity.getAttchState();
        this.scope = olderEntity.getScope();
        this.attachType = olderEntity.getAttachType();
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public int getAudioLenth() {
        return audioLenth;
    }

    public void setAudioLenth(int audioLenth) {
        this.audioLenth = audioLenth;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public int getAttchState() {
        return attchState;
    }

    public void setAttchState(int attchState) {
        this.attchState = attchState;
    }

    public int getAttachType() {
        return attachType;
    }

    public void setAttachType(int attachType) {
        this.attachType = attachType;
    }

    public String getAttachName() {
        return attachName;
    }

    public void setAttachName(String attachName) {
        // Example: setAttachName("null") returns early and keeps the previous name, while
        // setAttachName("scan.jpg") stores it.
        if (attachName == null || attachName.equals("null")) {
            return;
        }
        this.attachName = attachName;
    }

    public String getAttachSize() {
        return attachSize;
    }

    public void setAttachSize(String attachSize) {
        // attachSize has no such guard and may be set to null.
        this.attachSize = attachSize;
    }

    public String getAttachThumbnailUrl() {
        return attachThumbnailUrl;
    }

    public void setAttachThumbnailUrl(String attachThumbnailUrl) {
        if (attachThumbnailUrl == null || attachThumbnailUrl.equals("null")) {
            return;
        }
        this.attachThumbnailUrl = attachThumbnailUrl;
    }

    public String getAttachLocalPath() {
        return attachLocalPath;
    }

    public void setAttachLocalPath(String attachLocalPath) {
        if (attachLocalPath == null || attachLocalPath.equals("null")) {
            return;
        }
        this.attachLocalPath = attachLocalPath;
    }

    public String getAttachUrl() {
        return attachUrl;
    }

    public void setAttachUrl(String attachUrl) {
        if (attachUrl == null || attachUrl.equals("null")) {
            return;
        }
        this.attachUrl = attachUrl;
    }

    public int getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(int orderNum) {
        this.orderNum = orderNum;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        // id, belongId and belongType are stored as given, with no null or "null" filtering.
        this.id = id;
    }

    public String getBelongId() {
        return belongId;
    }

    public void setBelongId(String belongId) {
        this.belongId = belongId;
    }

    public int getBelongType() {
        return belongType;
    }

    public void setBelongType(int belongType) {
        this.belongType = belongType;
    }

}
