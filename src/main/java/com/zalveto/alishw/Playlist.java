/*
 * Holds a playlist's fields and its AudioItem tracks, filled either from a saved binary file or by
 * adding tracks from parallel arrays. PlaylistFile writes a format version, a save time, six
 * nullable strings, a track count and four nullable strings per track, and load reads them back in
 * exactly that order, so write and load must change together. PlaylistExpander collects tracks and
 * hands its own list to a new Playlist in build. Each helper keeps a volatile state that another
 * thread may set to CANCELLED, and that state is checked between tracks.
 */
package com.zalveto.alishw;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. It is read from a {@link PlaylistFile} or built by a
 * {@link PlaylistExpander}.
 */
class Playlist {
	String id;
	String title;
	String description;
	String category;
	String author;
	String imageUrl;
	/**
	 * The reference is final, but the list is whichever one the loader or expander passed in, and
	 * after build it is still shared with the expander.
	 */
	final List<AudioItem> tracks;

	private Playlist(String id, String title, String description, String category,
			String author, String imageUrl, List<AudioItem> tracks) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.category = category;
		this.author = author;
		this.imageUrl = imageUrl;
		this.tracks = tracks;
	}

	/**
	 * Takes the content of a loaded file.
	 */
	Playlist(PlaylistFile file, Context context) {
		// Reads file.playlist, which is set only by the one-argument PlaylistFile constructor or
		// by a load that read every track.
		this(file.playlist.id, file.playlist.title, file.playlist.description,
				file.playlist.category, file.playlist.author, file.playlist.imageUrl,
				file.playlist.tracks);
	}

	/**
	 * A playlist saved in the app's private storage, written and read with Data streams.
	 */
	static final class PlaylistFile {
		enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Bumped when the layout changes; load takes only this version.
		 */
		private static final int FORMAT_VERSION = 1;

		/**
		 * Volatile because the main thread sets CANCELLED while load runs on the worker.
		 */
		volatile State state = State.PENDING;
		long savedAtMillis;
		private Playlist playlist;

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * A missing file throws FileNotFoundException and an unreadable one IOException. A wrong
		 * version or a negative track count sets FAILED. A cancel stops it between tracks.
		 */
		void load(Context context, String filename) throws IOException {
			// The file is opened before the cancel check, so a missing file throws even for a
			// cancelled load, and the state is left as it was.
			DataInputStream dis = new DataInputStream(new BufferedInputStream(
					context.openFileInput(filename)));
			try {
				if (state == State.CANCELLED) {
					return;
				}
				state = State.RUNNING;

				// The version is checked first, so a file with another layout is rejected before
				// any field is misread.
				if (dis.readInt() != FORMAT_VERSION) {
					state = State.FAILED;
					return;
				}
				long savedAt = dis.readLong();
				String id = readString(dis);
				String title = readString(dis);
				String description = readString(dis);
				String category = readString(dis);
				String author = readString(dis);
				String imageUrl = readString(dis);
				int count = dis.readInt();
				// Zero is valid and gives an empty track list.
				if (count < 0) {
					state = State.FAILED;
					return;
				}

				List<AudioItem> tracks = new ArrayList<>();
				for (int i = 0; i < count; i++) {
					// Returning here leaves playlist and savedAtMillis unchanged, so a cancelled
					// load exposes none of the tracks read so far.
					if (state == State.CANCELLED) {
						return;
					}
					// The argument order matches write (file, title, description, trackType), and
					// Java evaluates the four reads left to right.
					tracks.add(new AudioItem(readString(dis), readString(dis),
							readString(dis), readString(dis)));
				}

				// These fields are assigned only after every track has been read, so a read that
				// throws midway leaves the previous playlist in place.
				savedAtMillis = savedAt;
				playlist = new Playlist(id, title, description, category, author, imageUrl,
						tracks);
				// A CANCELLED set meanwhile stays.
				if (state == State.RUNNING) {
					state = State.DONE;
				}
			} finally {
				dis.close();
			}
		}

		/**
		 * Records the save time, then writes it with the playlist.
		 */
		void write(DataOutputStream dos) throws IOException {
			savedAtMillis = System.currentTimeMillis();
			dos.writeInt(FORMAT_VERSION);
			dos.writeLong(savedAtMillis);
			writeString(dos, playlist.id);
			writeString(dos, playlist.title);
			writeString(dos, playlist.description);
			writeString(dos, playlist.category);
			writeString(dos, playlist.author);
			writeString(dos, playlist.imageUrl);
			dos.writeInt(playlist.tracks.size());
			for (AudioItem item : playlist.tracks) {
				writeString(dos, item.file);
				writeString(dos, item.title);
				writeString(dos, item.description);
				writeString(dos, item.trackType);
			}
		}

		/**
		 * writeUTF cannot take null, so each string is preceded by a flag.
		 */
		private static void writeString(DataOutputStream dos, String s) throws IOException {
			// Example: "Hi" is written as the byte 1, then the length 2 in two bytes, then its two
			// characters, while null is the single byte 0. writeUTF throws UTFDataFormatException
			// for a string longer than 65535 encoded bytes.
			dos.writeBoolean(s != null);
			if (s != null) {
				dos.writeUTF(s);
			}
		}

		private static String readString(DataInputStream dis) throws IOException {
			return dis.readBoolean() ? dis.readUTF() : null;
		}
	}

	/**
	 * Builds a playlist from parallel arrays of track files, titles, descriptions and types.
	 */
	static final class PlaylistExpander {
		enum State { PENDING, RUNNING, DONE, CANCELLED }

		/**
		 * Volatile because cancel runs on the main thread while addTracks runs on the worker.
		 */
		volatile State state = State.PENDING;
		String description;
		String category;
		String author;
		String imageUrl;
		private final String id;
		private final String title;
		/**
		 * This list is passed as is to the Playlist made by build, so tracks added after build
		 * also show up in that playlist.
		 */
		private final List<AudioItem> tracks = new ArrayList<>();

		PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds one track per entry; a cancel stops it between tracks.
		 */
		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			// Going through setState keeps a cancel that arrived before this call, so the loop
			// below stops on its first pass.
			setState(State.RUNNING);
			// files.length sets the count, so titles, descriptions and trackTypes must be at least
			// as long, or indexing throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < files.length; i++) {
				if (state == State.CANCELLED) {
					break;
				}
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		Playlist build() {
			// After a cancel the state stays CANCELLED, yet build still returns a playlist holding
			// the tracks added so far.
			setState(State.DONE);
			return new Playlist(id, title, description, category, author, imageUrl, tracks);
		}

		synchronized void cancel() {
			state = State.CANCELLED;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Synchronized with cancel, so a CANCELLED is never overwritten.
		 */
		private synchronized void setState(State state) {
			// The check and the set share cancel's lock, so a cancel cannot land between them and
			// then be overwritten by RUNNING or DONE.
			if (this.state != State.CANCELLED) {
				this.state = state;
			}
		}
	}
}
