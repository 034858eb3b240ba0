/*
 * A plain mutable record with package access; AudioCacheMap changes its fields while holding the
 * map's lock.
 */
package com.zalveto.alishw;

/**
 * One entry of an AudioCacheMap: the download's status, the file it goes to, whether the file
 * counts as cached, and the progress last reported.
 */
public class CacheItem {

    /**
     * Statuses are written to the cache file by name, so renaming a constant makes older files
     * unreadable.
     */
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    Status status;
    String path;
    boolean cached;
    /**
     * The last reported progress; setProgress stores whatever it is given, with no range check.
     */
    int progress;

    CacheItem(final Status status, final String path, final boolean cached, final int progress) {
        this.status = status;
        this.path = path;
        this.cached = cached;
        this.progress = progress;
    }

    /**
     * A new READY item with no path, not cached.
     */
    static CacheItem empty() {
        return new CacheItem(Status.READY, "", false, 0);
    }
}
