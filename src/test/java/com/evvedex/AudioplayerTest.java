/*
 * Runs Audioplayer as opened from the launcher dashboard, with AudioCacheService and AudioService
 * created directly and handed to any bindService for their classes. The playlist manager service
 * is run by hand on the intents the player starts. ShadowMediaPlayer gets media info for the three
 * track URLs, so playback reaches STARTED without a network. Only the download test runs a real
 * HttpServer, on the fixed port those URLs name. The tests cover loading and saving the playlist,
 * playing a track and following its seek bar, a failed load, and a downloaded track played locally
 * with its info dialog.
 */
package com.evvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    /**
     * Port 39573 must match the HttpServer that the download test opens, since the player fetches
     * this exact URL.
     */
    private static final String URL1 = "http://localhost:39573/track1.mp3";
    private Application app;
    private AudioCacheService cache;
    private AudioService audio;
    private Audioplayer_1602855290_297144ead6_PlaylistManager manager;
    /**
     * Every player started, so tearDown can destroy those still alive and their background threads
     * end with the test.
     */
    private final List<ActivityController<Audioplayer>> started = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears any map registered for the player's cache file, so state left by an earlier test
        // is not reused.
        AudioCacheService.registerMap(Audioplayer.CACHE_FILE, null);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        audio = Robolectric.buildService(AudioService.class).create().get();
        manager = Robolectric.buildService(Audioplayer_1602855290_297144ead6_PlaylistManager.class).create().get();
        // Any bindService with an Intent for these classes now connects to these exact instances,
        // so the tests can inspect what the player did to them.
        bind(AudioCacheService.class, new ServiceBinder<>(cache));
        bind(AudioService.class, new ServiceBinder<>(audio));
        // A duration of 10000 ms and no preparation delay, so prepare completes at once and the
        // seek bar maximum is 10000.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
        for (int i = 1; i <= 3; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:39573/track" + i + ".mp3"), info);
        }
    }

    @After
    public void tearDown() {
        for (ActivityController<Audioplayer> controller : started) {
            if (!controller.get().isDestroyed()) {
                controller.destroy();
            }
        }
    }

    private void bind(Class<?> cls, ServiceBinder<?> binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, cls), new ComponentName(app, cls), binder);
    }

    // Starts the player from the dashboard and runs the PlaylistManager on what the player asks of it
    private ActivityController<Audioplayer> start() {
        LauncherActivity dashboard = Robolectric.buildActivity(LauncherActivity.class).setup().visible().get();
        ((RecyclerView) dashboard.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        ActivityController<Audioplayer> controller =
                Robolectric.buildActivity(Audioplayer.class, shadowOf(dashboard).getNextStartedActivity()).setup();
        started.add(controller);
        Intent intent;
        // Each getNextStartedService removes the intent, so services other than the manager, such
        // as downloads, are dropped here rather than run.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(manager.getClass().getName())) {
                manager.onHandleIntent(intent);
            }
            // Idles after each intent so the manager's results reach the player before the next
            // queued intent is read.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller;
    }

    private static ListView list(Audioplayer a) {
        return a.findViewById(R.id.audioplayer_tracks);
    }

    private static void click(Audioplayer a, int position, int button) {
        ListView list = list(a);
        // The row is built fresh by the adapter with no recycled view and is never attached to the
        // list, yet clicking its button still runs the row's listener.
        list.getAdapter().getView(position, null, list).findViewById(button).performClick();
    }

    private static void play(Audioplayer a, int position) {
        // Uses the position as both position and id, with no row view.
        list(a).performItemClick(null, position, position);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 25 ms, about five seconds, each idling the main looper so callbacks
        // posted by workers run.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static DataSource playing(AudioService audio) {
        // What the current track's player was set to play, as recorded by its shadow.
        return shadowOf(audio.track.player).getDataSource();
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylist_nextStartLoadsIt() {
        ListView first = list(start().get());
        assertEquals(3, first.getCount());
        assertEquals("Track one", ((AudioItem) first.getItemAtPosition(0)).name);
        // On first start the playlist is expanded to three tracks and written out, so the status
        // reads SAVED.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1602855290_297144ead6_PlaylistManager.readStatus(app));

        // Drops the in-memory playlist, so the next start has to read it back from storage, which
        // reports FRESH.
        Audioplayer_1602855290_297144ead6_PlaylistManager.setCurrentPlaylist(null);
        ListView next = list(start().get());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1602855290_297144ead6_PlaylistManager.readStatus(app));
        assertEquals(3, next.getCount());
        assertEquals(URL1, ((AudioItem) next.getItemAtPosition(0)).path);
    }

    @Test
    public void tappedTrackPlays_seekBarFollowsAndSeeksPlayback_threadEndsWithScreen() throws Exception {
        ActivityController<Audioplayer> controller = start();
        Audioplayer a = controller.get();
        play(a, 0);
        // The status line changes at once, before the track has loaded.
        assertEquals("Loading Track one", a.statusMessage);
        await(() -> audio.track != null);
        assertEquals(DataSource.toDataSource(URL1), playing(audio));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(audio.track.player).getState());
        assertEquals("Track one", ((TextView) a.findViewById(R.id.audioplayer_track)).getText().toString());

        SeekBar seekBar = a.findViewById(R.id.audioplayer_seek);
        // fromUser true marks the change as the user's, so the player seeks to 4000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, audio.track.player.getCurrentPosition());
        // Advancing the main clock by 2 s moves the shadow player on, so the seek thread should
        // show 4000 + 2000 = 6000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> seekBar.getProgress() == 6000);
        assertEquals(10000, seekBar.getMax());

        // Kept before destroy, so the test can check that the thread ends within two seconds of
        // the screen going away.
        Thread seekThread = a.seekThread;
        controller.destroy();
        seekThread.join(2000);
        assertFalse(seekThread.isAlive());
    }

    @Test
    public void failedLoadPutsItsMessageInTheStatusLine() throws Exception {
        Audioplayer a = start().get();
        // Setting this URL as the data source throws, so loading track three fails and the status
        // line shows the failure.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:39573/track3.mp3"), new IOException("refused"));
        play(a, 2);
        TextView status = a.findViewById(R.id.audioplayer_status);
        await(() -> "Unable to load Track three".equals(status.getText().toString()));
    }

    @Test
    public void downloadedTrackPlaysLocally_infoReadsItsTags_orNameAndPathOnly_orToastsOnFailure() throws Exception {
        // A real server on the port the playlist URLs use; the bytes are not real audio, but the
        // content type lets the download finish.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 39573), 0);
        server.createContext("/", exchange -> {
            byte[] body = "not really mp3".getBytes();
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Audioplayer a = start().get();
            click(a, 0, R.id.audioplayer_row_download);
            Intent download = shadowOf(app).getNextStartedService();
            assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
            // Run directly because start() dropped non-manager services; idling afterwards
            // delivers the completion to the cache.
            Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(download);
            shadowOf(Looper.getMainLooper()).idle();
            String local = cache.getAlternatePath(URL1);
            assertTrue(new File(local).exists());

            // Media info for the local file lets playback start from it, and the next check proves
            // the player chose the downloaded copy over URL1.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(10000, 0));
            play(a, 0);
            await(() -> audio.track != null);
            assertEquals(DataSource.toDataSource(local), playing(audio));

            ShadowMediaMetadataRetriever.addMetadata(local, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title 1");
            click(a, 0, R.id.audioplayer_row_info);
            // Reading tags shows a ProgressDialog first; the result replaces it with an
            // AlertDialog once reading ends.
            await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
            // Missing tags appear as empty strings; the track name comes first and the original
            // URL last.
            assertEquals(a.getString(R.string.player_track_info, "Track one", "Title 1", "", "", "", URL1),
                    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

            ShadowMediaMetadataRetriever.addMetadata(local, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist 1");
            ShadowMediaMetadataRetriever.addMetadata(local, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album 1");
            click(a, 0, R.id.audioplayer_row_info);
            // The progress dialog is up as soon as the button is pressed, while the tags are still
            // being read.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
            assertEquals(a.getString(R.string.player_track_info, "Track one", "Title 1", "Artist 1", "Album 1", "", URL1),
                    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

            // Track two was never downloaded, so the dialog appears at once with only the name and
            // path and no tag reading.
            click(a, 1, R.id.audioplayer_row_info);
            assertEquals(a.getString(R.string.player_track_info, "Track two", "", "", "", "", "http://localhost:39573/track2.mp3"),
                    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

            // The retriever now throws for the local file, so the info request ends in a toast
            // instead of a dialog.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(local), new IllegalArgumentException());
            click(a, 0, R.id.audioplayer_row_info);
            await(() -> ShadowToast.getLatestToast() != null);
            assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop(0);
        }
    }
}
