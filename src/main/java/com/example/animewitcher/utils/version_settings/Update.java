/*
 * Plain holder for an update notice: a version number, a message and a force flag. The fields are
 * public and also exposed through matching getter/setter pairs, so both access paths read and
 * write the same values. The int field defaults to 0 and the boolean to false until set.
 */
package com.example.animewitcher.utils.version_settings;

public class Update {
    public int last_version;
    public String message;
    public boolean force_upgrade;

    public boolean getForce_upgrade() {
        return this.force_upgrade;
    }

    public int getLast_version() {
        return this.last_version;
    }

    public String getMessage() {
        return this.message;
    }

    public void setForce_upgrade(boolean force_upgrade) {
        this.force_upgrade = force_upgrade;
    }

    public void setLast_version(int last_version) {
        this.last_version = last_version;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
