/*
 * Stand-in for com.google.android.exoplayer2.ExoPlayer (ExoPlayer 2.x). Inherits the STATE_*
 * constants and the Player API. API given: prepare(MediaSource).
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

public interface ExoPlayer extends Player {

    void prepare(MediaSource mediaSource);
}
