/*
 * Drives the playlist manager service through intents and checks what it broadcasts, what it
 * persists and what it holds in memory. Each intent is built from the ACTION and EXTRA prefixes.
 * The intent is started and run on the host, and the last broadcast is checked for its action or
 * its STATUS extra. The status that the manager reads back from the app and the playlist shared
 * with AudioService are checked as well. Each test starts from a one-track playlist, so the track
 * counts show what loading or expanding changed. The cancel test blocks the service's worker
 * looper so that a command and a CANCEL queue up before either runs.
 */
package com.velnovex.HaschakSistersSongsOffline;

import static com.velnovex.HaschakSistersSongsOffline.AndroidHost.PLAYLIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The ACTION prefix is joined with a verb such as SAVE, LOAD, EXPAND, CANCEL or NONE. EXTRA
     * prefixes the keys sent to the service and also the STATUS and PLAYLIST_ID keys read back
     * from broadcasts.
     */
    private static final String ACTION = "com.velnovex.HaschakSistersSongsOffline.Audioplayer_1597045132_e972eab445.PlaylistManager.action.";
    private static final String EXTRA = "com.velnovex.HaschakSistersSongsOffline.PlaylistManager.extra.";

    private AndroidHost host;
    private Playlist playlist;

    /**
     * A fresh host and a fresh playlist are made for each test. The playlist has one track, so a
     * load should give 1 track and an expansion should give 2.
     */
    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        playlist = new Playlist("list-1", "Songs");
        playlist.author = "Author";
        playlist.tracks.add(new Playlist.Track("a.mp3", "A", "The song A", "mp3"));
    }

    /**
     * The FILENAME extra is always set, even when empty, so the empty-name paths for save and load
     * are reached.
     */
    private Intent intent(final String action, final String filename) {
        return new Intent(ACTION + action, null, host.app, Audioplayer_1597045132_e972eab445_PlaylistManager.class).putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Returns only the newest broadcast; any earlier ones from the same run stay in
     * host.broadcasts.
     */
    private Intent run(final Intent intent) throws Exception {
        host.start(intent);
        host.run();
        return host.broadcasts.get(host.broadcasts.size() - 1);
    }

    private PlaylistStatus status() {
        return Audioplayer_1597045132_e972eab445_PlaylistManager.readStatus(host.app);
    }

    @Test
    public void aSavedPlaylistLoadsBackInANewInstance() throws Exception {
        // SAVE writes the current playlist, so that playlist must be set first.
        Audioplayer_1597045132_e972eab445_PlaylistManager.setCurrentPlaylist(playlist);
        assertEquals(PLAYLIST + "PLAYLIST_SAVED", run(intent("SAVE", "list")).getAction());
        assertEquals(PlaylistStatus.SAVED, status());
        // An empty filename makes the save fail, so this intent's STATUS is ERROR_SAVING.
        assertEquals("ERROR_SAVING", run(intent("SAVE", "")).getStringExtra(EXTRA + "STATUS"));

        // Clearing the in-memory playlist makes sure the checks below see what was read back from
        // the file.
        Audioplayer_1597045132_e972eab445_PlaylistManager.setCurrentPlaylist(null);
        final Intent loaded = run(Audioplayer_1597045132_e972eab445_PlaylistManager.createLoadIntent(host.app, "list"));
        assertEquals(PLAYLIST + "PLAYLIST_LOADED", loaded.getAction());
        assertEquals("list-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        final Playlist current = Audioplayer_1597045132_e972eab445_PlaylistManager.getCurrentPlaylist();
        assertEquals("Author", current.author);
        assertEquals("The song A", current.tracks.get(0).description);
        assertEquals(1, current.tracks.size());
        // The load hands the same instance to AudioService, not a copy.
        assertSame(current, AudioService.playlist);
        // After a successful load the status reads FRESH instead of SAVED.
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void staleMissingAndUnnamedFilesAreNotLoaded() throws Exception {
        Audioplayer_1597045132_e972eab445_PlaylistManager.setCurrentPlaylist(playlist);
        run(intent("SAVE", "list"));
        // The 10 ms sleep makes the file older than the 5 ms MAX_AGE_MILLISECS. An age of 10 ms or
        // more exceeds 5, so the load reports STALE.
        Thread.sleep(10);
        final Intent stale = run(intent("LOAD", "list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        assertEquals(PLAYLIST + "PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        assertEquals("NOT_FOUND", run(intent("LOAD", "other")).getStringExtra(EXTRA + "STATUS"));
        // A file holding only "{" exists but cannot be parsed, so the result is ERROR_LOADING
        // rather than NOT_FOUND.
        Files.write(new File(host.app.getFilesDir(), "broken").toPath(), "{".getBytes());
        assertEquals("ERROR_LOADING", run(intent("LOAD", "broken")).getStringExtra(EXTRA + "STATUS"));
        // An empty name is reported with the ERROR action rather than PLAYLIST_NOT_LOADED, but
        // with the same ERROR_LOADING status, and that status is also what gets persisted.
        final Intent unnamed = run(intent("LOAD", ""));
        assertEquals(PLAYLIST + "ERROR", unnamed.getAction());
        assertEquals("ERROR_LOADING", unnamed.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void expandAddsTheTracksOfTheArraysAndSaves() throws Exception {
        // The four extras give array resources for the new tracks' files, titles, descriptions and
        // types. SAVE_AFTER_EXPANDING makes the service save the result under "expanded".
        final Intent expand = intent("EXPAND", "expanded")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // Runs before this test sets a current playlist, and the expansion reports
        // ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", run(expand).getStringExtra(EXTRA + "STATUS"));

        Audioplayer_1597045132_e972eab445_PlaylistManager.setCurrentPlaylist(playlist);
        // With saving turned on, the last broadcast is the save. The expansion's own broadcast is
        // therefore looked up by its action.
        assertEquals(PLAYLIST + "PLAYLIST_SAVED", run(expand).getAction());
        assertEquals("list-1", host.last("Audioplayer_1597045132_e972eab445.PlaylistManager.broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        final Playlist expanded = Audioplayer_1597045132_e972eab445_PlaylistManager.getCurrentPlaylist();
        assertEquals("Author", expanded.author);
        // 1 existing track plus the track from the arrays gives 2. Index 1 is the added track, and
        // the author carries over from the playlist.
        assertEquals(2, expanded.tracks.size());
        assertEquals("song_2.mp3", expanded.tracks.get(1).file);
        assertEquals("The second song", expanded.tracks.get(1).description);
        assertSame(expanded, AudioService.playlist);
        assertEquals(PlaylistStatus.SAVED, status());
        // Loading the saved file brings back both tracks, which shows the save happened after the
        // expansion.
        assertEquals(PLAYLIST + "PLAYLIST_LOADED", run(intent("LOAD", "expanded")).getAction());
        assertEquals(2, Audioplayer_1597045132_e972eab445_PlaylistManager.getCurrentPlaylist().tracks.size());
    }

    @Test
    public void cancelStopsALoadOrAnExpansion() throws Exception {
        Audioplayer_1597045132_e972eab445_PlaylistManager.setCurrentPlaylist(playlist);
        run(intent("SAVE", "list"));
        // Both actions get the same sequence. Adding "ING" gives the statuses CANCELLED_LOADING
        // and CANCELLED_EXPANDING.
        for (String action : List.of("LOAD", "EXPAND")) {
            // A NONE intent starts the service so its worker looper can be reached.
            final IntentService service = host.start(intent("NONE", ""));
            // IntentService keeps its worker looper in the private mServiceLooper field, so
            // reflection is the only way to read it here.
            final Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            final Looper worker = (Looper) field.get(service);
            final CountDownLatch release = new CountDownLatch(1);
            // This task blocks the worker until release counts down. The LOAD or EXPAND and the
            // CANCEL started below therefore wait in the queue behind it.
            new Handler(worker).post(() -> {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            });
            host.start(intent(action, "list"));
            // CANCEL is sent while the load or expansion is still queued and has not run.
            host.start(intent("CANCEL", ""));
            // Releasing the block and idling the worker runs the queued commands in order.
            release.countDown();
            shadowOf(worker).idle();
            // Clearing drops the broadcasts recorded so far, so index 0 is the first broadcast
            // recorded from here on.
            host.broadcasts.clear();
            run(intent("NONE", ""));
            // the first broadcast: a cancelled queued expansion is then also reported as ERROR_EXPANDING
            assertEquals("CANCELLED_" + action + "ING", host.broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        }
    }
}
