/*
 * Holds one area name and its selection flag for a picker row; the flag starts as "false" and is
 * stored as text, so checks must compare strings.
 */
package com.chat.android.core.model;

/**
 * One row of the area picker; the selection flag is the string "true" or "false".
 */
public class AreaSelectPojo {

    private String area_name;
    private String selected_item = "false";

    public String getArea_name() {
        return area_name;
    }

    public void setArea_name(String area_name) {
        this.area_name = area_name;
    }

    public String getSelected_item() {
        return selected_item;
    }

    public void setSelected_item(String selected_item) {
        this.selected_item = selected_item;
    }
}
