/*
 * Unit tests for AudioCacheMap under Robolectric. One checks how createFilename derives a file in
 * the map's directory from a URI's last path segment, reuses it once recorded, and avoids clashes.
 * The other checks that mergeFrom overwrites matching entries and keeps the rest, and what
 * isFileCached requires.
 */
package com.velnovex.HaschakSistersSongsOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velnovex.HaschakSistersSongsOffline.CacheItem.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void newFilesAreNamedAfterTheUriWithoutClashingWithAnotherEntry() {
        final AudioCacheMap cache = new AudioCacheMap(10, null);
        final String first = cache.createFilename("http://host/x/song.mp3");
        assertEquals(new File(cache.getDirectory(), "song.mp3").getPath(), first);
        cache.setPath("http://host/x/song.mp3", first);
        assertEquals(first, cache.createFilename("http://host/x/song.mp3"));
        // This URI also ends in song.mp3, which is already recorded for the first URI, so it gets
        // 1-song.mp3 instead.
        assertEquals(new File(cache.getDirectory(), "1-song.mp3").getPath(), cache.createFilename("http://host/y/song.mp3"));
    }

    @Test
    public void mergedEntriesWinAndTheOthersStay() {
        final AudioCacheMap loaded = new AudioCacheMap(10, null);
        loaded.setStatus("a", Status.DOWNLOADED);
        loaded.setStatus("b", Status.DOWNLOADED);
        final AudioCacheMap changed = new AudioCacheMap(10, null);
        changed.setStatus("a", Status.ERROR);
        loaded.mergeFrom(changed);
        assertEquals(Status.ERROR, loaded.getItem("a").status);
        assertEquals(Status.DOWNLOADED, loaded.getItem("b").status);
        // The entry is in ERROR with no path, so it is not cached; pinning alone changes nothing,
        // and only setting a path makes isFileCached true.
        assertFalse(loaded.isFileCached("a"));
        loaded.setPinned("a", true);
        assertFalse(loaded.isFileCached("a"));
        loaded.setPath("a", "/a.mp3");
        assertTrue(loaded.isFileCached("a"));
    }
}
