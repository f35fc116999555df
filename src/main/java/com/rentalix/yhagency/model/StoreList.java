/*
 * Holds one store entry as eleven fields, each with a getter and setter and no logic. Every field
 * is a primitive or a String, so the whole object can go through Java serialization without a
 * custom writeObject.
 */
package com.rentalix.yhagency.model;

import java.io.Serializable;

public class StoreList implements Serializable {
    int idx;
    /**
     * The constructor does not take this value, so it stays null until setChannel is called.
     */
    String channel;
    String store_name;
    String address;
    String phone;
    String rep_name;
    String cor_number;
    double la_x;
    double lo_y;
    double distance;
    String report;

    /**
     * The arguments follow the field order with channel left out. Four of them are doubles in a
     * row (la_x, lo_y, distance), so swapping any two of them still compiles and fails silently.
     */
    public StoreList(int idx, String store_name, String address, String phone, String rep_name, String cor_number, double la_x, double lo_y, double distance, String report) {
        this.idx = idx;
        this.store_name = store_name;
        this.address = address;
        this.phone = phone;
        this.rep_name = rep_name;
        this.cor_number = cor_number;
        this.la_x = la_x;
        this.lo_y = lo_y;
        this.distance = distance;
        this.report = report;
    }

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    public String getStore_name() {
        return store_name;
    }

    public void setStore_name(String store_name) {
        this.store_name = store_name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getRep_name() {
        return rep_name;
    }

    public void setRep_name(String rep_name) {
        this.rep_name = rep_name;
    }

    public String getCor_number() {
        return cor_number;
    }

    public void setCor_number(String cor_number) {
        this.cor_number = cor_number;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public double getLa_x() {
        return la_x;
    }

    public void setLa_x(double la_x) {
        this.la_x = la_x;
    }

    public double getLo_y() {
        return lo_y;
    }

    public void setLo_y(double lo_y) {
        this.lo_y = lo_y;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getReport() {
        return report;
    }

    public void setReport(String report) {
        this.report = report;
    }
}
