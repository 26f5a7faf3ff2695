/*
 * Maps a numeric wire type to a new message builder and holds the external storage paths the app
 * writes under.
 */
package com.chat.android.core.message;

import android.content.Context;
import android.os.Environment;

/** Makes the message objects by wire type, and names the app's folders on external storage. */
public class MessageFactory {

    /**
     * Evaluated once when the class loads, so every path below stays fixed for the life of the
     * process.
     */
    private static final String APP_FOLDER = Environment.getExternalStorageDirectory() + "/Chat";
    /** Folder of the backup zip. */
    public static final String DATABASE_PATH = APP_FOLDER + "/Database";
    /** No trailing separator: getMessageFileName starts with one. */
    public static final String AUDIO_STORAGE_PATH = APP_FOLDER + "/Audio";
    public static final String IMAGE_STORAGE_PATH = APP_FOLDER + "/Images";

    /**
     * Only types 0, 2, 3 and 11 have a case here; any other value, including 1, returns null, so
     * callers must check for null.
     */
    public static BaseMessage getMessage(int type, Context context) {
        switch (type) {
            case 0:
                return new TextMessage(context);
            case 2:
                return new VideoMessage(context);
            case 3:
                return new AudioMessage(context);
            case 11:
                return new MessageAck(context);
            default:
                return null;
        }
    }

    /** Name of a recorded audio file (type 3): (3, "17rc", ".mp3") gives "/AUD-17rc.mp3". */
    public static String getMessageFileName(int type, String idPart, String extension) {
        // The leading '/' lets the name be appended straight to AUDIO_STORAGE_PATH, giving
        // ".../Chat/Audio/AUD-17rc.mp3".
        return "/AUD-" + idPart + extension;
    }
}
