package com.evvedex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound and started service that keeps one AudioCacheMap as the current cache and runs downloads,
 * loads and saves through other services. It reports on them through local broadcasts. A static
 * registry maps cache file names to their maps, so a map outlives any one instance of this
 * service.
 */
public class AudioCacheService extends Service implements AudioCache {
    //map of files and corresponding object maps
    private static Map<String, AudioCacheMap> cacheMaps;
    //map for current item
    AudioCacheMap currentMap;
    LocalBroadcastManager localBroadcastManager;
    String currentFileName = "";
    private Set<String> pendingDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private int activeDownloads;
    private long lastSaveTime, lastLoadTime, saveStartTime;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private StatusListener externalListener;
    private String savingFileName, loadingFileName, queuedLoadFileName = "";
    //listener for file deletions in map
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onFileDeleted(String key, String fileName,
                                       boolean success) {
            //broadcast deletion
            if (success) {
                broadcastDeleted(key, fileName);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, fileName));
            }
        }//end onFileDeleted
    };//end MapListener
    {
        // This runs after the mapListener field initializer above, so the map gets a non-null
        // delete listener. statusChangeListener is declared below and is still null here, which is
        // why onCreate attaches it.
        currentMap = new AudioCacheMap(getCacheCapacity(), mapListener);
    }

    /**
     * Every item state change marks the current map dirty, because hasUnsavedChanges compares
     * lastLoadTime with lastSaveTime. The change then goes out as a local broadcast and to the
     * external listener, if one is set.
     */
    private StatusListener statusChangeListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState
                                                                   status) {
            //update class variable first
            lastLoadTime = System.currentTimeMillis();
            //broadcast status
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.evvedex.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.evvedex.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.evvedex.extra.FILE", key);
            localBroadcastManager.sendBroadcast(broadcastIntent);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    static int getCacheCapacity() {
        return 1024;
    }

    /**
     * Empty or null names are ignored. A null map removes the entry instead of storing it, since
     * ConcurrentHashMap rejects null keys and values. The registry is created lazily on first use.
     */
    public static void registerMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);  // save the object map
                } else {
                    cacheMaps.remove(fileName);
                }//remove the map
            }//end if - not null
        }//end if - valid filename
    }//end static registerMap

    /**
     * Writes "notfound_" + filename = true into the private "AudioCacheService" preferences.
     * apply() writes asynchronously. Empty or null names do nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings =
                    context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor =
                        settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }//end if editor not null
            }//end if settings not null
        }//end if valid filename
    }//end static markNotFound

    /**
     * Uses the same notification id as the progress updates in FileDownloaderReceiver, so those
     * updates replace this foreground notification.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A save of the file already being saved is skipped until the saver reports back and clears
     * savingFileName. The map is registered first so it can be reached through getMap under that
     * name.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 &&
                map != null && !filename.equals(this.savingFileName)) {
            Intent i = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, map);
            i.putExtra("com.evvedex.extra.FILENAME", filename);
            savingFileName = filename;
            // Changes after this moment are not in the save, so they stay unsaved.
            saveStartTime = System.currentTimeMillis();
            //start foreground service
            ContextCompat.startForegroundService(this, i);
        }//end if can save
    }//end startSaving

    /**
     * Returns null for an empty name or before any map has been registered.
     */
    public static AudioCacheMap getMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }//end static getMap

    private boolean hasUnsavedChanges() {
        // The map counts as changed when the latest state change or load is later than the last
        // completed save. Both start at 0, so a fresh service reports no changes until something
        // happens.
        return lastLoadTime > lastSaveTime;
    }

    private void saveCurrentIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, currentMap);
        }//end if new changes
    }//end saveCurrentIfChanged

    private void broadcastAlreadyInCache(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evvedex.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evvedex.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.evvedex.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Built once and reused, so setOnlyAlertOnce holds across progress updates. Callers change its
     * content text and progress on this shared instance. The channel id must match the one created
     * in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            return notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        } else {
            return notificationBuilder;
        }
    }//end getNotificationBuilder

    /**
     * ArraySet ignores duplicate keys. The set is dropped back to null whenever it empties, so
     * isPending also checks for null.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }//end addPendingDownload

    final void saveCache(String fileName) {
        startSaving(fileName, currentMap);
    }

    public final void setItemValue(String key, int value) {
        if (currentMap != null) {
            currentMap.setValue(key, value);
        }//end if can set value
    }//end setItemValue

    public final void setItemValue(String key, int value, CacheItem.CacheState status) {
        if (currentMap != null) {
            currentMap.setValueAndState(key, value, status);
        }//end if can set value
    }//end setItemValue

    public final void setItemState(String key, CacheItem.CacheState status) {
        if (currentMap != null) {
            currentMap.setState(key, status);
        }//end if can set state
    }//end setItemState

    final void broadcastDownloaded(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evvedex.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evvedex.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.evvedex.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }//end broadcastDownloaded

    /**
     * Makes fileName the current cache. A registered map is reused and re-wired to this instance's
     * listeners. With overwrite, the previous current map is merged into it first. Otherwise an
     * empty map is registered at once and filled later by an asynchronous load. currentFileName
     * changes in both cases.
     */
    final void openCache(String fileName, boolean overwrite) {
        AudioCacheMap map = getMap(fileName);
        if (map != null) {
            map.mapListener = mapListener;
            map.statusListener = statusChangeListener;
            if (overwrite && currentMap != null && map != currentMap) {
                map.merge(currentMap);
            }
            currentMap = map;
        } else {
            currentMap = new AudioCacheMap(getCacheCapacity(), mapListener);
            currentMap.statusListener = statusChangeListener;
            registerMap(fileName, currentMap);
            //load the new one
            loadFile(fileName);
        }
        currentFileName = fileName;
    }//end openCache

    /**
     * Returns true when the key is already pending, already cached with its file on disk, or
     * queued now. Returns false for no map, an empty key, or no network.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay,
                                  PendingIntent positiveAction) {
        // A key already in progress is not requested again and does not raise activeDownloads.
        if (isPending(key)) {
            return true;
        }//end if already pending
        if (currentMap == null || key == null || key.length() <= 0) {
            return false;
        }//end if nothing to do
        // A download marked done whose file still exists is reported as already cached without
        // touching the network. A missing file falls through to a new download.
        if (!overwrite && currentMap.isDownloaded(key)) {
            String fileName = currentMap.getPath(key);
            File fileTest = new File(fileName);
            if (fileTest.exists()) {
                currentMap.setState(key, CacheItem.CacheState.READY);
                //already in cache broadcast
                broadcastAlreadyInCache(key, fileName);
                return true;
            }
        }//end if downloaded but doesn't exist
        if (!NetworkChecker.isConnected()) {
            return false;
        }
        //display foreground notification
        Notification notification =
                //show state in text
                getNotificationBuilder().setContentText("")
                        .build();
        showForeground(notification);
        String fileName;
        currentMap.setState(key, CacheItem.CacheState.QUEUED);
        //prepare folder in case it doesn't exist
        (new File(currentMap.getDirectory())).mkdirs();
        //get full path
        fileName = currentMap.buildPath(key);
        //save this as the filepath, if necessary
        currentMap.setPath(key, fileName);
        //prepare intent
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.evvedex.extra.FROM_URI", key);
        intent.putExtra("com.evvedex.extra.TO_PATH", currentMap.getPath(key));
        intent.putExtra("com.evvedex.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.evvedex.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.evvedex.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.evvedex.extra.TIMESTAMP", System.currentTimeMillis());
        if (positiveAction != null) {
            intent.putExtra("com.evvedex.extra.AUTOPLAY_INTENT", positiveAction);
        }
        intent.putExtra("com.evvedex.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        //reject web pages
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.evvedex.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes);
        //send intent
        startService(intent);
        // Marked pending only after the service has been started. A repeat call with the same key
        // then returns early above.
        addPendingDownload(key);
        return true;
    }//end download

    public final String getCacheDirectory() {
        if (currentMap != null) {
            return currentMap.getDirectory();
        }//end if map not null
        return "";
    }

    /**
     * A second request for the file already being loaded is dropped. loadingFileName is cleared
     * when the loader reports loaded, cancelled, not found or error.
     */
    final void loadFile(String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(this.loadingFileName)) {
            return;
        }//end if can't load
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.evvedex.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);
        // The queued load is no longer needed once that same file has been started here.
        if (fileName.equals(queuedLoadFileName)) {
            queuedLoadFileName = "";
        }//end if can disqualify
    }//end loadFile

    final void broadcastDeleted(String key, String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evvedex.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evvedex.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.evvedex.extra.TO_PATH", fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }//end broadcastDeleted

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }//end onBind

    public final void setItemFlag(String key, boolean isAlternate) {
        if (currentMap != null) {
            currentMap.setDownloaded(key, isAlternate);
        }//end if can set flag
    }//end setItemFlag

    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evvedex.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evvedex.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }//end broadcastError

    final void broadcastErrorMessage(String key, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evvedex.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evvedex.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.evvedex.extra.FILE", key);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }//end broadcastErrorMessage

    /**
     * False for a null key and whenever nothing is pending.
     */
    final boolean isPending(String key) {
        return (pendingDownloads != null && key != null &&
                pendingDownloads.contains(key));
    }//end isPending

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. On older versions the channel id in the
        // builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel =
                    new NotificationChannel("audio_cache", channelName,
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }//end if pre/post channels

        // Replaces the shared default map so this instance never writes into it.
        if (currentMap == null || currentMap == AudioCacheMap.DEFAULT) {
            currentMap = new AudioCacheMap(getCacheCapacity(), mapListener);
        }//create a map to minimize potential null pointer exceptions
        // statusChangeListener was still null when the instance initializer built the map, so it
        // is attached here.
        currentMap.statusListener = statusChangeListener;
        // Each receiver is registered at most once per instance. onDestroy unregisters it and sets
        // it back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.evvedex.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.evvedex.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.evvedex.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.evvedex.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.evvedex.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver =
                    new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }//end if set filter
        }//end if receiver is null
        if (saverReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.evvedex.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.evvedex.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.evvedex.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver =
                    new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // No save can be in flight for a newly registered receiver, so the guard name is
                // reset.
                savingFileName = "";
            }//end if set filter
        }//end if receiver is null
        if (loaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.evvedex.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.evvedex.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.evvedex.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.evvedex.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver =
                    new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }//end if set filter
        }//end if receiver is null
        if (updaterReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.evvedex.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.evvedex.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.evvedex.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver =
                    new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }//end if set filter
        }//end if receiver is null
    }//end onCreate

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }//end if downloader receiver registered
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }//end if map saver receiver registered
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }//end if map loader receiver registered
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }//end if map updater receiver registered
        //save on exit
        saveCurrentIfChanged();
        // The map can stay in the static registry after this instance is gone. Removing its
        // listeners stops it from calling back into a destroyed service.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.mapListener = null;
        }//end if not null
        //unregister map
        currentMap = null;
        super.onDestroy();
    }//end onDestroy

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }//end onLowMemory

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.evvedex.AudioCache.action.START")) {
        } else if (action.equals("com.evvedex.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.evvedex.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current cache file.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }//end if valid filename given
            // With ONLY_IF_CHANGED set, the save runs only if the map changed since the last
            // completed save.
            if (!intent.getBooleanExtra("com.evvedex.extra.ONLY_IF_CHANGED", false) ||
                    hasUnsavedChanges()) {
                saveCache(fileName);
            }//end if saving only holds if changes - allowed
        } else if (action.equals("com.evvedex.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.evvedex.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }//end if valid filename given
            loadFile(fileName);
        } else if (action.equals("com.evvedex.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.evvedex.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.evvedex.extra.FROM_URI"),
                    intent.getBooleanExtra("com.evvedex.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.evvedex.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.evvedex.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.evvedex.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.evvedex.extra.FROM_URI"));
        }
        // The system does not recreate the service by itself after killing it.
        return START_NOT_STICKY;
    }//end onStartCommand

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }//end onTaskRemoved

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds.
        return true;
    }//end onUnbind

    //download a file
    public final boolean downloadFile(String key) {
        return download(key, false, false, null);
    }//end downloadFile, simple version

    //delete a file
    public final boolean delete(String key) {
        // Only proceeds when the key is marked downloaded. Otherwise returns false and nothing
        // changes.
        if (currentMap != null && key != null &&
                key.length() > 0 &&
                currentMap.isDownloaded(key)) {
            final String fileName = currentMap.getPath(key);
            if (fileName != null && fileName.length() > 0) {
                File fileTest = new File(fileName);
                if (fileTest.exists()) {
                    //run the deleter - always should have params
                    new FileDeleter(
                            new FileDeleter.DeleteCallback() {
                                @Override
                                public final void onOperationComplete(boolean success) {
                                    if (success) {
                                        currentMap.setDownloaded(key, false);
                                        currentMap.setState(key, CacheItem.CacheState.READY);
                                        broadcastDeleted(key, fileName);
                                    } else {
                                        broadcastErrorMessage(key,
                                                getString(R.string.unable_to_delete_file, fileName));
                                    }
                                }//end onOperationComplete
                            }).execute(fileName);//end FileDeleter
                } else {
                    // The file is already gone from disk, so the record is reset at once and no
                    // broadcast is sent.
                    currentMap.setDownloaded(key, false);
                    currentMap.setState(key, CacheItem.CacheState.READY);
                }//end if not on disk
            }//end if valid filename
            // True once the request was accepted, even if the stored path was empty and nothing
            // was done.
            return true;
        }//end if key valid and in map, device up
        return false;
    }//end delete

    public final CacheItem getItem(String key) {
        if (currentMap != null) {
            return currentMap.getItem(key);
        }//end if map not null
        // Callers always get an item object, never null, when there is no map.
        return CacheItem.empty();
    }//end getItem

    public final boolean hasItem(String key) {
        if (currentMap != null) {
            return currentMap.contains(key);
        }//end if map not null
        return false;
    }//end hasItem

    public final boolean isCached(String key) {
        if (currentMap != null) {
            return currentMap.isDownloaded(key);
        }//end if map not null
        return false;
    }//end isCached

    public final String getCachedPath(String key) {
        if (currentMap != null) {
            return currentMap.getPath(key);
        }//end if map not null
        return "";
    }//end getCachedPath

    public final String getAlternatePath(String key) {
        if (currentMap != null) {
            return currentMap.getAlternatePath(key);
        }//end if map not null
        return "";
    }//end getAlternatePath

    final void broadcastLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evvedex.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evvedex.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }//end broadcastLoaded

    final void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evvedex.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evvedex.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }//end broadcastCancelled

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean currentMapAffected;
            String fileName =
                    intent.getStringExtra("com.evvedex.extra.AUDIO_CACHE_FILENAME");
            //whether current filename is the intended one
            currentMapAffected = (fileName != null &&
                    fileName.equals(currentFileName));
            if ("com.evvedex.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key =
                        intent.getStringExtra("com.evvedex.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                        (currentMapAffected || currentMap.contains(key))) {
                    String path =
                            intent.getStringExtra("com.evvedex.extra.TO_PATH");
                    //reset status - acknowledge downloading, finally
                    currentMap.setState(key, CacheItem.CacheState.DOWNLOADING);
                    // Also covers downloads started elsewhere. The set ignores a key that is
                    // already present.
                    addPendingDownload(key);
                    //broadcast starting of download
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.evvedex.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.evvedex.extra.FROM_URI", key);
                    broadcastIntent.putExtra("com.evvedex.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }//if key valid and (current filename matches or is in that map)
            }//end if downloading
            if ("com.evvedex.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key =
                        intent.getStringExtra("com.evvedex.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentMapAffected || currentMap.contains(key)) {
                        String path =
                                intent.getStringExtra("com.evvedex.extra.TO_PATH");
                        //save status first
                        currentMap.setDownloaded(key, true);
                        //assume downloading has stopped
                        currentMap.setState(key, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.evvedex.extra.AUTOPLAY", false)) {
                            PendingIntent
                                autoplayIntent =
                                intent.getParcelableExtra("com.evvedex.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // Throws CanceledException if the PendingIntent was cancelled.
                                    // Playback is then silently skipped.
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    //nowhere to go
                                }
                            }
                        }//end if autoplay
                        // Computed before the key leaves pendingDownloads, because isPending reads
                        // that set. After the removal it would always be false for downloads that
                        // only reached this branch by being pending.
                        boolean decrement =
                            (currentMapAffected || isPending(key));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }//end if pending list registered
                        //broadcast finished download
                        broadcastDownloaded(key, path);
                        //decrement and save map if all downloads completed
                        if (decrement) {
                            // activeDownloads is raised once per foreground start in download()
                            // and lowered once per finished, cancelled or failed download. It is
                            // clamped at 0. When it reaches 0, the current map is saved if dirty
                            // and the foreground notification is removed.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                //save current map
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }//end if all downloads have finished
                        }//end if conditions are met
                    }//end if current map or map is found
                    // The download belongs to a different cache file. That file is updated by
                    // AudioCacheUpdater instead of the current map. Its result comes back through
                    // AudioCacheUpdaterReceiver.
                    if (!currentMapAffected) {
                        String path =
                                intent.getStringExtra("com.evvedex.extra.TO_PATH");
                        if (//valid parameters
                                    fileName != null && !fileName.isEmpty() &&
                                    key != null && !key.isEmpty() &&
                                    path != null && !path.isEmpty()) {
                            //file represents internal storage short path
                            Intent updaterIntent =
                                    new Intent("com.evvedex.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null,
                                            AudioCacheService.this.getApplicationContext(),
                                            AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras are copied first, including AUTOPLAY and
                                // AUTOPLAY_INTENT. The three puts below then set the cache file,
                                // key and path under the names the updater reads.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.evvedex.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.evvedex.extra.KEY", key);
                            updaterIntent.putExtra("com.evvedex.extra.PATH", path);
                            //start foreground service
                            ContextCompat.startForegroundService
                                    (AudioCacheService.this, updaterIntent);
                        }//end if save is valid
                    }//end if not current map
                }//end if valid key
            }//end if downloaded
            else //show download progress

            if ("com.evvedex.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key =
                        intent.getStringExtra("com.evvedex.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                        (currentMapAffected || currentMap.contains(key))) {
                    long progressBytes, totalBytes;
                    String path;
                    progressBytes =
                            intent.getLongExtra("com.evvedex.extra.PROGRESS_BYTES", 0);
                    totalBytes =
                            intent.getLongExtra("com.evvedex.extra.TOTAL_BYTES", 0);
                    path = intent.getStringExtra("com.evvedex.extra.TO_PATH");
                    // Only the last path segment is shown. "/files/audio/a.mp3" becomes "a.mp3". A
                    // path without a slash or backslash is shown whole.
                    if (path != null) {
                        //try slash first
                        int index = path.lastIndexOf('/');
                        if (index < 0) {
                            index =
                                    path.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            path = path.substring(index + 1);
                        }
                    } else {
                        path = "";
                    }//end if given actual path
                    Notification notification =
                            getNotificationBuilder()
                                    //show destination file name
                                    .setContentText(path)
                                    .setProgress
                                            ((int)totalBytes, (int)progressBytes,
                                                    false)
                                    .build();
                    notificationManager.notify(R.id.audio_download_notification,
                            notification);
                }//if key valid and (current filename matches or is in that map)

            } else //broadcast cancellation of download
            if ("com.evvedex.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key =
                        intent.getStringExtra("com.evvedex.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                        (currentMapAffected || currentMap.contains(key) || isPending(key))) {
                    // Only downloads counted by this service lower activeDownloads, also after
                    // another cache file was opened. Other matching keys just get their state
                    // changed; a key the current map lacks is not added to it.
                    if (currentMapAffected || currentMap.contains(key)) {
                        currentMap.setState(key, CacheItem.CacheState.CANCELLED);
                    }
                    if (currentMapAffected || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }//end if pending list registered
                        //decrement and save map if all downloads completed
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            //save current map
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }//end if all downloads have finished
                    }//end if conditions are met
                }//end if affects current map
            } else //broadcast error in download
            if ("com.evvedex.FileDownloader.broadcast.ERROR".equals(action)) {
                String key =
                        intent.getStringExtra("com.evvedex.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                        (currentMapAffected || currentMap.contains(key) || isPending(key))) {
                    if (currentMapAffected || currentMap.contains(key)) {
                        currentMap.setState(key, CacheItem.CacheState.ERROR);
                    }
                    String errorMessage =
                            intent.getStringExtra("com.evvedex.extra.ERROR_MESSAGE");
                    if (errorMessage != null &&
                            errorMessage.length() > 0) {
                        //broadcast error message
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.evvedex.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.evvedex.extra.ERROR_MESSAGE", errorMessage);
                        broadcastIntent.putExtra("com.evvedex.extra.FILE", key);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }
                    // Same accounting as the cancellation branch above.
                    if (currentMapAffected || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                               pendingDownloads = null;
                            }
                        }//end if pending list registered
                        //decrement and save map if all downloads completed
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            //save current map
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }//end if all downloads have finished
                    }//end if conditions are met
                }//end if affects current map
            }//end if error
        }//end onReceive
    }//end FileDownloaderReceiver

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.evvedex.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.evvedex.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Merge mode: the loaded map absorbs the current map's records, becomes the
                    // current map and is registered under the current file name. Its own file is
                    // deleted and marked not found. Its old registry entry is then dropped.
                    if (intent.getBooleanExtra("com.evvedex.extra.MERGE_AND_DELETE", false)) {
                        if (fileName != null && fileName.length() > 0 &&
                                !fileName.equals(currentFileName)) {
                            AudioCacheMap mapToAdd = getMap(fileName);
                            if (mapToAdd != null) {
                                if (mapToAdd != null) {
                                    //don't fully activate the map
                                    mapToAdd.mapListener = mapListener;
                                    mapToAdd.statusListener = statusChangeListener;
                                    if (mapToAdd != currentMap) {
                                        /*transfer records to current map
                                         *and update
                                         */
                                        if (currentMap != null) {
                                            // Records flow from the current map into the loaded
                                            // one, and the loaded one then replaces it.
                                            mapToAdd.merge(currentMap);
                                        }
                                    }
                                    currentMap = mapToAdd;
                                    registerMap(currentFileName, currentMap);
                                }//end if map found
                                //get a reference to the file
                                File fileTest = getFileStreamPath(fileName);
                                String path = fileTest.getAbsolutePath();
                                //check if the file exists and delete it, if so
                                if (fileTest.exists()) {
                                    new FileDeleter(
                                            new FileDeleter.DeleteCallback() {
                                                @Override
                                                public final void onOperationComplete(boolean
                                                                                       success) {
                                                    //nothing to do here
                                                }//end onOperationComplete
                                            }).execute(path);
                                }//end if path
                                //mark as not found on future open attempts
                                AudioCacheService.markNotFound
                                        (AudioCacheService.this, fileName);
                                //delete previous map reference - automatic elimination
                                if (fileName != null && fileName.length() > 0 &&
                                        cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                //the same map may load twice in a row
                                lastLoadTime = System.currentTimeMillis();
                                //broadcast that the file was loaded
                                broadcastLoaded(fileName);
                            }//end if map is not null
                        }//end if not attaching to self
                    } else if (fileName.equals(currentFileName)) {
                        //now officially open it, overwriting variables
                        AudioCacheService.this.openCache
                                (fileName,
                                        true);
                        if (fileName.equals(queuedLoadFileName)) {
                            queuedLoadFileName = "";
                        }
                        //the same map may load twice in a row
                        lastLoadTime = System.currentTimeMillis();
                        //broadcast that the file was loaded
                        broadcastLoaded(fileName);
                        //mission accomplished
                        loadingFileName = "";
                    }//end if matching fileName
                }//end if valid filename
            }//end if data loaded broadcast
            else if ("com.evvedex.AudioCacheLoader.broadcast.CANCELLED".equals
            //operation cancelled broadcast
                    (action)) {
                fileName = intent.getStringExtra("com.evvedex.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }//end if can broadcast cancellation of operation
            }//end if cancelled broadcast
            else if ("com.evvedex.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals
            //file not found broadcast
                    (action)) {
                fileName = intent.getStringExtra("com.evvedex.extra.FILENAME");
                if (intent.getBooleanExtra("com.evvedex.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound
                            (AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }//end if can broadcast failure of operation
            }//end if file not found broadcast
            else if ("com.evvedex.AudioCacheLoader.broadcast.ERROR".equals
            //error broadcast
                    (action)) {
                fileName = intent.getStringExtra("com.evvedex.extra.FILENAME");
                if (!intent.getBooleanExtra("com.evvedex.extra.MERGE_AND_DELETE", false) &&
                    //not self-attaching
                        fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }//end if can broadcast failure of operation
            }//end if error broadcast
        }//end onReceive
    }//end AudioCacheLoaderReceiver

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            /*note that map may be modified during save operation
             *so zero out time only after save completes
             */
            if ("com.evvedex.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.evvedex.extra.FILENAME");
                // Results for any file other than the one being saved are ignored.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Taken when the save started, not when it completed.
                    lastSaveTime = saveStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.evvedex.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.evvedex.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFileName = "";
                    //start pending load operation, if possible
                    if (queuedLoadFileName != null &&
                            queuedLoadFileName.length() > 0) {
                        loadFile(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }//end if can load file
                }//end if matching fileName
            }//end if save completed broadcast
            else if ("com.evvedex.AudioCacheSaver.broadcast.CANCELLED".equals
                    (action)) {
                fileName = intent.getStringExtra("com.evvedex.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    //start pending load operation, if possible
                    if (queuedLoadFileName != null &&
                            queuedLoadFileName.length() > 0) {
                        loadFile(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }//end if can load file
                }//end if can broadcast cancellation of operation
            }//end if cancelled broadcast
            else if ("com.evvedex.AudioCacheSaver.broadcast.ERROR".equals
                    (action)) {
                fileName = intent.getStringExtra("com.evvedex.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    //start pending load operation, if possible
                    if (queuedLoadFileName != null &&
                            queuedLoadFileName.length() > 0) {
                        loadFile(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }//end if can load file
                }//end if save didn't go through
            }//end if error broadcast
        }//end onReceive
    }//end AudioCacheSaverReceiver

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            if ("com.evvedex.AudioCacheUpdater.broadcast.SAVED".equals
                    (action)) {
                key = intent.getStringExtra("com.evvedex.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path =
                            intent.getStringExtra("com.evvedex.extra.PATH");
                    if (intent.getBooleanExtra("com.evvedex.extra.AUTOPLAY", false)) {
                        PendingIntent
                            autoplayIntent =
                                intent.getParcelableExtra("com.evvedex.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ce) {
                                //nowhere to go
                            }
                        }
                    }//end if autoplay
                    // Only a key this service still counts as pending lowers activeDownloads.
                    // Otherwise the completion is only broadcast.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }//end if pending list registered
                        //broadcast end of process
                        broadcastDownloaded(key, path);
                        //decrement and save map if all downloads completed
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            //save current map
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }//end if all downloads have finished
                    } else {
                        broadcastDownloaded(key, path);
                    }//end if pending
                }//end if key is valid
            }//end if saved
            else if ("com.evvedex.AudioCacheUpdater.broadcast.CANCELLED".equals
                //broadcast cancellation of download
                (action)) {
                key = intent.getStringExtra("com.evvedex.extra.KEY");
                // Results for keys not pending here are ignored.
                if (key != null && key.length() > 0 &&
                    isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }//end if pending list registered
                    //decrement and save map if all downloads completed
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        //save current map
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }//end if all downloads have finished
                }//end if valid key matched to pending downloads
            }//end if cancelled
            else if ("com.evvedex.AudioCacheUpdater.broadcast.ERROR".equals
                    (action)) {
                key = intent.getStringExtra("com.evvedex.extra.KEY");
                if (key != null && key.length() > 0 &&
                        isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }//end if pending list registered
                    //decrement and save map if all downloads completed
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        //save current map
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }//end if all downloads have finished
                }//end if valid key matched to pending downloads
            }//end if error
        }//end onReceive
    }//end AudioCacheUpdaterReceiver

}//end AudioCacheService
