/*
 * Carries one shop's hotel summary: name, picture URL, account counts and the current batch's id,
 * status and task count. The constructor fills the name, both account counts and shopId. picUrl,
 * batchId, batchStatus and taskCnt stay null until their setters run.
 */
package com.baidu.dueros.tob.deployment.bean;

import java.io.Serializable;

public class HotelIntroBean implements Serializable{
    private String picUrl;
    private String hotelName;
    /**
     * Both account counts are primitives, so they are never null and the constructor must supply
     * them. Nothing here keeps accountUsedNum at or below accountNum.
     */
    private int accountNum;
    private int accountUsedNum;

    /**
     * The batch fields are boxed and may be null, so unboxing getBatchStatus() or getTaskCnt()
     * into an int throws NullPointerException when no batch was set.
     */
    private Long batchId;//批次号
    private Integer batchStatus;//批次状态
    private Integer taskCnt;//任务数量
    private Long shopId;//门店ID

    /**
     * There is no no-argument constructor, so every instance must be built with these four values.
     */
    public HotelIntroBean(String hotelName, int accountNum, int accountUsedNum, Long shopId){
        this.hotelName = hotelName;
        this.accountNum = accountNum;
        this.accountUsedNum = accountUsedNum;
        this.shopId = shopId;
    }

    public int getAccountNum() {
        return accountNum;
    }

    public int getAccountUsedNum() {
        return accountUsedNum;
    }

    public Long getBatchId() {
        return batchId;
    }

    public Integer getBatchStatus() {
        return batchStatus;
    }

    public String getHotelName() {
        return hotelName;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public Long getShopId() {
        return shopId;
    }

    public Integer getTaskCnt() {
        return taskCnt;
    }

    public void setAccountNum(int accountNum) {
        this.accountNum = accountNum;
    }

    public void setAccountUsedNum(int accountUsedNum) {
        this.accountUsedNum = accountUsedNum;
    }

    public void setBatchId(Long batchId) {
        this.batchId = batchId;
    }

    public void setBatchStatus(Integer batchStatus) {
        this.batchStatus = batchStatus;
    }

    public void setHotelName(String hotelName) {
        this.hotelName = hotelName;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public void setShopId(Long shopId) {
        this.shopId = shopId;
    }

    public void setTaskCnt(Integer taskCnt) {
        this.taskCnt = taskCnt;
    }
}
