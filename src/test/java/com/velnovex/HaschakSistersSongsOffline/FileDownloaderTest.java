/*
 * Tests the FileDownloader service through AndroidHost, which delivers intents, runs queued work,
 * serves test files and records broadcasts and Accept headers. The tests cover downloading into
 * the folder given in TO_PATH under the URL's last path segment, and the order of broadcasts. They
 * also cover keeping an existing file, the errors for refused or incomplete requests, and
 * cancelling a running download by URI and timestamp.
 */
package com.velnovex.HaschakSistersSongsOffline;

import static com.velnovex.HaschakSistersSongsOffline.AndroidHost.PREFIX;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String TIMESTAMP = PREFIX + "extra.TIMESTAMP";

    private AndroidHost host;
    private String server;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        server = host.serve();
    }

    private Intent intent(final String uri) {
        // TO_PATH is a folder here; the file name inside it comes from the URL.
        return new Intent(host.app, FileDownloader.class).putExtra(FROM_URI, uri).putExtra(TO_PATH, host.app.getFilesDir().getPath());
    }

    @Test
    public void downloadsIntoAFolderUnderTheNameGuessedFromTheUrl() throws Exception {
        host.start(intent(server + "/songs/a.mp3").putExtra(PREFIX + "extra.ACCEPT_HEADER", "audio/*"));
        host.run();
        final File file = new File(host.app.getFilesDir(), "a.mp3");
        assertArrayEquals(AndroidHost.body("/songs/a.mp3"), Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", host.accepts.get(0));
        // The 3 MiB body produces two PROGRESS broadcasts between DOWNLOADING and DOWNLOADED.
        assertEquals(List.of("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADED"), host.actions());
        // The last PROGRESS reports the full 3 × 1024 × 1024 = 3145728 bytes.
        assertEquals(3 * 1024 * 1024, host.last("FileDownloader.broadcast.PROGRESS").getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0));
        assertEquals(file.getPath(), host.last("FileDownloader.broadcast.DOWNLOADED").getStringExtra(TO_PATH));
    }

    @Test
    public void keepsAnExistingFileWhenNotToOverwrite() throws Exception {
        final File file = new File(host.app.getFilesDir(), "a.mp3");
        Files.write(file.toPath(), new byte[] {1});
        host.start(intent(server + "/a.mp3").putExtra(PREFIX + "extra.OVERWRITE", false));
        host.run();
        assertEquals(1, file.length());
        // With OVERWRITE false and the file present, only DOWNLOADED is broadcast, and the
        // one-byte file is untouched.
        assertEquals(List.of("FileDownloader.broadcast.DOWNLOADED"), host.actions());
    }

    @Test
    public void refusedAndInvalidRequestsBroadcastTheirErrors() throws Exception {
        final ArrayList<String> unacceptable = new ArrayList<>(List.of("text/html"));
        // The server's text/html type is in the unacceptable list, so the request is refused with
        // a message that names the type and the URI.
        host.start(intent(server + "/page.html").putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", unacceptable));
        host.run();
        assertEquals("Unacceptable content type text/html: " + server + "/page.html",
                host.last("FileDownloader.broadcast.ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));

        // Without TO_PATH, the request is rejected as invalid parameters and nothing is
        // downloaded.
        host.start(new Intent(host.app, FileDownloader.class).putExtra(FROM_URI, server + "/a.mp3"));
        host.run();
        assertEquals("Invalid parameters", host.last("FileDownloader.broadcast.ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertFalse(host.actions().contains("FileDownloader.broadcast.DOWNLOADED"));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        final String uri = server + "/slow/a.mp3";
        // The download carries timestamp 100, so a cancel must carry at least the same value to
        // apply.
        host.start(intent(uri).putExtra(TIMESTAMP, 100L));
        host.start(intent(server + "/b.mp3"));
        // This waits up to 2000 × 5 ms = 10 s for the slow request to reach the server, so the
        // cancel finds it running.
        for (int i = 0; i < 2000 && host.accepts.isEmpty(); i++) {
            Thread.sleep(5);
        }
        final Intent cancel = new Intent("com.velnovex.HaschakSistersSongsOffline.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
        // a cancel older than the download is ignored
        host.start(new Intent(cancel).putExtra(FROM_URI, uri).putExtra(TIMESTAMP, 99L));
        host.start(new Intent(cancel).putExtra(FROM_URI, uri).putExtra(TIMESTAMP, 100L));
        // Idling the main looper delivers the broadcasts sent so far.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(uri, host.last("FileDownloader.broadcast.CANCELLED").getStringExtra(FROM_URI));
        // Releasing host.release lets the held slow response continue, so the worker can notice
        // the cancel and move on to b.mp3.
        host.release.countDown();
        // the worker reaches the queued download before the service is destroyed
        for (int i = 0; i < 2000 && !host.actions().contains("FileDownloader.broadcast.DOWNLOADED"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        host.run();
        // The first three broadcasts are a's DOWNLOADING and then two CANCELLED, all before
        // anything for b.mp3.
        assertEquals(List.of("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.CANCELLED"), host.actions().subList(0, 3));
        assertEquals(server + "/b.mp3", host.last("FileDownloader.broadcast.DOWNLOADED").getStringExtra(FROM_URI));
        // a.mp3 is shorter than the full 3 MiB, so the transfer stopped partway.
        assertTrue(new File(host.app.getFilesDir(), "a.mp3").length() < 3 * 1024 * 1024);
    }
}
