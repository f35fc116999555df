/*
 * Holds three name strings as a plain value, with no behaviour.
 */
package com.rentalix.yhagency.model;

public class ListTag {
    public String d1name;
    public String d2name;
    public String d3name;

    public ListTag(String d1name, String d2name, String d3name) {
        this.d1name = d1name;
        this.d2name = d2name;
        this.d3name = d3name;
    }
}
