package com.chat.android.core.model;

/**
 * A picture chosen on the profile screen; the screen only declares a field of this type.
 */
public class PictureModel {
}
