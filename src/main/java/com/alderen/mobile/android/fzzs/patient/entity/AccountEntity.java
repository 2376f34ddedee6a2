/*
 * Holds one user account as a Realm-stored record keyed by id, with profile, contact, avatar and
 * balance fields. Most string setters ignore null and the literal text "null", so a missing value
 * keeps whatever the field already held. The matching getters turn an unset field into an empty
 * string. inviteCode, email and accountName are stored and returned as given, null included.
 */
package com.alderen.mobile.android.fzzs.patient.entity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class AccountEntity extends RealmObject{

    /**
     * The key must be unique among stored accounts. Because setId skips null and "null", an
     * account whose id was never set keeps a null key, and getId reports it as "".
     */
    @PrimaryKey
    private String id;

    private String phoneNum; // 手机号
    private String password; // 密码
    private String hospital; // 医院
    private String department; // 科室
    private String inviteCode; // 推荐码
    private String email;
    private String accountName; // 帐号名称
    private String portraitUrl;//头像
    private String portraitLocalPath; //本地路径
    private String qrCodeUrl; // 二维码
    private double coins; // 创币
    /**
     * Starts at 1 for a new object, and setSex stores any int without checking its range.
     */
    private int sex = 1;
    /**
     * lastloginTime and birthday start at 0 and their setters take any long unchecked.
     */
    private long lastloginTime;
    private long birthday;

    public String getId() {
        // Callers get "" instead of null, so they can compare or display the value without a null
        // check.
        return id == null ? "" : id;
    }

    public void setId(String id) {
        // Example: setId(null) and setId("null") both leave the current id unchanged, while
        // setId("42") stores "42". The phone, password, portrait URL, local path, hospital,
        // department and QR code setters follow the same rule.
        if (id != null && !id.equals("null")) {
            this.id = id;
        }
    }

    public String getPhoneNum() {
        return phoneNum == null ? "" : phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        if (phoneNum != null && !phoneNum.equals("null")) {
            this.phoneNum = phoneNum;
        }
    }

    public String getPassword() {
        return password == null ? "" : password;
    }

    public void setPassword(String password) {
        if (password != null && !password.equals("null")) {
            this.password = password;
        }
    }


    public String getPortraitUrl() {
        return portraitUrl == null ? "" : portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        if (portraitUrl != null && !portraitUrl.equals("null")) {
            this.portraitUrl = portraitUrl;
        }
    }

    public String getPortraitLocalPath() {
        return portraitLocalPath == null ? "" : portraitLocalPath;
    }

    public void setPortraitLocalPath(String portraitLocalPath) {
        if (portraitLocalPath != null && !portraitLocalPath.equals("null")) {
            this.portraitLocalPath = portraitLocalPath;
        }
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getHospital() {
        return hospital == null ? "" : hospital;
    }

    public void setHospital(String hospital) {
        if (hospital != null && !hospital.equals("null")) {
            this.hospital = hospital;
        }
    }

    public String getDepartment() {
        return department == null ? "" : department;
    }

    public void setDepartment(String department) {
        if (department != null && !department.equals("null")) {
            this.department = department;
        }
    }

    public String getQrCodeUrl() {
        return qrCodeUrl == null ? "" : qrCodeUrl;
    }

    public void setQrCodeUrl(String qrCodeUrl) {
        if (qrCodeUrl != null && !qrCodeUrl.equals("null")) {
            this.qrCodeUrl = qrCodeUrl;
        }
    }

    public String getInviteCode() {
        // Unlike the guarded fields, this getter can return null.
        return inviteCode;
    }

    public void setInviteCode(String inviteCode) {
        // No null or "null" filtering here, so the text "null" would be stored as it is, and email
        // and accountName behave the same way.
        this.inviteCode = inviteCode;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAccountName() {
        return accountName;
    }

    public double getCoins() {
        return coins;
    }

    /**
     * Stored as a double exactly as given, with no rounding or sign check.
     */
    public void setCoins(double coins) {
        this.coins = coins;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public long getLastloginTime() {
        return lastloginTime;
    }

    public void setLastloginTime(long lastloginTime) {
        this.lastloginTime = lastloginTime;
    }

    public long getBirthday() {
        return birthday;
    }

    public void setBirthday(long birthday) {
        this.birthday = birthday;
    }
}
