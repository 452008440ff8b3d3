package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules AudioCacheService rests on: capacity and eviction, merging, and the cache file format.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void entryPastCapacityEvictsTheEldestAndDeletesItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), new AudioCacheMap.CacheDeleteListener() {
            public void onDelete(String fromUri, String toPath, boolean ok) {
                deleted.add(fromUri + " " + toPath + " " + ok);
            }
        });
        String path = map.getTempPath("k0");
        new File(map.getDirectory()).mkdirs();
        assertTrue(new File(path).createNewFile());
        map.setPath("k0", path);
        for (int i = 1; i < AudioCacheService.getCacheCapacity(); i++) {
            map.setStatus("k" + i, CacheItem.CacheState.QUEUED);
        }
        assertTrue(map.hasItem("k0"));

        map.setStatus("k" + AudioCacheService.getCacheCapacity(), CacheItem.CacheState.QUEUED);
        assertFalse(map.hasItem("k0"));
        assertTrue(map.hasItem("k1"));
        long end = System.currentTimeMillis() + 5000;
        while (deleted.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[k0 " + path + " true]", deleted.toString());
        assertFalse(new File(path).exists());
    }

    @Test
    public void mergeAddsTheOtherEntriesAndTheirItemsWin() {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        map.setStatus("both", CacheItem.CacheState.ERROR);
        map.setStatus("mine", CacheItem.CacheState.QUEUED);
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        other.setPath("both", "/x/both.mp3");
        other.setFlag("both", true);
        other.setStatus("both", CacheItem.CacheState.DOWNLOADED);
        other.setStatus("theirs", CacheItem.CacheState.PAUSED);

        map.mergeFrom(other);
        assertEquals(CacheItem.CacheState.DOWNLOADED, map.getStatus("both"));
        assertTrue(map.getItem("both").flagged);
        assertEquals("both.mp3", map.getItem("both").fileName);
        assertEquals(CacheItem.CacheState.QUEUED, map.getStatus("mine"));
        assertEquals(CacheItem.CacheState.PAUSED, map.getStatus("theirs"));
        // The merged items are copies: changing the other map leaves this one alone.
        other.setFlag("both", false);
        assertTrue(map.getItem("both").flagged);
    }

    @Test
    public void fileFormatRoundTripKeepsEveryField() throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        map.setPath("http://h/a.mp3", "/x/a.mp3");
        map.setFlag("http://h/a.mp3", true);
        map.setStatusWithProgress("http://h/a.mp3", 1234, CacheItem.CacheState.DOWNLOADED);
        map.setStatus("http://h/b.mp3", CacheItem.CacheState.STOPPED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.write(out);

        AudioCacheMap read = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        read.read(new ByteArrayInputStream(out.toByteArray()));
        CacheItem a = read.getItem("http://h/a.mp3");
        assertEquals("a.mp3", a.fileName);
        assertTrue(a.flagged);
        assertEquals(CacheItem.CacheState.DOWNLOADED, a.state);
        assertEquals(1234, a.progress);
        CacheItem b = read.getItem("http://h/b.mp3");
        assertEquals("", b.fileName);
        assertFalse(b.flagged);
        assertEquals(CacheItem.CacheState.STOPPED, b.state);

        try {
            read.read(new ByteArrayInputStream("not a cache file".getBytes()));
            fail("a foreign file was read");
        } catch (IOException expected) {
        }
    }
}
