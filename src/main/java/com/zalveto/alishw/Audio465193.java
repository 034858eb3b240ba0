/*
 * Shows the current playlist as a list and answers taps on its rows. onCreate registers
 * playlistReceiver for the playlist manager's local broadcasts, asks for the saved playlist, and
 * starts and binds AudioCacheService. The receiver either fills the list or, when nothing was
 * saved, builds the playlist from resources. A tap goes through onTrackClick to one of three
 * paths: a stream metadata fetch, a tag read of a cached file, or title and description only. Each
 * path fills the trackInfo fields and then rebuilds dialog 2 from them. The cache handle exists
 * only while the service is bound, and every use checks it for null first.
 */
package com.zalveto.alishw;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Lists the current playlist's tracks. A tap shows a track's info (dialog 2), a long press queues
 * its download in the audio cache.
 */
public class Audio465193 extends Activity {
	/**
	 * The six texts of dialog 2. Every path that opens the dialog clears them with
	 * resetTrackInfoState and then sets them, so they hold the last track shown.
	 */
	String trackInfoTitle = "";
	String trackInfoArtist = "";
	String trackInfoAlbum = "";
	String trackInfoYear = "";
	String trackInfoShoutcast = "";
	String trackInfoDescription = "";

	/**
	 * Set just before each showDialog(2) and cleared only by resetTrackInfoState.
	 */
	boolean showingTrackInfo;

	// The last current-song page that could not be used.
	String lastBad7Html;

	// The views of dialog 2 while it exists.
	private View trackInfoView;

	/**
	 * Found in onCreate from the layout; showTracks swaps its adapter.
	 */
	private DetachingRecyclerView trackList;

	// Set while the AudioCacheService is bound.
	private CacheHandle cacheHandle;

	/**
	 * The service is published as cacheHandle only after it has been pointed at the "audio_cache"
	 * file, so code that sees a non-null handle finds it already set to that file.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be the ServiceBinder that AudioCacheService returns; any other
			// binder fails this cast with ClassCastException.
			AudioCacheService service = ((ServiceBinder<AudioCacheService>) binder).getService();
			service.setCurrentFile("audio_cache", false);
			cacheHandle = service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Android calls this when the service's process goes away, not on unbind, so onDestroy
			// clears the handle itself.
			cacheHandle = null;
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only NOT_LOADED needs work here; LOADED and EXPANDED both mean the manager now holds
			// a current playlist, whose tracks are shown.
			if ((Audio465193_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				// Nothing saved yet: the playlist is made from the resources, then saved.
				Audio465193_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(
						getString(R.string.playlist_id), getString(R.string.playlist_title)).build());
				// The expansion reads the file, title, description and type arrays; the filter
				// also takes EXPANDED, which comes back through the else branch below.
				startService(Audio465193_PlaylistManager.createExpandIntent(Audio465193.this, "playlist",
						R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions,
						R.array.playlist_track_types, true));
			} else {
				showTracks(Audio465193_PlaylistManager.getCurrentPlaylist().tracks);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio465193);
		trackList = findViewById(R.id.track_list);
		trackList.setLayoutManager(new LinearLayoutManager(this));

		// The receiver is registered before the load is started, so the manager's answer has a
		// receiver when it comes.
		String prefix = Audio465193_PlaylistManager.getActionPrefix();
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audio465193_PlaylistManager.createLoadIntent(this, "playlist"));

		// The service is started as well as bound, so it keeps running after this activity unbinds
		// in onDestroy.
		startService(new Intent("com.zalveto.alishw.AudioCache.action.START", null, this, AudioCacheService.class));
		// BIND_AUTO_CREATE creates the service if the start has not done so yet; cacheConnection
		// receives the handle later, on the main thread.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		unbindService(cacheConnection);
		// unbindService does not call onServiceDisconnected, so the handle is dropped here.
		cacheHandle = null;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);

		super.onDestroy();
	}

	// DetachingRecyclerView drops its adapter on detach, so each list gets a new one.
	private void showTracks(List<AudioItem> tracks) {
		trackList.setAdapter(new TrackAdapter(tracks));
	}

	/**
	 * A stream shows the song its server is playing; a cached file shows its tags, read off the
	 * main thread behind dialog 3; any other track shows only its title and description.
	 */
	void onTrackClick(final AudioItem item) {
		// Streams never use the cache or dialog 3; a failed fetch reaches only
		// StreamMetadataListener.onError.
		if ("stream".equals(item.trackType)) {
			new MetadataFetchTask(new StreamMetadataListener(item)).execute(item.file);
			return;
		}

		// Dialog 3 is shown before the cache checks, so even the title-only path runs with it up,
		// and that path dismisses it itself.
		showDialog(3);

		// Any missing piece falls back to title and description only: no bound service, no cached
		// entry, or an entry whose file is gone from disk.
		if ((cacheHandle == null)
				|| !cacheHandle.isInCache(item.file)
				|| !new File(cacheHandle.getCachePath(item.file)).exists()) {
			new TitleOnlyTrackInfo(item).run();
			return;
		}

		// The tag read runs off the main thread. The final item is captured for onPostExecute,
		// which runs on the main thread.
		new AsyncTask<String, Void, TrackInfo>() {
			@Override
			protected TrackInfo doInBackground(String... paths) {
				try {
					// paths[0] is the cache path passed to execute below.
					return TrackInfo.read(paths[0]);
				} catch (IOException | RuntimeException e) {
					// Every read failure, runtime exceptions included, becomes null, so
					// onPostExecute takes the failure path.
					return null;
				}
			}

			// Null only when the read failed.
			@Override
			protected void onPostExecute(TrackInfo trackInfo) {
				if (trackInfo != null) {
					new TrackTagsCallback(item).onTrackInfo(trackInfo);
				} else {
					new TrackInfoFailure().run();
				}
			}
		}.execute(cacheHandle.getCachePath(item.file));
	}

