/*
 * Drives Audio465193_PlaylistManager through the intents its static factories build and checks the
 * results. Each test sets the current playlist or writes a playlist file, then starts a job with
 * Host.start. It compares a string made from the collected local broadcasts and the persisted
 * status against the expected string. Field initializers run per test, so the broadcast receiver
 * registers after Host has reset for that test's application. runCancelled pauses the service's
 * worker looper so a cancel can be queued ahead of the job.
 */
package com.zalveto.alishw;

import static com.zalveto.alishw.Audio465193_PlaylistManager.createExpandIntent;
import static com.zalveto.alishw.Audio465193_PlaylistManager.createLoadIntent;
import static com.zalveto.alishw.Audio465193_PlaylistManager.createSaveIntent;
import static com.zalveto.alishw.Audio465193_PlaylistManager.getCurrentPlaylist;
import static com.zalveto.alishw.Audio465193_PlaylistManager.setCurrentPlaylist;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * P prefixes the action names; X prefixes the extra keys.
     */
    private static final String P = Audio465193_PlaylistManager.getActionPrefix();
    private static final String X = "com.zalveto.alishw.PlaylistManager.extra.";
    /**
     * Created at construction so that every job's broadcasts land in this list; run empties it
     * after each job.
     */
    private final List<Intent> got = Host.broadcasts(P + "broadcast.PLAYLIST_LOADED", P + "broadcast.PLAYLIST_NOT_LOADED",
            P + "broadcast.PLAYLIST_EXPANDED", P + "broadcast.PLAYLIST_SAVED", P + "broadcast.ERROR");
    private final Application app = RuntimeEnvironment.getApplication();
    private final Intent load = createLoadIntent(app, "playlist");
    /**
     * Fixed once per test so that the file timestamps and the service's age check are compared
     * against the same moment.
     */
    private final long now = System.currentTimeMillis();

    /**
     * Expands into the current playlist from the four resource arrays and saves the result under
     * the given filename; with an empty name the job reports EXPANDED with no PLAYLIST_SAVED.
     */
    private Intent expand(String filename) {
        return createExpandIntent(app, filename, R.array.playlist_files, R.array.playlist_titles,
                R.array.playlist_descriptions, R.array.playlist_track_types, true);
    }

    /**
     * Gives the sample playlist no tracks, so every track assertSample sees comes from the
     * expansion.
     */
    private void setSample() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("sample", "Sample playlist");
        expander.description = "Sample tracks";
        setCurrentPlaylist(expander.build());
    }

    /** Runs the job; gives its broadcasts, each with the status and id it carries, then the status read. */
    private String run(Intent job) {
        Host.start(job);
        StringBuilder s = new StringBuilder();
        for (Intent intent : got) {
            s.append(intent.getAction().substring(P.length() + 10));
            for (String extra : new String[] {"STATUS", "PLAYLIST_ID"}) {
                s.append(intent.hasExtra(X + extra) ? ":" + intent.getStringExtra(X + extra) : "");
            }
            s.append(" ");
        }
        got.clear();
        return s + Audio465193_PlaylistManager.readStatus(app).name();
    }

    private void assertSample(Playlist playlist) {
        // For array i, the i-th entry of the field array picks the matching field, so the four
        // resource arrays are checked as columns against the track list.
        int[] arrays = {R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types};
        for (int i = 0; i < arrays.length; i++) {
            String[] expected = app.getResources().getStringArray(arrays[i]);
            assertEquals(expected.length, playlist.tracks.size());
            for (int j = 0; j < expected.length; j++) {
                AudioItem item = playlist.tracks.get(j);
                assertEquals(expected[j], new String[] {item.file, item.title, item.description, item.trackType}[i]);
            }
        }
        assertEquals(Arrays.asList("sample", "Sample playlist", "Sample tracks", null),
                Arrays.asList(playlist.id, playlist.title, playlist.description, playlist.category));
    }

    /** A file laid out as PlaylistFile.write does: id "saved", other strings null, no tracks after the count. */
    private void file(int version, long savedAt, int count) throws Exception {
        // Mode 0 is Context.MODE_PRIVATE. The one true flag precedes the id string, and each false
        // flag stands for a string written as null.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("playlist", 0))) {
            out.writeInt(version);
            out.writeLong(savedAt);
            out.writeBoolean(true);
            out.writeUTF("saved");
            for (int i = 0; i < 5; i++) {
                out.writeBoolean(false);
            }
            out.writeInt(count);
        }
    }

    /** Pauses the worker, so the cancel reaches the service before the job runs. */
    private String runCancelled(Intent job) {
        // The first start only creates the service, so its worker looper exists and can be paused
        // before the job is queued.
        app.startService(new Intent(app, Audio465193_PlaylistManager.class));
        Host.deliver();
        Looper worker = ReflectionHelpers.getField(Host.service(Audio465193_PlaylistManager.class), "mServiceLooper");
        shadowOf(worker).pause();
        app.startService(job);
        app.startService(new Intent(P + "action.CANCEL", null, app, Audio465193_PlaylistManager.class));
        Host.deliver();
        shadowOf(worker).unPause();
        // The plain start intent just lets run deliver everything and unwind the paused work.
        return run(new Intent(app, Audio465193_PlaylistManager.class));
    }

    @Test
    public void expandsFromTheResourceArraysThenSaves() {
        setSample();
        assertEquals("PLAYLIST_EXPANDED:sample PLAYLIST_SAVED SAVED", run(expand("playlist")));
        assertSample(getCurrentPlaylist());
        // The expanded playlist is also the one AudioService holds in its static field.
        assertEquals(getCurrentPlaylist(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
    }

    @Test
    public void loadsTheSavedFileInANewService() {
        setSample();
        run(expand("playlist"));
        // The service stopped after its job, so the load runs in a new instance and can only get
        // the playlist from the file.
        assertNull(Host.service(Audio465193_PlaylistManager.class));
        setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED:sample FRESH", run(load));
        assertSample(getCurrentPlaylist());
    }

    @Test
    public void savesTheCurrentPlaylistOrFailsWithNone() {
        setSample();
        assertEquals("PLAYLIST_SAVED SAVED", run(createSaveIntent(app, "playlist")));
        setCurrentPlaylist(null);
        // With no current playlist, saving reports an error instead of writing a file.
        assertEquals("ERROR:ERROR_SAVING ERROR_SAVING", run(createSaveIntent(app, "playlist")));
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        setCurrentPlaylist(null);
        file(1, now, 0);
        assertEquals("ERROR:CANCELLED_LOADING CANCELLED_LOADING", runCancelled(load));
        // A cancelled load leaves the current playlist unset.
        assertNull(getCurrentPlaylist());
        setSample();
        assertEquals("ERROR:CANCELLED_EXPANDING:sample CANCELLED_EXPANDING", runCancelled(expand("playlist")));
    }

    @Test
    public void loadTakesCopiesWithinTheMaximumAge() throws Exception {
        long hour = 3600000L;
        Intent oneDay = createLoadIntent(app, "playlist");
        // Without the extra the service applies its own maximum age, which here accepts a copy one
        // hour old and refuses one 48 hours old or one hour in the future. The unchanged load
        // intent accepts the 48-hour copy.
        oneDay.removeExtra(X + "MAX_AGE_MILLISECS");
        file(1, now - 48 * hour, 0);
        assertEquals("PLAYLIST_NOT_LOADED:STALE STALE", run(oneDay));
        assertEquals("PLAYLIST_LOADED:saved FRESH", run(load));
        file(1, now - hour, 0);
        assertEquals("PLAYLIST_LOADED:saved FRESH", run(oneDay));
        file(1, now + hour, 0);
        assertEquals("PLAYLIST_NOT_LOADED:STALE STALE", run(oneDay));
    }

    @Test
    public void loadReportsMissingUnreadableAndUnacceptedFiles() throws Exception {
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND NOT_FOUND", run(load));
        // An empty filename is an error, not a missing file.
        assertEquals("ERROR:ERROR_LOADING ERROR_LOADING", run(createLoadIntent(app, "")));
        file(1, now, 1);
        // A count of 1 with no track data after it fails the read.
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING ERROR_LOADING", run(load));
        // FAILED content leaves the status as set before loading.
        file(2, now, 0);
        assertEquals("PLAYLIST_NOT_LOADED:LOADING LOADING", run(load));
        file(1, now, -1);
        assertEquals("PLAYLIST_NOT_LOADED:LOADING LOADING", run(load));
    }

    @Test
    public void expandNeedsAPlaylistAndSavesOnlyWithAFilename() {
        setCurrentPlaylist(null);
        // Expanding needs a current playlist.
        assertEquals("ERROR:ERROR_EXPANDING ERROR_EXPANDING", run(expand("playlist")));
        setSample();
        assertEquals("PLAYLIST_EXPANDED:sample EXPANDED", run(expand("")));
    }
}
