/*
 * Reads three tags of a local file through MediaMetadataRetriever, on a fresh thread per call, and
 * posts either a TrackInfo to the callback or the error Runnable to the main looper. The
 * constructor turns missing tags into empty strings, so callbacks can show the fields without null
 * checks. Each read posts the callback or onError, never both.
 */
package com.evvedex;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Title, artist and album read from the tags of a track's local file. A tag the file lacks is
 * an empty string.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;

    TrackInfo(String title, String artist, String album) {
        this.title = title == null ? "" : title;
        this.artist = artist == null ? "" : artist;
        this.album = album == null ? "" : album;
    }

    /**
     * Reads the file on a worker thread. The callback, or onError when the file cannot be read,
     * runs on the main thread.
     */
    static void read(final String path, final InfoCallback callback, final Runnable onError) {
        // The handler is created on the calling thread but bound to the main looper, so read may
        // be called from any thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                // A new retriever is made for each read and released in the finally, whether
                // extraction worked or not.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    final TrackInfo info = new TrackInfo(
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTrackInfo(info);
                        }
                    });
                } catch (RuntimeException e) {
                    // setDataSource throws IllegalArgumentException or RuntimeException for a
                    // file it cannot open or read.
                    handler.post(onError);
                } finally {
                    try {
                        // Any IOException from release is ignored, since the retriever is not used
                        // again.
                        retriever.release();
                    } catch (IOException e) {
                        // nothing left to free
                    }
                }
            }
        }.start();
    }
}
