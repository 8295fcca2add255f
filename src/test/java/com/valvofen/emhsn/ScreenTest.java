/*
 * Robolectric tests that launch the Audio screens and check what the shared screen base gives
 * them: the toolbar and control colours, the time display, and the shuffle and repeat indicators
 * read from stored preferences. They also cover sharing from the toolbar and from a row's context
 * menu, the current-track toast, the track info dialog after recreation, Glide's decode format and
 * the list's adapter on destroy. The helpers menuItem, menuShare and rowMenu drive the toolbar
 * menu and the row context menu the same way the user would. Tests that need stream URIs or
 * playback start ContentServer before the screen is launched.
 */
package com.valvofen.emhsn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import contenthost.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens' base (AndromoActivity), its helpers, their menus and state, Glide and the list. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void opensWithTitleNoUpArrowToolbarColouredControlsAndZeroTime() throws Exception {
        // A top-level screen: it has the title from its resources and no navigation icon, so there
        // is no up arrow.
        Activity screen = AppTesting.launch(Audio421053.class).get();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertEquals("Bundled Tracks", toolbar.getTitle().toString());
        assertNull(toolbar.getNavigationIcon());
        // Both backgrounds must be plain ColorDrawables; any other drawable would fail here with a
        // ClassCastException rather than an assertion.
        int colour = ((ColorDrawable) toolbar.getBackground()).getColor();
        assertEquals(colour, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        TextView time = screen.findViewById(R.id.time_current);
        assertEquals("0:00", time.getText().toString());
        // The clock starts at 0:00 before anything plays and is drawn in white on the coloured
        // control bar.
        assertEquals(Color.WHITE, time.getCurrentTextColor());
    }

    @Test
    public void storedShuffleAndRepeatModesShowActiveIconsWhenTheScreenOpens() throws Exception {
        // The modes are written before launch so the screen reads them while it is created; commit
        // writes synchronously, so they are stored before the launch.
        AppTesting.app().getSharedPreferences("com.valvofen.emhsn.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
        Activity screen = AppTesting.launch(Audio421053.class).get();
        // The clock's text colour is the tint an active indicator is expected to use.
        int active = ((TextView) screen.findViewById(R.id.time_current)).getCurrentTextColor();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(new PorterDuffColorFilter(active, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
        assertEquals(new PorterDuffColorFilter(active, PorterDuff.Mode.SRC_IN), repeat.getColorFilter());
        // ONE_TRACK repeat must also swap in the repeat-one icon, checked through the resource id
        // the drawable was created from.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void optionsShareSendsNowPlayingElseCurrentRowElseAppName() throws Exception {
        // Every source reports a 3000 ms duration with no preparation delay, so tracks started by
        // the test prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ContentServer.start();
        Activity screen = AppTesting.launch(Audio421053.class).get();
        // Nothing is playing and no row is current, so the text falls back to the app name.
        assertEquals("Listening to Emhsn Audio", menuShare(screen));
        // Next starts the first track, and its title is now shared.
        screen.findViewById(R.id.next).performClick();
        AppTesting.settle();
        assertEquals("Listening to Morning Tone", menuShare(screen));
        RecyclerView list = screen.findViewById(R.id.recycler);
        AppTesting.rows(list);
        // Clicking the third row (index 2) makes it the track the service plays.
        list.getChildAt(2).performClick();
        AppTesting.settle();
        // Another screen, with no current row of its own, shares what the service plays.
        Activity other = Robolectric.buildActivity(Audio421054.class).setup().get();
        AppTesting.settle();
        // Night Tone is the row clicked on the first screen, reported through the playing service.
        assertEquals("Listening to Night Tone", menuShare(other));
    }

    @Test
    public void rowMenuShareSendsTheRowsTrackWithItsStreamUri() throws Exception {
        // The stream URI in the shared text comes from the content server, so it must run before
        // the screen opens.
        ContentServer.start();
        Activity screen = AppTesting.launch(Audio421055.class).get();
        rowMenu(screen, 0, "Share");
        // The text is the row's title, a space, then the row's stream URI, whatever is playing.
        assertEquals("Listening to Tone Radio http://localhost:8765/stream",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackShowsItsToast() throws Exception {
        Activity screen = AppTesting.launch(Audio421053.class).get();
        menuItem(screen, R.id.goto_current_track);
        // With nothing playing, the action only reports through a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoDialogAndItsTitleComeBackAfterRecreation() throws Exception {
        ActivityController<Audio421053> controller = AppTesting.launch(Audio421053.class);
        rowMenu(controller.get(), 1, "Track info");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // recreate destroys the activity and builds a new one from its saved state.
        controller.recreate();
        AppTesting.settle();
        // Android re-shows a managed dialog after recreation; Robolectric's showDialog keeps no such state,
        // so the test asks for the info dialog (2) as Android would, and the screen fills it from its state.
        controller.get().showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Evening Tone belongs to row 1, so the saved state carried which row the dialog was
        // opened for.
        assertEquals("Evening Tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void glideStartedInTheAppDecodesArgb8888() throws Exception {
        Activity screen = AppTesting.launch(Audio421053.class).get();
        // tearDown and getDecodeFormat are not public, hence reflection; tearDown drops the Glide
        // singleton so Glide.get builds a new one from the app's configuration.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(screen)));
    }

    @Test
    public void listLetsGoOfItsAdapterWhenTheScreenIsDestroyed() throws Exception {
        ActivityController<Audio421053> controller = AppTesting.launch(Audio421053.class);
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        assertNotNull(list.getAdapter());
        // The controller walks the normal lifecycle order down to destroy.
        controller.pause().stop().destroy();
        // The list reference taken before destroy is checked, so the screen must clear the adapter
        // on the view itself.
        assertNull(list.getAdapter());
    }

    private static void menuItem(Activity screen, int id) throws Exception {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // performIdentifierAction returns false when no item with this id handled it, which fails
        // the test.
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        AppTesting.settle();
    }

    private static String menuShare(Activity screen) throws Exception {
        menuItem(screen, R.id.share);
        // Each call consumes the next started activity, so successive shares read successive
        // intents.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Long-presses the row and picks the item titled title from the context menu. */
    private static void rowMenu(Activity screen, int row, String title) throws Exception {
        RecyclerView list = screen.findViewById(R.id.recycler);
        AppTesting.rows(list);
        // The long press must be handled; the context menu then shows as the latest AlertDialog.
        assertTrue(list.getChildAt(row).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        int item = 0;
        // The title must be in the menu: the scan has no end check of its own.
        while (!title.equals(menu.getListView().getItemAtPosition(item).toString())) {
            item++;
        }
        // The item is clicked by its position in the dialog's list.
        shadowOf(menu).clickOnItem(item);
        AppTesting.settle();
    }
}
