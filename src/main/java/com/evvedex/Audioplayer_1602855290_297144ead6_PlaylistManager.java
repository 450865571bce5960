/*
 * Runs playlist loading, expansion and saving as queued background work: onHandleIntent takes each
 * request Intent in turn and dispatches on its action to loadPlaylist, the expand branch or
 * savePlaylist. Every state change goes through setStatus, which keeps the status in a field and
 * in private SharedPreferences, so the static readStatus helpers can check progress from any
 * ContextWrapper without a reference to the service. Results go back only as local broadcasts
 * carrying the filename, playlist id or status name. The static currentPlaylist passes a loaded or
 * expanded playlist on to later expand and save requests, and a CANCEL request sets the cancelled
 * flag in onStartCommand before it is queued.
 */
package com.evvedex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Being an IntentService, requests are handled one at a time on a single worker thread, while
 * onStartCommand and onDestroy run on the main thread; the volatile fields below are shared
 * between the two.
 */
public class Audioplayer_1602855290_297144ead6_PlaylistManager extends IntentService {
    /**
     * Request actions and broadcast actions share this prefix and differ only in the "action." or
     * "broadcast." part that follows it.
     */
    private static final String ACTION_PREFIX = "com.evvedex.Audioplayer_1602855290_297144ead6.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.evvedex.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Broadcasts sent back to the app; BROADCAST_ACTION_ERROR always carries EXTRA_STATUS so
     * receivers can tell which operation failed and how.
     */
    static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * One preferences file with a single key, overwritten on every setStatus, so it holds only the
     * latest status.
     */
    private static final String PREFS = "com.evvedex.Audioplayer_1602855290_297144ead6.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    // NOTE: This reference will persist in memory after the service has terminated, but it should be a reference to the playlist currently loaded into the app
    private static Playlist currentPlaylist;

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, so it must be
     * volatile; it is only ever set to true, so any later load or expand handled by the same
     * instance takes its cancelled path.
     */
    private volatile boolean cancelled;
    /**
     * broadcastError and the not-loaded broadcast read this field for EXTRA_STATUS, so every
     * failure path calls setStatus before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Hold the most recent worker objects so onStartCommand and onDestroy can mark them cancelled
     * from the main thread while the worker thread is using them.
     */
    private volatile Playlist.PlaylistFile playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Assigned in onCreate; every broadcast method depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1602855290_297144ead6_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1602855290_297144ead6_PlaylistManager.class.getSimpleName());
    }

    /**
     * Sets the max age to 0, which loadPlaylist reads as no age limit; a load intent without that
     * extra falls back to one day instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(Audioplayer_1602855290_297144ead6_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1602855290_297144ead6_PlaylistManager.class);
        intent.putExtra(Audioplayer_1602855290_297144ead6_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1602855290_297144ead6_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted value, so it reports the last status even after the service has stopped;
     * with no preferences or no stored key it returns UNKNOWN, otherwise the enum whose name was
     * stored by putStatus.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here and in isSavingOrExpanding because an expand can be followed by a save
     * in the same request.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Load playlist from file in storage
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // A playlist is returned only when the file loads, the storage is not busy, its state is
        // LOADED and its age passes the limit; otherwise the result is null, and status records
        // why as STALE, NOT_FOUND or ERROR_LOADING (or is left at LOADING).
        Playlist playlist = null;
        playlistStorage = new Playlist.PlaylistFile();

        if (playlistStorage != null) {
            try {
                // The time is taken before the load, so the time spent reading does not count
                // toward the playlist's age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistStorage.load(this, filename);

                if (!playlistStorage.isBusy() && playlistStorage.loadState == Playlist.PlaylistFile.LoadState.LOADED) {
                    long age = currentTimeMillis - playlistStorage.timestamp;

                    // With maxAgeMillis = one day (86,400,000) and a timestamp two hours old, age
                    // is 7,200,000 and the playlist is fresh. A timestamp in the future gives a
                    // negative age and is treated as stale. A limit of 0 or less accepts any age.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        // The playlist is fine, build it
                        playlist = new Playlist(playlistStorage, this, (byte) 0);
                        setStatus(PlaylistStatus.FRESH);

                        // Update the in-memory playlist
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // The playlist is stale
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING;
                // onHandleIntent passes this status name on in the not-loaded broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Used for ACTION_SAVE with currentPlaylist and after an expand with the expanded playlist;
     * the outcome is reported as either a saved broadcast or an error broadcast, never both.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Status is set before broadcastError so the error carries ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING also stops onDestroy from marking this storage object cancelled while the write
        // is in progress.
        setStatus(PlaylistStatus.SAVING);
        playlistStorage = new Playlist.PlaylistFile(playlist);

        if (playlistStorage == null) {
            return;
        }

        try {
            // FileNotFoundException is an IOException, so a target that cannot be opened also ends
            // in ERROR_SAVING.
            playlistStorage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first and then persisted; because putStatus commits synchronously,
     * readStatus sees the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(PREFS_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent); // Send the broadcast from this location to local instances of this app only (that is, only to the application that sent it)
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must treat both extras
     * as optional.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent); // Send the broadcast from this location to local instances of this app only (that is, only to the application that sent it)
    }

    /**
     * Stores the enum's name as a string, which readStatus turns back into the enum with valueOf;
     * commit blocks the worker thread until the write finishes.
     */
    private void putStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any request is handled, since onHandleIntent runs only after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored without touching the persisted status.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, a playlist older than one day counts as stale; createLoadIntent
            // passes 0 to remove the limit.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            final Playlist playlist;

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } else {
                playlist = loadPlaylist(filename, maxAgeMillis);
            }

            // Checked after loading, so a cancel or a still-busy worker wins over the load result.
            // Even when a playlist was built and AudioService already notified, this path reports
            // CANCELLED_LOADING and leaves currentPlaylist unchanged.
            if (cancelled || (playlistStorage != null && playlistStorage.isBusy()) || (playlistExpander != null && playlistExpander.isBusy())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
            if (playlist == null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast); // Send the broadcast from this location to local instances of this app only (that is, only to the application that sent it)
            } else {
                Intent broadcast;

                if (playlist != null) {
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is updated before the broadcast, so receivers calling
                    // getCurrentPlaylist get the new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast); // Send the broadcast from this location to local instances of this app only (that is, only to the application that sent it)
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Rebuilds currentPlaylist's entries from four string-array resources and keeps its
            // id, title and other metadata.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            // Captured once so error broadcasts sent after the build can still name the playlist.
            String playlistId = playlist != null ? playlist.id : null;
            Playlist playlistExpanded = null;

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // All four ids are required, since they go straight to getStringArray; the arrays are
            // passed to setEntries together.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns off the save. A null filename passes this test and is then
            // rejected by savePlaylist with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Cancellation is checked once before the build; a cancel that arrives during the
            // build is caught by the isBusy check afterwards.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = getResources();

                if (resources != null) {
                    // The expander reuses the original id and title, so the expanded playlist
                    // keeps the same id.
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Preserve the metadata of the original playlist
                        playlistExpander.folder = playlist.folder;
                        playlistExpander.description = playlist.description;
                        playlistExpander.subtitle = playlist.subtitle;
                        playlistExpander.category = playlist.category;

                        // Build the expanded playlist
                        playlistExpanded = playlistExpander
                            .setEntries(files, titles, descriptions, trackTypes)
                            .build();
                    }
                }
            }

            // An expander still busy after build is treated as cancelled and its result is
            // discarded.
            if (playlistExpander != null && playlistExpander.isBusy()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlistExpanded != null) {
                // The order is EXPANDED status, AudioService update, new currentPlaylist, expanded
                // broadcast, then the optional save, so receivers get the expanded broadcast
                // before any saved or error broadcast from the save.
                setStatus(PlaylistStatus.EXPANDED);

                // Update the in-memory playlist
                AudioService.onPlaylistExpanded(playlistExpanded);
                Intent broadcast;

                if (playlistExpanded != null) {
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlistExpanded;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
                    broadcastManager.sendBroadcast(broadcast); // Send the broadcast from this location to local instances of this app only (that is, only to the application that sent it)
                }

                if (saveAfterExpanding) {
                    savePlaylist(playlistExpanded, filename);
                }
            } else {
                // Also reached when getResources returned null, since no expander was built then.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // The save uses whatever currentPlaylist holds when this request runs; if it is null,
            // savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public void onDestroy() {
        // Storage is marked cancelled only while loading or saving, and not while the service
        // status is SAVING, so a save in progress is not flagged; the expander is cancelled only
        // while RUNNING or PENDING.
        if (status != PlaylistStatus.SAVING && playlistStorage != null &&
            (playlistStorage.loadState == Playlist.PlaylistFile.LoadState.LOADING ||
                playlistStorage.loadState == Playlist.PlaylistFile.LoadState.SAVING)) {
            playlistStorage.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        if (playlistExpander != null &&
            (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING ||
                playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING)) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect at
        // once even while an earlier request is still inside onHandleIntent; the CANCEL intent is
        // still passed on and later reaches onHandleIntent, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistStorage != null) {
                playlistStorage.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
