/*
 * A data holder for one report, passed between the capture screens, the finish screen and the
 * local record store. Fields are set through plain setters without checks, and the lists are kept
 * by reference rather than copied. The full constructor is used for a new capture and leaves idx,
 * complete and checkedTime at 0, 0 and null. The empty constructor leaves every field at its
 * default for the setters to fill.
 */
package com.rentalix.yhagency.model;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * One check report: the checklist names, the captured files and their "distance;lat;lng" infos in
 * the same order. idx, complete and checkedTime (epoch milliseconds as text) come from the local
 * record. Serializable so it can travel in an Intent.
 */
public class ReportItem implements Serializable {
    /**
     * 0 until set from the local record.
     */
    int idx;
    int eventId;
    int storeId;
    String memo;
    ArrayList<String> checkList;
    /**
     * Paired by index with filesInfoList; Api.addReport sends both in list order.
     */
    ArrayList<File> filesList;
    /**
     * Each entry has the form "distance;lat;lng", e.g. one ending in ";37.5665;126.978" for a
     * capture taken at that fix.
     */
    ArrayList<String> filesInfoList;
    String eventName;
    String storeName;
    /**
     * After a successful send, CaptureTest reads 1 here from the stored history.
     */
    int complete;
    String checkedTime;

    /**
     * Every list stays null here, and Api.addReport loops over filesList and filesInfoList, so
     * both must be set before such an item is sent.
     */
    public ReportItem() {
    }

    public ReportItem(int eventId, int storeId, String memo, ArrayList<String> checkList, ArrayList<File> filesList, ArrayList<String> filesInfoList, String eventName, String storeName) {
        this.eventId = eventId;
        this.storeId = storeId;
        this.memo = memo;
        this.checkList = checkList;
        this.filesList = filesList;
        this.filesInfoList = filesInfoList;
        this.eventName = eventName;
        this.storeName = storeName;
    }

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public int getStoreId() {
        return storeId;
    }

    public void setStoreId(int storeId) {
        this.storeId = storeId;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public ArrayList<String> getCheckList() {
        return checkList;
    }

    public void setCheckList(ArrayList<String> checkList) {
        this.checkList = checkList;
    }

    public ArrayList<File> getFilesList() {
        return filesList;
    }

    public void setFilesList(ArrayList<File> filesList) {
        this.filesList = filesList;
    }

    public ArrayList<String> getFilesInfoList() {
        return filesInfoList;
    }

    public void setFilesInfoList(ArrayList<String> filesInfoList) {
        this.filesInfoList = filesInfoList;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public int getComplete() {
        return complete;
    }

    public void setComplete(int complete) {
        this.complete = complete;
    }

    public String getCheckedTime() {
        return checkedTime;
    }

    public void setCheckedTime(String checkedTime) {
        this.checkedTime = checkedTime;
    }
}
