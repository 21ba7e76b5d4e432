/*
 * Mutable row model for the bottom-sheet category list. It holds a label, a drawable resource id
 * for its icon, whether the row is shown, whether its check mark is shown, and a fireStoreType
 * string. The adapter shown reads only the name, icon id and check-mark flag; showItem and
 * fireStoreType are not read there.
 */
package com.dravinor.witcher.dialogs.userListBottomSheet;

public class UserCategoryAnimeModel {
    private String name;
    private int iconId;
    private boolean showItem;
    private boolean showCheckMark;
    private String fireStoreType;

    /**
     * All five values are required at construction, and the setters allow later changes such as
     * toggling the check mark.
     */
    public UserCategoryAnimeModel(String name, int iconId, boolean showItem, boolean showCheckMark, String fireStoreType){
        this.name = name;
        this.iconId = iconId;
        this.showItem = showItem;
        this.showCheckMark = showCheckMark;
        this.fireStoreType = fireStoreType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public boolean isShowItem() {
        return showItem;
    }

    public void setShowItem(boolean showItem) {
        this.showItem = showItem;
    }

    public boolean isShowCheckMark() {
        return showCheckMark;
    }

    public void setShowCheckMark(boolean showCheckMark) {
        this.showCheckMark = showCheckMark;
    }

    public String getFireStoreType() {
        return fireStoreType;
    }

    public void setFireStoreType(String fireStoreType) {
        this.fireStoreType = fireStoreType;
    }
}
