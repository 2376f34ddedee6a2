/*
 * Serializable holder for one doctor recommendation: doctor name, department, rating, creation
 * time, an image id and an image attachment. Most setters return this so calls can be chained,
 * e.g. new DoctorRecommendEntity().setDoctorName(n).setDepartment(d); setId and setImageId return
 * void and so end a chain.
 */
package com.alderen.mobile.android.fzzs.patient.entity;

import java.io.Serializable;

/**
 * @description: 医生推荐
 */
public class DoctorRecommendEntity implements Serializable {

    private int id;
    private String doctorName;
    private String department;
    private int evaluateRating;
    private long createTime;
    private int imageId;
    /**
     * Written by setAttachEntity and read back through getImageItem.
     */
    private AttachEntity attachEntity;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public DoctorRecommendEntity setDoctorName(String doctorName) {
        this.doctorName = doctorName;
        return this;
    }

    public String getDepartment() {
        return department;
    }

    public DoctorRecommendEntity setDepartment(String department) {
        this.department = department;
        return this;
    }

    public int getEvaluateRating() {
        return evaluateRating;
    }

    public DoctorRecommendEntity setEvaluateRating(int evaluateRating) {
        this.evaluateRating = evaluateRating;
        return this;
    }

    public long getCreateTime() {
        return createTime;
    }

    public DoctorRecommendEntity setCreateTime(long createTime) {
        this.createTime = createTime;
        return this;
    }

    /**
     * Returns the attachment stored by setAttachEntity, or null if it was never set.
     */
    public AttachEntity getImageItem() {
        return attachEntity;
    }

    public DoctorRecommendEntity setAttachEntity(AttachEntity attachEntity) {
        this.attachEntity = attachEntity;
        return this;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }
}
