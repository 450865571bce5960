/*
 * Chooses the source once, in the constructor, then prepares a new MediaPlayer on a fresh thread
 * using the blocking prepare call. On success the prepared player is wrapped in a LoadedTrack and
 * posted to the listener. On IOException the player is released and a failure status is posted
 * instead.
 */
package com.evvedex;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Loads a playlist track for playback: the cache's downloaded copy when it has one, else the
 * track's own path. The MediaPlayer is prepared on a worker thread, since preparing a stream
 * blocks; the listener hears back on the main thread.
 */
final class TrackLoader {
    /**
     * Status type -3 names the track being loaded; -1 reports that loading failed.
     */
    interface Listener {
        void onTrackLoaded(LoadedTrack track);

        void onStatus(String message, int type);
    }

    private final Context context;
    private final AudioItem item;
    private final Listener listener;
    private final String source;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The cache is null until the player is bound to it; the track's own path is played then.
     */
    TrackLoader(Context context, AudioCacheService cache, AudioItem item, Listener listener) {
        this.context = context;
        this.item = item;
        this.listener = listener;
        // A null cache falls back to item.path, and so does an empty alternate path. Any non-empty
        // alternate path wins.
        String alternate = cache != null ? cache.getAlternatePath(item.path) : "";
        source = alternate.length() > 0 ? alternate : item.path;
    }

    void load() {
        // Sent directly on the calling thread before the worker starts. The listener hears on the
        // main thread only if load itself is called there.
        listener.onStatus(context.getString(R.string.player_loading, item.name), -3);
        new Thread() {
            @Override
            public void run() {
                final MediaPlayer player = new MediaPlayer();
                try {
                    player.setDataSource(source);
                    player.prepare();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // From here the player is released only by whoever holds the
                            // LoadedTrack.
                            listener.onTrackLoaded(new LoadedTrack(source, player));
                        }
                    });
                } catch (IOException e) {
                    // The failed player is released here, since no LoadedTrack was made for it.
                    player.release();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onStatus(context.getString(R.string.player_load_failed, item.name), -1);
                        }
                    });
                }
            }
        }.start();
    }
}
