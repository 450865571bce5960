/*
 * Holds a playlist in memory and the two ways one is made. PlaylistFile writes a playlist to a
 * private file in a fixed field order and reads it back; the second constructor then copies the
 * loaded data out. PlaylistExpander assembles a playlist from parallel arrays. Both helpers expose
 * volatile state, so another thread can poll progress and request cancellation while the work
 * runs.
 */
package com.evvedex;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title and metadata, and the tracks the player shows and plays. PlaylistFile
 * reads and writes it in the app's private files, PlaylistExpander builds it from the entries of
 * the app's string arrays.
 */
public class Playlist {
    public String id;
    public String title;
    public String folder;
    public String description;
    public String subtitle;
    public String category;
    /**
     * Never null on a new playlist. The copy constructor adds into it rather than sharing the
     * file's list, though the AudioItem objects themselves are shared.
     */
    public List<AudioItem> tracks = new ArrayList<>();

    /**
     * An empty playlist.
     */
    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * The playlist a completed read of the file holds. The context and the flags (the manager
     * passes 0) are not used.
     */
    public Playlist(PlaylistFile file, Context context, byte flags) {
        // Needs file.playlist to be set. That happens only through the writing constructor or
        // after load has read the whole file.
        this(file.playlist.id, file.playlist.title);
        folder = file.playlist.folder;
        description = file.playlist.description;
        subtitle = file.playlist.subtitle;
        category = file.playlist.category;
        tracks.addAll(file.playlist.tracks);
    }

    /**
     * A playlist in the app's private file of a given name. The file holds the time it was
     * written, the playlist's fields and then its tracks, written with DataOutputStream.
     */
    public static class PlaylistFile {
        /**
         * load goes from LOADING to LOADED, FAILED or CANCELLED. save goes from SAVING to SAVED,
         * FAILED or CANCELLED.
         */
        public enum LoadState { NONE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Set to CANCELLED from another thread to stop a read or write in progress.
         */
        public volatile LoadState loadState = LoadState.NONE;
        /**
         * When the file was written, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Set by the writing constructor or by a completed load, and null otherwise.
         */
        private Playlist playlist;

        /**
         * For reading a file with load.
         */
        public PlaylistFile() {
        }

        /**
         * For writing the playlist with save.
         */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Meant for polling from another thread. It is true only between the first and last state
         * change of a load or save.
         */
        public boolean isBusy() {
            return loadState == LoadState.LOADING || loadState == LoadState.SAVING;
        }

        /**
         * Reads the file. loadState is LOADED when the whole file was read; a cancel stops the read
         * and leaves it CANCELLED. A missing file throws FileNotFoundException.
         */
        public void load(final Context context, final String filename) throws IOException {
            // Set before the file is opened, so a missing file also passes through LOADING and
            // ends FAILED in the outer finally.
            loadState = LoadState.LOADING;

            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));

                try {
                    // Fields are read in exactly the order save writes them; any mismatch shifts
                    // every later read.
                    long written = in.readLong();
                    Playlist read = new Playlist(readString(in), readString(in));
                    read.folder = readString(in);
                    read.description = readString(in);
                    read.subtitle = readString(in);
                    read.category = readString(in);

                    // The track count comes before the tracks, and a count of 0 or less reads
                    // none. A cancel returns normally without throwing, keeping the previous
                    // playlist and timestamp.
                    for (int count = in.readInt(); count > 0; count--) {
                        if (loadState == LoadState.CANCELLED) {
                            return;
                        }

                        read.tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                    }

                    // Timestamp and playlist are replaced together only after the last track, so a
                    // failed or cancelled read never leaves half a playlist.
                    timestamp = written;
                    playlist = read;
                } finally {
                    in.close();
                }

