/*
 * Loads one saved cache map per intent and registers it with AudioCacheService, so others can find
 * it by name. readCacheFile does the reading and is shared with AudioCacheUpdater; onHandleIntent
 * turns its outcome into a result word and broadcasts it. MERGE_AND_DELETE is only passed through
 * and is not acted on here.
 */
package com.zalveto.alishw;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map, registers it with AudioCacheService under
 * that name, and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME and
 * MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends AudioCacheFileService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * A missing file throws FileNotFoundException, content that cannot be read IOException. The
     * map has no listeners yet. AudioCacheUpdater reads through this too.
     */
    static AudioCacheMap readCacheFile(final Context context, final String filename) throws IOException {
        // The stream is closed in finally, so a failed read still closes it. The map is returned
        // only after a complete read.
        DataInputStream in = new DataInputStream(
                new BufferedInputStream(context.openFileInput(filename)));

        try {
            AudioCacheMap map = new AudioCacheMap(null);
            map.read(in);
            return map;
        }
        finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.zalveto.alishw.extra.FILENAME");
        final boolean mergeAndDelete = intent.getBooleanExtra("com.zalveto.alishw.extra.MERGE_AND_DELETE", false);

        AudioCacheMap map = null;
        // ERROR is the default and stays when the read throws any IOException other than
        // FileNotFoundException.
        String result = "ERROR";

        try {
            map = readCacheFile(this, filename);
            result = "LOADED";
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so it must be caught first.
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        // Stopped before the read ended: nothing is registered and the result is CANCELLED.
        if (cancelled) {
            result = "CANCELLED";
        }
        else if (map != null) {
            // Registered before LOADED goes out, so the receiver finds it under the name.
            AudioCacheService.putCacheMap(filename, map);
        }

        // For example, a successful read of "audio_cache" sends
        // ...AudioCacheLoader.broadcast.LOADED with FILENAME "audio_cache" and MERGE_AND_DELETE as
        // given, which is false when the extra is absent.
        broadcast("com.zalveto.alishw.AudioCacheLoader.broadcast." + result,
            new Intent()
                .putExtra("com.zalveto.alishw.extra.FILENAME", filename)
                .putExtra("com.zalveto.alishw.extra.MERGE_AND_DELETE", mergeAndDelete));
    }
}
