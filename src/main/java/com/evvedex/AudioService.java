/*
 * Owns the one playing track and the playlist shared across the process. The playlist is a static
 * volatile reference, so a replacement made on any thread is seen by later readers. The track
 * belongs to the instance; play, release and onDestroy keep at most one player alive at a time.
 */
package com.evvedex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. It holds the in-memory playlist that playback uses, which the
 * PlaylistManager replaces after each load and expansion, and plays the tracks the player hands
 * it through its binder.
 */
public class AudioService extends Service {
    private static volatile Playlist playlist;
    // The track playing, or null before the first and after the service ends
    LoadedTrack track;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Starts the loaded track, releasing the one before it.
     */
    final void play(LoadedTrack loaded) {
        // Releasing first frees the old player before the new one starts, so two tracks never play
        // together.
        release();
        track = loaded;
        track.player.start();
    }

    final int getDuration() {
        // With no track, both duration and position are 0, which leaves the seek bar at its start.
        return track != null ? track.player.getDuration() : 0;
    }

    final int getPosition() {
        return track != null ? track.player.getCurrentPosition() : 0;
    }

    final void seekTo(int millis) {
        if (track != null) {
            track.player.seekTo(millis);
        }
    }

    private void release() {
        if (track != null) {
            track.player.release();
            track = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }
}
