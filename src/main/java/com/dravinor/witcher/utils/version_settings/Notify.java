/*
 * Plain holder for a notice: its message, a version number, a force flag and a button title. Every
 * member is a private field with a getter and setter and no checks, so unset strings stay null,
 * the version stays 0 and force stays false.
 */
package com.dravinor.witcher.utils.version_settings;

public class Notify {
    private String message;
    private int notify_version;
    private boolean force;
    private String btnTitle;
    public void setMessage(String message) {
        this.message = message;
    }


    public void setForce(boolean force) {
        this.force = force;
    }



    public String getMessage() {
        return message;
    }


    public boolean isForce() {
        return force;
    }



    public String getBtnTitle() {
        return btnTitle;
    }

    public void setBtnTitle(String btnTitle) {
        this.btnTitle = btnTitle;
    }

    public int getNotify_version() {
        return notify_version;
    }

    public void setNotify_version(int notify_version) {
        this.notify_version = notify_version;
    }





}
