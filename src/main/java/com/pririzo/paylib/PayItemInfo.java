/*
 * One entry of a pay list: id, label, an icon resource id and an optional font name. fontName has
 * no setter and stays null unless code in this package sets it.
 */
package com.pririzo.paylib;

public class PayItemInfo {
    int id;
    String name;
    int iconID;
    String fontName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIconID() {
        return iconID;
    }

    public void setIconID(int iconID) {
        this.iconID = iconID;
    }

    public String getFontName() {
        return fontName;
    }
}
