/*
 * Runs queued download requests one at a time on the IntentService worker thread, saving each URL
 * to a file and reporting DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and CANCELLED as local
 * broadcasts that carry the request's extras. onStartCommand runs on the main thread before a
 * request is queued, so it handles cancel intents at once: it either flags the running download
 * through the shared volatile fields or records the cancel in queuedCancels. onHandleIntent
 * consumes those records when the matching download, or the cancel intent itself, reaches the
 * worker. The ProgressListener passes the cancelled flag back to UrlDownloader through its
 * onProgress result.
 */
package com.zalveto.alishw;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {

    /**
     * One is created per download and kept in progressListener, so onStartCommand and onDestroy
     * can set its volatile cancelled flag from another thread.
     */
    private final class ProgressListener implements UrlDownloader.Listener {

        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        volatile boolean cancelled;

        ProgressListener( final String fromUri, final Intent originalIntent ) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // Report progress every 5% of the total, but no more often than every 2 MB.
        @Override
        public final int getProgressInterval() {
            // For 100 MB the interval is 5 MB; for 10 MB, 5% is 512 KB, so the 2 MB floor applies;
            // a total still at 0 also gives 2 MB.
            return Math.max( (int) ( totalBytes * .05 ), 2*1024*1024 );
        }

        @Override
        public final void setTotalBytes( final long totalBytes ) {
            this.totalBytes = totalBytes;
        }

        // Returns true to stop the download.
        @Override
        public final boolean onProgress( final long progressBytes ) {
            // After a cancel no more PROGRESS broadcasts are sent, and the true result is returned
            // on each callback.
            if ( ! cancelled ) {
                broadcastProgress( fromUri, progressBytes, totalBytes, originalIntent );
            }
            return cancelled;
        }
    }

    /**
     * Describe the request now on the worker thread; onStartCommand reads them on the main thread
     * to decide whether a cancel targets it.
     */
    private volatile long timestamp;
    private volatile String fromUri;

    LocalBroadcastManager broadcastManager;

    ProgressListener progressListener;
    /**
     * Set by onStartCommand or onDestroy and reset at the start of each request; checked after
     * downloadFile returns to choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    // Cancel requests for queued downloads: URI to the request's timestamp.
    private final Map< String, Long > queuedCancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super( "FileDownloader" );
    }

    /**
     * Returns the file after a download, or at once when it exists and overwrite is false; returns
     * null for missing URIs or after an IOException, which is reported as ERROR. Other exceptions,
     * such as the one for an unguessable file name, propagate to onHandleIntent.
     */
    private File downloadFile( final String fromUri, final String toUri, final String acceptHeader, final Collection< String > unacceptableMimeTypes, final boolean overwrite, final Intent originalIntent ) {
        if ( fromUri == null || toUri == null ) {
            return null;
        }
        File file = new File( toUri );
        if ( file.isDirectory() ) {
            final String fileName = URLUtil.guessFileName( fromUri, null, null );
            if ( fileName == null ) {
                throw new IllegalArgumentException( getString( R.string.unable_to_determine_filename ) );
            }
            file = new File( file, fileName );
        }
        // No DOWNLOADING broadcast is sent for a skipped file, but onHandleIntent still sends
        // DOWNLOADED for it.
        if ( !overwrite && file.exists() ) {
            return file;
        }

        final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService( Context.WIFI_SERVICE );
        final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock( WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader" );
        try {
            if ( wifiLock != null ) {
                // Without reference counting, the single release in finally undoes the acquire.
                wifiLock.setReferenceCounted( false );
                try {
                    wifiLock.acquire();
                } catch ( final UnsupportedOperationException e ) {
                    // A failed acquire is only logged; the download goes ahead without the lock.
                    e.printStackTrace();
                }
            }

        	broadcastDownloading( fromUri, file.getAbsolutePath(), originalIntent );
            // The listener gets its own copy of the request intent for its PROGRESS broadcasts.
            progressListener = new ProgressListener( fromUri, new Intent( originalIntent ) );
            UrlDownloader.download( fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener );
            return file;

        } catch ( final IOException e ) {
            e.printStackTrace();
            broadcastError( fromUri , e.getMessage(), originalIntent );
            return null;
        } finally {
            // isHeld guards the release for the case where acquire threw.
            if ( wifiLock != null && wifiLock.isHeld() ) {
                wifiLock.release();
            }
        }
    }

    /**
     * Each broadcast copies the request's extras first and then sets its own keys, so FROM_URI and
     * TO_PATH here replace any same-named extras from the request.
     */
    private void broadcastDownloading( final String fromUri, final String toUri, final Intent originalIntent ) {
    	final Intent intent = new Intent();
    	intent.setAction( "com.zalveto.alishw.FileDownloader.broadcast.DOWNLOADING" );
    	intent.addCategory( Intent.CATEGORY_DEFAULT );
    	if ( originalIntent != null ) intent.putExtras( originalIntent.getExtras() );
    	intent.putExtra( "com.zalveto.alishw.extra.FROM_URI", fromUri );
    	intent.putExtra( "com.zalveto.alishw.extra.TO_PATH", toUri );
    	broadcastManager.sendBroadcast( intent );
    }

    private void broadcastProgress( final String fromUri, final long progressBytes, final long totalBytes, final Intent originalIntent ) {
    	final Intent intent = new Intent();
    	intent.setAction( "com.zalveto.alishw.FileDownloader.broadcast.PROGRESS" );
    	intent.addCategory( Intent.CATEGORY_DEFAULT );
    	if ( originalIntent != null ) intent.putExtras( originalIntent.getExtras() );
        intent.putExtra( "com.zalveto.alishw.extra.FROM_URI", fromUri );
        intent.putExtra( "com.zalveto.alishw.extra.PROGRESS_BYTES", progressBytes );
        intent.putExtra( "com.zalveto.alishw.extra.TOTAL_BYTES", totalBytes );
        broadcastManager.sendBroadcast( intent );
    }

    /**
     * Called from the main thread with the cancel intent and from the worker thread with the
     * request intent, so the extras carried differ by caller.
     */
    private void broadcastCancelled( final String fromUri, final Intent originalIntent ) {
    	final Intent intent = new Intent();
    	intent.setAction( "com.zalveto.alishw.FileDownloader.broadcast.CANCELLED" );
    	intent.addCategory( Intent.CATEGORY_DEFAULT );
    	if ( originalIntent != null ) intent.putExtras( originalIntent );
    	intent.putExtra( "com.zalveto.alishw.extra.FROM_URI", fromUri );
    	broadcastManager.sendBroadcast( intent );
    }

    private void broadcastError( final String fromUri, final String errorMessage, final Intent originalIntent ) {
    	final Intent intent = new Intent();
    	intent.setAction( "com.zalveto.alishw.FileDownloader.broadcast.ERROR" );
    	intent.addCategory( Intent.CATEGORY_DEFAULT );
    	if ( originalIntent != null ) intent.putExtras( originalIntent.getExtras() );
    	intent.putExtra( "com.zalveto.alishw.extra.FROM_URI", fromUri );
    	intent.putExtra( "com.zalveto.alishw.extra.ERROR_MESSAGE", errorMessage );
    	broadcastManager.sendBroadcast( intent );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is delivered, which every broadcast helper relies on.
        broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy() {
        // A download still running when the service is destroyed stops at its next progress
        // callback, because the listener then returns true.
        cancelled = true;
        if ( progressListener != null ) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( final Intent intent ) {
        // A cancel request was handled by onStartCommand; the downloads queued before it have
        // had their turn, so what it left for them goes.
        if ( "com.zalveto.alishw.FileDownloader.action.CANCEL".equals( intent.getAction() ) ) {
            final String cancelledUri = intent.getStringExtra( "com.zalveto.alishw.extra.FROM_URI" );
            if ( cancelledUri != null ) {
                // Only the URI is matched; if the download already consumed the record, nothing is
                // left to remove.
                queuedCancels.remove( cancelledUri );
            }
            return;
        }
        // Clears a cancel aimed at the previous request so it does not carry over.
        cancelled = false;
    	fromUri = intent.getStringExtra( "com.zalveto.alishw.extra.FROM_URI" );
        // 0 means no timestamp, and the cancel checks treat 0 on either side as a match.
        timestamp = intent.getLongExtra( "com.zalveto.alishw.extra.TIMESTAMP", 0 );
        final String toUri = intent.getStringExtra( "com.zalveto.alishw.extra.TO_PATH" );
        final String acceptHeader = intent.getStringExtra( "com.zalveto.alishw.extra.ACCEPT_HEADER" );
        final ArrayList< String > unacceptableMimeTypes = intent.getStringArrayListExtra( "com.zalveto.alishw.extra.UNACCEPTABLE_MIME_TYPES" );
        // overwrite defaults to true when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra( "com.zalveto.alishw.extra.OVERWRITE", true );
        if ( fromUri == null || toUri == null ) {
        	// Only ERROR is sent for bad parameters, and its FROM_URI may be null.
        	broadcastError( fromUri, getString( R.string.error_invalid_parameters ), intent );
        	return;
        }
        // A cancel request that named this download while it was queued.
        final Long cancelTimestamp = queuedCancels.remove( fromUri );
        // A cancel stamped 200 stops a request stamped 150 or 200 but not one stamped 250, which
        // was queued after it; the record is removed even when the stamps do not match.
        if ( cancelTimestamp != null && ( cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp ) ) {
            broadcastCancelled( fromUri, intent );
            return;
        }

        final File file = downloadFile( fromUri, toUri, acceptHeader, unacceptableMimeTypes, overwrite , intent );
        // The flag is checked before the result, so a cancel during the download reports CANCELLED
        // whether downloadFile returned a file or null.
        if ( cancelled ) {
        	broadcastCancelled( fromUri, intent );
        } else
        if ( file != null ) {
        	broadcastDownloaded( fromUri, file.getAbsolutePath(), intent );
        }
    }

    private void broadcastDownloaded( final String fromUri, final String toUri, final Intent originalIntent ) {
    	final Intent intent = new Intent();
    	intent.setAction( "com.zalveto.alishw.FileDownloader.broadcast.DOWNLOADED" );
    	intent.addCategory( Intent.CATEGORY_DEFAULT );
    	if ( originalIntent != null ) intent.putExtras( originalIntent.getExtras() );
    	intent.putExtra( "com.zalveto.alishw.extra.FROM_URI", fromUri );
    	intent.putExtra( "com.zalveto.alishw.extra.TO_PATH", toUri );
    	broadcastManager.sendBroadcast( intent );
    }

    @Override
    public int onStartCommand( final Intent intent, final int flags, final int startId ) {
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( action != null && action.equals( "com.zalveto.alishw.FileDownloader.action.CANCEL" ) ) {
                final String fromUri = intent.getStringExtra( "com.zalveto.alishw.extra.FROM_URI" );
                final long timestamp = intent.getLongExtra( "com.zalveto.alishw.extra.TIMESTAMP", 0 );
                final boolean timestampMatches = ( ( timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp ) );
                // A null URI cancels whatever is running; an empty one does nothing. A non-empty
                // URI cancels the current download only when both URI and timestamp match,
                // otherwise it is stored for a queued request, replacing any earlier cancel for
                // that URI.
                if ( ( fromUri == null ) || ( fromUri.length() > 0 && fromUri.equals( this.fromUri ) && timestampMatches ) ) {
                    cancelled = true;
                    if ( progressListener != null ) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled( this.fromUri, intent );
                } else if ( fromUri.length() > 0 ) {
                    queuedCancels.put( fromUri, timestamp );
                }
            }
        }
        // Cancel intents are queued too, so each reaches onHandleIntent in order and clears its
        // leftover entry there.
        return super.onStartCommand( intent, flags, startId );
    }
}
