/*
 * Plain mutable holder for a record's file, path, phone number, contact name, date and incoming
 * flag. Each value is set and read through its own accessor with no checks, so object fields stay
 * null and incoming stays false until set.
 */
package com.pritelor.utils;

import java.util.Date;

public class RecordInfo {

    private String path;
    private String phoneNumber;
    private String contactName;
    /**
     * Stored and returned as the same reference, so a caller that changes this Date changes the
     * record.
     */
    private Date date;
    private boolean incoming;
    private java.io.File file;

    public java.io.File getFile() {
        return file;
    }
    public void setFile(java.io.File file) {
        this.file = file;
    }
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setIncoming(boolean b) {
        this.incoming = b;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setContactName(String name) {
        this.contactName = name;
    }
    public Date getDate() { return this.date;}
    public String getContactName() { return this.contactName;}
    public boolean isIncoming () { return this.incoming;}
}