                // Only LOADING advances. A cancel that arrives after the last track leaves the
                // state CANCELLED even though the playlist was replaced.
                if (loadState == LoadState.LOADING) {
                    loadState = LoadState.LOADED;
                }
            } finally {
                // The state is still LOADING here only when an exception escaped, such as
                // EOFException from a truncated file. That exception then propagates with the
                // state FAILED.
                if (loadState == LoadState.LOADING) {
                    loadState = LoadState.FAILED;
                }
            }
        }

        /**
         * Writes the playlist with the current time. A cancel stops the write, leaves loadState
         * CANCELLED and throws InterruptedIOException, as the file is then incomplete.
         */
        public void save(final Context context, final String filename) throws IOException {
            loadState = LoadState.SAVING;

            try {
                // MODE_PRIVATE replaces any earlier contents as soon as the file is opened. A
                // failed or cancelled write therefore leaves only the partial new data.
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));

                try {
                    // The same time is written to the file and copied to timestamp, but only once
                    // every track has been written.
                    long now = System.currentTimeMillis();
                    out.writeLong(now);
                    writeString(out, playlist.id);
                    writeString(out, playlist.title);
                    writeString(out, playlist.folder);
                    writeString(out, playlist.description);
                    writeString(out, playlist.subtitle);
                    writeString(out, playlist.category);
                    out.writeInt(playlist.tracks.size());

                    for (AudioItem track : playlist.tracks) {
                        // Throwing rather than returning makes the caller see that the write did
                        // not finish. The finally block still closes the stream.
                        if (loadState == LoadState.CANCELLED) {
                            throw new InterruptedIOException("Saving " + filename + " was cancelled");
                        }

                        writeString(out, track.name);
                        writeString(out, track.path);
                        writeString(out, track.description);
                        writeString(out, track.type);
                    }

                    timestamp = now;
                } finally {
                    out.close();
                }

                if (loadState == LoadState.SAVING) {
                    loadState = LoadState.SAVED;
                }
            } finally {
                if (loadState == LoadState.SAVING) {
                    loadState = LoadState.FAILED;
                }
            }
        }

        // A flag before each string, so null fields read back as null
        private static void writeString(final DataOutputStream out, final String value) throws IOException {
            out.writeBoolean(value != null);

            if (value != null) {
                // writeUTF writes modified UTF-8 behind a two-byte length, so a string that
                // encodes to more than 65535 bytes throws UTFDataFormatException.
                out.writeUTF(value);
            }
        }

        private static String readString(final DataInputStream in) throws IOException {
            // Mirrors writeString: a false flag yields null without reading any further.
            return in.readBoolean() ? in.readUTF() : null;
        }
    }

    /**
     * Builds a playlist from entries given as parallel arrays, one track per index.
     */
    public static class PlaylistExpander {
        /**
         * build goes from PENDING to RUNNING to DONE. A cancelled build stays RUNNING.
         */
        public enum ExpandState { PENDING, RUNNING, DONE }

        public String folder;
        public String description;
        public String subtitle;
        public String category;
        public volatile ExpandState state = ExpandState.PENDING;
        private final String id;
        private final String title;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;
        /**
         * Set by cancel from another thread and checked before each track is added.
         */
        private volatile boolean cancelled;

        public PlaylistExpander(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Returns this so calls can be chained. All four arrays must be non-null and at least as
         * long as files, because build indexes them all with files' indices.
         */
        public PlaylistExpander setEntries(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * Returns a new playlist with the id, title, metadata and the entries as tracks. A cancel
         * stops it: it returns null and the state stays RUNNING, so isBusy tells that the
         * expansion did not finish.
         */
        public Playlist build() {
            state = ExpandState.RUNNING;
            // The public metadata fields are copied here, so changes made after build starts are
            // not seen.
            Playlist playlist = new Playlist(id, title);
            playlist.folder = folder;
            playlist.description = description;
            playlist.subtitle = subtitle;
            playlist.category = category;

            // files.length sets the track count. For example, files of length 3 with titles of
            // length 2 throws ArrayIndexOutOfBoundsException at i = 2.
            for (int i = 0; i < files.length; i++) {
                if (cancelled) {
                    return null;
                }

                playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }

            state = ExpandState.DONE;
            return playlist;
        }

        public boolean isBusy() {
            // PENDING counts as busy, so an expander that was never built reports busy.
            return state == ExpandState.PENDING || state == ExpandState.RUNNING;
        }

        public void cancel() {
            cancelled = true;
        }
    }
}
