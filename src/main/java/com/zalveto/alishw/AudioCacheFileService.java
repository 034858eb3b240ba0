/*
 * Runs one cache-file job per start on IntentService's single worker thread and reports the
 * outcome as a local broadcast. Subclasses read their intent in onHandleIntent, check cancelled
 * and then call broadcast. onCreate must have run before broadcast is called, since it sets the
 * manager.
 */
package com.zalveto.alishw;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater share: one cache file's work on a
 * worker thread, CANCELLED when the service is stopped before the work ends, and the result as a
 * local broadcast.
 */
abstract class AudioCacheFileService extends IntentService {

    /**
     * Set in onDestroy, which runs on the main thread, and read on the worker once the work ends.
     */
    volatile boolean cancelled;

    /**
     * Set in onCreate; broadcast uses it from the worker thread.
     */
    private LocalBroadcastManager broadcastManager;

    AudioCacheFileService(final String name) {
        super(name);
    }

    /**
     * For a service started with startForegroundService, so startForeground is due at once. The
     * "audio_cache" channel is created by AudioCacheService.
     */
    final void startForeground(final int id) {
        // A foreground notification with the saving title and an upload icon.
        startForeground(id,
            new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .build());
    }

    final void broadcast(final String action, final Intent bcast) {
        bcast.setAction(action);
        // Every result carries CATEGORY_DEFAULT, so a receiver's filter must include that category
        // for the broadcast to match.
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(bcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy, so a worker that is still running sees the flag when it
        // finishes.
        cancelled = true;

        super.onDestroy();
    }
}
