/*
 * Stand-in for life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener (the app's modified
 * K4LVideoTrimmer fork, not published). getCurrentPosition(start, end) is told the selected range
 * (ms) by K4LVideoTrimmerNew; getResult/onError come from TrimVideoUtils.startTrim.
 */
package life.knowledge4.videotrimmer.interfaces;

import android.net.Uri;

public interface OnTrimVideoListener {

    void onTrimStarted();

    void getResult(final Uri uri);

    void cancelAction();

    void onError(final String message);

    void getCurrentPosition(int currentPosition, int totalDuration);
}
