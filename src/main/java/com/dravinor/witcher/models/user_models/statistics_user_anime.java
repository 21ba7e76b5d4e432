/*
 * Holds six int counters for a user's anime list, one for each list state plus ztotal, all zero on
 * construction. Nothing here keeps ztotal equal to the sum of the other counters, so the two agree
 * only if callers update them together.
 */
package com.dravinor.witcher.models.user_models;

public class statistics_user_anime {
    private int completed;
    private int noWatching;
    private int onHold;
    private int pin;
    private int watching;
    /**
     * ztotal is set independently of the other five counters and is not computed from them.
     */
    private int ztotal;

    /**
     * An explicit no-argument constructor lets a mapper create the object; adding another
     * constructor while keeping this one preserves that.
     */
    public statistics_user_anime(){}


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
