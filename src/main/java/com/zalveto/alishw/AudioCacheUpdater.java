/*
 * Records one finished download in a named cache file and saves that file. It works on the
 * registered map when there is one and on a map read from disk otherwise. The three map calls run
 * in order: a file at a different old path is deleted, then the entry counts as cached, and only
 * then do status listeners hear DOWNLOADED. The outcome is broadcast with KEY, and the autoplay
 * extras go out only with SAVED.
 */
package com.zalveto.alishw;

import android.app.PendingIntent;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: KEY becomes cached at
 * PATH with status DOWNLOADED, and the file is saved. Broadcasts SAVED, CANCELLED or ERROR with
 * KEY; SAVED also carries PATH, AUTOPLAY and AUTOPLAY_INTENT as received.
 */
public class AudioCacheUpdater extends AudioCacheFileService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        startForeground(R.id.audio_cache_updater_notification);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Reads AUDIO_CACHE_FILENAME, not the FILENAME extra that the loader and saver read.
        final String filename = intent.getStringExtra("com.zalveto.alishw.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.zalveto.alishw.extra.KEY");
        final String path = intent.getStringExtra("com.zalveto.alishw.extra.PATH");

        String result = "ERROR";

        try {
            // The registered map is updated in place; otherwise the file is read, and a file not
            // written yet starts as an empty map.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);

            if (map == null) {
                try {
                    map = AudioCacheLoader.readCacheFile(this, filename);
                }
                catch (FileNotFoundException e) {
                    // A map made here or read from disk has no delete listener, so a replaced file
                    // is deleted without a report.
                    map = new AudioCacheMap(null);
                }
            }

            // Cached before the status change, as AudioCacheService does.
            map.setCachePath(key, path);
            map.setCached(key, true);
            // Status listeners, if the registered map has one, hear DOWNLOADED only after the
            // entry counts as cached.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);

            // Written even when the map came from AudioCacheService, so the file matches the
            // registered map.
            AudioCacheSaver.writeCacheFile(this, filename, map);
            result = "SAVED";
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        // The result is CANCELLED even when the file was written, and then no PATH or autoplay
        // extras go out.
        if (cancelled) {
            result = "CANCELLED";
        }

        Intent bcast = new Intent().putExtra("com.zalveto.alishw.extra.KEY", key);

        if (result.equals("SAVED")) {
            bcast.putExtra("com.zalveto.alishw.extra.PATH", path);
            bcast.putExtra("com.zalveto.alishw.extra.AUTOPLAY",
                intent.getBooleanExtra("com.zalveto.alishw.extra.AUTOPLAY", false));
            // AUTOPLAY_INTENT is copied as received and is null when absent; AUTOPLAY defaults to
            // false.
            bcast.putExtra("com.zalveto.alishw.extra.AUTOPLAY_INTENT",
                (PendingIntent) intent.getParcelableExtra("com.zalveto.alishw.extra.AUTOPLAY_INTENT"));
        }

        broadcast("com.zalveto.alishw.AudioCacheUpdater.broadcast." + result, bcast);
    }
}
