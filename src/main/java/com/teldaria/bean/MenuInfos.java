/*
 * One drawer menu row and its label text.
 */
package com.teldaria.bean;

public class MenuInfos {

    private String label;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
