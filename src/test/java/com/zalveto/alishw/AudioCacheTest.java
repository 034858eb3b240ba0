/*
 * Robolectric tests of the audio cache: AudioCacheService handling download, delete, save and load
 * intents, AudioCacheLoader merging another file, and AudioCacheMap's own rules for status, paths,
 * merge and serialisation. Each test starts from a fresh service with no static maps and with
 * audio_cache as the current file. Results are checked through the service's queries, the saved
 * files and the broadcasts Host collects, whose actions and extras are built from the A and X
 * prefixes.
 */
package com.zalveto.alishw;

import static com.zalveto.alishw.CacheItem.Status.DOWNLOADED;
import static com.zalveto.alishw.CacheItem.Status.DOWNLOADING;
import static com.zalveto.alishw.CacheItem.Status.READY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Action prefix: intent("SAVE_CACHE") gives com.zalveto.alishw.AudioCache.action.SAVE_CACHE,
     * and broadcast actions are A plus broadcast.NAME.
     */
    private static final String A = "com.zalveto.alishw.AudioCache.";
    private static final String X = "com.zalveto.alishw.extra.";
    /**
     * Nine bytes long; the download test checks both the cached file's length and the
     * notification's progress against it.
     */
    private static final byte[] BODY = "ID3 audio".getBytes();

    private final Context app = RuntimeEnvironment.getApplication();
    private AudioCacheService svc;
    private String url;

    /** A service as the app has it: started, with "audio_cache" (not saved yet) current. */
    @Before
    public void setUp() throws Exception {
        // cacheMaps is static and would otherwise carry maps from one test into the next;
        // saveThenLoadInNewService clears it again to force a fresh read from storage.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        url = Host.serve("/a.mp3", 200, "audio/mpeg", BODY);
        Host.start(intent("START"));
        svc = Host.service(AudioCacheService.class);
        svc.setCurrentFile("audio_cache", false);
        Host.run();
    }

    private Intent intent(String action) {
        return new Intent(A + "action." + action, null, app, AudioCacheService.class);
    }

    /**
     * With a null key it returns each action without the A prefix, such as broadcast.SAVED;
     * otherwise it returns the given string extra of each intent, null where absent.
     */
    private static List<String> extras(List<Intent> got, String key) {
        List<String> values = new ArrayList<>();
        for (Intent intent : got) {
            values.add(key == null ? intent.getAction().substring(A.length()) : intent.getStringExtra(key));
        }
        return values;
    }

    /**
     * Creates an empty file in the cache directory, so the returned file's parent is the cache
     * directory itself.
     */
    private File file(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        new FileOutputStream(file).close();
        return file;
    }

    @Test
    public void download() {
        List<Intent> statuses = Host.broadcasts(A + "broadcast.STATUS_CHANGE");
        List<Intent> already = Host.broadcasts(A + "broadcast.ALREADY_IN_CACHE");
        List<Notification> shown = new ArrayList<>();
        // Each progress broadcast from FileDownloader takes a snapshot of the download
        // notification, so shown.get(0) holds what the first report displayed.
        IntentFilter filter = new IntentFilter("com.zalveto.alishw.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf(app.getSystemService(NotificationManager.class))
                        .getNotification(R.id.audio_download_notification));
            }
        }, filter);
        Intent download = intent("DOWNLOAD").putExtra(X + "FROM_URI", url);

        Host.start(download);
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", extras(statuses, X + "STATUS").toString());
        // The first progress notification already shows all nine bytes of BODY.
        assertEquals(BODY.length, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS));
        String path = svc.getCachePath(url);
        assertEquals(BODY.length, new File(path).length());
        assertTrue(svc.isInCache(url) && svc.getItem(url).status == DOWNLOADED);
        assertNull(shadowOf(svc).getLastForegroundNotification());

        // Asking again for a cached URL gets ALREADY_IN_CACHE with the existing path and starts
        // nothing in the foreground.
        Host.start(download);
        assertEquals(path, already.get(0).getStringExtra(X + "TO_PATH"));
        assertNull(shadowOf(svc).getLastForegroundNotification());

        // With the file removed behind the service's back, the next request downloads again to a
        // different path, and a file exists there.
        new File(path).delete();
        Host.start(download);
        assertNotEquals(path, svc.getCachePath(url));
        assertTrue(new File(svc.getCachePath(url)).exists());
    }

    @Test
    public void delete() {
        Host.start(intent("DOWNLOAD").putExtra(X + "FROM_URI", url));
        String path = svc.getCachePath(url);
        List<Intent> deleted = Host.broadcasts(A + "broadcast.DELETED");

        // DELETE removes the file, uncaches the entry and resets its status to READY, and the
        // DELETED broadcast names the removed path.
        Host.start(intent("DELETE").putExtra(X + "FROM_URI", url));
        assertFalse(new File(path).exists());
        assertFalse(svc.isInCache(url));
        assertEquals(READY, svc.getItem(url).status);
        assertEquals(path, deleted.get(0).getStringExtra(X + "TO_PATH"));

        // Cached again at the path whose file is gone: uncached at once.
        svc.setPinned(url, true);
        assertTrue(svc.deleteFile(url));
        assertFalse(svc.isInCache(url));
        // Nothing is cached any more, so a second delete returns false.
        assertFalse(svc.deleteFile(url));
    }

    @Test
    public void saveThenLoadInNewService() throws Exception {
        List<Intent> got = Host.broadcasts(A + "broadcast.SAVED", A + "broadcast.LOADED", A + "broadcast.ERROR");
        svc.setStatus("http://h/a", READY);
        svc.setPinned("http://h/a", true);
        // This save is delivered but not run to the end, so the setStatus below happens while it
        // is still in flight.
        app.startService(intent("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        Host.deliver();
        // A change while that save is in flight is left to the next one.
        Thread.sleep(2);
        svc.setStatus("http://h/c", READY);
        Host.run();
        Host.start(intent("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        Host.start(intent("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        Host.start(intent("LOAD_CACHE").putExtra(X + "FILENAME", "missing"));
        app.stopService(intent("START"));
        Host.run();
        // Clearing the static maps makes the new service read audio_cache from storage instead of
        // reusing the old map.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Host.start(intent("START"));
        svc = Host.service(AudioCacheService.class);

        svc.setCurrentFile("audio_cache", false);
        // Pinned while the load is still pending, yet both this entry and the loaded ones end up
        // cached.
        svc.setPinned("http://h/b", true);
        Host.run();
        // Order: the two saves, the ERROR for the missing file, then the load in the new service.
        assertEquals("[broadcast.SAVED, broadcast.SAVED, broadcast.ERROR, broadcast.LOADED]", extras(got, null).toString());
        assertTrue(svc.isInCache("http://h/a") && svc.isInCache("http://h/b"));
    }

    @Test
    public void mergeAndDeleteAnotherFile() throws Exception {
        AudioCacheMap old = new AudioCacheMap(null);
        old.setCached("http://h/old", true);
        AudioCacheSaver.writeCacheFile(app, "old", old);
        svc.setPinned(url, true);

        // MERGE_AND_DELETE merges old into the current map, then removes the file and records it
        // as not found.
        Host.start(new Intent(app, AudioCacheLoader.class)
                .putExtra(X + "FILENAME", "old").putExtra(X + "MERGE_AND_DELETE", true));
        assertTrue(svc.isInCache("http://h/old") && svc.isInCache(url));
        assertFalse(app.getFileStreamPath("old").exists());
        assertTrue(AudioCacheService.wasNotFound(app, "old"));
    }

    @Test
    public void downloadForAnotherFileGoesThroughUpdater() throws Exception {
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // The first download carries a PendingIntent and the second is served with 404; both are
        // started before the current file switches to other.
        svc.startDownload(url, false, true, play);
        svc.startDownload(Host.serve("/b.mp3", 404, "audio/mpeg", BODY), false, false, null);
        svc.setCurrentFile("other", false);
        Host.run();

        // The finished download is recorded in the saved map of audio_cache, the file that was
        // current when it started, and not in the map that is current now.
        assertFalse(svc.isInCache(url));
        AudioCacheMap saved = AudioCacheLoader.readCacheFile(app, "audio_cache");
        assertTrue(saved.isInCache(url) && saved.getItem(url).status == DOWNLOADED);
        assertFalse(svc.isPending(url));
        assertNull(shadowOf(svc).getLastForegroundNotification());
        // The PendingIntent was sent: its play action is the first broadcast the application saw.
        assertEquals("play", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void mapRules() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus("a", DOWNLOADING);
        // DOWNLOADING still counts as queued, while DOWNLOADED does not.
        assertTrue(map.isQueued("a"));
        map.setStatus("a", DOWNLOADED);
        assertFalse(map.isQueued("a"));

        // A new path keeps the extension, and a file created there makes the next one differ.
        String path = map.createCachePath("http://h/x.mp3?v=1");
        // The query string does not end up in the extension, so x.mp3?v=1 still gives a path
        // ending in .mp3 inside the map's directory.
        assertTrue(path.startsWith(map.getDirectory()) && path.endsWith(".mp3"));
        new File(map.getDirectory()).mkdirs();
        new FileOutputStream(path).close();
        assertNotEquals(path, map.createCachePath("http://h/x.mp3"));

        // merge: the other map's entries win, this map's others stay.
        map.setCachePath("b", "/b1");
        AudioCacheMap newer = new AudioCacheMap(null);
        newer.setCachePath("b", "/b2");
        map.merge(newer);
        assertEquals("/b2", map.getCachePath("b"));
        // a exists only in this map, so merge keeps it along with its DOWNLOADED status.
        assertEquals(DOWNLOADED, map.getItem("a").status);

        map.setCached("b", true);
        map.setProgress("b", 7);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Round trip through write and read: b keeps cached, progress 7 and the merged path, and
        // its status, never set, reads back as READY.
        map.write(new DataOutputStream(bytes));
        AudioCacheMap read = new AudioCacheMap(null);
        read.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        CacheItem b = read.getItem("b");
        assertTrue(b.cached && b.progress == 7 && b.path.equals("/b2") && b.status == READY);
        assertEquals(DOWNLOADED, read.getItem("a").status);
    }

    @Test
    public void mapsOwnDeletionsAreBroadcast() throws Exception {
        File kept = file("x.mp3");
        File dir = file("d").getParentFile(); // holds files, so it cannot be deleted
        svc.setPinned("http://h/x", true);
        svc.setPinned("http://h/d", true);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setCachePath("http://h/x", kept.getPath());
        other.setCachePath("http://h/d", dir.getPath());
        // Registers the map under the name other, so setCurrentFile("other", true) below finds it.
        AudioCacheService.putCacheMap("other", other);
        List<Intent> got = Host.broadcasts(A + "broadcast.DELETED", A + "broadcast.ERROR");

        // The current entries are the newer ones: the other map stops pointing at both files.
        svc.setCurrentFile("other", true);
        Host.run();
        assertFalse(kept.exists());
        // One broadcast per entry: DELETED with the path for x.mp3, and ERROR with no path for the
        // directory.
        assertEquals(2, got.size());
        for (Intent intent : got) {
            assertEquals(intent.getAction().endsWith("DELETED") ? kept.getPath() : null, intent.getStringExtra(X + "TO_PATH"));
        }
        // The ERROR broadcast still names its entry in the FILE extra.
        assertTrue(extras(got, X + "FILE").contains("http://h/d"));
    }

    @Test
    public void noStorage() {
        // With external storage unmounted, enqueueDownload refuses, nothing is queued, deleteFile
        // returns false and no foreground notification starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        svc.setPinned(url, true);
        assertFalse(svc.enqueueDownload(url));
        assertFalse(svc.isQueued(url));
        assertFalse(svc.deleteFile(url));
        assertNull(shadowOf(svc).getLastForegroundNotification());
    }
}
