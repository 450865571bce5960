package com.evvedex;

/**
 * Hands loaded track data for the captured item to the player.
 */
final class Audioplayer$16 implements TrackLoader.Listener {
    final Audioplayer outer;
    final AudioItem val$item;

    Audioplayer$16(Audioplayer pThis, AudioItem val) {
        outer = pThis;
        val$item = val;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack lt) {
        outer.gotTrackData(val$item, lt);
    }

    @Override
    public final void onStatus(String message, int type) {
        // Only status types -3 and -1 become the player's status message; all other types are
        // ignored.
        if (type == -3 || type == -1) {
            outer.statusMessage = message;
        }
    }
}
