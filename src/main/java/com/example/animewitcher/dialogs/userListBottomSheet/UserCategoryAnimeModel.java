/*
 * Describes one row of the user-list bottom sheet: a label, an icon resource id, a flag for
 * showing the row, a flag for its check mark, and a Firestore type string. The constructor sets
 * all five, and setters can change each one later. The adapter reads the name, icon id and
 * check-mark flag.
 */
package com.example.animewitcher.dialogs.userListBottomSheet;

public class UserCategoryAnimeModel {
    private int iconId;
    private String name, fireStoreType;
    private boolean showItem,showCheckMark;

    /**
     * Arguments come in this order: name, icon id, show flag, check flag, then the Firestore type
     * string.
     */
    public UserCategoryAnimeModel(String name,int iconId,boolean showItem,boolean showCheckMark,String fireStoreType) {
        this.name = name;
        this.iconId = iconId;
        this.showItem = showItem;
        this.showCheckMark = showCheckMark;
        this.fireStoreType = fireStoreType;

    }


    public String getFireStoreType() {
        return fireStoreType;
    }

    public int getIconId() {
        return iconId;
    }

    public String getName() {
        return name;
    }

    public boolean isShowCheckMark() {
        return showCheckMark;
    }

    public boolean isShowItem() {
        return showItem;
    }


    public void setFireStoreType(String fireStoreType) {
        this.fireStoreType = fireStoreType;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setShowCheckMark(boolean showCheckMark) {
        this.showCheckMark = showCheckMark;
    }

    public void setShowItem(boolean showItem) {
        this.showItem = showItem;
    }
}
