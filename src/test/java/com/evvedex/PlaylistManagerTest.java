/*
 * Robolectric tests of the playlist manager service. Each step hands an intent straight to
 * onHandleIntent and drains the main looper so local broadcasts arrive. It then checks the last
 * broadcast's action and the status that readStatus reports. The current playlist and
 * AudioService's playlist are static, so setUp clears both. A file saved in one step is the file a
 * later load in the same test reads.
 */
package com.evvedex;

import static com.evvedex.Audioplayer_1602855290_297144ead6_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only grows during a test, so the first broadcast of a test stays at index 0 and the newest
     * is always last.
     */
    private final List<Intent> sent = new ArrayList<>();
    private Audioplayer_1602855290_297144ead6_PlaylistManager manager;

    @Before
    public void setUp() {
        // Both holders outlive a test instance, so a playlist from an earlier test would otherwise
        // leak into this one.
        setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The filter takes every action the manager broadcasts, so success, not-loaded and error
        // replies all land in sent.
        for (String action : new String[] {BROADCAST_ACTION_PLAYLIST_LOADED, BROADCAST_ACTION_PLAYLIST_NOT_LOADED,
                BROADCAST_ACTION_PLAYLIST_SAVED, BROADCAST_ACTION_PLAYLIST_EXPANDED, BROADCAST_ACTION_ERROR}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, filter);
        // Built without an intent, so no command has reached this manager before the test's first
        // step.
        manager = start(null);
    }

    // A fresh manager; one built with an intent also gets it through onStartCommand
    private Audioplayer_1602855290_297144ead6_PlaylistManager start(Intent intent) {
        ServiceController<Audioplayer_1602855290_297144ead6_PlaylistManager> controller =
                Robolectric.buildService(Audioplayer_1602855290_297144ead6_PlaylistManager.class, intent).create();
        // Delivers the intent given to buildService with flags 0 and start id 1. The cancel test
        // uses this to reach the manager through onStartCommand rather than onHandleIntent.
        if (intent != null) controller.startCommand(0, 1);
        return controller.get();
    }

    // Handles the intent, then checks the last broadcast's action and status against readStatus
    private Intent expect(Intent intent, String action, PlaylistStatus status) {
        // Runs synchronously on the test thread, so the work is done before the next line; only
        // broadcast delivery is deferred.
        manager.onHandleIntent(intent);
        // LocalBroadcastManager posts deliveries to the main looper, and idling it runs them so
        // sent holds this step's broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        // If the step sent nothing, get(-1) throws and the test fails.
        Intent last = sent.get(sent.size() - 1);
        assertEquals(action, last.getAction());
        assertEquals(status, readStatus(app));
        // Not every broadcast carries EXTRA_STATUS, so the extra is compared only when present.
        if (last.hasExtra(EXTRA_STATUS)) assertEquals(status.name(), last.getStringExtra(EXTRA_STATUS));
        return last;
    }

    private static Intent intent(String action, String filename) {
        return new Intent(action).putExtra(EXTRA_FILENAME, filename);
    }

    private static Intent expand(String filename) {
        // Names the four parallel resource arrays and asks for a save afterwards. That save is why
        // a successful expand ends on a SAVED broadcast.
        return intent(ACTION_EXPAND, filename).putExtra(EXTRA_FILES_RES_ID, R.array.audioplayer_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.audioplayer_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.audioplayer_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.audioplayer_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    // The tracks are the entries of the four arrays, one per index
    private void assertTracks(Playlist playlist) {
        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.audioplayer_files);
        String[] titles = res.getStringArray(R.array.audioplayer_titles);
        String[] descriptions = res.getStringArray(R.array.audioplayer_descriptions);
        String[] types = res.getStringArray(R.array.audioplayer_track_types);
        assertEquals(files.length, playlist.tracks.size());
        for (int i = 0; i < files.length; i++) {
            AudioItem track = playlist.tracks.get(i);
            // Index i pairs title with name, file with path, description with description, and
            // track type with type.
            assertArrayEquals(new String[] {titles[i], files[i], descriptions[i], types[i]},
                    new String[] {track.name, track.path, track.description, track.type});
        }
    }

    @Test
    public void loadOfMissingFileIsNotFound() {
        // Before any command has run, the stored status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(app));
        expect(createLoadIntent(app, "missing.dat"), BROADCAST_ACTION_PLAYLIST_NOT_LOADED, PlaylistStatus.NOT_FOUND);
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void expandSavesAndLoadGivesTheSameTracks() {
        Playlist playlist = new Playlist("pl", "Player");
        playlist.category = "music";
        setCurrentPlaylist(playlist);
        expect(expand("pl.dat"), BROADCAST_ACTION_PLAYLIST_SAVED, PlaylistStatus.SAVED);
        // Expanding with a save broadcasts twice: EXPANDED at index 0, then SAVED, which expect
        // checked as the last broadcast.
        assertEquals(BROADCAST_ACTION_PLAYLIST_EXPANDED, sent.get(0).getAction());
        assertEquals("pl", sent.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        assertTracks(getCurrentPlaylist());
        assertSame(getCurrentPlaylist(), AudioService.getPlaylist());

        // Clearing memory and starting a new manager forces the following load to come from the
        // saved file.
        setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
        manager = start(null);
        Intent loaded = expect(createLoadIntent(app, "pl.dat"), BROADCAST_ACTION_PLAYLIST_LOADED, PlaylistStatus.FRESH);
        assertEquals("pl", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        playlist = getCurrentPlaylist();
        assertEquals("Player", playlist.title);
        assertEquals("music", playlist.category);
        // folder was never set before saving, so it comes back null.
        assertNull(playlist.folder);
        assertTracks(playlist);
        assertSame(playlist, AudioService.getPlaylist());
    }

    @Test
    public void saveWritesCurrentPlaylistAndOnlyAnOlderMaxAgeIsStale() throws Exception {
        setCurrentPlaylist(new Playlist("s", "Saved"));
        expect(intent(ACTION_SAVE, "s.dat"), BROADCAST_ACTION_PLAYLIST_SAVED, PlaylistStatus.SAVED);
        // After 50 ms the file is older than the 10 ms limit but well inside 60000 ms, so the
        // first load is STALE and the second FRESH.
        Thread.sleep(50);
        expect(intent(ACTION_LOAD, "s.dat").putExtra(EXTRA_MAX_AGE_MILLISECS, 10L),
                BROADCAST_ACTION_PLAYLIST_NOT_LOADED, PlaylistStatus.STALE);
        // A stale file produces no playlist for AudioService.
        assertNull(AudioService.getPlaylist());
        expect(intent(ACTION_LOAD, "s.dat").putExtra(EXTRA_MAX_AGE_MILLISECS, 60000L),
                BROADCAST_ACTION_PLAYLIST_LOADED, PlaylistStatus.FRESH);
        assertEquals("Saved", AudioService.getPlaylist().title);
    }

    @Test
    public void cancelMakesFollowingLoadAndExpandCancelled() {
        Playlist playlist = new Playlist("c", "C");
        setCurrentPlaylist(playlist);
        expect(intent(ACTION_SAVE, "c.dat"), BROADCAST_ACTION_PLAYLIST_SAVED, PlaylistStatus.SAVED);
        // The cancel reaches a fresh manager through onStartCommand, and both the load and the
        // expand that follow report cancelled statuses.
        manager = start(new Intent(ACTION_CANCEL));
        expect(createLoadIntent(app, "c.dat"), BROADCAST_ACTION_ERROR, PlaylistStatus.CANCELLED_LOADING);
        expect(expand("c.dat"), BROADCAST_ACTION_ERROR, PlaylistStatus.CANCELLED_EXPANDING);
        // A cancelled expand keeps the same current playlist object and adds no tracks to it.
        assertSame(playlist, getCurrentPlaylist());
        assertEquals(0, playlist.tracks.size());
    }

    @Test
    public void errorPaths() throws Exception {
        // An empty filename makes loading fail with an ERROR broadcast rather than NOT_LOADED.
        expect(intent(ACTION_LOAD, ""), BROADCAST_ACTION_ERROR, PlaylistStatus.ERROR_LOADING);
        // setUp cleared the current playlist, so both the save and the expand here fail.
        expect(intent(ACTION_SAVE, "x.dat"), BROADCAST_ACTION_ERROR, PlaylistStatus.ERROR_SAVING);
        expect(expand("x.dat"), BROADCAST_ACTION_ERROR, PlaylistStatus.ERROR_EXPANDING);
        setCurrentPlaylist(new Playlist("e", "E"));
        // Even with a current playlist, an empty filename still fails the save.
        expect(intent(ACTION_SAVE, ""), BROADCAST_ACTION_ERROR, PlaylistStatus.ERROR_SAVING);
        // Writes a file that exists but holds only three bytes. Loading it reports NOT_LOADED
        // carrying ERROR_LOADING, unlike the empty-name case above.
        try (FileOutputStream out = app.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
            out.write(new byte[] {1, 2, 3});
        }
        expect(createLoadIntent(app, "bad.dat"), BROADCAST_ACTION_PLAYLIST_NOT_LOADED, PlaylistStatus.ERROR_LOADING);
        assertNull(AudioService.getPlaylist());
    }
}
