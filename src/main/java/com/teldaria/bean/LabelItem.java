/*
 * One row of the settings list: its label, its type (1 shows an arrow icon, 2 shows a checkbox)
 * and its current value ("1"/"2" checked/unchecked for checkbox rows,
 * display text otherwise).
 */
package com.teldaria.bean;

public class LabelItem {

    private String label;
    private int type;
    private String content;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
