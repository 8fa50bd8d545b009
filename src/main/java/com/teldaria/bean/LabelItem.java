/*
 * One row of the settings list: its label, its kind (1 shows an arrow icon, 2 shows a checkbox;
 * held under the name position) and its current value ("1"/"2" checked/unchecked for checkbox rows,
 * display text otherwise).
 */
package com.teldaria.bean;

public class LabelItem {

    private String label;
    private int position;
    private String content;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
