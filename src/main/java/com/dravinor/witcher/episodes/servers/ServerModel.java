/*
 * Mutable holder for one playback server entry. It stores quality, name, link, a status image
 * resource id and a description, plus flags for whether its button is enabled, whether to open it
 * in a browser and whether the link is direct. Defaults make a fresh entry enabled, not
 * browser-bound and not direct, with an empty name.
 */
package com.dravinor.witcher.episodes.servers;

public class ServerModel {

    private String quality;
    private String name = "";
    private boolean btnEnabled = true;
    private String link;
    private int statusImageId;
    /**
     * _original_link and original_link are separate fields with separate accessors. The underscore
     * one starts as an empty string while original_link starts null, so code reading either must
     * use the matching getter.
     */
    private String _original_link = "";
    private boolean open_browser = false;
    private boolean direct_link = false;
    private String original_link;
    private String description;

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isBtnEnabled() {
        return btnEnabled;
    }

    public void setBtnEnabled(boolean btnEnabled) {
        this.btnEnabled = btnEnabled;
    }

    public int getStatusImageId() {
        return statusImageId;
    }

    public void setStatusImageId(int statusImageId) {
        this.statusImageId = statusImageId;
    }

    public String get_original_link() {
        return _original_link;
    }

    public void set_original_link(String _original_link) {
        this._original_link = _original_link;
    }

    public boolean isOpen_browser() {
        return open_browser;
    }

    public void setOpen_browser(boolean open_browser) {
        this.open_browser = open_browser;
    }

    public boolean isDirect_link(){
        return direct_link;
    }

    public void setDirect_link(boolean direct_link) {
        this.direct_link = direct_link;
    }

    public String getOriginal_link() {
        return original_link;
    }

    public void setOriginal_link(String original_link) {
        this.original_link = original_link;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
