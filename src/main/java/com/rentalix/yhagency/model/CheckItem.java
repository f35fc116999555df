/*
 * Holds one checklist entry, with public mutable fields and a Status value drawn from four
 * constants.
 */
package com.rentalix.yhagency.model;

public class CheckItem {
    public enum Status{
        NO, NA, NG, Good
    }
    public int checkIdx;
    public String d1name;
    public String d2name;
    public String d3name;
    public String desc;
    public Status status;
    public String remark;
    public long checkedTime;
    public String photoFile = null;
    public int orderNo = 0;


    public CheckItem(int checkIdx, String d1name,String d2name,String d3name, String desc, Status status, String remark, long checkedTime, String photoFile, int orderNo) {
        this.checkIdx = checkIdx;
        this.d1name = d1name;
        this.d2name = d2name;
        this.d3name = d3name;
        this.desc = desc;
        this.status = status;
        this.remark = remark;
        this.checkedTime = checkedTime;
        this.photoFile = photoFile;
        this.orderNo = orderNo;
    }

    @Override
    public String toString() {
        // Joins eight fields with commas and leaves out photoFile and orderNo. A null status
        // throws NullPointerException here, and a field that itself contains a comma makes the
        // output impossible to split back apart.
        return checkIdx+","+d1name+","+d2name+","+d3name+","+desc+","+status.name()+","+remark+","+checkedTime;
    }
}
