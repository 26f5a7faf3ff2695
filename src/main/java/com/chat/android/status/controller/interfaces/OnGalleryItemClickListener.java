/*
 * Callback that gets the current selection count and the map of chosen items after each gallery
 * tap.
 */
package com.chat.android.status.controller.interfaces;

import com.chat.android.status.model.StatusModel;

import java.util.HashMap;

/**
 * Fired by GalleryImagesAdapter after every select or deselect, with the running count and the shared map.
 */
public interface OnGalleryItemClickListener {

    void onItemClick(int totalSelected, HashMap<Integer, StatusModel> selectedItems);
}
