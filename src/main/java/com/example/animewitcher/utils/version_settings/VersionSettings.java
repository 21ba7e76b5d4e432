/*
 * Groups a Notify and an Update object behind getters and setters. Both start as null until set,
 * so callers must check before dereferencing them.
 */
package com.example.animewitcher.utils.version_settings;

public class VersionSettings {
    private Notify notify;
    private Update update;

    public Notify getNotify() {
        return this.notify;
    }

    public Update getUpdate() {
        return this.update;
    }

    public void setNotify(Notify notify) {
        this.notify = notify;
    }

    public void setUpdate(Update update) {
        this.update = update;
    }
}
