package com.rentalix.yhagency.model;

import java.io.Serializable;

/**
 * One event round: pidx groups the rounds of one event, order is the round number and files is the
 * checklist as JSON text ([{name, type}]). Serializable so it can travel in an Intent.
 */
public class EventItem implements Serializable {
    int idx;
    int pidx;
    String name;
    String files;
    int order;
    String regDate;
    int dayInterval;

    public EventItem(int idx, int pidx, String name, String files, int order, String regDate, int dayInterval) {
        this.idx = idx;
        this.pidx = pidx;
        this.name = name;
        this.files = files;
        this.order = order;
        this.regDate = regDate;
        this.dayInterval = dayInterval;
    }

    public int getIdx() {
        return idx;
    }

    public int getpIdx() {
        return pidx;
    }

    public String getName() {
        return name;
    }

    public String getFiles() {
        return files;
    }

    public void setFiles(String files) {
        this.files = files;
    }

    public int getOrder() {
        return order;
    }

    public String getRegDate() {
        return regDate;
    }

    public int getDayInterval() {
        return dayInterval;
    }
}
