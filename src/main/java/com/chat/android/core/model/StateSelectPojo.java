/*
 * Holds one state name and its selection flag for a picker row; the flag starts as "false" and is
 * stored as text, so checks must compare strings.
 */
package com.chat.android.core.model;

/**
 * One row of the state picker; the selection flag is the string "true" or "false".
 */
public class StateSelectPojo {

    private String state_name;
    private String selected_item = "false";

    public String getState_name() {
        return state_name;
    }

    public void setState_name(String state_name) {
        this.state_name = state_name;
    }

    public String getSelected_item() {
        return selected_item;
    }

    public void setSelected_item(String selected_item) {
        this.selected_item = selected_item;
    }
}
