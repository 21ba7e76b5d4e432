/*
 * Plain holder for update data: a version number, a message and a force_upgrade flag. The fields
 * are public, so callers can set them directly without the setters.
 */
package com.dravinor.witcher.utils.version_settings;

public class Update {
    public   int last_version;
    public  String message;
    /**
     * The explicit false matches Java's default, so force_upgrade is false until set.
     */
    public   boolean force_upgrade = false;


    public void setForce_upgrade(boolean force_upgrade) {
        this.force_upgrade = force_upgrade;
    }



    public void setLast_version(int last_version) {
        this.last_version = last_version;
    }


    public void setMessage(String message) {
        this.message = message;
    }




    public int getLast_version() {
        return last_version;
    }



    public String getMessage() {
        return message;
    }



    public boolean getForce_upgrade() {
        return force_upgrade;
    }












}
