/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the last loaded or expanded playlist in a static field, and reports each outcome through
 * local broadcasts. Every stage records a PlaylistStatus both in a volatile field and in private
 * shared preferences, so other components can poll progress through the static readStatus-based
 * checks without a live service instance. Expanding builds on the current playlist, so a load (or
 * an earlier expand) must come first, and an expand can chain straight into a save. Cancel intents
 * are acted on in onStartCommand on the main thread, setting flags that the running job checks
 * once its step returns.
 */
package com.zalveto.alishw;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio465193_PlaylistManager extends IntentService{
	/**
	 * An {@link IntentService} subclass for handling asynchronous task requests
	 * in a service on a separate handler thread.
	 */
	
	private volatile boolean cancelled;
	/**
	 * Mirrors the value last written by setStatus; it fills the STATUS extra of error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader or writer of the current job; volatile because onStartCommand and onDestroy
	 * mark it cancelled from the main thread while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Set before tracks are added, so a cancel arriving during addTracks or build can reach it.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static so it outlives each service instance, since an IntentService stops itself once its
	 * queue drains and a later expand or save may run in a new instance.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcaster;

	private static final String ACTION_LOAD = "com.zalveto.alishw.Audio465193.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.zalveto.alishw.Audio465193.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.zalveto.alishw.Audio465193.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.zalveto.alishw.Audio465193.PlaylistManager.action.CANCEL";

	/**
	 * These actions all begin with the string getActionPrefix returns, so a receiver can match
	 * them by that prefix.
	 */
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.zalveto.alishw.Audio465193.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.zalveto.alishw.Audio465193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.zalveto.alishw.Audio465193.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.zalveto.alishw.Audio465193.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = "com.zalveto.alishw.Audio465193.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.zalveto.alishw.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.zalveto.alishw.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.zalveto.alishw.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.zalveto.alishw.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.zalveto.alishw.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.zalveto.alishw.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalveto.alishw.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalveto.alishw.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalveto.alishw.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Creates the service, naming its worker thread.
	 */
	public Audio465193_PlaylistManager() {
		super("Audio465193_PlaylistManager");
	}
	
	/**
	 * Sends a maximum age of 0, which loadPlaylist treats as accepting a saved copy of any age;
	 * the one-day default in onHandleIntent applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio465193_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Expands the current playlist from four parallel string arrays. An empty filename turns
	 * saving off.
	 */
	static Intent createExpandIntent(Context context, String filename, int filesResId,
			int titlesResId, int descriptionsResId, int trackTypesResId,
			boolean saveAfterExpanding) {
		Intent intent = new Intent(ACTION_EXPAND, null, context, Audio465193_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
		intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
		return intent;
	}

	static Intent createSaveIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_SAVE, null, context, Audio465193_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale or finds no file, and the status
	 * set here tells those cases apart. The new PlaylistFile goes into the field before loading,
	 * so a cancel can mark it mid-read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before load so the time spent reading does not count toward the age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);

				if (!playlistFile.isCancelled()
						&& (playlistFile.state != Playlist.PlaylistFile.State.FAILED)) {
					// With a one-day maximum of 86,400,000 ms and a copy saved two days ago, age
					// is 172,800,000, so the copy is STALE; a save time ahead of now gives a
					// negative age, also stale.
					long age = now - playlistFile.savedAtMillis;
					// A non-positive maximum age accepts a saved copy of any age.
					if ((maxAgeMillis <= 0)
							|| ((age >= 0) && (age <= maxAgeMillis))) {
						playlist = new Playlist(playlistFile, this);

						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent sets it
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = wrapper.getSharedPreferences(
				"com.zalveto.alishw.Audio465193.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name matches no enum constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	public static String getActionPrefix() {
		return "com.zalveto.alishw.Audio465193.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Null playlist or null or empty filename ends in ERROR_SAVING. openFileOutput with
	 * MODE_PRIVATE writes to app-private storage and replaces any file of that name.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null)
				|| (filename == null)
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null) {
			return;
		}

		try {
			DataOutputStream dos = null;
			// RUNNING before the stream opens; onDestroy leaves it alone because status is SAVING
			// here.
			playlistFile.state = Playlist.PlaylistFile.State.RUNNING;
			try {
				dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
				playlistFile.write(dos);
				playlistFile.state = Playlist.PlaylistFile.State.DONE;
			} catch (IOException e) {
				// Marked FAILED, then rethrown so the outer catch reports ERROR_SAVING.
				playlistFile.state = Playlist.PlaylistFile.State.FAILED;
				throw e;
			} finally {
				if (dos != null) {
					// The nested finally closes the stream even if flush throws; a flush or close
					// failure also reaches the outer catch and reports an error although the state
					// is already DONE.
					try {
						dos.flush();
					} finally {
						dos.close();
					}
				}
			}
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent()
					.setAction(ACTION_BROADCAST_PLAYLIST_SAVED)
					.addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcastIntent);

			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the stored status is in place before the broadcast that
	 * follows, and the static checks see it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(
				"com.zalveto.alishw.Audio465193.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}

	}
	
	/**
	 * Carries the current status name, so receivers can tell which stage failed; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String contentId) {
		Intent intent = new Intent()
				.setAction(ACTION_BROADCAST_ERROR)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (contentId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, contentId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read preferences, not the field, so a status written before the service stopped
	 * stays until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		if (readStatus(wrapper) == PlaylistStatus.EXPANDING) {
			return true;
		}

		return false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus playlistStatus = readStatus(wrapper);
		if ((playlistStatus == PlaylistStatus.LOADING)
				|| (playlistStatus == PlaylistStatus.EXPANDING)) {
			return true;
		}
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus playlistStatus = readStatus(wrapper);
		if ((playlistStatus == PlaylistStatus.SAVING)
				|| (playlistStatus == PlaylistStatus.EXPANDING)) {
			return true;
		}
		return false;
	}
	
	@Override
     public void onCreate() {
		super.onCreate();
		
		// Created before any intent is handled; every broadcast in this class goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
     }
	
	@Override
	public void onDestroy() {
		// A pending or running load is marked cancelled, but a write in progress is not, since
		// status is SAVING then.
		if ((status != PlaylistStatus.SAVING)
				&& (playlistFile != null)
				&& ((playlistFile.state == Playlist.PlaylistFile.State.PENDING)
						|| (playlistFile.state == Playlist.PlaylistFile.State.RUNNING))) {
			playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		
		if((playlistExpander != null) && 
			((playlistExpander.state == Playlist.PlaylistExpander.State.PENDING) || (playlistExpander.state == Playlist.PlaylistExpander.State.RUNNING))	
		) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist = null;
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename check, so a bad filename moves the status from LOADING
				// to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default is one day.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				playlist = loadPlaylist(filename, maxAgeMillis);
				// Any cancel flag wins over the result, so a playlist loaded just before a cancel
				// is still reported as CANCELLED_LOADING.
				if (cancelled
						|| ((playlistFile != null) && playlistFile.isCancelled())
						|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent()
							.setAction(ACTION_BROADCAST_PLAYLIST_LOADED)
							.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Made current before the broadcast so receivers calling
							// getCurrentPlaylist see it.
							setCurrentPlaylist(playlist);
							
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// The STATUS extra is whatever loadPlaylist left: STALE, NOT_FOUND,
					// ERROR_LOADING, or still LOADING if the file reported FAILED without
					// throwing.
					Intent broadcastIntent = new Intent()
					.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED)
					.addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra(EXTRA_STATUS, status.name())
					.putExtra(EXTRA_FILENAME, filename);
					
					broadcaster.sendBroadcast(broadcastIntent);
				}
				return;
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once, so the expansion works from one snapshot of the static field.
				Playlist sourcePlaylist = currentPlaylist;

				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = sourcePlaylist.id;
				Resources res = null;
				int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResourceId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				int descriptionsResourceId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResourceId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null filename passes this test and
				// savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterwards = !"".equals(filename)
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);

				// The flag is never reset, so after a cancel every later expand handled by this
				// instance ends here.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					playlist = null;
					return;
				} else{
					res = getResources();
					if (res != null) {
						playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResourceId);
							String[] titles = res.getStringArray(titlesResourceId);
							String[] descriptions = res
									.getStringArray(descriptionsResourceId);
							String[] trackTypes = res
									.getStringArray(trackTypesResourceId);
							// The built playlist keeps the source's id, title and descriptive
							// fields, with only the tracks added.
							playlistExpander.description = 
								sourcePlaylist.description;
							playlistExpander.category =
								sourcePlaylist.category;
							playlistExpander.author =
								sourcePlaylist.author;
							playlistExpander.imageUrl =
								sourcePlaylist.imageUrl;
							playlist = playlistExpander.addTracks(files, titles, descriptions,
									trackTypes).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				}

				// Checked after building, so a cancel during expansion discards the built
				// playlist.
				if ((playlistExpander != null)
						&& playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The service is told about the expanded playlist.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent()
						.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED)
						.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Replaces the source playlist, so a later expand builds on the expanded
						// one.
						setCurrentPlaylist(playlist);
						
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcaster.sendBroadcast(broadcastIntent);
					}
					
					// The save runs inside this same intent, so the status goes EXPANDED, SAVING,
					// then SAVED or ERROR_SAVING.
					if (saveAfterwards)
						savePlaylist(playlist, filename);
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
				
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, and an invalid argument still ends as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				return;
			} else {
				// Cancel intents arrive here after onStartCommand has acted on them, and unknown
				// actions are ignored.
				if (!ACTION_CANCEL.equals(action)) {
					return;
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel takes effect while the worker is busy instead of
		// waiting in the queue behind the job it cancels; stopSelf then leads to onDestroy. The
		// intent still goes to super like any other.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
