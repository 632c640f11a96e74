/*
 * Tests AudioCacheService through AndroidHost. The host starts services from intents, runs their
 * queued work with run(), serves test files at the URL that serve() returns, and records
 * broadcasts, notifications and the Accept headers it receives. Clients are exercised in two ways:
 * by starting intents, and by calling the bound service the binder returns. Assertions read the
 * broadcast actions with the package prefix stripped, the files in the cache and files folders,
 * and cache files read back with AudioCacheLoader.
 */
package com.velnovex.HaschakSistersSongsOffline;

import static com.velnovex.HaschakSistersSongsOffline.AndroidHost.PREFIX;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.velnovex.HaschakSistersSongsOffline.CacheItem.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Extra keys are the package prefix plus a short name, the same form the tests compare against
     * in broadcasts.
     */
    private static final String FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String FILENAME = PREFIX + "extra.FILENAME";

    private AndroidHost host;
    private String server;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        server = host.serve();
    }

    private Intent intent(final String action, final String extra, final String value) {
        return new Intent(action, null, host.app, AudioCacheService.class).putExtra(extra, value);
    }

    /**
     * A START_DOWNLOAD with no extras is used only to get the running service instance, before any
     * download is queued.
     */
    private AudioCacheService service() throws Exception {
        return host.start(new Intent(AudioCacheService.START_DOWNLOAD, null, host.app, AudioCacheService.class));
    }

    /**
     * Every DOWNLOAD intent is started before host.run(), so the downloads are queued together.
     * The method returns the instance from the last start, or null when no URI is given.
     */
    private AudioCacheService download(final String... uris) throws Exception {
        AudioCacheService service = null;
        for (String uri : uris) {
            service = host.start(intent(AudioCacheService.DOWNLOAD, FROM_URI, uri));
        }
        host.run();
        return service;
    }

    /**
     * onBind returns an IBinder, so the cast to ServiceBinder is unchecked. getService gives the
     * object that bound clients call.
     */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind(final AudioCacheService service) {
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    }

    /**
     * With no active network info, the service sees the device as offline.
     */
    private void goOffline() {
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * Counts the prefix-stripped actions equal to the given one, across all broadcasts so far.
     */
    private int count(final String action) {
        return Collections.frequency(host.actions(), action);
    }

    @Test
    public void downloadsIntoTheCacheAndSavesItWhenTheLastOneEnds() throws Exception {
        final AudioCacheService service = service();
        // The cache is switched to "songs" before any download, so the save that follows the last
        // download goes to that file.
        bind(service).switchCache("songs", false);
        final PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        host.start(intent(AudioCacheService.DOWNLOAD, FROM_URI, server + "/a.mp3")
                .putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay));
        download(server + "/b.mp3");

        for (String name : new String[] {"a.mp3", "b.mp3"}) {
            final String uri = server + "/" + name;
            final File file = new File(host.app.getCacheDir(), name);
            assertArrayEquals(AndroidHost.body("/" + name), Files.readAllBytes(file.toPath()));
            final CacheItem item = service.getItem(uri);
            assertEquals(Status.DOWNLOADED, item.status);
            assertTrue(item.pinned);
            assertEquals(file.getPath(), service.getCachedPath(uri));
        }
        // Each of the two downloads gives exactly one DOWNLOADING and one DOWNLOADED.
        assertEquals(2, count("AudioCache.broadcast.DOWNLOADING"));
        assertEquals(2, count("AudioCache.broadcast.DOWNLOADED"));
        assertEquals("audio/*", host.accepts.get(0));
        // 3145728 is 3 × 1024 × 1024, the full length the host serves for a.mp3, so the
        // notification shows the finished progress.
        assertTrue(host.notifications.toString(), host.notifications.contains("Downloading a.mp3 3145728/3145728"));
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("songs", host.last("AudioCache.broadcast.SAVED").getStringExtra(FILENAME));
        // Reading the saved file back shows b.mp3 as cached, so the save happened after the second
        // download ended.
        assertTrue(AudioCacheLoader.read(host.app, "songs").isFileCached(server + "/b.mp3"));
    }

    @Test
    public void aCachedFileIsNotDownloadedAgainAndNothingIsQueuedOffline() throws Exception {
        final AudioCacheService service = download(server + "/a.mp3");
        // The second request for a.mp3 makes no new FileDownloader request. Instead it broadcasts
        // ALREADY_IN_CACHE and leaves the entry READY.
        download(server + "/a.mp3");
        assertEquals(1, count("FileDownloader.broadcast.DOWNLOADING"));
        assertEquals(1, count("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertEquals(Status.READY, service.getItem(server + "/a.mp3").status);
        assertTrue(service.isFileCached(server + "/a.mp3"));
        download(server + "/c.mp3");
        assertTrue(shadowOf(service).isForegroundStopped());

        goOffline();
        // Offline, download returns false and creates no entry, and no service is started to queue
        // it.
        assertFalse(bind(service).download(server + "/b.mp3"));
        assertFalse(service.hasEntry(server + "/b.mp3"));
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void aFailedDownloadBroadcastsItsErrorAndEndsTheCount() throws Exception {
        // missing.mp3 fails with a 404 and page.html with a text/html content type. Their ERROR
        // broadcasts arrive in that order.
        final AudioCacheService service = download(server + "/missing.mp3", server + "/page.html");
        final List<String> messages = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast.ERROR")) {
                messages.add(intent.getStringExtra(AudioCacheService.EXTRA_FILE));
            }
        }
        assertEquals(2, messages.size());
        assertTrue(messages.get(0), messages.get(0).contains("404"));
        assertTrue(messages.get(1), messages.get(1).contains("text/html"));
        assertEquals(Status.ERROR, service.getItem(server + "/missing.mp3").status);
        assertEquals(Status.ERROR, service.getItem(server + "/page.html").status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteCachedFileDeletesTheFileAndUnpinsTheEntry() throws Exception {
        final AudioCacheService service = download(server + "/a.mp3");
        final String path = service.getCachedPath(server + "/a.mp3");
        // Going offline first shows that deleting a cached file needs no network.
        goOffline();
        host.start(intent(AudioCacheService.DELETE_CACHED_FILE, FROM_URI, server + "/a.mp3"));
        host.run();
        assertFalse(new File(path).exists());
        assertEquals(path, host.last("AudioCache.broadcast.DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(service.isFileCached(server + "/a.mp3"));
        // The entry stays, back in READY, but no longer counts as cached.
        assertEquals(Status.READY, service.getItem(server + "/a.mp3").status);
    }

    @Test
    public void cacheFilesAreSavedAndLoadedBack() throws Exception {
        download(server + "/a.mp3");
        // ONLY_IF_CHANGED is true, yet the save still happens, because the download changed the
        // cache.
        host.start(intent(AudioCacheService.SAVE_CACHE, FILENAME, "saved").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
        host.run();
        assertEquals("saved", host.last("AudioCache.broadcast.SAVED").getStringExtra(FILENAME));

        // a new process: the service starts again with no cache in memory
        host.running.remove(AudioCacheService.class).destroy();
        // Clearing the in-memory copy for "saved" makes the next switch read the file from disk.
        AudioCacheService.putCache("saved", null);
        final AudioCacheService service = service();
        bind(service).switchCache("saved", false);
        host.run();
        assertEquals("saved", host.last("AudioCache.broadcast.LOADED").getStringExtra(FILENAME));
        assertTrue(bind(service).isFileCached(server + "/a.mp3"));

        // A LOAD_CACHE with an empty FILENAME still broadcasts LOADED, the second one, and leaves
        // a.mp3 cached.
        host.start(intent(AudioCacheService.LOAD_CACHE, FILENAME, ""));
        host.run();
        assertEquals(2, count("AudioCache.broadcast.LOADED"));
        assertTrue(service.isFileCached(server + "/a.mp3"));

        bind(service).switchCache("missing", false);
        host.run();
        // Switching to a file that does not exist ends with the service's ERROR broadcast.
        assertEquals("AudioCache.broadcast.ERROR", host.actions().get(host.actions().size() - 1));
        Files.write(new File(host.app.getFilesDir(), "broken").toPath(), "[{".getBytes());
        bind(service).switchCache("broken", false);
        host.run();
        // Unparseable JSON gives the loader's own ERROR first, then the service's.
        assertEquals(List.of("AudioCacheLoader.broadcast.ERROR", "AudioCache.broadcast.ERROR"), host.actions().subList(host.actions().size() - 2, host.actions().size()));
        // Loading "saved" again after both failures restores the entry.
        host.start(intent(AudioCacheService.LOAD_CACHE, FILENAME, "saved"));
        host.run();
        assertTrue(service.isFileCached(server + "/a.mp3"));
    }

    @Test
    public void boundClientsSetStatusesAndTheSizeDropsTheOldestUnpinnedEntries() throws Exception {
        final AudioCache cache = bind(download(server + "/a.mp3", server + "/b.mp3"));
        // A status set by a bound client is broadcast as STATUS_CHANGE with the URI and the status
        // name.
        cache.setStatus(server + "/a.mp3", Status.QUEUED);
        host.run();
        final Intent change = host.last("AudioCache.broadcast.STATUS_CHANGE");
        assertEquals(server + "/a.mp3", change.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals("QUEUED", change.getStringExtra(AudioCacheService.EXTRA_STATUS));

        final File a = new File(cache.getCachedPath(server + "/a.mp3"));
        final File b = new File(cache.getCachedPath(server + "/b.mp3"));
        // b's file is replaced by a non-empty directory, so deleting it later fails.
        assertTrue(b.delete() && b.mkdir() && new File(b, "x").createNewFile());
        cache.setPinned(server + "/a.mp3", false);
        cache.setPinned(server + "/b.mp3", false);
        // These getCacheSize() − 2 entries, plus a and b, fill the cache exactly to its size, so
        // both old entries are still present.
        for (int i = 0; i < AudioCacheService.getCacheSize() - 2; i++) {
            cache.setItemStatusWithSize(server + "/" + i, i, Status.READY);
        }
        assertTrue(cache.hasEntry(server + "/a.mp3") && cache.hasEntry(server + "/b.mp3"));
        // Adding x and y pushes the count over the size. The test expects the unpinned a and b to
        // be removed.
        cache.setStatus(server + "/x", Status.READY);
        cache.setCacheSize(server + "/y", 1);
        host.run();
        assertFalse(cache.hasEntry(server + "/a.mp3") || cache.hasEntry(server + "/b.mp3"));
        assertFalse(a.exists());
        // a's file is deleted and reported with DELETED. The failed deletion of b is reported as
        // an ERROR that carries its path.
        assertEquals(a.getPath(), host.last("AudioCache.broadcast.DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals("Unable to delete file " + b, host.last("AudioCache.broadcast.ERROR").getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        assertEquals(host.app.getCacheDir().getPath(), cache.getCacheDirectory());
    }

    @Test
    public void aDownloadThatEndsAfterTheCacheWasSwitchedIsRecordedInItsOwnCacheFile() throws Exception {
        final AudioCacheService service = service();
        bind(service).switchCache("first", false);
        // The download is queued while "first" is the current cache, and the cache is switched to
        // "second" before it runs.
        assertTrue(bind(service).download(server + "/a.mp3"));
        bind(service).switchCache("second", false);
        host.run();
        // The finished download is recorded in "first", not in the cache that is current when it
        // ends.
        assertTrue(AudioCacheLoader.read(host.app, "first").isFileCached(server + "/a.mp3"));
        assertFalse(service.hasEntry(server + "/a.mp3"));
        assertEquals(server + "/a.mp3", host.last("AudioCache.broadcast.DOWNLOADED").getStringExtra(FROM_URI));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
