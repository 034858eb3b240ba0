/*
 * Keeps a CacheItem for each download URL and turns the map into and out of a flat binary stream.
 * Setters create an entry on first use; lookups never create one. Changing a path or merging
 * deletes the file an entry no longer points at and tells deleteListener; status changes go to
 * statusListener. Every method that touches items holds this map's lock, and merge takes the other
 * map's lock only while it copies.
 */
package com.zalveto.alishw;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Map of URL to CacheItem. The methods are synchronized because the saver and the updater read or
 * write a map from their worker threads.
 */
public class AudioCacheMap {

    /**
     * Told the outcome of each delete of a replaced file, with the entry's key and the old path.
     */
    interface CacheDeleteListener {
        void onDeleteResult(String uri, String path, boolean deleted);
    }

    /**
     * One shared instance with no delete listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Both listeners are volatile, so they can be set on one thread and read on another. Each use
     * copies the field into a local first, so a reset to null cannot land between the check and
     * the call.
     */
    volatile CacheHandle.StatusListener statusListener;
    volatile CacheDeleteListener deleteListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(final CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * An unknown key gives a new empty item, which is not added to the map.
     */
    synchronized CacheItem getItem(final String key) {
        CacheItem item = items.get(key);
        // Lets callers read fields without a null check; changes to the returned empty item do not
        // reach the map.
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean isInCache(final String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    synchronized boolean isQueued(final String key) {
        CacheItem item = items.get(key);
        // Both waiting and running downloads count as queued.
        return item != null &&
            (item.status == CacheItem.Status.QUEUED || item.status == CacheItem.Status.DOWNLOADING);
    }

    synchronized String getCachePath(final String key) {
        CacheItem item = items.get(key);
        // An empty string means no path, as in CacheItem.empty().
        return item != null ? item.path : "";
    }

    /**
     * The file at the path replaced, if it exists, is deleted here.
     */
    synchronized void setCachePath(final String key, final String path) {
        // Creates the entry when it is missing; its old path is then empty, so nothing is deleted.
        CacheItem item = obtain(key);
        String oldPath = item.path;
        item.path = path;
        deleteReplaced(key, oldPath, path);
    }

    synchronized void setCached(final String key, final boolean cached) {
        obtain(key).cached = cached;
    }

    synchronized void setStatus(final String key, final CacheItem.Status status) {
        obtain(key).status = status;

        CacheHandle.StatusListener listener = statusListener;
        if (listener != null) {
            // Runs on the caller's thread while this map's lock is held.
            listener.setStatus(key, status);
        }
    }

    synchronized void setProgress(final String key, final int progress) {
        obtain(key).progress = progress;
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.zalveto.alishw/cache")
            .getAbsolutePath();
    }

    /**
     * Gives a path in getDirectory() that neither a file nor an entry holds yet, with the URL's
     * extension, for example ".../cache/kx3b2c1q.mp3". The file itself is not created.
     */
    synchronized String createCachePath(final String uri) {
        // MimeTypeMap gives the extension without the dot, or an empty string when there is none;
        // an empty extension leaves the name without a suffix.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        String suffix = (extension != null && extension.length() > 0) ? "." + extension : "";

        // n starts at the current time in milliseconds and counts up, written in base 36. For
        // example, n = 46656 gives "1000"; if "1000.mp3" is taken, the next try is "1001.mp3".
        for (long n = System.currentTimeMillis(); ; ++n) {
            File file = new File(getDirectory(), Long.toString(n, 36) + suffix);

            // Checked against both the disk and this map's entries, since an entry may name a file
            // that has not been written yet.
            if (!file.exists() && !holdsPath(file.getAbsolutePath())) {
                return file.getAbsolutePath();
            }
        }
    }

    /**
     * Entries of other replace those of this map with the same key, as the newer ones.
     */
    void merge(final AudioCacheMap other) {
        // Copies other's entries under other's lock and then applies them under this lock. The two
        // locks are never held at once, so two maps merging into each other cannot deadlock.
        Map<String, CacheItem> newer;
        synchronized (other) {
            newer = new HashMap<>(other.items);
        }

        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : newer.entrySet()) {
                CacheItem item = entry.getValue();
                // Each entry is copied into a new CacheItem, so the two maps never share an item.
                CacheItem old = items.put(
                        entry.getKey(),
                        new CacheItem(item.status, item.path, item.cached, item.progress));

                if (old != null) {
                    // When the newer entry points elsewhere, the older entry's file is deleted.
                    deleteReplaced(entry.getKey(), old.path, item.path);
                }
            }
        }
    }

    /**
     * Per entry: key, path, cached, status name, progress; preceded by the entry count.
     */
    synchronized void write(final DataOutputStream out) throws IOException {
        // The count comes first so read knows how many entries follow; a map with no entries
        // writes only 0.
        out.writeInt(items.size());

        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // writeUTF takes strings of at most 65535 encoded bytes and throws
            // UTFDataFormatException for longer ones.
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeBoolean(item.cached);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    /**
     * Reads what write wrote, adding the entries to this map. An unknown status name is content
     * that cannot be read, so it throws IOException too.
     */
    synchronized void read(final DataInputStream in) throws IOException {
        // A count of 0 or less reads nothing. A key already present is overwritten without
        // deleting any file.
        for (int count = in.readInt(); count > 0; --count) {
            String key = in.readUTF();
            String path = in.readUTF();
            boolean cached = in.readBoolean();
            CacheItem.Status status;
            try {
                status = CacheItem.Status.valueOf(in.readUTF());
            }
            catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            // progress is read last, in the same order that write uses.
            items.put(key, new CacheItem(status, path, cached, in.readInt()));
        }
    }

    /**
     * Unlike getItem, stores the new empty item so the setters change the map. It is called only
     * from synchronized methods.
     */
    private CacheItem obtain(final String key) {
        CacheItem item = items.get(key);

        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }

        return item;
    }

    /**
     * A linear scan over all entries, comparing exact strings.
     */
    private boolean holdsPath(final String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The map no longer points at oldPath, so its file, when it exists, is deleted and the result
     * reported.
     */
    private void deleteReplaced(final String key, final String oldPath, final String newPath) {
        // An empty old path means there was no file, and an unchanged path still holds the current
        // file, so neither deletes anything.
        if (oldPath.length() > 0 && !oldPath.equals(newPath)) {
            File file = new File(oldPath);

            if (file.exists()) {
                boolean deleted = file.delete();

                // Only a file that existed is reported; a delete that failed is reported with
                // deleted false.
                CacheDeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(key, oldPath, deleted);
                }
            }
        }
    }
}
