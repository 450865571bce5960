/*
 * Tests AudioCacheMap on its own, without the service. The first test covers a capacity limit:
 * adding a third record to a map of capacity 2 evicts the oldest record and hands its key to the
 * callback, which deletes the file. The second test covers save and load of a named app file. A
 * cancelled save leaves the earlier content in place, and loading a name that was never saved
 * throws.
 */
package com.evvedex;

import static org.junit.Assert.*;

import android.app.Application;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    /**
     * A and B end in the same file name on different hosts, so a path built from only the last
     * segment would collide; C is the third record that overflows capacity 2.
     */
    static final String A = "http://host/x/a.mp3", B = "http://other/a.mp3", C = "http://host/c.mp3";

    @Test
    public void pastCapacityTheOldestRecordAndItsFileGo() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2 with a callback that records "key ok" for each evicted record, so the test
        // can check which key went and whether its file deletion succeeded.
        AudioCacheMap map = new AudioCacheMap(2, (key, name, ok) -> deleted.add(key + " " + ok));
        String pathA = map.buildPath(A);
        // Same file name "a.mp3" on two hosts must still map to two different local paths.
        assertNotEquals(pathA, map.buildPath(B));
        // Paths live under getDirectory() and keep the original name after an underscore, for
        // example "<dir>/…_a.mp3".
        assertTrue(pathA.startsWith(map.getDirectory() + "/") && pathA.endsWith("_a.mp3"));
        File file = new File(pathA);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setPath(A, pathA);
        map.setDownloaded(A, true);
        map.setState(B, CacheItem.CacheState.QUEUED);
        map.setState(C, CacheItem.CacheState.QUEUED);
        // A was set first, so it is the oldest of three records and the one evicted when C
        // arrives.
        assertFalse(map.contains(A));
        assertTrue(map.contains(B) && map.contains(C));
        // Deletion happens off the calling thread, so the test polls until the callback has
        // reported exactly A with ok true.
        AudioCacheServiceTest.await(() -> deleted.equals(List.of(A + " true")));
        assertFalse(file.exists());
    }

    @Test
    public void cancelledSaveKeepsTheOldFileAndMissingFileIsNotFound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioCacheMap map = new AudioCacheMap();
        map.setPath(A, "/a");
        map.setDownloaded(A, true);
        // First save writes only A; B is added after it, so it exists only in memory.
        map.save(app, "maps", new CancelFlag());
        map.setState(B, CacheItem.CacheState.QUEUED);
        CancelFlag cancelled = new CancelFlag();
        cancelled.cancel();
        // With the flag already cancelled, this save must not replace the file, so the file still
        // holds only A.
        map.save(app, "maps", cancelled);
        AudioCacheMap loaded = new AudioCacheMap();
        loaded.load(app, "maps", new CancelFlag());
        assertEquals("/a", loaded.getAlternatePath(A));
        assertFalse(loaded.contains(B));
        // A name that has no saved file surfaces as FileNotFoundException rather than an empty
        // map.
        assertThrows(FileNotFoundException.class,
                () -> loaded.load(app, "none", new CancelFlag()));
    }
}
