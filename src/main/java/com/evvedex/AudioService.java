package com.evvedex;

/**
 * The playback service. It holds the in-memory playlist that playback uses, which the
 * PlaylistManager replaces after each load and expansion.
 */
public class AudioService {
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }
}
