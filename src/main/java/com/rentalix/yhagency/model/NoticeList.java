package com.rentalix.yhagency.model;

/**
 * One notice as the server sends it; file is the attachment address, or "null" when there is none.
 */
public class NoticeList {
    int idx;
    String title;
    String contents;
    String regdate;
    String imageurl;
    String important;
    String file;

    public NoticeList(int idx, String title, String contents, String regdate, String imageurl, String important, String file) {
        this.idx = idx;
        this.title = title;
        this.contents = contents;
        this.regdate = regdate;
        this.imageurl = imageurl;
        this.important = important;
        this.file = file;
    }

    public String getTitle() {
        return title;
    }

    public String getContents() {
        return contents;
    }

    public String getRegdate() {
        return regdate;
    }

    public String getFile() {
        return file;
    }
}
