/*
 * One-method listener that is handed a file's TrackInfo once it has been read.
 */
package com.zalveto.alishw;

/**
 * Receives the tags read from a track's file, on the main thread.
 */
interface TrackInfoCallback {
    void onTrackInfo( TrackInfo trackInfo );
}
