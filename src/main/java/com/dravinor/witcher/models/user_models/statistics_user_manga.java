/*
 * Holds the same six int counters as statistics_user_anime, but for a user's manga list, all zero
 * on construction. The separate class keeps the two lists' counts in separate nested objects of
 * UserModel, and ztotal is not derived from the other counters.
 */
package com.dravinor.witcher.models.user_models;

public class statistics_user_manga {
    private int completed;
    private int noWatching;
    private int onHold;
    private int pin;
    private int watching;
    /**
     * ztotal changes only through setZtotal, never as a side effect of the other setters.
     */
    private int ztotal;

    /**
     * Mappers need this no-argument constructor to create the object before setting its fields.
     */
    public statistics_user_manga(){}


    public int getCompleted() {
        return completed;
    }

    public void setCompleted(int completed) {
        this.completed = completed;
    }

    public int getNoWatching() {
        return noWatching;
    }

    public void setNoWatching(int noWatching) {
        this.noWatching = noWatching;
    }

    public int getOnHold() {
        return onHold;
    }

    public void setOnHold(int onHold) {
        this.onHold = onHold;
    }

    public int getPin() {
        return pin;
    }

    public void setPin(int pin) {
        this.pin = pin;
    }

    public int getWatching() {
        return watching;
    }

    public void setWatching(int watching) {
        this.watching = watching;
    }

    public int getZtotal() {
        return ztotal;
    }

    public void setZtotal(int ztotal) {
        this.ztotal = ztotal;
    }
}
