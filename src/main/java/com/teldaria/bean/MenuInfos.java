/*
 * One drawer menu row; iconName holds the row's label text.
 */
package com.teldaria.bean;

public class MenuInfos {

    private String iconName;

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }
}
