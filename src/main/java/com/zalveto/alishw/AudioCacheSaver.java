package com.zalveto.alishw;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name, on a worker
 * thread, and broadcasts SAVED, CANCELLED or ERROR with the filename.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Set in onDestroy, which runs on the main thread, and read on the worker once the write ends.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Replaces the private file filename with map. AudioCacheUpdater writes through this too.
     */
    static void writeCacheFile(final Context context, final String filename, final AudioCacheMap map)
            throws IOException {
        DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));

        try {
            map.write(out);
        }
        finally {
            out.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Started with startForegroundService, so startForeground is due at once. The
        // "audio_cache" channel is created by AudioCacheService.
        startForeground(R.id.audio_cache_saver_notification,
            new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .build());
    }

    @Override
    public void onDestroy() {
        cancelled = true;

        super.onDestroy();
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

        Intent bcast = new Intent();
        bcast.setAction("com.zalveto.alishw.AudioCacheSaver.broadcast." + result);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.zalveto.alishw.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(bcast);
    }
}
