/*
 * Callback a list adapter invokes when a row is clicked, with a flag for long press.
 */
package com.chat.android.status.controller.interfaces;

public interface OnListClickListener {

    void onItemClick(int position, Object item, boolean isLongPres);

}
