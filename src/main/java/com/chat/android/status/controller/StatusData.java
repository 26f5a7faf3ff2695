/*
 * Process-wide singleton whose public map carries chosen StatusModel items from one screen to the
 * next; callers read and replace the map directly, and a null map means no selection is waiting.
 */
package com.chat.android.status.controller;

import com.chat.android.status.model.StatusModel;

import java.util.HashMap;

/**
 * Holds the gallery selection handed between StatusAddActivity and StatusCaptionActivity.
 * Key = position in AppUtils.getAllShownImagesPath (negative keys for camera shots).
 */
public class StatusData {

    private static StatusData instance;

    public HashMap<Integer, StatusModel> selectedGalleryItems;

    private StatusData() {
    }

    /**
     * Creates the single instance on first use; synchronized so two first calls cannot each build
     * their own.
     */
    public static synchronized StatusData getInstance() {
        if (instance == null) {
            instance = new StatusData();
        }
        return instance;
    }
}
