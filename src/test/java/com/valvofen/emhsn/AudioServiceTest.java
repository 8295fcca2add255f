/*
 * Drives AudioService through real screens in Robolectric. Each test launches a screen with
 * AppTesting, taps rows and controls, and moves the main looper clock so ShadowMediaPlayer plays.
 * It then checks the service state, the labels and the state broadcasts. A local receiver records
 * each STATE_CHANGED state name in order, so tests can assert the exact sequence. Every track
 * lasts LENGTH, and one chosen source can be made to never finish preparing, which reaches the
 * error path.
 */
package com.valvofen.emhsn;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import contenthost.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AudioService driven from a started screen, as the user drives it; Robolectric's MediaPlayer plays. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /** Each track lasts this long (ms). */
    private static final int LENGTH = 4000;

    /**
     * Filled by stateRecorder in broadcast order; tests clear it to check only later steps.
     */
    private final List<String> states = new ArrayList<>();
    private final BroadcastReceiver stateRecorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            states.add(intent.getStringExtra("com.valvofen.emhsn.extra.STATE"));
        }
    };
    /**
     * Set by open; tearDown takes it through pause, stop and destroy.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    /**
     * The shadow of the most recently created MediaPlayer, kept by the create listener.
     */
    private ShadowMediaPlayer player;
    /** A source whose preparation never ends. */
    private DataSource stalled;

    @Before
    public void setUp() {
        // Bundled tracks come as file descriptors, which Robolectric names by the fd: every source gets media info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, source.equals(stalled) ? -1 : 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        IntentFilter filter = new IntentFilter("com.valvofen.emhsn.broadcast.STATE_CHANGED");
        // Listed so broadcasts that carry CATEGORY_DEFAULT match; LocalBroadcastManager skips a
        // filter that lacks any of the intent's categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(AppTesting.app()).registerReceiver(stateRecorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(AppTesting.app()).unregisterReceiver(stateRecorder);
        // Ends the screen so the next test's launch starts without one.
        controller.pause().stop().destroy();
    }

    private void open(Class<? extends Activity> screenClass) throws Exception {
        controller = AppTesting.launch(screenClass);
        screen = controller.get();
    }

    private void tapRow(int row) throws Exception {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Lays out the list first; without that step the list has no children to click.
        AppTesting.rows(list);
        list.getChildAt(row).performClick();
        AppTesting.settle();
    }

    private void tap(int id) throws Exception {
        screen.findViewById(id).performClick();
        AppTesting.settle();
    }

    /** Lets the player play on for ms of main-looper time. */
    private void playFor(int ms) throws Exception {
        // Advances the looper's clock, not real time; the shadow player's position follows it, and
        // settle then lets the services react.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        AppTesting.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void rowPlaysPausesResumesAndStops() throws Exception {
        open(Audio421053.class);
        AudioService service = AppTesting.audioService();
        tapRow(1);
        // A tap on a row prepares and then plays its track, broadcasting both states.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Evening Tone", text(R.id.track_title));
        // LENGTH of 4000 ms is shown as "0:04".
        assertEquals("0:04", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));

        playFor(1500);
        // 1500 ms shows as "0:01" because seconds are truncated.
        assertEquals("0:01", text(R.id.time_current));
        tap(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // The time label blinks while paused.
        assertTrue(shown(R.id.time_current));
        // The label is hidden after 500 ms and shown again after another 500 ms, so it toggles
        // every half second while paused.
        playFor(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        playFor(500);
        assertTrue(shown(R.id.time_current));

        tap(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        // It goes on from where it paused.
        assertTrue(service.getPosition() >= 1500 && service.getPosition() < 2000);
        assertEquals("Evening Tone", text(R.id.track_title));
        assertTrue(shown(R.id.pause));

        playFor(1000);
        // 1500 + 1000 ms gives 2500, shown as "0:02".
        assertEquals("0:02", text(R.id.time_current));
        shadowOf(screen).clickMenuItem(R.id.stop);
        AppTesting.settle();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        // Stopping resets the shown position to 0.
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void nextPreviousAndSeek() throws Exception {
        open(Audio421053.class);
        AudioService service = AppTesting.audioService();
        // Row 0 is Morning Tone and row 1 is Evening Tone, so next moves from the first track to
        // the second and prev moves back.
        tapRow(0);
        tap(R.id.next);
        assertEquals("Evening Tone", service.getTrackTitle());
        assertEquals("Evening Tone", text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        tap(R.id.prev);
        assertEquals("Morning Tone", text(R.id.track_title));
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true and 3000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        AppTesting.settle();
        assertEquals(3000, service.getPosition());
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void completionFollowsRepeatMode() throws Exception {
        open(Audio421053.class);
        AudioService service = AppTesting.audioService();
        tapRow(2);
        // Row 2 is Night Tone, the last track; with the starting repeat mode, playing to its end
        // stops the player.
        playFor(LENGTH);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertTrue(shown(R.id.play));

        // Each tap moves the repeat mode one step: first to ONE_TRACK, then to ALL_TRACKS.
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        tapRow(2);
        // Cleared after the tap, so only the states of the replay remain.
        states.clear();
        playFor(LENGTH);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Night Tone", text(R.id.track_title));

        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Under ALL_TRACKS the end of the last track wraps to row 0, Morning Tone.
        playFor(LENGTH);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Morning Tone", text(R.id.track_title));
    }

    @Test
    public void remoteTrackPlaysFromItsUriAndFailureShowsError() throws Exception {
        // Started before the screen so its remote content can be reached.
        ContentServer.start();
        open(Audio421054.class);
        AudioService service = AppTesting.audioService();
        // Sunset Tone never finishes preparing; its player reports an error instead.
        stalled = DataSource.toDataSource(service.getPlaylist().getUri(1));
        tapRow(0);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertTrue(service.isStreaming());
        assertEquals("Sunrise Tone", text(R.id.track_title));

        tapRow(1);
        assertEquals(AudioService.PlayerState.Preparing, service.getState());
        // While preparation is stalled, the error is raised by hand on the latest player, which is
        // track 1's.
        player.invokeErrorListener(1, -1004);
        AppTesting.settle();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("Unable to play Sunset Tone", text(R.id.track_title));
    }

    @Test
    public void refreshEndingAfterTheScreenStoppedHandsTheExpandedListToTheService() throws Exception {
        ContentServer.start();
        open(Audio421054.class);
        AudioService service = AppTesting.audioService();
        tapRow(0);
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        controller.pause().stop();
        AppTesting.settle();
        // Same instance: the manager's current playlist is the one the service now holds, and its
        // current track is still index 0.
        assertSame(Audio421054_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        // Restarted so that tearDown's pause, stop and destroy run from a resumed screen.
        controller.start().resume();
    }
}
