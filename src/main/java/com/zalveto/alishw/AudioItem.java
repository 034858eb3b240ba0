/*
 * Holds one playlist entry's four fixed strings; Audio465193 keys the cache by file and chooses
 * how to show track info by trackType.
 */
package com.zalveto.alishw;

/**
 * One track of a playlist. file is the track's URL; trackType is "audio" (a file) or "stream" (a
 * SHOUTcast stream).
 */
final class AudioItem {
	/**
	 * The URL, which is also the track's key in the audio cache.
	 */
	final String file;
	final String title;
	final String description;
	final String trackType;

	AudioItem(String file, String title, String description, String trackType) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