	/**
	 * Ignored while the service is not bound; the boolean that enqueueDownload returns is not
	 * used.
	 */
	void onTrackLongClick(AudioItem item) {
		if (cacheHandle != null) {
			cacheHandle.enqueueDownload(item.file);
		}
	}

	/**
	 * Every path that fills dialog 2 calls this first, so a field that a path does not set cannot
	 * keep the last track's value.
	 */
	void resetTrackInfoState() {
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
		showingTrackInfo = false;
	}

	// Fills dialog 2 when it exists; onCreateDialog fills a new one.
	void updateTrackInfoViews() {
		// Null when dialog 2 has not been created yet or was just dropped by
		// prepareTrackInfoDialog.
		if (trackInfoView != null) {
			((TextView) trackInfoView.findViewById(R.id.track_info_title)).setText(trackInfoTitle);
			((TextView) trackInfoView.findViewById(R.id.track_info_artist)).setText(trackInfoArtist);
			((TextView) trackInfoView.findViewById(R.id.track_info_album)).setText(trackInfoAlbum);
			((TextView) trackInfoView.findViewById(R.id.track_info_year)).setText(trackInfoYear);
			((TextView) trackInfoView.findViewById(R.id.track_info_shoutcast)).setText(trackInfoShoutcast);
			((TextView) trackInfoView.findViewById(R.id.track_info_description)).setText(trackInfoDescription);
		}
	}

	// Drops dialog 2, so the next showDialog(2) builds it from the current fields.
	void prepareTrackInfoDialog() {
		// removeDialog forgets the managed dialog, so the next showDialog(2) calls
		// onCreateDialog(2) again and inflates new views.
		removeDialog(2);
		trackInfoView = null;
	}

	// Fills the fields as TrackTagsCallback does, with the stream's current song.
	void showTrackInfo(AudioItem item, TrackMetadata trackMetadata) {
		resetTrackInfoState();

		trackInfoTitle = item.title;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		// For example, a stream item titled X whose server reports "A - B" opens dialog 2 with
		// title X, the shoutcast line "A - B", the item's description, and empty artist, album and
		// year.
		trackInfoShoutcast = trackMetadata.songTitle;
		trackInfoDescription = item.description;

		updateTrackInfoViews();
		showingTrackInfo = true;

		// The dialog is rebuilt after the fields are set, so the new dialog's onCreateDialog reads
		// them.
		prepareTrackInfoDialog();
		showDialog(2);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Each build inflates a fresh track_info view and fills it from the current fields.
		if (id == 2) {
			trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
			updateTrackInfoViews();
			return new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		} else if (id == 3) {
			// An indeterminate spinner shown while tags are read. Every non-stream path after
			// onTrackClick's showDialog(3) removes it.
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			return dialog;
		}

		// Other ids go to the Activity default, which returns null.
		return super.onCreateDialog(id);
	}

