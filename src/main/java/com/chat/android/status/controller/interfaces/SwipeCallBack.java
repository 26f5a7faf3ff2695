/*
 * A single callback with no arguments; the listener decides what an upward swipe opens.
 */
package com.chat.android.status.controller.interfaces;

/**
 * Fired by GalleryImagesAdapter when a touch on a cell ends above where it started.
 */
public interface SwipeCallBack {

    void onSwipeTop();
}
