/*
 * Tests of the track info flow, with the background lookup held back so each step can be checked
 * in turn. open launches a screen and then routes AsyncTask work into the lookups list instead of
 * running it. trackInfo selects "Track info" from a row's context menu and checks that the
 * progress dialog is shown under id 3. infoDialog then runs the queued lookups and idles the main
 * looper, so the result replaces dialog 3 with the info dialog under id 2. shown and assertHidden
 * check each section's visibility and text.
 */
package com.valvofen.emhsn;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import contenthost.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Track info from a row's context menu: the progress dialog, the lookup for the kind of track the screen holds
 * (bundled file, remote file, live stream), then the info dialog with its empty sections hidden.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /** The lookups the screens start; they wait here so a test sees the progress dialog first. */
    private final List<Runnable> lookups = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Runs before every test, so screens that use the content server find it running.
        ContentServer.start();
    }

    @Test
    public void bundledTrackShowsTitleAndDescriptionWithArtistAlbumAndYearHidden() throws Exception {
        Activity activity = open(Audio421053.class);

        trackInfo(activity, 0);
        View info = infoDialog(activity);

        assertEquals("Morning Tone", shown(info, R.id.title_text));
        assertEquals("A bright 440 Hz tone", shown(info, R.id.description_text));
        assertHidden(info, R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.album_heading,
                R.id.album_line, R.id.album_text, R.id.year_heading, R.id.year_line, R.id.year_text,
                R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
    }

    @Test
    public void remoteFileShowsItsTagsAndHidesAnEmptySection() throws Exception {
        Activity activity = open(Audio421054.class);
        // Metadata is keyed by the exact URI row 0 uses, taken from the same resource array the
        // screen reads.
        String uri = activity.getResources().getStringArray(R.array.Audio421054_track_files)[0];
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Tones");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        trackInfo(activity, 0);
        View info = infoDialog(activity);

        assertEquals("Sunrise", shown(info, R.id.title_text));
        // No artist was given, so heading, line and text of that section are all gone.
        assertHidden(info, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
        assertEquals("Remote Tones", shown(info, R.id.album_text));
        assertEquals("2020", shown(info, R.id.year_text));
        // The description comes from the app's own data, not from the file's tags.
        assertEquals("A remote tone", shown(info, R.id.description_text));
    }

    @Test
    public void liveStreamShowsItsStatusPage() throws Exception {
        // A fresh server, so its counts are those of the two listeners below.
        ContentServer.start().stop();
        ContentServer.start();
        Activity activity = open(Audio421055.class);
        // Each listener reads a byte, so both connections are open before the status page is
        // fetched.
        try (InputStream first = new URL(ContentServer.url("/stream")).openStream();
             InputStream second = new URL(ContentServer.url("/stream")).openStream()) {
            first.read();
            second.read();

            trackInfo(activity, 0);
            View info = infoDialog(activity);

            String line = System.getProperty("line.separator");
            // The title is the station name, a blank line, then the stream's current title, joined
            // with the platform line separator.
            assertEquals("Tone Radio" + line + line + ContentServer.STREAM_TITLE, shown(info, R.id.title_text));
            // The expected counts come from the two connections held open on the fresh server.
            assertEquals(activity.getString(R.string.metadata_status_online)
                    + line + activity.getString(R.string.metadata_current_listeners, 2, 1)
                    + line + activity.getString(R.string.metadata_peak_listeners, 2)
                    + line + activity.getString(R.string.metadata_max_listeners, ContentServer.MAX_LISTENERS)
                    + line + activity.getString(R.string.metadata_bitrate, ContentServer.BITRATE),
                    shown(info, R.id.shoutcast_text));
            assertHidden(info, R.id.artist_text, R.id.album_text, R.id.year_text);
            assertEquals("A live tone stream", shown(info, R.id.description_text));
        }
    }

    @Test
    public void streamWhoseStatusPageFailsShowsTheTrackAndIsNotProbedAgain() throws Exception {
        Activity activity = open(Audio421055.class);
        // The server is stopped after launch so the status request fails; finally restarts it even
        // if an assertion throws, so later tests find it running.
        ContentServer.start().stop();
        View info;
        try {
            trackInfo(activity, 0);
            info = infoDialog(activity);
        } finally {
            ContentServer.start();
        }
        assertEquals("Tone Radio", shown(info, R.id.title_text));
        assertHidden(info, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
        ShadowDialog.getLatestDialog().dismiss();

        trackInfo(activity, 0);
        // A second request queues no lookup at all, so the failure is remembered for this row.
        assertTrue("the failed status page is not asked for again", lookups.isEmpty());
        info = infoDialog(activity);
        assertEquals("Tone Radio", shown(info, R.id.title_text));
        assertHidden(info, R.id.shoutcast_text);
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        Activity activity = open(Audio421053.class);
        Dialog progress = trackInfo(activity, 0);

        // Cancelling the progress dialog must cancel the lookup; the main looper is idled to
        // deliver that before the queued lookup runs.
        progress.cancel();
        ShadowLooper.idleMainLooper();
        // The lookup still runs afterwards, to check that its result is dropped.
        runLookups();

        // Neither the progress dialog (3) nor the info dialog (2) may be left registered.
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull("no info dialog after a cancelled lookup", shadowOf(activity).getDialogById(2));
    }

    private <T extends Activity> T open(Class<T> screen) throws Exception {
        T activity = AppTesting.launch(screen).get();
        // The override comes after launch, so only lookups started later are captured; they run
        // only when runLookups drains the list.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        return activity;
    }

    /** Long-presses the row, picks "Track info" in its context menu; returns the progress dialog it shows. */
    private static Dialog trackInfo(Activity activity, int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        AppTesting.rows(list);
        // The menu is built directly from the row and handed to onContextItemSelected, as the
        // framework would after a long press.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.getChildAt(row).createContextMenu(menu);
        MenuItem trackInfo = null;
        for (int i = 0; i < menu.size(); i++) {
            // The title is matched against the localized string, and the last match wins.
            if (activity.getString(R.string.audio_context_menu_track_info).equals(menu.getItem(i).getTitle().toString())) {
                trackInfo = menu.getItem(i);
            }
        }
        assertNotNull(trackInfo);
        assertTrue(activity.onContextItemSelected(trackInfo));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // The progress dialog must be the one the screen manages under id 3.
        assertSame(shadowOf(activity).getDialogById(3), progress);
        return progress;
    }

    private void runLookups() {
        // Lookups run in order, including any queued while others run; idling the main looper then
        // delivers their results.
        while (!lookups.isEmpty()) {
            lookups.remove(0).run();
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Lets the lookup finish; returns the view of the info dialog (2), shown in place of the progress dialog (3).
     * (Robolectric's removeDialog forgets a dialog without closing it.)
     */
    private View infoDialog(Activity activity) {
        runLookups();
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog info = ShadowDialog.getLatestDialog();
        // The latest dialog must also be the one managed under id 2.
        assertSame(shadowOf(activity).getDialogById(2), info);
        assertTrue(info.isShowing());
        // Only the scroll view is returned, so the id lookups stay inside the info dialog.
        return info.findViewById(R.id.scrollview);
    }

    /** The text of a shown view. */
    private static String shown(View info, int id) {
        TextView text = info.findViewById(id);
        // shown fails on a hidden view, so every text check is also a visibility check.
        assertEquals(View.VISIBLE, text.getVisibility());
        return text.getText().toString();
    }

    private static void assertHidden(View info, int... ids) {
        for (int id : ids) {
            // Hidden means GONE, not INVISIBLE, so an empty section takes no space.
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }
    }
}
