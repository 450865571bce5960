/*
 * Keeps the cache records per track in insertion order, oldest first, under this object's monitor,
 * and limits their number to capacity. obtain creates a missing record and calls trim. trim evicts
 * from the front and passes each evicted downloaded file to a FileDeleter, which reports the
 * outcome to mapListener. entries() copies the records, so merge and save work on a snapshot taken
 * under the lock. save and load share one binary layout: a record count, then key, value, state
 * name, path and downloaded flag for each record.
 */
package com.evvedex;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cache records by key (a track's URI), oldest first. Past its capacity the map drops its
 * oldest record and deletes that record's downloaded file. Every state change goes to
 * statusListener. The map can be saved to and loaded from the app's private file of a given name.
 */
public class AudioCacheMap {
    //the shared default map
    public static final AudioCacheMap DEFAULT = new AudioCacheMap();

    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Eviction starts once the size exceeds this value; with a capacity of 0, every record is
     * dropped as soon as it is added.
     */
    private final int capacity;
    /**
     * Receives each evicted file's deletion result; when null, nobody is told.
     */
    MapListener mapListener;
    /**
     * Told of each real state change. The call happens under the map's lock, because changeState
     * runs inside the synchronized setters.
     */
    StatusListener statusListener;

    public AudioCacheMap() {
        this(AudioCacheService.getCacheCapacity(), null);
    }

    public AudioCacheMap(int capacity, MapListener mapListener) {
        this.capacity = capacity;
        this.mapListener = mapListener;
    }

    /** The folder of the downloaded files: the app's folder on external storage. */
    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() +
                "/Android/data/com.evvedex/files/audio";
    }

    /**
     * A path in getDirectory() that is unique per key: a name-based UUID of the key, then the
     * key's own file name.
     */
    public String buildPath(String key) {
        String name = key;
        int end = name.indexOf('?');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The UUID is built from the whole key, query included, so two URLs that differ only in
        // their query still get different files. The same key always maps to the same name.
        return getDirectory() + "/" +
                UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)) + "_" + name;
    }

    //record for the key, added as the newest one if missing
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        // A new record becomes the newest one and may evict the oldest at once.
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
            trim();
        }
        return item;
    }

    //drop the oldest records past capacity, deleting their downloaded files
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Iteration follows insertion order, so the oldest records go first. Removing through the
        // iterator avoids ConcurrentModificationException.
        while (items.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            iterator.remove();
            final String key = entry.getKey();
            final CacheItem item = entry.getValue();
            // Only a record marked downloaded with a non-empty path owns a file to delete. The
            // callback captures key and item because the record has already left the map.
            if (item.downloaded && item.path.length() > 0) {
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onOperationComplete(boolean success) {
                        if (mapListener != null) {
                            mapListener.onFileDeleted(key, item.path, success);
                        }
                    }
                }).execute(item.path);
            }
        }
    }

    private void changeState(String key, CacheItem item, CacheItem.CacheState state) {
        // Setting the state a record already has is silent, so listeners see only transitions.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    public synchronized void setValue(String key, int value) {
        obtain(key).value = value;
    }

    public synchronized void setValueAndState(String key, int value, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        item.value = value;
        changeState(key, item, state);
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        changeState(key, obtain(key), state);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    /** The local copy to use instead of the key: its path when downloaded, else "". */
    public synchronized String getAlternatePath(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded ? item.path : "";
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives a fresh empty record that is not stored, so changing it does not
        // affect the map.
        return item != null ? item : CacheItem.empty();
    }

    /** Takes other's records in, replacing records of the same keys. */
    public void merge(AudioCacheMap other) {
        // The other map's snapshot is taken under that map's lock before this one is locked, so
        // the two monitors are never held together.
        List<Map.Entry<String, CacheItem>> entries = other.entries();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Removing first moves a replaced key to the newest position; a plain put would
                // keep its old place in the order.
                items.remove(entry.getKey());
                items.put(entry.getKey(), entry.getValue());
            }
            trim();
        }
    }

    //copies of the records, oldest first
    private synchronized List<Map.Entry<String, CacheItem>> entries() {
        List<Map.Entry<String, CacheItem>> list = new ArrayList<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Handing out copies keeps callers from changing live records outside the lock.
            CacheItem item = entry.getValue(), copy = CacheItem.empty();
            copy.value = item.value;
            copy.state = item.state;
            copy.path = item.path;
            copy.downloaded = item.downloaded;
            list.add(new LinkedHashMap.SimpleEntry<>(entry.getKey(), copy));
        }
        return list;
    }

    /**
     * Writes the records to the app's private file fileName. The records go to a temporary file
     * first, which replaces the old file only when all were written without a cancel.
     */
    public void save(Context context, String fileName, Cancelable cancelable) throws IOException {
        List<Map.Entry<String, CacheItem>> entries = entries();
        String tempName = fileName + ".tmp";
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(tempName, Context.MODE_PRIVATE)));
        try {
            // The count is the snapshot size even if a cancel stops the loop early; such a file is
            // then deleted below rather than kept.
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (cancelable.isCancelled()) {
                    break;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeInt(item.value);
                out.writeUTF(item.state.name());
                out.writeUTF(item.path);
                out.writeBoolean(item.downloaded);
            }
        } finally {
            out.close();
        }
        File temp = context.getFileStreamPath(tempName);
        if (cancelable.isCancelled()) {
            temp.delete();
        } else if (!temp.renameTo(context.getFileStreamPath(fileName))) {
            throw new IOException("Unable to write " + fileName);
        }
    }

    /**
     * Reads the records of the app's private file fileName into this map, stopping at a cancel.
     * Throws FileNotFoundException when there is no such file.
     */
    public void load(Context context, String fileName, Cancelable cancelable) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(fileName)));
        try {
            int count = in.readInt();
            // A cancel leaves the records read so far in this map; AudioCacheLoader then discards
            // the whole map.
            for (int i = 0; i < count && !cancelable.isCancelled(); i++) {
                String key = in.readUTF();
                CacheItem item = CacheItem.empty();
                item.value = in.readInt();
                // valueOf throws IllegalArgumentException, not IOException, for a state name that
                // CacheState lacks.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.path = in.readUTF();
                item.downloaded = in.readBoolean();
                synchronized (this) {
                    items.remove(key);
                    // The lock is taken per record, so readers can run between records. trim keeps
                    // the map within capacity; because the file stores older records first, a file
                    // with more records than capacity keeps only its last ones, and each eviction
                    // deletes the evicted record's downloaded file.
                    items.put(key, item);
                    trim();
                }
            }
        } finally {
            in.close();
        }
    }

    public interface MapListener {
        void onFileDeleted(String key, String fileName, boolean success);
    }
}
