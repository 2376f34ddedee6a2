/*
 * Realm-persisted record of one post in a circle feed. It is keyed by id and holds the author's
 * portrait and name, the text, the publish time, lists of images and attachments, link-share
 * fields, a praise flag and push-notify targets. Most string setters ignore null and the text
 * "null", so a later partial update cannot blank a stored value. The matching getters turn an
 * unset field into "", so callers need no null checks. Both lists start empty.
 */
package com.alderen.mobile.android.fzzs.patient.entity;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * 圈子中的item
 */
public class CircleEntity extends RealmObject {

    private String portraitUrl;   //头像
    private String accountName;   //账号名称
    private String content;   //内容
    private long publishTime; //发布时间
    private boolean isShareLink = false;   //是否分享的是链接
    /**
     * Initialised here so a new post can have images added without first calling setShowList.
     */
    private RealmList<ShowEntity> showList = new RealmList<>();   //图片资源列表
    private RealmList<AttachEntity>  attachs = new RealmList<>();//附件资源
    private String shareUrl;   //资源分享url
    private String shareThumbnailUrl;   //资源缩略图url
    private String shareTitle;   //资源标题
    private boolean hasPraised = false;   //是否已经有赞
    /**
     * Realm primary key, so saving another post with the same id through update-or-insert replaces
     * this row instead of adding a second one.
     */
    @PrimaryKey
    private String id;        //标识
    private String friendId;        //朋友标识
    private int titleGrade;//医生的职称等级
    private int msgState = 0;//消息状态
    private String labelsToPushNotify;//要推送给哪些标签的用户
    private String usersToPushNotify;//要推送给哪些用户

    private String portraitLocalPath;   //头像本地路径

    public RealmList<AttachEntity> getAttachs() {
        return attachs;
    }

    /**
     * A null argument is ignored, so attachs keeps its current list and getAttachs never needs to
     * rebuild it.
     */
    public void setAttachs(RealmList<AttachEntity> attachs) {
        if(attachs!=null){
            this.attachs = attachs;
        }
    }

    public String getPortraitLocalPath() {
        // "" here means the path was never set, or only null or "null" was ever passed.
        return portraitLocalPath == null?"":portraitLocalPath;
    }

    public void setPortraitLocalPath(String portraitLocalPath) {
        // Passing null or "null" returns early and keeps the old value: after
        // setPortraitLocalPath("a.jpg") then setPortraitLocalPath("null"), the getter still
        // returns "a.jpg".
        if(portraitLocalPath==null||portraitLocalPath.equals("null")) return;
        this.portraitLocalPath = portraitLocalPath;
    }

    public RealmList<ShowEntity> getShowList() {
        // Rebuilds an empty list when showList was set to null, so callers can iterate or add
        // without a check.
        if(showList==null){
            showList = new RealmList<>();
        }
        return showList;
    }

    public void setShowList(RealmList<ShowEntity> showList) {
        // Unlike setAttachs, this stores null as given; getShowList replaces it on the next read.
        this.showList = showList;
    }

    public String getPortraitUrl() {
        return portraitUrl == null?"":portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        if(portraitUrl==null||portraitUrl.equals("null")) return;
        this.portraitUrl = portraitUrl;
    }

    public String getAccountName() {
        return accountName == null?"":accountName;
    }

    public void setAccountName(String accountName) {
        // Same guard as the other string setters: setAccountName(null) leaves an earlier name in
        // place.
        if(accountName==null||accountName.equals("null")) return;
        this.accountName = accountName;
    }

    public String getContent() {
        return content == null?"":content;
    }

    public void setContent(String content) {
        if(content==null||content.equals("null")) return;
        this.content = content;
    }

    public long getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(long publishTime) {
        this.publishTime = publishTime;
    }

    public boolean isShareLink() {
        return isShareLink;
    }

    public void setShareLink(boolean shareLink) {
        isShareLink = shareLink;
    }


    public String getShareUrl() {
        return shareUrl == null?"":shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        if(shareUrl==null||shareUrl.equals("null")) return;
        this.shareUrl = shareUrl;
    }

    public String getShareThumbnailUrl() {
        return shareThumbnailUrl == null?"":shareThumbnailUrl;
    }

    public void setShareThumbnailUrl(String shareThumbnailUrl) {
        if(shareThumbnailUrl==null||shareThumbnailUrl.equals("null")) return;
        this.shareThumbnailUrl = shareThumbnailUrl;
    }

    public String getShareTitle() {
        return shareTitle == null?"":shareTitle;
    }

    public void setShareTitle(String shareTitle) {
        if(shareTitle==null||shareTitle.equals("null")) return;
        this.shareTitle = shareTitle;
    }

    public boolean isHasPraised() {
        return hasPraised;
    }

    public void setHasPraised(boolean hasPraised) {
        this.hasPraised = hasPraised;
    }

    /**
     * Returned exactly as stored, so this can be null, unlike the other string getters here.
     */
    public String getId() {
        return id;
    }

    /**
     * No null or "null" filtering, so a null key can be written before the object is saved.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getFriendId() {
        return friendId==null?"":friendId;
    }

    public void setFriendId(String friendId) {
        if(friendId==null||friendId.equals("null")) return;
        this.friendId = friendId;
    }

    public int getTitleGrade() {
        return titleGrade;
    }

    public void setTitleGrade(int titleGrade) {
        this.titleGrade = titleGrade;
    }

    public int getMsgState() {
        return msgState;
    }

    /**
     * Stored without a range check; the field starts at 0.
     */
    public void setMsgState(int msgState) {
        this.msgState = msgState;
    }

    public String getLabelsToPushNotify() {
        return labelsToPushNotify==null?"":labelsToPushNotify;
    }

    public void setLabelsToPushNotify(String labelsToPushNotify) {
        if(labelsToPushNotify==null||labelsToPushNotify.equals("null")) return;
        this.labelsToPushNotify = labelsToPushNotify;
    }

    public String getUsersToPushNotify() {
        return usersToPushNotify==null?"":usersToPushNotify;
    }

    public void setUsersToPushNotify(String usersToPushNotify) {
        if(usersToPushNotify==null||usersToPushNotify.equals("null")) return;
        this.usersToPushNotify = usersToPushNotify;
    }
}
