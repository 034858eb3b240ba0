/*
 * Launches Audio465193 with AudioCacheService bindable over a playlist saved just before, whose
 * tracks point at a local HTTP server. The tests then drive list rows and read the resulting
 * dialogs, toasts and fields. Each user action is followed by Host.run so the downloads, metadata
 * reads and page fetches started by that action finish before the assertions.
 * ShadowMediaMetadataRetriever supplies tags for the cached file path, and served HTML pages stand
 * in for a stream's current-song page.
 */
package com.zalveto.alishw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private Audio465193 screen;
    private String audio;

    // The host is set up before any task runs; no cache map is left from another test.
    @Before
    public void setUp() {
        Host.run();
        AudioCacheService.putCacheMap("audio_cache", null);
    }

    // Saves a playlist of an audio file and a stream served here, then starts the screen.
    private void launch() throws Exception {
        // 100 zero bytes, the size the cached copy must have.
        audio = Host.serve("/a.mp3", 200, "audio/mpeg", new byte[100]);
        Audio465193_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("t", "T").addTracks(
                new String[] {audio, audio.replace("a.mp3", "s")}, new String[] {"Song", "Radio"},
                new String[] {"About", "Live"}, new String[] {"audio", "stream"}).build());
        // Saved before launch, so the screen loads this playlist rather than expanding the
        // resource one.
        Host.start(Audio465193_PlaylistManager.createSaveIntent(RuntimeEnvironment.getApplication(), "playlist"));
        screen = Host.launch(Audio465193.class, AudioCacheService.class).get();
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.track_list);
        // Only positions that have been laid out have a holder; any other position makes this
        // throw.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String field(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /**
     * A long press asks the bound cache service to download the track, and run waits for the
     * download, so the service can answer with the cached file's path.
     */
    private String cachedPath() {
        row(0).performLongClick();
        Host.run();
        return Host.service(AudioCacheService.class).getCachePath(audio);
    }

    @Test
    public void startExpandsAndSavesTheResourcePlaylistWhenNoneIsSaved() {
        // No file is saved, so the screen falls back to the resource playlist and saves it.
        screen = Host.launch(Audio465193.class, AudioCacheService.class).get();
        assertEquals("Morning Walk", ((TextView) row(0)).getText().toString());
        assertEquals("Last Train", ((TextView) row(3)).getText().toString());
        assertTrue(screen.getFileStreamPath("playlist").exists());
    }

    @Test
    public void longPressCachesTheTrackThenATapShowsProgressAndItsTags() throws Exception {
        launch();
        String path = cachedPath();
        assertEquals(100, new File(path).length());
        // Tags are keyed by the cached path, so they are found only if the dialog reads the cached
        // copy.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hills");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        row(0).performClick();
        // The progress dialog has to be showing before run lets the read finish.
        Dialog progress = shadowOf(screen).getDialogById(3);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Host.run();
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Song Ann Hills 1999 About", field(R.id.track_info_title) + " " + field(R.id.track_info_artist)
                + " " + field(R.id.track_info_album) + " " + field(R.id.track_info_year) + " "
                + field(R.id.track_info_description));
    }

    @Test
    public void uncachedTrackShowsTitleOnlyAndAFailedReadAToast() throws Exception {
        launch();
        row(0).performClick();
        Host.run();
        // An uncached track gives an empty artist.
        assertEquals("Song||About", field(R.id.track_info_title) + "|" + field(R.id.track_info_artist) + "|"
                + field(R.id.track_info_description));

        // Registering an exception for the cached file's data source makes the tag read fail,
        // which shows a toast and leaves no progress dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cachedPath()), new IllegalArgumentException());
        row(0).performClick();
        Host.run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void streamShowsItsCurrentSongOrKeepsABadPage() throws Exception {
        launch();
        // A page that does not yield a song is kept in lastBad7Html and opens no dialog.
        Host.serve("/7.html", 200, "text/html", "no song".getBytes());
        row(1).performClick();
        Host.run();
        assertEquals("no song", screen.lastBad7Html);
        assertNull(ShadowDialog.getLatestDialog());

        // After six numeric fields the rest of the page text, commas included, becomes the
        // shoutcast line.
        Host.serve("/7.html", 200, "text/html", "<html><body>2,1,5,100,2,128,Tides, live</body></html>".getBytes());
        row(1).performClick();
        Host.run();
        assertEquals("Radio|Tides, live", field(R.id.track_info_title) + "|" + field(R.id.track_info_shoutcast));
    }

    /**
     * The one-element array lets the anonymous listener hand back either the song title or "code
     * text" on error. run waits for the task to complete.
     */
    private static String fetch(int status, String page) throws Exception {
        String url = Host.serve("/7.html", status, "text/html", page.getBytes());
        String[] got = new String[1];
        new MetadataFetchTask(new MetadataFetchTask.ResultListener() {
            @Override
            public void onResult(TrackMetadata metadata) {
                got[0] = metadata.songTitle;
            }

            @Override
            public void onError(String text, int code) {
                got[0] = code + " " + text;
            }
        }).execute(url.replace("7.html", "live"));
        Host.run();
        return got[0];
    }

    @Test
    public void currentSongPage() throws Exception {
        // A page with only three fields gives code -1 with the raw page, and an HTTP 404 gives
        // code -3 with the body.
        assertEquals("-1 <p>1,1,128</p>", fetch(200, "<p>1,1,128</p>"));
        assertEquals("-3 gone", fetch(404, "gone"));
    }
}
