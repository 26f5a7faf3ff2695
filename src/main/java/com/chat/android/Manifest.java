/*
 * Holds two permission name strings as constants, one for push messages and one for map data.
 */
package com.chat.android;

public final class Manifest {
    public static final class permission {
        //push
        public static final String C2D_MESSAGE = "com.batas.permission.C2D_MESSAGE";

        //map
        public static final String MAPS_RECEIVE = "com.batas.android.permission.MAPS_RECEIVE";
    }
}
