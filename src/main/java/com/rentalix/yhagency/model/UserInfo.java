/*
 * Holds four values that are set once in the constructor and exposed only through getters.
 * UserInfoPref saves and restores it through Gson, which uses these field names as JSON keys, so
 * they must stay the same for saved data to load.
 */
package com.rentalix.yhagency.model;

public class UserInfo {
    int userIdx;
    String name;
    String affiliation;
    String phone;

    public UserInfo(int userIdx, String name, String affiliation, String phone) {
        this.userIdx = userIdx;
        this.name = name;
        this.affiliation = affiliation;
        this.phone = phone;
    }

    public int getUserIdx() {
        return userIdx;
    }

    public String getName() {
        return name;
    }

    public String getAffiliation() {
        return affiliation;
    }

    public String getPhone() {
        return phone;
    }
}
