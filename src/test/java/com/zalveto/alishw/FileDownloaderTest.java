/*
 * Robolectric tests of the FileDownloader service, driven by intents that point at files served
 * through Host. They check the broadcast sequence of a download and that the caller's own extras
 * return on every broadcast. They also cover naming the file from the URL when the target is a
 * directory, the OVERWRITE flag, and that failures leave no file. The last tests check which
 * download a CANCEL intent stops, both from the queue and by URI and timestamp.
 */
package com.zalveto.alishw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String P = "com.zalveto.alishw.FileDownloader.broadcast.";
    private static final String X = "com.zalveto.alishw.extra.";
    /**
     * Collects all five FileDownloader broadcasts in arrival order; as an instance field it is
     * fresh for each test.
     */
    private final List<Intent> got = Host.broadcasts(P + "DOWNLOADING", P + "PROGRESS", P + "DOWNLOADED", P + "CANCELLED", P + "ERROR");
    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();

    private static Intent download(String from, Object to) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
                .putExtra(X + "FROM_URI", from).putExtra(X + "ACCEPT_HEADER", "audio/*")
                .putExtra(X + "TIMESTAMP", 1000L).putExtra("caller", "mine")
                .putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        return to == null ? intent : intent.putExtra(X + "TO_PATH", to.toString());
    }

    private List<String> actions() {
        List<String> names = new ArrayList<>();
        for (Intent intent : got) {
            names.add(intent.getAction().substring(P.length()));
        }
        return names;
    }

    @Test
    public void downloadsWithProgressAndTheCallersExtras() throws Exception {
        // 5 MiB plus 7 bytes, with one nonzero byte so that a misplaced chunk fails the byte
        // comparison.
        byte[] body = new byte[5 * 1024 * 1024 + 7];
        body[12345] = 42;
        File file = new File(dir, "a.mp3");
        Host.start(download(Host.serve("/a.mp3", 200, "audio/mpeg", body), file));
        // Three PROGRESS broadcasts; the last one, at index 3, reports the full length as both
        // total and progress, so the trailing 7 bytes are counted.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions());
        for (Intent intent : got) {
            assertEquals("mine", intent.getStringExtra("caller"));
        }
        assertEquals(body.length, got.get(3).getLongExtra(X + "TOTAL_BYTES", 0));
        assertEquals(body.length, got.get(3).getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(file.getAbsolutePath(), got.get(4).getStringExtra(X + "TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void directoryTargetTakesTheUrlsNameAndKeepsAnExistingFile() throws Exception {
        // The target is the cache directory, so the file is named from the URL's last path
        // segment, b.mp3.
        String url = Host.serve("/b.mp3", 200, "audio/mpeg", new byte[] {1, 2});
        Host.start(download(url, dir));
        File file = new File(dir, "b.mp3");
        assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(file.toPath()));
        Files.write(file.toPath(), new byte[] {9});
        // With OVERWRITE false the existing one-byte file is kept, yet the last broadcast still
        // names its path.
        Host.start(download(url, dir).putExtra(X + "OVERWRITE", false));
        assertArrayEquals(new byte[] {9}, Files.readAllBytes(file.toPath()));
        assertEquals(file.getAbsolutePath(), got.get(got.size() - 1).getStringExtra(X + "TO_PATH"));
    }

    @Test
    public void errorsLeaveNoFile() throws Exception {
        // A null URI fails with the message Invalid parameters before any DOWNLOADING is sent.
        Host.start(download(null, dir));
        assertEquals("Invalid parameters", got.get(0).getStringExtra(X + "ERROR_MESSAGE"));
        File missing = new File(dir, "c.mp3");
        Host.start(download(Host.serve("/c.mp3", 404, "audio/mpeg", new byte[3]), missing));
        // text/html; charset=utf-8 is cut down to text/html, which is on the rejected list, so
        // this request fails after DOWNLOADING.
        Host.start(download(Host.serve("/d.mp3", 200, "text/html; charset=utf-8", new byte[3]), missing));
        assertEquals(Arrays.asList("ERROR", "DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), actions());
        assertTrue(got.get(2).getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        assertTrue(got.get(4).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(missing.exists());
    }

    @Test
    public void cancelStopsTheRunningOrANamedQueuedDownloadOnly() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Sends headers announcing 3 MiB, writes the first 1 MiB and signals requested, then waits
        // up to five seconds before sending the rest; a write after the client has gone throws and
        // is ignored.
        String url = Host.serve("/e.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 3 << 20);
            exchange.getResponseBody().write(new byte[1 << 20]);
            exchange.getResponseBody().flush();
            requested.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
                exchange.getResponseBody().write(new byte[2 << 20]);
            } catch (Exception stopped) {
            }
            exchange.close();
        });
        File file = new File(dir, "e.mp3");
        String next = Host.serve("/g.mp3", 200, "audio/mpeg", new byte[1]);
        String named = Host.serve("/i.mp3", 200, "audio/mpeg", new byte[1]);
        String cancel = "com.zalveto.alishw.FileDownloader.action.CANCEL";
        RuntimeEnvironment.getApplication().startService(download(url, file));
        Host.deliver();
        // The running download is now held mid-body, so the intents below arrive while it is
        // active.
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        // Two queued, a cancel naming one, and one with no extras for the running download.
        for (Intent intent : new Intent[] {download(next, new File(dir, "g.mp3")), download(named, new File(dir, "i.mp3")),
                download(named, null).setAction(cancel), new Intent(cancel, null, RuntimeEnvironment.getApplication(), FileDownloader.class)}) {
            RuntimeEnvironment.getApplication().startService(intent);
        }
        Host.deliver();
        // While work is still queued, the service has not stopped itself.
        assertFalse(shadowOf(Host.service(FileDownloader.class)).isStoppedBySelf());
        release.countDown();
        Host.run();
        List<String> done = new ArrayList<>();
        for (Intent intent : got) {
            done.add(intent.getAction().substring(P.length()) + " " + intent.getStringExtra(X + "FROM_URI"));
        }
        // The running e.mp3 download is cancelled and reported twice, g.mp3 runs to the end with
        // one progress report, and i.mp3 is cancelled without ever starting.
        assertEquals(Arrays.asList("DOWNLOADING " + url, "CANCELLED " + url, "CANCELLED " + url, "DOWNLOADING " + next,
                "PROGRESS " + next, "DOWNLOADED " + next, "CANCELLED " + named), done);
        // The part of e.mp3 already written has been removed.
        assertFalse(file.exists());
    }

    /** Runs a download to the end in a new service, then sends it this cancel request. */
    private boolean cancels(String fromUri, long timestamp) throws Exception {
        FileDownloader service = Robolectric.buildService(FileDownloader.class).create().get();
        String url = Host.serve("/h.mp3", 200, "audio/mpeg", new byte[1]);
        // Called directly, so the download finishes before the cancel is sent; got is then cleared
        // so only the cancel's broadcasts count.
        service.onHandleIntent(download(url, new File(dir, "h.mp3")));
        got.clear();
        Intent cancel = new Intent("com.zalveto.alishw.FileDownloader.action.CANCEL").putExtra(X + "TIMESTAMP", timestamp);
        service.onStartCommand(cancel.putExtra(X + "FROM_URI", "url".equals(fromUri) ? url : fromUri), 0, 2);
        Host.deliver();
        return actions().contains("CANCELLED");
    }

    @Test
    public void cancelMatchesTheUriAndNoOlderTimestamp() throws Exception {
        // The download is stamped 1000: a cancel stamped 1000 or 0 matches, one stamped 999 is
        // older and is ignored, and an empty or different URI never matches. A match is reported
        // even though the download has already finished.
        assertTrue(cancels("url", 1000));
        assertTrue(cancels("url", 0));
        assertFalse(cancels("url", 999));
        assertFalse(cancels("", 0));
        assertFalse(cancels("http://127.0.0.1/other.mp3", 0));
    }
}
