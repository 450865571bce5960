/*
 * Drives AudioCacheService end to end under Robolectric against a local HttpServer. The server
 * sends a fixed 20000-byte body, a 404 for paths starting with /missing, and an HTML content type
 * for paths starting with /page. The service is created and bound directly. Any services it starts
 * are run by drain(), which calls their onHandleIntent by reflection, as the system would, until
 * no started service is left. A local broadcast receiver records the short name of each cache
 * broadcast in heard, so each test can check which outcomes were announced as well as the map and
 * the files on disk.
 */
package com.evvedex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Body of every 200 response; tests compare only its length and bytes with the downloaded
     * file.
     */
    static final byte[] SONG = new byte[20000];
    HttpServer server;
    String base;
    Application app;
    AudioCacheService service;
    /**
     * Short action names in arrival order, filled on the main looper as local broadcasts are
     * delivered.
     */
    final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int code = path.startsWith("/missing") ? 404 : 200;
            exchange.getResponseHeaders().add("Content-Type",
                    path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of -1 tells HttpServer there is no body, so the 404 sends headers only; a
            // 200 announces SONG.length bytes.
            exchange.sendResponseHeaders(code, code == 200 ? SONG.length : -1);
            if (code == 200) try (OutputStream out = exchange.getResponseBody()) { out.write(SONG); }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The greedy pattern strips everything up to the last dot, so
                // "com.evvedex.AudioCache.broadcast.SAVED" is stored as "SAVED".
                heard.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter("DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "LOADED", "SAVED"));
        // Bound after the receiver is registered, so broadcasts sent during the first openCache
        // are already heard.
        service = bind();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Builds one filter for several cache broadcasts by prefixing each short name with the cache
     * broadcast namespace.
     */
    static IntentFilter filter(String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) filter.addAction("com.evvedex.AudioCache.broadcast." + name);
        // An intent matches only if every category it carries is in the filter, and the broadcasts
        // carry CATEGORY_DEFAULT, so without it nothing would be heard.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @SuppressWarnings("unchecked")
    AudioCacheService bind() {
        // The service is created but never started; tests call its methods and onStartCommand
        // directly.
        AudioCacheService s = Robolectric.buildService(AudioCacheService.class).create().get();
        // onBind hands back a ServiceBinder, whose getService() gives the live service instance
        // the test then drives.
        return ((ServiceBinder<AudioCacheService>) s.onBind(new Intent())).getService();
    }

    /** Runs the services the app started, as the system would, until none is left. */
    void drain() throws Exception {
        Intent intent;
        // Idle first so that work already posted to the main thread gets to start its services
        // before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes each intent it returns, so the loop ends once started
        // services stop starting more.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Object s = Robolectric.buildService(type.asSubclass(android.app.Service.class), intent)
                    .create().get();
            // getDeclaredMethod finds only a method declared on that exact class, and
            // setAccessible allows calling it even when it is protected.
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(s, intent);
            // Idling after each service delivers its broadcasts, whose receivers may queue further
            // services for the next round.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void send(String action, String key) throws Exception {
        // startId 1 for every request; the key travels as the FROM_URI extra, and drain() then
        // runs whatever the command queued.
        service.onStartCommand(new Intent("com.evvedex.AudioCache.action." + action)
                .putExtra("com.evvedex.extra.FROM_URI", key), 0, 1);
        drain();
    }

    /**
     * Polls up to 500 times 10 ms, about five seconds, idling the main looper each round so posted
     * callbacks and broadcasts run; a condition still false at the end fails the test.
     */
    static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void progressShowsInTheDownloadNoticeWithTheFileName() {
        // The progress broadcast names this same cache file, so the open cache is the one that
        // handles it.
        service.openCache("cache_p", false);
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.evvedex.FileDownloader.broadcast.PROGRESS").addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.evvedex.extra.AUDIO_CACHE_FILENAME", "cache_p")
                        .putExtra("com.evvedex.extra.FROM_URI", base + "a.mp3")
                        .putExtra("com.evvedex.extra.TO_PATH", "/files/audio/a.mp3")
                        .putExtra("com.evvedex.extra.PROGRESS_BYTES", 5L)
                        .putExtra("com.evvedex.extra.TOTAL_BYTES", 10L));
        // Delivers the local broadcast; the notice is checked only after its receiver has run.
        shadowOf(Looper.getMainLooper()).idle();
        Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        // The notice shows the file name rather than the full URI or path, and maps 5 of 10 bytes
        // onto the progress and its maximum.
        assertEquals("a.mp3", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(5, notice.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(10, notice.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    }

    @Test
    public void downloadFetchesSavesAndThenAnswersFromCache() throws Exception {
        service.openCache("cache_a", false);
        // Runs whatever opening the cache started before the download is requested.
        drain();
        String key = base + "song.mp3";
        send("DOWNLOAD", key);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(key).state);
        // The file at the map's path holds exactly the bytes the server sent.
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getAlternatePath(key)).toPath()));
        assertTrue(heard.contains("DOWNLOADED") && heard.contains("SAVED"));
        // A fresh map loaded from "cache_a" proves the downloaded state reached the saved file,
        // not only the memory of the service.
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(app, "cache_a", new CancelFlag());
        assertTrue(saved.isDownloaded(key));

        // Cleared so the second request is judged by its own broadcasts alone: only
        // ALREADY_IN_CACHE, with no new download or save.
        heard.clear();
        send("DOWNLOAD", key);
        assertEquals(List.of("ALREADY_IN_CACHE"), heard);
        // a cache hit must not leave the download notice up
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aRequestTurnedDownLeavesNoNoticeAndLaterDownloadsAreSaved() throws Exception {
        service.openCache("cache_n", false);
        drain();
        // The active network is kept so it can be put back after the first request is turned down.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the first download request is refused.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String key = base + "later.mp3";
        send("DOWNLOAD", key);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The same key asked again once the network is back must download, so the refused request
        // left nothing behind that blocks it.
        send("DOWNLOAD", key);
        // Neither the refused request nor the finished download may leave the service in the
        // foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(app, "cache_n", new CancelFlag());
        assertTrue(saved.isDownloaded(key));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        service.openCache("cache_d", false);
        String key = base + "song.mp3";
        send("DOWNLOAD", key);
        // The path is captured before DELETE, since the record itself goes away.
        File file = new File(service.getCachedPath(key));
        send("DELETE", key);
        // The file is removed off the main thread, so the test waits for DELETED before checking
        // the disk.
        await(() -> heard.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached(key));
    }

    @Test
    public void reopeningASavedCacheLoadsItsRecords() throws Exception {
        service.openCache("cache_r", false);
        String key = base + "song.mp3";
        send("DOWNLOAD", key);
        String path = service.getCachedPath(key);
        // as after a restart: no map registered, a new service
        AudioCacheService.registerMap("cache_r", null);
        service = bind();
        service.openCache("cache_r", false);
        // Right after openCache nothing is known yet, because loading runs as a started service
        // and the test has not drained yet.
        assertFalse(service.isCached(key));
        drain();
        assertTrue(heard.contains("LOADED"));
        // After the load runs, the record points to the same file the first service downloaded.
        assertEquals(path, service.getAlternatePath(key));
    }

    @Test
    public void downloadForAnotherCacheFileUpdatesThatFile() throws Exception {
        service.openCache("cache_u", false);
        String key = base + "other.mp3";
        // Queued for "cache_u", but nothing runs until drain(), after "cache_v" is open.
        service.downloadFile(key);
        service.openCache("cache_v", false);
        drain();
        // The finished download does not land in the currently open map.
        assertFalse(service.hasItem(key));
        assertTrue(heard.contains("DOWNLOADED"));
        AudioCacheMap other = new AudioCacheMap();
        // The download is written into the file of the cache that requested it: "cache_u" on disk
        // gains the path and the DOWNLOADED state.
        other.load(app, "cache_u", new CancelFlag());
        assertTrue(new File(other.getAlternatePath(key)).exists());
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getItem(key).state);
    }

    @Test
    public void httpErrorOrWebPageLeavesErrorAndNoFile() throws Exception {
        service.openCache("cache_e", false);
        drain();
        // Both a 404 and a 200 with an HTML content type must count as failures.
        for (String name : new String[] {"missing.mp3", "page.mp3"}) {
            heard.clear();
            String key = base + name;
            send("DOWNLOAD", key);
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(key).state);
            assertTrue(heard.contains("ERROR"));
            File file = new File(service.getCachedPath(key));
            // Neither the final file nor a ".part" file next to it may remain after a failed
            // download.
            assertFalse(file.exists() || new File(file + ".part").exists());
        }
    }

    @Test
    public void aDownloadCancelledAfterAnotherCacheOpenedEndsItsNotice() throws Exception {
        service.openCache("cache_c", false);
        drain();
        String key = base + "cancelled.mp3";
        service.downloadFile(key);
        // Drops the queued downloader so it never runs, leaving the download pending until the
        // CANCELLED broadcast below.
        shadowOf(app).clearStartedServices();
        service.openCache("cache_w", false);
        drain();
        // The cancel names "cache_c" although "cache_w" is now open; the service must still end
        // the notice and forget the pending key.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.evvedex.FileDownloader.broadcast.CANCELLED").addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.evvedex.extra.AUDIO_CACHE_FILENAME", "cache_c")
                        .putExtra("com.evvedex.extra.FROM_URI", key));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.hasItem(key));
        // no longer pending, so a new request downloads it
        send("DOWNLOAD", key);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(key).state);
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedLater() throws Exception {
        service.openCache("cache_s", false);
        drain();
        // The first change that makes the map differ from its saved file.
        service.setItemState(base + "first.mp3", CacheItem.CacheState.QUEUED);
        service.onStartCommand(new Intent("com.evvedex.AudioCache.action.SAVE_CACHE"), 0, 1);
        Intent save = shadowOf(app).getNextStartedService();
        // Runs the saver at once without idling the main looper, so the file is written but its
        // SAVED broadcast stays queued.
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        Thread.sleep(5);
        // the save is written but its SAVED broadcast not yet heard
        service.setItemState(base + "second.mp3", CacheItem.CacheState.QUEUED);
        drain();
        // ONLY_IF_CHANGED skips the save unless there are unsaved changes; the later change must
        // still count as one, or "second.mp3" would never reach disk.
        service.onStartCommand(new Intent("com.evvedex.AudioCache.action.SAVE_CACHE")
                .putExtra("com.evvedex.extra.ONLY_IF_CHANGED", true), 0, 1);
        drain();
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(app, "cache_s", new CancelFlag());
        assertTrue(saved.contains(base + "second.mp3"));
    }

    /** Cancelled and destroyed by the main thread as its worker opens the given file. */
    public static class CancelledUpdater extends AudioCacheUpdater {
        /**
         * Static because Robolectric builds the instance; the test sets the step ("load" or
         * "save") before each run.
         */
        static String cancelAt;

        /**
         * Runs on the worker as it opens a file, sending the CANCEL action with startId 2 and then
         * destroying the service, as the main thread would while the work is midway.
         */
        void cancelAt(String step) {
            if (step.equals(cancelAt)) {
                onStartCommand(new Intent("com.evvedex.AudioCacheUpdater.action.CANCEL"), 0, 2);
                onDestroy();
            }
        }

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            // Hook for the point where the updater reads the existing cache file.
            cancelAt("load");
            return super.openFileInput(name);
        }

        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            // Hook for the point where the updater writes the cache file back.
            cancelAt("save");
            return super.openFileOutput(name, mode);
        }
    }

    /**
     * Cancels and destroys itself whenever it opens its output, so every save it tries is
     * cancelled at the point of writing.
     */
    public static class CancelledSaver extends AudioCacheSaver {
        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            onStartCommand(new Intent("com.evvedex.AudioCacheSaver.action.CANCEL"), 0, 2);
            onDestroy();
            return super.openFileOutput(name, mode);
        }
    }

    @Test
    public void aCancelledUpdateOrSaveLeavesTheFileAsItWas() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setDownloaded("old", true);
        map.save(app, "cache_x", new CancelFlag());
        // An empty map is registered, so a save that got through would overwrite "old" with
        // nothing.
        AudioCacheService.registerMap("cache_x", new AudioCacheMap());
        Intent save = new Intent().putExtra("com.evvedex.extra.FILENAME", "cache_x");
        Robolectric.buildService(CancelledSaver.class, save).create().get().onHandleIntent(save);
        // The updater is cancelled once while loading the file and once while saving it; neither
        // run may change the file.
        for (String step : new String[] {"load", "save"}) {
            CancelledUpdater.cancelAt = step;
            Intent update = new Intent("com.evvedex.AudioCacheUpdater.action.SET_DOWNLOADED")
                    .putExtra("com.evvedex.extra.AUDIO_CACHE_FILENAME", "cache_x")
                    .putExtra("com.evvedex.extra.KEY", "new")
                    .putExtra("com.evvedex.extra.PATH", "/new.mp3");
            Robolectric.buildService(CancelledUpdater.class, update).create().get().onHandleIntent(update);
        }
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(app, "cache_x", new CancelFlag());
        // The file still holds the first save: "old" is downloaded and the update's "new" key is
        // absent.
        assertTrue(saved.isDownloaded("old"));
        assertFalse(saved.contains("new"));
    }
}
