/*
 * Lets Audio465193 use the cache service through three calls, and lets cache maps report status
 * changes through StatusListener.
 */
package com.zalveto.alishw;

/**
 * What a caller needs of the audio cache: lookups by URL and queueing a download.
 */
public interface CacheHandle {

    interface StatusListener {
        void setStatus(String key, CacheItem.Status status);
    }

    boolean isInCache(String key);

    String getCachePath(String key);

    boolean enqueueDownload(String url);
}
