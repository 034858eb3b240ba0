/*
 * Keeps in a static field the last playlist handed over by either callback; each call replaces the
 * previous playlist.
 */
package com.zalveto.alishw;

/**
 * The playback side's hold on the playlist. Nothing starts a playback service yet, so this only
 * keeps what the playlist manager hands over.
 */
class AudioService {
	private static Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	/**
	 * The manager passes the expanded playlist.
	 */
	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
