/*
 * Covers the playlists the three screens show and the playlist manager services behind them.
 * Audio421054 keeps its list in FILE: when the file is missing or too old, the screen expands the
 * tracks and saves them, while a fresh file is shown as it is. Manager drives each screen's
 * playlist manager by intents and records the broadcasts it hears, and save, saved and tracks
 * build and read playlist files the way the app does. The remaining tests check the stored shuffle
 * and repeat modes, the list cursor and Playlist's advance rules.
 */
package com.valvofen.emhsn;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import contenthost.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playlists: the screens' lists, Audio421054's saved / expanded file, the managers and Playlist's rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The file Audio421054 saves its expanded list to; tests write or age it before launching that
     * screen.
     */
    private static final String FILE = "Audio421054_playlist.json";
    private static final String EXTRA = "com.valvofen.emhsn.PlaylistManager.extra.";
    /**
     * Two days in milliseconds, 172800000, which is old enough that a saved file counts as stale
     * in these tests.
     */
    private static final long TWO_DAYS = 2 * 86400000L;
    private static final List<String> EXPANDED = Arrays.asList("Sunrise Tone", "Sunset Tone", "Episode 1", "Episode 2");
    /**
     * Controllers of every screen started through launch, so stopScreens can take them down.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** Screens other tests left started listen on the LocalBroadcastManager: a new one leaves them out. */
    @Before
    public void startServer() throws Exception {
        ContentServer.start();
        // Clearing the private static mInstance makes the next getInstance build a new manager
        // with no receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Stops the screens so their receivers don't hear later tests. */
    @After
    public void stopScreens() {
        for (ActivityController<?> screen : screens) {
            // Each screen goes through pause, stop and destroy in that order, as a finishing
            // activity would.
            screen.pause().stop().destroy();
        }
    }

    private <T extends Activity> T launch(Class<T> screen) throws Exception {
        ActivityController<T> controller = AppTesting.launch(screen);
        screens.add(controller);
        return controller.get();
    }

    private static List<String> rows(Activity screen) {
        return AppTesting.rows((RecyclerView) screen.findViewById(R.id.recycler));
    }

    private static List<String> titles(int titlesRes) {
        return Arrays.asList(AppTesting.app().getResources().getStringArray(titlesRes));
    }

    private static Menu menu(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Builds a playlist of remote tracks whose file is ContentServer's /files/<title> and whose
     * description is also the title; for example, a becomes /files/a with title and description a.
     */
    private static Playlist tracks(String id, String... titles) {
        String[] files = new String[titles.length];
        String[] types = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            files[i] = ContentServer.url("/files/" + titles[i]);
            types[i] = "remote";
        }
        return new Playlist.PlaylistExpander(id, id).addTracks(files, titles, titles, types).build();
    }

    /** Saves a one-track playlist the way the app does, then makes it older by age ms. */
    private static void save(String name, String title, long age) throws Exception {
        new Playlist.PlaylistFile(tracks(Audio421054.class.getName(), title)).write(AppTesting.app(), name);
        File file = new File(AppTesting.app().getFilesDir(), name);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The timestamp is moved back by age, so TWO_DAYS subtracts 172800000 and the file reads
        // as written two days earlier; the JSON is then rewritten compactly.
        json.put("timestamp", json.getLong("timestamp") - age);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * readHeader with the name comes first, because readPlaylist takes no file name.
     */
    private static Playlist saved(String name) throws Exception {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.readHeader(AppTesting.app(), name);
        return file.readPlaylist(AppTesting.app());
    }

    /**
     * Returns the adapter position of the first laid-out row whose row_current marker is visible,
     * or -1; only attached children are checked, so the current row must be on screen.
     */
    private static int currentRow(RecyclerView list) {
        AppTesting.rows(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.row_current).getVisibility() == View.VISIBLE) {
                return list.getChildAdapterPosition(list.getChildAt(i));
            }
        }
        return -1;
    }

    @Test
    public void listsShowTheScreensTracksAndAMissingFileIsExpandedAndSaved() throws Exception {
        // Audio421053 and Audio421055 show their titles arrays unchanged, while Audio421054 with
        // no FILE expands, ends in SAVED and writes the descriptions into the file.
        assertEquals(titles(R.array.Audio421053_track_titles), rows(launch(Audio421053.class)));
        assertEquals(titles(R.array.Audio421055_track_titles), rows(launch(Audio421055.class)));
        assertEquals(EXPANDED, rows(launch(Audio421054.class)));
        assertEquals(PlaylistStatus.SAVED, Audio421054_PlaylistManager.readStatus(AppTesting.app()));
        assertEquals("Episode 2 of the tone podcast", saved(FILE).getItem(3).description);
    }

    @Test
    public void freshFileIsShownWithoutFetchingAndStaleFileIsExpanded() throws Exception {
        save(FILE, "Saved Tone", 0);
        // A file aged 0 is fresh, so its single saved row is shown.
        assertEquals(Collections.singletonList("Saved Tone"), rows(launch(Audio421054.class)));
        // The first screen is stopped and dropped from screens, so only the second screen is
        // listening when the stale file is loaded.
        stopScreens();
        screens.clear();
        AppTesting.settle();
        save(FILE, "Saved Tone", TWO_DAYS);
        assertEquals(EXPANDED, rows(launch(Audio421054.class)));
        assertEquals(4, saved(FILE).size());
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerOnTheMenuItem() throws Exception {
        save(FILE, "Saved Tone", 0);
        Activity screen = launch(Audio421054.class);
        MenuItem refresh = menu(screen).findItem(R.id.refresh);
        // Refresh shows its spinner as the expanded action view until the new list arrives, then
        // collapses, and the file holds all four tracks.
        assertTrue(menu(screen).performIdentifierAction(R.id.refresh, 0));
        assertTrue(refresh.isActionViewExpanded());
        AppTesting.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(EXPANDED, rows(screen));
        assertEquals(4, saved(FILE).size());
    }

    @Test
    public void managersReportTheStatusOfEachIntent() throws Exception {
        // The three managers, t3.json to t5.json, each go through the same steps against their own
        // file; every result reads as the broadcasts heard, then a slash, then the status read
        // back.
        for (int n = 3; n <= 5; n++) {
            Manager manager = new Manager(n);
            assertEquals("NOT_LOADED NOT_FOUND / NOT_FOUND", manager.run(manager.intent("LOAD")));
            manager.setCurrent(tracks("list" + n, "Saved Tone"));
            assertEquals("SAVED / SAVED", manager.run(manager.intent("SAVE")));
            // A file that was just saved loads as FRESH.
            assertEquals("LOADED / FRESH", manager.run(manager.intent("LOAD")));
            assertEquals("Saved Tone", manager.current().getItem(0).title);
            // Aged two days, the file is STALE and not loaded; a MAX_AGE_MILLISECS of 0 then loads
            // it as FRESH, so 0 does not mark every file stale.
            save(manager.file, "Old Tone", TWO_DAYS);
            assertEquals("NOT_LOADED STALE / STALE", manager.run(manager.intent("LOAD")));
            assertEquals("LOADED / FRESH", manager.run(manager.intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));
            // A lone { is not valid JSON, so LOAD ends in ERROR_LOADING.
            Files.write(new File(AppTesting.app().getFilesDir(), manager.file).toPath(), "{".getBytes());
            assertEquals("NOT_LOADED ERROR_LOADING / ERROR_LOADING", manager.run(manager.intent("LOAD")));
            // An empty FILENAME gives an ERROR broadcast instead of NOT_LOADED.
            assertEquals("ERROR ERROR_LOADING / ERROR_LOADING", manager.run(manager.intent("LOAD").putExtra(EXTRA + "FILENAME", "")));
            // Expanding with SAVE_AFTER_EXPANDING broadcasts EXPANDED then SAVED and writes the
            // four tracks to the manager's file.
            assertEquals("EXPANDED, SAVED / SAVED", manager.run(manager.expand()));
            assertEquals(EXPANDED.size(), manager.current().size());
            assertEquals(EXPANDED.size(), saved(manager.file).size());
            manager.setCurrent(null);
            // With no current playlist set, EXPAND fails with ERROR_EXPANDING.
            assertEquals("ERROR ERROR_EXPANDING / ERROR_EXPANDING", manager.run(manager.expand()));
            // A CANCEL started just before LOAD turns that load into CANCELLED_LOADING.
            assertEquals("ERROR CANCELLED_LOADING / CANCELLED_LOADING", manager.run(manager.intent("CANCEL"), manager.intent("LOAD")));
            manager.stop();
        }
    }

    /** One screen's playlist manager, driven by intents as the screen drives it, and what it reports. */
    private static class Manager extends BroadcastReceiver {
        final int n;
        final String prefix;
        final String file;
        final Class<? extends Service> type;
        /**
         * Broadcasts heard since the last run, in the short form onReceive builds.
         */
        final List<String> heard = new ArrayList<>();

        Manager(int n) throws Exception {
            this.n = n;
            // For n = 4 the prefix is com.valvofen.emhsn.Audio421054.PlaylistManager. and the
            // class is Audio421054_PlaylistManager, so one Manager type serves any of the three.
            prefix = "com.valvofen.emhsn.Audio42105" + n + ".PlaylistManager.";
            file = "t" + n + ".json";
            type = Class.forName("com.valvofen.emhsn.Audio42105" + n + "_PlaylistManager").asSubclass(Service.class);
            // Stops any instance left running before the receiver is registered.
            AppTesting.stop(type);
            IntentFilter filter = new IntentFilter();
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(AppTesting.app()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Drops the prefix, broadcast. and PLAYLIST_, then appends the status: prefix plus
            // broadcast.PLAYLIST_NOT_LOADED with status NOT_FOUND becomes NOT_LOADED NOT_FOUND.
            heard.add(intent.getAction().substring(prefix.length()).replace("broadcast.", "").replace("PLAYLIST_", "")
                    + (status != null ? " " + status : ""));
        }

        void stop() {
            LocalBroadcastManager.getInstance(AppTesting.app()).unregisterReceiver(this);
            AppTesting.stop(type);
        }

        Intent intent(String action) {
            // Every intent names the manager's own file, so the three managers never share one.
            return new Intent(prefix + "action." + action, null, AppTesting.app(), type).putExtra(EXTRA + "FILENAME", file);
        }

        Intent expand() {
            // Expands from Audio421054's arrays for every n, which is why each manager ends with
            // EXPANDED.size() tracks.
            return intent("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio421054_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio421054_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio421054_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio421054_track_types);
        }

        /** Starts the intents, lets the manager work: what it broadcast / the status the screen reads. */
        String run(Intent... intents) throws Exception {
            // heard is cleared first, and all intents are started before a single settle, so
            // CANCEL and LOAD reach the manager together.
            heard.clear();
            for (Intent intent : intents) {
                AppTesting.app().startService(intent);
            }
            AppTesting.settle();
            return String.join(", ", heard) + " / " + status();
        }

        PlaylistStatus status() throws Exception {
            // Audio421054's manager exposes readStatus and the others getStatus; both are static
            // and take a ContextWrapper.
            return (PlaylistStatus) type.getDeclaredMethod(n == 4 ? "readStatus" : "getStatus", ContextWrapper.class)
                    .invoke(null, AppTesting.app());
        }

        Playlist current() throws Exception {
            return (Playlist) type.getDeclaredMethod("getCurrentPlaylist").invoke(null);
        }

        void setCurrent(Playlist playlist) throws Exception {
            type.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
        }
    }

    @Test
    public void shuffleAndRepeatChosenFromTheMenuAreStoredAndComeBackAfterRecreation() throws Exception {
        ActivityController<Audio421054> controller = AppTesting.launch(Audio421054.class);
        screens.add(controller);
        // Choosing the entries writes the modes to the AudioActivity preferences; recreate then
        // rebuilds the menu, and the stored choices come back checked.
        menu(controller.get()).performIdentifierAction(R.id.shuffle_mode_on, 0);
        menu(controller.get()).performIdentifierAction(R.id.repeat_mode_single, 0);
        SharedPreferences modes = AppTesting.app().getSharedPreferences("com.valvofen.emhsn.AudioActivity", 0);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
        controller.recreate();
        AppTesting.settle();
        assertTrue(menu(controller.get()).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu(controller.get()).findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void nextAndPreviousMoveTheListsCursorWhenTheServicePlaysAnotherList() throws Exception {
        Activity screen = launch(Audio421054.class);
        Playlist other = tracks("other", "Other Tone");
        // The service now plays other, not this screen's list.
        AppTesting.audioService().setPlaylist(other);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Two nexts reach row 1 and one prev returns to row 0, with only the screen's cursor
        // moving.
        screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.next).performClick();
        assertEquals(1, currentRow(list));
        screen.findViewById(R.id.prev).performClick();
        assertEquals(0, currentRow(list));
        // No service is started and the service keeps the same other instance, so the buttons did
        // not switch the playing list.
        assertNull(shadowOf(AppTesting.app()).peekNextStartedService());
        assertSame(other, AppTesting.audioService().getPlaylist());
    }

    @Test
    public void nextFollowsTheRepeatModeAndTheShuffleOrder() {
        Playlist list = tracks("rules", "a", "b", "c");
        // A new list's first next gives index 0.
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(2);
        // With the default repeat mode, completion at the last index returns false and stays at 2.
        assertFalse(list.next(Playlist.AdvanceReason.COMPLETION));
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats index 2 on completion, but a manual next still advances, wrapping from
        // 2 to 0.
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETION));
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        // ALL_TRACKS wraps from the last index to 0 on completion.
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETION));
        assertEquals(0, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.OFF;
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.setCurrentIndex(1);
        list.shuffle();
        // From index 1 after shuffle, two completions reach the two other tracks, each new to
        // played, and a third returns false, so each track plays once.
        Set<Integer> played = new HashSet<>(Collections.singleton(1));
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETION) && played.add(list.getCurrentIndex()));
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETION) && played.add(list.getCurrentIndex()));
        assertFalse(list.next(Playlist.AdvanceReason.COMPLETION));

        // The screens set SHUFFLE on a loaded or expanded list: it then plays in a random order.
        Set<List<Integer>> orders = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            Playlist built = tracks("built", "a", "b", "c", "d");
            built.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            List<Integer> order = new ArrayList<>();
            while (order.size() < 4 && built.next(Playlist.AdvanceReason.COMPLETION)) {
                order.add(built.getCurrentIndex());
            }
            assertEquals(4, new HashSet<>(order).size());
            orders.add(order);
        }
        // The twenty shuffled lists of four must not all follow one order, and each order covers
        // all four tracks.
        assertTrue(orders.size() > 1);
    }

    @Test
    public void onlyAPodcastFeedNeedsExpansionAndAnUnreadableFeedLeavesNoPlaylist() {
        Context app = AppTesting.app();
        // Only Audio421054's types and files need expansion; a podcast entry at /files/none.xml
        // makes build return null.
        assertTrue(Playlist.needsExpansion(app, R.array.Audio421054_track_types, R.array.Audio421054_track_files));
        assertFalse(Playlist.needsExpansion(app, R.array.Audio421053_track_types, R.array.Audio421053_track_files));
        assertFalse(Playlist.needsExpansion(app, R.array.Audio421055_track_types, R.array.Audio421055_track_files));
        String[] bad = {"Bad"};
        assertNull(new Playlist.PlaylistExpander("bad", "bad")
                .addTracks(new String[] {ContentServer.url("/files/none.xml")}, bad, bad, new String[] {"podcast"}).build());
    }
}