	/**
	 * Listener for one stream's fetch; both callbacks run on the main thread, from onPostExecute.
	 */
	private final class StreamMetadataListener implements MetadataFetchTask.ResultListener {
		final AudioItem item;

		StreamMetadataListener(AudioItem item) {
			this.item = item;
		}

		@Override
		public final void onResult(TrackMetadata trackMetadata) {
			// Shows metadata for the item captured when this listener was made, not whichever item is
			// current when the fetch ends.
			showTrackInfo(item, trackMetadata);
		}

		/**
		 * Code -2, a failed request, leaves lastBad7Html as it was. No error code here opens a
		 * dialog or shows a message.
		 */
		@Override
		public final void onError(String text, int code) {
			// Only these two error codes keep the returned text.
			if ((code == -3) || (code == -1))
				lastBad7Html = text;

		}
	}

	/**
	 * Applies a tag read to dialog 2 for the captured item. Only artist, album and year come from
	 * the tags; title and description come from the item.
	 */
	private final class TrackTagsCallback implements TrackInfoCallback {
		final AudioItem item;

		TrackTagsCallback(AudioItem item) {
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Dismisses the dialog 3 that onTrackClick showed, before dialog 2 opens.
			removeDialog(3);

			resetTrackInfoState();

			trackInfoTitle = item.title;

			// A null result still opens the dialog, with artist, album and year set to empty strings.
			if (trackInfo != null) {
				trackInfoArtist = trackInfo.artist;
				trackInfoAlbum = trackInfo.album;
				trackInfoYear = trackInfo.year;
			} else {
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
			}

			trackInfoShoutcast = "";
			trackInfoDescription = item.description;

			updateTrackInfoViews();
			// The flag is set only after the views are filled, just before dialog 2 is shown.
			showingTrackInfo = true;

			prepareTrackInfoDialog();
			showDialog(2);
		}
	}

	/**
	 * Opens dialog 2 with the item's title and description and empty tag fields; used when the
	 * file is not available in the cache.
	 */
	private final class TitleOnlyTrackInfo implements Runnable {
		final AudioItem item;

		TitleOnlyTrackInfo(AudioItem item) {
			this.item = item;
		}

		@Override
		public final void run() {
			removeDialog(3);

			resetTrackInfoState();

			// Here dialog 2 is dropped before the fields are set, the reverse of the other paths.
			// Either order works, because the new dialog is built only at showDialog(2).
			prepareTrackInfoDialog();

			trackInfoTitle = item.title;

			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoYear = "";

			trackInfoShoutcast = "";
			trackInfoDescription = item.description;

			updateTrackInfoViews();
			showingTrackInfo = true;

			showDialog(2);
		}
	}

	/**
	 * Used when the tag read threw; no dialog 2 is shown.
	 */
	private final class TrackInfoFailure implements Runnable {
		@Override
		public final void run() {
			removeDialog(3);

			// Dialog 3 is dismissed before the toast.
			Toast.makeText(Audio465193.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	private final class TrackHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnLongClickListener {
		/**
		 * Set on each bind, so a recycled holder points at its new row's item.
		 */
		AudioItem item;

		TrackHolder(View view) {
			super(view);

			// The whole row takes both gestures.
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View view) {
			onTrackClick(item);
		}

		@Override
		public boolean onLongClick(View view) {
			onTrackLongClick(item);
			// Returning true consumes the long press, so no click follows it.
			return true;
		}
	}

	/**
	 * Holds the given list, not a copy, so the row count and contents follow that list.
	 */
	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
		private final List<AudioItem> tracks;

		TrackAdapter(List<AudioItem> tracks) {
			this.tracks = tracks;
		}

		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TrackHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.track_list_item, parent, false));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			// The row layout's root must be a TextView, as the cast below requires.
			holder.item = tracks.get(position);
			((TextView) holder.itemView).setText(holder.item.title);
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}
}
