/*
 * Keeps an in-memory map from audio URIs to cached files for one named cache file, starts
 * downloads for it through FileDownloader, and persists and restores that map through the
 * AudioCacheSaver and AudioCacheLoader services. Requests arrive as action intents in
 * onStartCommand or as CacheHandle calls through the binder; results come back as local broadcasts
 * to the four inner receivers, which update the map and rebroadcast AudioCache events. The static
 * cacheMaps registry is how maps travel between this service and the saver and loader, which
 * receive only a filename. The changedTime, savedTime and savingTime stamps decide when a save is
 * due, and pendingFiles with activeDownloads decide when foreground mode ends. onCreate must run
 * before any broadcast, since it sets broadcastManager and registers the receivers.
 */
package com.zalveto.alishw;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started service driven by action intents and as a bound service returning a
 * ServiceBinder. Every public CacheHandle query forwards to whichever AudioCacheMap is current at
 * the time of the call, and returns a neutral value instead (false, an empty path or
 * CacheItem.empty()) when cacheMap is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements CacheHandle {

    /**
     * Registry shared by every instance, keyed by cache filename. startSave puts the map here
     * before handing the saver only the filename, and the loader receiver reads a loaded map back
     * by filename. It stays null until the first putCacheMap, so getCacheMap returns null until
     * then.
     */
    static private Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Counts downloads started by startDownload that have not yet settled. Every decrement clamps
     * it at zero, and reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Name of the cache file that cacheMap belongs to, empty until setCurrentFile runs. It is
     * stamped on each download request, so receivers can tell whether an event belongs to the map
     * in use, and it is the default filename for SAVE_CACHE and LOAD_CACHE intents.
     */
    String currentFile = "";

    /**
     * Time of the last status change, load or merge, in System.currentTimeMillis units; compared
     * only against savedTime.
     */
    private long changedTime;
    /**
     * Start time of the last save the saver confirmed, copied from savingTime when SAVED arrives;
     * zero until then.
     */
    private long savedTime;
    // When the save in flight started: its confirmation covers only the changes before that.
    private long savingTime;

    /**
     * URIs with a download in flight. The field is null rather than empty when nothing is pending:
     * every removal path nulls an emptied set and addPending recreates it, so each reader checks
     * for null first.
     */
    private Set<String> pendingFiles;

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so every progress update and every new download changes the same
     * builder. startForeground and the progress notify calls share one notification id, so
     * progress replaces the foreground notification instead of adding another.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * A receiver field is non-null exactly while that receiver is registered; onCreate registers
     * only null ones and onDestroy unregisters and nulls each.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Assigned in onCreate; every broadcast and receiver registration goes through it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Filename of a load deferred until the save in flight ends. Each saver outcome starts it and
     * then empties it, and load empties it when it starts that same file directly, so it never
     * runs twice. Empty means no load is waiting.
     */
    private String queuedLoad = "";

    /**
     * Filename of the save in flight, empty when none. startSave will not start a second save of
     * the same name while this is set, and saver broadcasts for any other name are ignored.
     */
    private String savingFile;
    /**
     * Filename of the load in flight, empty when none; load skips a second request for the same
     * name, and loader CANCELLED, ERROR and non-merge FILE_NOT_FOUND broadcasts act only when they
     * name it.
     */
    private String loadingFile;

    /**
     * Optional outside listener; statusListener forwards every status change to it after
     * broadcasting. Null means no forwarding.
     */
    private CacheHandle.StatusListener listener;

    /**
     * Attached as the delete listener of each map the service adopts. A successful delete becomes
     * a DELETED broadcast with uri and path; a failed one becomes an ERROR broadcast whose message
     * is unable_to_delete_file formatted with the path.
     */
    private AudioCacheMap.CacheDeleteListener mapListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDeleteResult(final String uri, final String path, final boolean deleted) {
            if (deleted) {
                broadcastDeleted(uri, path);
            }
            else {
                broadcastErrorMessage(
                        uri,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Starts as a fresh map with only the delete listener; onCreate attaches statusListener, and
     * setCurrentFile and the loader receiver later swap in other maps, reattaching both listeners
     * each time.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Attached as the status listener of each adopted map. Each call first moves changedTime
     * forward, which makes isChanged true until a save started after this moment is confirmed,
     * then broadcasts STATUS_CHANGE carrying the status name and key, then forwards to listener.
     */
    private CacheHandle.StatusListener statusListener = new CacheHandle.StatusListener() {
        @Override
        public void setStatus(final String key, final CacheItem.Status status) {
            changedTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.zalveto.alishw.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.zalveto.alishw.extra.STATUS", status.name());
            intent.putExtra("com.zalveto.alishw.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.setStatus(key, status);
            }
        }
    };

    /**
     * Reads the flag markNotFound writes in the private "AudioCacheService" preferences. For
     * filename "a.cache" the key is "notfound_a.cache"; an empty filename returns false without
     * opening the preferences, and an absent key reads as false.
     */
    static boolean wasNotFound(final Context context, final String filename) {
        if (filename.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (pref != null) {
                return pref.getBoolean("notfound_" + filename, false);
            }
        }

        return false;
    }

    /**
     * Saves under currentFile only when the map holds changes not yet confirmed. It runs when the
     * last active download settles and from onDestroy.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * Needs a non-empty filename and a map, otherwise does nothing. A second request for the
     * filename already being saved collapses into the save in flight. The map is registered before
     * the saver starts because the saver gets only the filename. ContextCompat starts the saver as
     * a foreground service from Android O onward.
     */
    private void startSave(final String filename, final AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMap != null) {
                if (!filename.equals(savingFile)) {
                    Intent saver = new Intent(this, AudioCacheSaver.class);

                    putCacheMap(filename, cacheMap);

                    saver.putExtra("com.zalveto.alishw.extra.FILENAME", filename);

                    savingFile = filename;
                    savingTime = System.currentTimeMillis();

                    ContextCompat.startForegroundService(this, saver);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty filename, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }

        return null;
    }

    /**
     * Sets the flag wasNotFound reads. apply writes the preferences asynchronously, so the flag is
     * visible in memory at once but may reach disk later. Called after a merge-and-delete load and
     * when a merge-and-delete load reports its file missing.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Changes are tracked by timestamps rather than a flag. Every status change moves changedTime
     * forward, and a confirmed save sets savedTime to the time that save started. The map counts
     * as unsaved while the last change is newer than the last confirmed save.
     */
    private boolean isChanged() {
        return changedTime > savedTime;
    }

    /**
     * Targets the "audio_cache" channel that onCreate creates on Android O and later. Ongoing
     * keeps the notification from being swiped away while downloads run, and only-alert-once keeps
     * each progress update from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Set semantics make a repeated add harmless, which matters because the DOWNLOADING event adds
     * a uri that startDownload already added.
     */
    private void addPending(final String key) {
        if (pendingFiles == null) {
            pendingFiles = new ArraySet<>();
        }

        pendingFiles.add(key);
    }

    /**
     * Registers map under filename, or removes the entry when map is null; a null or empty
     * filename is ignored. The registry is created on first use as a ConcurrentHashMap, so maps
     * can be fetched while other code writes the registry.
     */
    public static void putCacheMap(final String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null){
                if (map != null) {
                    cacheMaps.put(filename, map);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Generic failure: an ERROR broadcast with an empty FILE extra and no message, used for saver
     * and loader failures and for download errors without a message. broadcastErrorMessage is the
     * variant that names a key and a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.zalveto.alishw.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalveto.alishw.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Always writes the map currently in use, whatever filename is given; that filename only names
     * the saved file.
     */
    final void save(final String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Does nothing when cacheMap is null, as after onDestroy.
     */
    public final void setProgress(final String key, final int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setStatus(final String key, final CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    final void broadcastDownloaded(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.zalveto.alishw.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalveto.alishw.extra.FROM_URI", key);
        intent.putExtra("com.zalveto.alishw.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * With no map registered for filename, a fresh empty map replaces the one in use, is
     * registered, and a load from disk starts; merge is ignored in that branch. When LOADED for
     * the current file arrives, the loader receiver calls this again with merge set, so whatever
     * map is then registered under the name takes in the entries of the map in use. With a
     * registered map, both listeners are reattached so its events reach this service.
     */
    final void setCurrentFile(final String filename, final boolean merge) {
        AudioCacheMap map = getCacheMap(filename);

        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            load(filename);
        }
        else {
            map.deleteListener = mapListener;
            map.statusListener = statusListener;

            // Merging only when the maps differ keeps a map from being merged into itself.
            if (merge && cacheMap != null){
                if (map != cacheMap) {
                    map.merge(cacheMap);
                }
            }

            cacheMap = map;
        }

        this.currentFile = filename;
    }

    /**
     * Returns true when the uri is already pending, when it is cached with its file present, or
     * when a download starts; returns false when there is no map, the uri is null or empty, or
     * storage is unavailable. overwrite only skips the already-cached shortcut.
     */
    public final boolean startDownload(
            final String uri,
            final boolean overwrite,
            boolean play,
            final PendingIntent playback) {
        // A uri already in flight is not downloaded twice; the caller is told it is handled.
        if (isPending(uri)) {
            return true;
        }
        else {
            // Built before knowing whether a download starts; it is used only by startForeground,
            // so an early return leaves only the builder's content text cleared.
            Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

            if (cacheMap != null) {
                if (uri != null && uri.length() > 0) {
                    String cachePath;

                    // A uri recorded as cached whose file is gone falls through to a fresh
                    // download, which gets a newly created cache path.
                    if (!overwrite && cacheMap.isInCache(uri)) {
                        cachePath = cacheMap.getCachePath(uri);

                        if (new File(cachePath).exists()) {
                            // The status becomes READY, which through statusListener also marks
                            // the map changed.
                            cacheMap.setStatus(uri, CacheItem.Status.READY);

                            Intent intent = new Intent();
                            intent.setAction("com.zalveto.alishw.AudioCache.broadcast.ALREADY_IN_CACHE");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.zalveto.alishw.extra.FROM_URI", uri);
                            intent.putExtra("com.zalveto.alishw.extra.TO_PATH", cachePath);
                            broadcastManager.sendBroadcast(intent);

                            return true;
                        }
                    }

                    if (StorageUtils.isStorageAvailable()) {
                        // QUEUED is set before the download starts, so the receivers' isQueued
                        // check accepts events for this uri even if currentFile changes before
                        // they arrive.
                        cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
                        // The cache directory is created before a path in it is handed to the
                        // downloader.
                        new File(cacheMap.getDirectory()).mkdirs();
                        cachePath = cacheMap.createCachePath(uri);
                        cacheMap.setCachePath(uri, cachePath);

                        Intent downloader = new Intent(this, FileDownloader.class);

                        downloader.putExtra("com.zalveto.alishw.extra.FROM_URI", uri);
                        // The path is read back from the map rather than reusing cachePath, so the
                        // downloader writes where the map records the file.
                        downloader.putExtra("com.zalveto.alishw.extra.TO_PATH", cacheMap.getCachePath(uri));
                        downloader.putExtra("com.zalveto.alishw.extra.ACCEPT_HEADER", "audio/*");
                        downloader.putExtra("com.zalveto.alishw.extra.AUTOPLAY", play);
                        // Stamps the cache file this download belongs to; FileDownloaderReceiver
                        // compares it with currentFile to decide which map the result updates.
                        downloader.putExtra("com.zalveto.alishw.extra.AUDIO_CACHE_FILENAME", currentFile);
                        downloader.putExtra("com.zalveto.alishw.extra.TIMESTAMP", System.currentTimeMillis());

                        if (playback != null) {
                            downloader.putExtra("com.zalveto.alishw.extra.AUTOPLAY_INTENT", playback);
                        }

                        downloader.putExtra("com.zalveto.alishw.extra.OVERWRITE", false);

                        ArrayList<String> unacceptableContentTypes = new ArrayList<>();
                        unacceptableContentTypes.add("text/html");

                        downloader.putStringArrayListExtra(
                                "com.zalveto.alishw.extra.UNACCEPTABLE_MIME_TYPES",
                                unacceptableContentTypes);

                        // The count and the foreground notification go together, raised only
                        // here, where a download really starts. Each terminal event for a pending
                        // download decrements the count, and stopForeground runs only when it
                        // reaches zero.
                        ++activeDownloads;

                        startForeground(R.id.audio_download_notification, notification);

                        startService(downloader);

                        // Marked pending only after the service is started; isPending then makes
                        // repeated requests for the uri return true at once.
                        addPending(uri);

                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * A second request for the file already loading is ignored. Starting the queued file directly
     * clears queuedLoad so a finishing save does not load it again.
     */
    final void load(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                Intent loader = new Intent(this, AudioCacheLoader.class);
                loader.putExtra("com.zalveto.alishw.extra.FILENAME", filename);

                loadingFile = filename;

                startService(loader);

                if (filename.equals(queuedLoad)) {
                    queuedLoad = "";
                }
            }
        }
    }

    final void broadcastDeleted(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.zalveto.alishw.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalveto.alishw.extra.FROM_URI", key);
        intent.putExtra("com.zalveto.alishw.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Pinning is stored as the map's cached flag, the same flag a finished download sets and a
     * delete clears.
     */
    public final void setPinned(final String key, final boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setCached(key, pinned);
        }
    }

    final void broadcastErrorMessage(final String key, final String error) {
        Intent intent = new Intent();
        intent.setAction("com.zalveto.alishw.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalveto.alishw.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.zalveto.alishw.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe: a null uri or an absent set both count as not pending.
     */
    final boolean isPending(final String url) {
        return pendingFiles != null && url != null && pendingFiles.contains(url);
    }

    /**
     * Starts a download that neither overwrites a cached copy nor plays on completion.
     */
    public final boolean enqueueDownload(final String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Returns true whenever the uri is in cache, and false when there is no map, the uri is null
     * or empty, storage is unavailable, or the uri is not cached. A present file is deleted on a
     * FileDeleter task, and the map changes only in its callback; a missing file clears the cached
     * flag and sets READY at once; an empty recorded path changes nothing.
     */
    public final boolean deleteFile(final String uri) {
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                if (StorageUtils.isStorageAvailable()) {
                    if (cacheMap.isInCache(uri)) {
                        final String path = cacheMap.getCachePath(uri);

                        if (path != null && path.length() > 0) {
                            if (new File(path).exists()) {
                                FileDeleter task = new FileDeleter(
                                    new FileDeleter.FileDeleteCallback() {
                                        @Override
                                        public void onDeleted(final boolean deleted) {
                                            // Runs after the delete task finishes, reading
                                            // whichever map the cacheMap field holds at that
                                            // moment. Success clears the cached flag, marks the
                                            // item READY and broadcasts DELETED; failure
                                            // broadcasts an error naming the path.
                                            if (deleted) {
                                                cacheMap.setCached(uri, false);
                                                cacheMap.setStatus(uri, CacheItem.Status.READY);
                                                broadcastDeleted(uri, path);
                                            }
                                            else {
                                                broadcastErrorMessage(
                                                        uri,
                                                        getString(R.string.unable_to_delete_file, path));
                                            }
                                        }
                                    }
                                );

                                task.execute(path);

                                return true;
                            }
                            else {
                                cacheMap.setCached(uri, false);
                                cacheMap.setStatus(uri, CacheItem.Status.READY);
                            }
                        }

                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Falls back to CacheItem.empty() rather than null, so callers need no null check.
     */
    public final CacheItem getItem(final String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }

        return CacheItem.empty();
    }

    public final boolean isQueued(final String key) {
        if (cacheMap != null) {
            return cacheMap.isQueued(key);
        }

        return false;
    }

    public final boolean isInCache(final String key) {
        if (cacheMap != null) {
            return cacheMap.isInCache(key);
        }

        return false;
    }

    /**
     * An empty string, not null, stands for no path when there is no map.
     */
    public final String getCachePath(final String key) {
        if (cacheMap != null) {
            return cacheMap.getCachePath(key);
        }

        return "";
    }

    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zalveto.alishw.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalveto.alishw.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zalveto.alishw.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalveto.alishw.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because the receiver registrations below and every broadcast use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; earlier versions use the builder's
        // settings alone. Low importance with lights, vibration, badge and lock-screen display off
        // keeps download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map or the shared EMPTY map is replaced with a fresh one, so statusListener is
        // never attached to EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }

        cacheMap.statusListener = statusListener;

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalveto.alishw.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zalveto.alishw.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zalveto.alishw.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zalveto.alishw.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zalveto.alishw.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalveto.alishw.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.zalveto.alishw.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zalveto.alishw.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);

                // Clearing the name when the receiver is registered keeps a save name left over
                // from before from blocking new saves of that file.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalveto.alishw.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.zalveto.alishw.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.zalveto.alishw.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zalveto.alishw.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);

                // Cleared for the same reason as savingFile, so a stale name cannot block loads of
                // that file.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalveto.alishw.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.zalveto.alishw.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.zalveto.alishw.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregisters receivers first so no event arrives during teardown, then saves. savingFile is
     * cleared before the save so a save in flight under the current name cannot block this final
     * one. saveIfChanged must run before cacheMap is nulled, because startSave skips a null map.
     */
    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The map stays in the static registry after this service ends, so its listeners are
        // detached to stop it calling into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START carries no work and only starts the service; actions not listed below are ignored
        // the same way.
        final String action = intent.getAction();

        if (!action.equals("com.zalveto.alishw.AudioCache.action.START")) {
            if (action.equals("com.zalveto.alishw.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.zalveto.alishw.extra.FILENAME");

                // An empty or absent FILENAME extra falls back to currentFile; if both are empty,
                // save does nothing.
                if ((filename == null || filename.length() == 0) &&
                    (currentFile != null && currentFile.length() > 0)) {
                    filename = currentFile;
                }

                // ONLY_IF_CHANGED consults isChanged, which tracks the map in use, whatever
                // filename is being saved.
                final boolean onlyIfChanged = intent.getBooleanExtra("com.zalveto.alishw.extra.ONLY_IF_CHANGED", false);

                if (!onlyIfChanged || isChanged()) {
                    save(filename);
                }
            }
            else if (action.equals("com.zalveto.alishw.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.zalveto.alishw.extra.FILENAME");

                if ((filename == null || filename.length() == 0) &&
                    (currentFile != null && currentFile.length() > 0)) {
                    filename = currentFile;
                }

                load(filename);
            }
            else if (action.equals("com.zalveto.alishw.AudioCache.action.SET_ITEM")) {
                // ignored
            }
            else if (action.equals("com.zalveto.alishw.AudioCache.action.DOWNLOAD")) {
                final String key = intent.getStringExtra("com.zalveto.alishw.extra.FROM_URI");
                final boolean overwrite = intent.getBooleanExtra("com.zalveto.alishw.extra.OVERWRITE", false);
                final boolean playback = intent.getBooleanExtra("com.zalveto.alishw.extra.AUTOPLAY", false);
                final PendingIntent playbackIntent =
                        intent.getParcelableExtra("com.zalveto.alishw.extra.AUTOPLAY_INTENT");

                // The DOWNLOAD result is discarded; outcomes reach callers only through
                // broadcasts.
                startDownload(key, overwrite, playback, playbackIntent);
            }
            else if (action.equals("com.zalveto.alishw.AudioCache.action.DELETE")) {
                final String filename = intent.getStringExtra("com.zalveto.alishw.extra.FROM_URI");
                deleteFile(filename);
            }
        }

        // Not sticky: once the system kills the service, it is not restarted until a new start
        // request arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Acts only on broadcasts naming the save in flight, so results of an earlier save are
     * ignored. Every accepted outcome clears savingFile and then starts any queued load, so a load
     * waits until the saver is done.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.zalveto.alishw.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.zalveto.alishw.extra.FILENAME");

                if (filename != null && filename.equals(savingFile)) {
                    // Only changes made before the save started count as saved. Example: a change
                    // at 100 sets changedTime 100, a save starts at 150, another change at 170
                    // sets changedTime 170; SAVED sets savedTime to 150, and isChanged stays true
                    // because 170 is greater than 150.
                    savedTime = savingTime;

                    Intent bcast = new Intent();
                    bcast.setAction("com.zalveto.alishw.AudioCache.broadcast.SAVED");
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra("com.zalveto.alishw.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(bcast);

                    savingFile = "";

                    if (queuedLoad != null && queuedLoad.length() > 0) {
                        load(queuedLoad);
                        queuedLoad = "";
                    }
                }
            }
            else if ("com.zalveto.alishw.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.zalveto.alishw.extra.FILENAME");

                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";

                    if (queuedLoad != null && queuedLoad.length() > 0) {
                        load(queuedLoad);
                        queuedLoad = "";
                    }
                }
            }
            else if ("com.zalveto.alishw.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.zalveto.alishw.extra.FILENAME");

                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    if (queuedLoad != null && queuedLoad.length() > 0) {
                        load(queuedLoad);
                        queuedLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Handles outcomes of loads. A plain load is adopted only if it is for currentFile, and a
     * merge-and-delete load folds a different file into the map in use; failures of
     * merge-and-delete loads send no error broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.zalveto.alishw.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.zalveto.alishw.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.zalveto.alishw.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        boolean deleted = false;

                        // Merge the loaded map into the current one, then drop the loaded file
                        if (filename != null && filename.length() > 0) {
                            if (!filename.equals(currentFile)) {
                                // The loaded map is looked up in the registry by the name of the
                                // file that was loaded.
                                AudioCacheMap map = getCacheMap(filename);

                                if (map != null) {
                                    if (map != null) {
                                        map.deleteListener = mapListener;
                                        map.statusListener = statusListener;

                                        if (map != cacheMap && cacheMap != null) {
                                            // The entries of the map in use are merged into the
                                            // loaded map, which then becomes the map in use and is
                                            // registered under currentFile, so the combined
                                            // entries are saved under the current name.
                                            map.merge(cacheMap);
                                        }

                                        cacheMap = map;

                                        putCacheMap(currentFile, cacheMap);
                                    }

                                    // Resolves the name in the app's private file storage; the
                                    // file is deleted on a FileDeleter task whose result is
                                    // ignored.
                                    File file = getFileStreamPath(filename);
                                    final String path = file.getAbsolutePath();

                                    if (file.exists()) {
                                        FileDeleter task = new FileDeleter(
                                            new FileDeleter.FileDeleteCallback() {
                                                @Override
                                                public void onDeleted (final boolean deleted) {}
                                            }
                                        );

                                        task.execute(path);
                                    }

                                    // Flags the merged file so wasNotFound later reports it as
                                    // gone, and drops its registry entry so the merged map is
                                    // reachable only under currentFile.
                                    markNotFound(AudioCacheService.this, filename);

                                    if (filename.length() > 0) {
                                        if (cacheMaps != null) {
                                            cacheMaps.remove(filename);
                                        }
                                    }

                                    deleted = true;
                                }
                            }
                        }

                        if (deleted) {
                            // Moving changedTime forward makes isChanged true, so the merged map
                            // is saved under currentFile by the next saveIfChanged.
                            changedTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // A load finishing after the service switched to another file is ignored.
                        // For the current file, setCurrentFile with merge folds the map in use
                        // into the loaded one before adopting it.
                        if (filename.equals(currentFile)) {
                            setCurrentFile(filename, true);

                            if (filename.equals(queuedLoad)) {
                                queuedLoad = "";
                            }

                            // Marking the map changed means entries merged from the map in use get
                            // written back to disk.
                            changedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            }
            else if ("com.zalveto.alishw.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.zalveto.alishw.extra.FILENAME");

                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.zalveto.alishw.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.zalveto.alishw.extra.FILENAME");
                final boolean mergeAndDelete =
                        intent.getBooleanExtra("com.zalveto.alishw.extra.MERGE_AND_DELETE", false);

                // A missing file in a merge-and-delete load is recorded with markNotFound, which
                // wasNotFound reads; no error is broadcast and loadingFile is left as it was.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.zalveto.alishw.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.zalveto.alishw.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.zalveto.alishw.extra.MERGE_AND_DELETE", false);

                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads finished for a cache file
     * other than the current one. A saved result plays if asked and rebroadcasts DOWNLOADED; every
     * outcome for a uri still pending settles it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.zalveto.alishw.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.zalveto.alishw.extra.KEY");

                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.zalveto.alishw.extra.PATH");

                    final boolean autoplay = intent.getBooleanExtra("com.zalveto.alishw.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent playback =
                            intent.getParcelableExtra("com.zalveto.alishw.extra.AUTOPLAY_INTENT");

                        if (playback != null) {
                            // A cancelled PendingIntent is ignored; the download still counts as
                            // finished.
                            try {
                                playback.send();
                            }
                            catch (PendingIntent.CanceledException ce) {}
                        }
                    }

                    // If the uri was already settled when the download finished, only DOWNLOADED
                    // is rebroadcast and the count is not touched again.
                    if (isPending(key)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        // When the count reaches zero, the map is saved if changed and the
                        // foreground notification is removed along with foreground mode.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.zalveto.alishw.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.zalveto.alishw.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.zalveto.alishw.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.zalveto.alishw.extra.KEY");

                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(uri);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles FileDownloader events. DOWNLOADING, DOWNLOADED, CANCELLED and ERROR update
            // the map, and PROGRESS updates the notification, only when the event belongs to the
            // current file or its uri is queued in the map in use. The action strings are
            // distinct, so exactly one branch runs per event.
            final String action = intent.getAction();

            String cacheFile = intent.getStringExtra("com.zalveto.alishw.extra.AUDIO_CACHE_FILENAME");
            // The cache filename is the currentFile that startDownload stamped on the request. If
            // the service has since switched files, an event still updates the map when the uri is
            // queued in the current map. Otherwise the map is left alone here, though a cancel or
            // an error still settles the pending count.
            final boolean isCurrent = (cacheFile != null && cacheFile.equals(currentFile));

            if ("com.zalveto.alishw.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.zalveto.alishw.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.isQueued(uri)) {
                        final String path = intent.getStringExtra("com.zalveto.alishw.extra.TO_PATH");
                        // The DOWNLOADING status is set and the uri is marked pending again, which
                        // covers an event for a uri queued in the map in use but not started by
                        // this instance.
                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);

                        addPending(uri);

                        Intent bcast = new Intent();
                        bcast.setAction("com.zalveto.alishw.AudioCache.broadcast.DOWNLOADING");
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        bcast.putExtra("com.zalveto.alishw.extra.FROM_URI", uri);
                        bcast.putExtra("com.zalveto.alishw.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(bcast);
                    }
                }
            }

            if ("com.zalveto.alishw.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.zalveto.alishw.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.isQueued(uri)) {
                        final String path = intent.getStringExtra("com.zalveto.alishw.extra.TO_PATH");

                        // The cached flag is set before the DOWNLOADED status, so the status
                        // change that marks the map changed already sees the item as cached.
                        cacheMap.setCached(uri, true);
                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra("com.zalveto.alishw.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent playback =
                                intent.getParcelableExtra("com.zalveto.alishw.extra.AUTOPLAY_INTENT");

                            if (playback != null) {
                                try {
                                    playback.send();
                                }
                                catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }

                        // The count is decremented when the event belongs to the current file or
                        // its uri is still pending; the uri is removed from the pending set in
                        // either case.
                        boolean stopEarly = false;

                        if (isCurrent || isPending(uri)) {
                            stopEarly = true;
                        }

                        if (pendingFiles != null) {
                            pendingFiles.remove(uri);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }

                        broadcastDownloaded(uri, path);

                        if (stopEarly) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // A finished download stamped with another cache file is handed to
                    // AudioCacheUpdater with all of the original extras plus the file, key and
                    // path. If the uri was also queued in the map in use, both that map and the
                    // requesting file are updated.
                    if (!isCurrent) {
                        final String path = intent.getStringExtra("com.zalveto.alishw.extra.TO_PATH");

                        // The download belongs to another cache file; let the updater record it there
                        if (
                            cacheFile != null && !cacheFile.isEmpty() &&
                            uri != null && !uri.isEmpty() &&
                            path != null && !path.isEmpty()
                        ) {

                            Intent svc = new Intent(
                                "com.zalveto.alishw.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class
                            );

                            if (intent != null) {
                                svc.putExtras(intent.getExtras());
                            }

                            svc.putExtra("com.zalveto.alishw.extra.AUDIO_CACHE_FILENAME", cacheFile);
                            svc.putExtra("com.zalveto.alishw.extra.KEY", uri);
                            svc.putExtra("com.zalveto.alishw.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, svc);
                        }
                    }
                }
            }
            else if ("com.zalveto.alishw.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.zalveto.alishw.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.isQueued(uri)) {
                        // Missing byte counts default to zero.
                        final long bytesDownloaded = intent.getLongExtra("com.zalveto.alishw.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.zalveto.alishw.extra.TOTAL_BYTES", 0);
                        final String path = intent.getStringExtra("com.zalveto.alishw.extra.TO_PATH");

                        String pathname = "";
                        if (path != null) {
                            // Shows only the last path segment, splitting on '/' and then on '\\'.
                            // Example: "/data/cache/song.mp3" shows "song.mp3"; a path with
                            // neither separator shows whole.
                            int index = path.lastIndexOf('/');
                            if (index < 0) {
                                index = path.lastIndexOf('\\');
                            }
                            pathname = index >= 0 ? path.substring(index + 1) : path;
                        }

                        Notification notification = getNotificationBuilder()
                            .setContentText(pathname)
                            .setProgress((int) totalBytes, (int) bytesDownloaded, false)
                            .build();

                        // Reuses the foreground notification id, so the progress bar replaces the
                        // notification startDownload posted.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.zalveto.alishw.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.zalveto.alishw.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.isQueued(uri)) {
                        // The CANCELLED status is written only to a map that owns the uri.
                        cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
                    }

                    // A pending uri is settled even when the current map no longer holds it.
                    boolean stopEarly = false;

                    if (isCurrent || isPending(uri)) {
                        stopEarly = true;
                    }

                    if (stopEarly) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(uri);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.zalveto.alishw.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.zalveto.alishw.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.isQueued(uri)) {
                        cacheMap.setStatus(uri, CacheItem.Status.ERROR);

                        final String errorMessage = intent.getStringExtra("com.zalveto.alishw.extra.ERROR_MESSAGE");

                        // A non-empty message is passed on with the uri; otherwise the generic
                        // error broadcast is sent, which carries no uri.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent bcast = new Intent();
                            bcast.setAction("com.zalveto.alishw.AudioCache.broadcast.ERROR");
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            bcast.putExtra("com.zalveto.alishw.extra.ERROR_MESSAGE", errorMessage);
                            bcast.putExtra("com.zalveto.alishw.extra.FILE", uri);
                            broadcastManager.sendBroadcast(bcast);
                        }
                        else {
                            broadcastError();
                        }
                    }

                    // A pending uri is settled even when the current map no longer holds it.
                    boolean stopEarly = false;

                    if (isCurrent || isPending(uri)) {
                        stopEarly = true;
                    }

                    if (stopEarly) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(uri);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
