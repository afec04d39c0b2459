/*
 * Carries one timing task between its callers and TimingTaskDao, with one field for each column of
 * the timing-task table.
 */
package com.belterix.dj.model;

import java.io.Serializable;

/**
 * 定时任务的model
 */
public class TimingTask implements Serializable {
    private String id; //主键；
    private String deviceAddress; //对应的设备的地址
    private String startTime; //开始时间
    private String endTime; //结束时间
    private String repeatDay; //重复日
    private String targetAction; //要执行的操作
    private String status; //状态
    private String addTime;
    private String updateTime;

    /**
     * Saved in the INTEGER columns up_x, up_y and down_k; every other field is saved as text.
     */
    private int upX;
    private int upY;
    private int downK;


    /**
     * Holds the row's _id as decimal text, such as "7". It is null on a new task until setId is
     * called, and TimingTaskDao sets it only when reading rows.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUpX(int upX) {
        this.upX = upX;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public void setUpY(int upY) {
        this.upY = upY;
    }

    public String getAddTime() {
        return addTime;
    }

    public void setAddTime(String addTime) {
        this.addTime = addTime;
    }

    public void setDownK(int downK) {
        this.downK = downK;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRepeatDay() {
        return repeatDay;
    }

    public void setRepeatDay(String repeatDay) {
        this.repeatDay = repeatDay;
    }

    public String getTargetAction() {
        return targetAction;
    }

    public void setTargetAction(String targetAction) {
        this.targetAction = targetAction;
    }

    /**
     * Returns 0 on a task whose upX was never set, and insertTimingTask then writes 0 to up_x.
     */
    public int getUpX() {
        return upX;
    }

    public int getUpY() {
        return upY;
    }

    public int getDownK() {
        return downK;
    }
}
