/*
 * Reads the artist, album and year tags of a local audio file into an immutable holder, using a
 * metadata retriever that is created and released within each call.
 */
package com.zalveto.alishw;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file. A tag the file lacks is null.
 */
final class TrackInfo {

    final String artist;
    final String album;
    final String year;

    TrackInfo( final String artist, final String album, final String year ) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    // Does file I/O: call it off the main thread. A file the retriever cannot open throws a
    // RuntimeException (IllegalArgumentException for a missing one).
    static TrackInfo read( final String path ) throws IOException {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource( path );
            // Each value is the retriever's raw text; year is not parsed into a number.
            return new TrackInfo(
                    retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ARTIST ),
                    retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ALBUM ),
                    retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_YEAR ) );
        } finally {
            // Release runs in finally, so the retriever is freed both when setDataSource throws
            // and when extraction succeeds.
            retriever.release();
        }
    }
}
