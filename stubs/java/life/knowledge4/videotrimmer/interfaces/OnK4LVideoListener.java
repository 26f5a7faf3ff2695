/*
 * Stand-in for life.knowledge4.videotrimmer.interfaces.OnK4LVideoListener (the app's modified
 * K4LVideoTrimmer fork): told the video length in ms once the trimmer's VideoView is prepared.
 */
package life.knowledge4.videotrimmer.interfaces;

public interface OnK4LVideoListener {

    void onVideoPrepared(int totalDuration);
}
