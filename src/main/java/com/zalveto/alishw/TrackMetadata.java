/*
 * Holds the song title taken from a stream server's status page; it cannot change once built.
 */
package com.zalveto.alishw;

/**
 * What a SHOUTcast server's /7.html page says about its stream; only the song is kept.
 */
final class TrackMetadata {

    final String songTitle;

    TrackMetadata( final String songTitle ) {
        this.songTitle = songTitle;
    }
}
