/*
 * Saves a registered cache map by name; writeCacheFile does the file work and AudioCacheUpdater
 * uses it too. The map is looked up through AudioCacheService when the job runs, so the file gets
 * the entries as they are then, not as they were when the job was queued. The service runs in the
 * foreground from onCreate until IntentService stops it.
 */
package com.zalveto.alishw;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name, on a worker
 * thread, and broadcasts SAVED, CANCELLED or ERROR with the filename.
 */
public class AudioCacheSaver extends AudioCacheFileService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Replaces the private file filename with map. AudioCacheUpdater writes through this too.
     */
    static void writeCacheFile(final Context context, final String filename, final AudioCacheMap map)
            throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file. The stream is closed in finally,
        // even when map.write throws.
        DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));

        try {
            // map.write holds the map's lock, so setters on other threads wait until the whole map
            // is written.
            map.write(out);
        }
        finally {
            out.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Done at once in onCreate, as a startForegroundService start requires, before any job
        // runs.
        startForeground(R.id.audio_cache_saver_notification);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.zalveto.alishw.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);

        // No map registered under the name is an error like a failed write.
        String result = "ERROR";

        if (map != null) {
            try {
                writeCacheFile(this, filename, map);
                result = "SAVED";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Stopped before the write ended: the result is CANCELLED whatever the write did.
        if (cancelled) {
            result = "CANCELLED";
        }

        // For example, FILENAME "audio_cache" with no registered map broadcasts
        // ...AudioCacheSaver.broadcast.ERROR with that name.
        broadcast("com.zalveto.alishw.AudioCacheSaver.broadcast." + result,
            new Intent().putExtra("com.zalveto.alishw.extra.FILENAME", filename));
    }
}
