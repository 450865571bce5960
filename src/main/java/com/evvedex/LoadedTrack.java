/*
 * Pairs the prepared player with the source TrackLoader chose, so the receiver knows which copy is
 * playing.
 */
package com.evvedex;

import android.media.MediaPlayer;

/**
 * A track ready to play: the source it was loaded from and the MediaPlayer prepared on it.
 */
final class LoadedTrack {
    final String source;
    final MediaPlayer player;

    LoadedTrack(String source, MediaPlayer player) {
        this.source = source;
        this.player = player;
    }
}
