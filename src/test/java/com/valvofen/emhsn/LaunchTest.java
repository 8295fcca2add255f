/*
 * Checks that each of the three screens is listed among the launcher activities of the app's own
 * package. It then launches the screen and compares its toolbar title and list rows, in order,
 * with the expected strings.
 */
package com.valvofen.emhsn;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import contenthost.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Each screen opens from its launcher entry with its title and its tracks in the list. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void bundledTracks() throws Exception {
        launches(Audio421053.class, "Bundled Tracks", "Morning Tone", "Evening Tone", "Night Tone");
    }

    @Test
    public void remoteTracksWithThePodcastsEpisodes() throws Exception {
        launches(Audio421054.class, "Remote Tracks", "Sunrise Tone", "Sunset Tone", "Episode 1", "Episode 2");
    }

    @Test
    public void liveStream() throws Exception {
        launches(Audio421055.class, "Live Stream", "Tone Radio");
    }

    private static void launches(Class<? extends Activity> screen, String title, String... rows) throws Exception {
        // setPackage limits the launcher query to this app, so only its own entries are compared
        // by class name.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(AppTesting.app().getPackageName());
        List<String> entries = new ArrayList<>();
        for (ResolveInfo entry : AppTesting.app().getPackageManager().queryIntentActivities(launcher, 0)) {
            entries.add(entry.activityInfo.name);
        }
        assertTrue(entries.contains(screen.getName()));
        ContentServer.start();
        Activity activity = AppTesting.launch(screen).get();
        assertEquals(title, ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        // Rows are compared as a list, so both order and count must match.
        assertEquals(Arrays.asList(rows), AppTesting.rows(activity.findViewById(R.id.recycler)));
    }
}
