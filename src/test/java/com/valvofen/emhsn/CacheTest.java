/*
 * Exercises the download cache by starting AudioCacheService with action intents and collecting
 * every local broadcast that it and FileDownloader send into got. It also reads state directly off
 * the running service. setUp starts ContentServer, stops all five cache services and clears the
 * maps registered under CURRENT and OLD before the receiver is registered, so each test starts
 * with no service and no map. The helpers last and status scan got from oldest to newest and keep
 * the final match, so a later broadcast always wins over an earlier one.
 */
package com.valvofen.emhsn;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.valvofen.emhsn.CacheItem.CacheState;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import contenthost.ContentServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The download cache (AudioCacheService with FileDownloader, the saver, loader and updater) through its intents. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Every action, extra and broadcast name below is P plus a suffix, so all of them follow this
     * one prefix.
     */
    private static final String P = "com.valvofen.emhsn.";
    private static final String CACHE = P + "AudioCache.broadcast.";
    private static final String FROM_URI = P + "extra.FROM_URI";
    private static final String TO_PATH = P + "extra.TO_PATH";
    private static final String FILENAME = P + "extra.FILENAME";
    /**
     * Names of files in the app's files folder: CURRENT is the cache file saved and loaded, and
     * OLD is the file the merge test writes and expects deleted.
     */
    private static final String CURRENT = "audio_cache.dat";
    private static final String OLD = "Audio421054_cache.dat";

    /**
     * Broadcasts in arrival order; tests clear it when only what follows a step should count.
     */
    private final List<Intent> got = new ArrayList<>();
    /**
     * Stays null until a FileDownloader DOWNLOADED broadcast is heard; each one overwrites it, so
     * it holds the notification of the last finished download.
     */
    private Notification shownAtEnd;
    /**
     * Collects every matching broadcast into got and, on FileDownloader's DOWNLOADED, takes a
     * snapshot of the download notification.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
            // Registered before the service, so this runs before the service ends its notification.
            if ((P + "FileDownloader.broadcast.DOWNLOADED").equals(intent.getAction())) {
                shownAtEnd = shadowOf((NotificationManager) AppTesting.app().getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        ContentServer.start();
        stopServices();
        // A new process: no cache map registered yet.
        AudioCacheService.registerMap(CURRENT, null);
        AudioCacheService.registerMap(OLD, null);
        // FileDownloader's DOWNLOADED and the cache's DOWNLOADED are separate actions; the filter
        // takes both, which is how shownAtEnd and status can each see a finished download.
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.DOWNLOADED");
        for (String action : new String[]{"STATUS_CHANGE", "LOADED", "ERROR", "ALREADY_IN_CACHE", "DOWNLOADED",
                "DELETED", "DOWNLOADING", "SAVED"}) {
            filter.addAction(CACHE + action);
        }
        // Every category an intent carries must be in the filter, so without DEFAULT any broadcast
        // sent with that category would be dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(AppTesting.app()).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // The LocalBroadcastManager instance outlives a single test, so a receiver left registered
        // would keep filling this instance's got during later tests.
        LocalBroadcastManager.getInstance(AppTesting.app()).unregisterReceiver(receiver);
        stopServices();
    }

    /** Frees the port for test classes that run in another Robolectric sandbox (another ContentServer class). */
    @AfterClass
    public static void stopServer() throws Exception {
        ContentServer.start().stop();
    }

    /**
     * Stops the cache service, the downloader and the saver, loader and updater through
     * AppTesting, so no running instance carries into the next test.
     */
    private static void stopServices() {
        for (Class<? extends android.app.Service> type : Arrays.asList(AudioCacheService.class, FileDownloader.class,
                AudioCacheSaver.class, AudioCacheLoader.class, AudioCacheUpdater.class)) {
            AppTesting.stop(type);
        }
    }

    /**
     * Starts AudioCacheService with AudioCache.action.<action> and one string extra, then calls
     * AppTesting.settle; the assertions right after a send read the broadcasts that command
     * produced.
     */
    private static void send(String action, String extra, String value) throws Exception {
        AppTesting.app().startService(new Intent(AppTesting.app(), AudioCacheService.class)
                .setAction(P + "AudioCache.action." + action).putExtra(extra, value));
        AppTesting.settle();
    }

    private static AudioCacheService service() {
        return AppTesting.service(AudioCacheService.class);
    }

    /**
     * Returns the newest broadcast whose action is CACHE plus the given action, or null when none
     * was heard; the cancel test relies on that null to show no ERROR came.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : got) {
            if ((CACHE + action).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Follows the STATUS_CHANGE broadcasts whose extra.FILE equals uri and returns the status of
     * the last one, or null if that uri never changed status.
     */
    private String status(String uri) {
        String status = null;
        for (Intent intent : got) {
            if ((CACHE + "STATUS_CHANGE").equals(intent.getAction()) && uri.equals(intent.getStringExtra(P + "extra.FILE"))) {
                status = intent.getStringExtra(P + "extra.STATUS");
            }
        }
        return status;
    }

    private static File cacheDir() {
        return new File(AppTesting.app().getFilesDir(), "cache");
    }

    @Test
    public void downloadKeepsTheFileShowsProgressThenAnswersAlreadyInCacheAndDeletes() throws Exception {
        // The expected bytes are fetched straight from the server so the cached copy can be
        // compared byte for byte.
        String uri = ContentServer.url("/files/sunrise.wav");
        byte[] body;
        try (InputStream in = new URL(uri).openStream()) {
            body = in.readAllBytes();
        }

        send("DOWNLOAD", FROM_URI, uri);
        assertEquals("DOWNLOADED", status(uri));
        File file = new File(last("DOWNLOADED").getStringExtra(TO_PATH));
        assertEquals(cacheDir(), file.getParentFile());
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertNotNull(shownAtEnd);
        // At DOWNLOADED the bar is full: for a 1000-byte body, both progress and maximum read
        // 1000, and the text is the cached file's name.
        assertEquals(body.length, shownAtEnd.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(body.length, shownAtEnd.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(file.getName(), shownAtEnd.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A second DOWNLOAD of the same uri is answered with ALREADY_IN_CACHE and the existing
        // path instead of a new file, and the service leaves the foreground.
        send("DOWNLOAD", FROM_URI, uri);
        assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        assertTrue(shadowOf(service()).isForegroundStopped());

        // Delete removes the file and clears keepOffline, but getItem still returns the item
        // afterwards.
        send("DELETE", FROM_URI, uri);
        assertEquals(file.getPath(), last("DELETED").getStringExtra(TO_PATH));
        assertFalse(file.exists());
        assertFalse(service().getItem(uri).keepOffline);
    }

    @Test
    public void htmlAnswerEndsInErrorNamingTheDownload() throws Exception {
        // The download of this path ends in ERROR with a message naming text/html, and no file is
        // left in the cache folder.
        String uri = ContentServer.url("/7.html");
        send("DOWNLOAD", FROM_URI, uri);
        assertEquals("ERROR", status(uri));
        Intent error = last("ERROR");
        assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        // list() is used without a null check, so the cache folder must exist even after a failed
        // download.
        assertEquals(0, cacheDir().list().length);
    }

    @Test
    public void cancelledDownloadEndsCancelledAndLeavesNoFile() throws Exception {
        String uri = ContentServer.url("/stream");
        send("DOWNLOAD", FROM_URI, uri);
        assertEquals("DOWNLOADING", status(uri));

        service().cancelDownload(uri);
        // The stream never ends: the download stops at its next buffer and removes its partial file.
        for (int i = 0; i < 25 && cacheDir().list().length > 0; i++) {
            AppTesting.settle();
        }
        // One more settle after the folder empties, so the CANCELLED broadcast that follows the
        // file's removal has been heard; the 25-round cap makes a stuck cancel fail the assertions
        // instead of hanging.
        AppTesting.settle();
        assertEquals(0, cacheDir().list().length);
        assertEquals("CANCELLED", status(uri));
        assertNull(last("ERROR"));

        // A cancel with no extras stops whatever is downloading (in a new downloader: stopSelf ended that one).
        AppTesting.stop(FileDownloader.class);
        send("DOWNLOAD", FROM_URI, uri);
        // got is cleared after the new download starts, so status below sees only what follows the
        // bare cancel.
        got.clear();
        AppTesting.app().startService(new Intent(P + "FileDownloader.action.CANCEL", null, AppTesting.app(), FileDownloader.class));
        for (int i = 0; i < 25 && cacheDir().list().length > 0; i++) {
            AppTesting.settle();
        }
        assertEquals("CANCELLED", status(uri));
    }

    @Test
    public void downloadIntoAFolderIsNamedAfterItsSource() throws Exception {
        // The target is an existing folder, so the downloader names the file after the last
        // segment of the source URL: /files/sunrise.wav gives cache/sunrise.wav.
        cacheDir().mkdirs();
        AppTesting.app().startService(new Intent(AppTesting.app(), FileDownloader.class)
                .putExtra(FROM_URI, ContentServer.url("/files/sunrise.wav")).putExtra(TO_PATH, cacheDir().getPath()));
        AppTesting.settle();
        // The last broadcast heard, of any action, carries the path, since got is not filtered
        // here.
        assertEquals(new File(cacheDir(), "sunrise.wav").getPath(), got.get(got.size() - 1).getStringExtra(TO_PATH));
    }

    @Test
    public void savedCacheLoadsBackInANewServiceInstance() throws Exception {
        String uri = ContentServer.url("/files/sunset.wav");
        send("DOWNLOAD", FROM_URI, uri);
        // Progress 1500 is set before saving and must come back unchanged after the reload.
        service().setProgress(uri, 1500);
        CacheItem saved = service().getItem(uri);
        send("SAVE_CACHE", FILENAME, CURRENT);
        assertEquals(CURRENT, last("SAVED").getStringExtra(FILENAME));
        // A change made while a save is in flight is saved by the next save of changes.
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(FILENAME, CURRENT);
        // onStartCommand is called directly, so no settle runs; the short sleep lets the save
        // start, so the setState of later lands while that save is still in flight.
        service().onStartCommand(save, 0, 0);
        Thread.sleep(5);
        service().setState("later", CacheState.ERROR);
        AppTesting.settle();
        got.clear();
        // ONLY_IF_CHANGED is set, yet a SAVED broadcast follows the clearing of got, so the change
        // made during the first save counted as unsaved.
        service().onStartCommand(save.putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 0);
        AppTesting.settle();
        assertEquals(CURRENT, last("SAVED").getStringExtra(FILENAME));

        // Stopping the service and clearing the map registered under CURRENT mimics a new process,
        // so LOAD_CACHE has to read the saved file.
        AppTesting.stop(AudioCacheService.class);
        AudioCacheService.registerMap(CURRENT, null);
        send("LOAD_CACHE", FILENAME, CURRENT);
        service().setCurrentFile(CURRENT);
        CacheItem loaded = service().getItem(uri);
        assertEquals(CacheState.DOWNLOADED, loaded.state);
        assertTrue(loaded.keepOffline);
        assertEquals(saved.fileName, loaded.fileName);
        assertEquals(1500, loaded.progress);
        File cached = new File(service().getCachedFilePath(loaded.fileName));
        assertTrue(cached.exists());

        // A delete still ending after the service was destroyed clears its entry.
        service().deleteCache(uri);
        // The service is stopped right after the delete starts; after settle, both the file and
        // the entry in the static map under CURRENT are gone.
        AppTesting.stop(AudioCacheService.class);
        AppTesting.settle();
        assertFalse(cached.exists());
        assertFalse(AudioCacheService.getMap(CURRENT).isAvailable(uri));
    }

    @Test
    public void mergeAndDeleteFoldsAnOldCacheFileIntoTheCurrentOne() throws Exception {
        // An old cache file is built in memory and written under OLD: a is downloaded and stored
        // as a.wav, and b is in ERROR.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStorageName("a", "a.wav");
        old.setDownloaded("a", true);
        old.setState("a", CacheState.DOWNLOADED);
        old.setState("b", CacheState.ERROR);
        try (OutputStream out = AppTesting.app().openFileOutput(OLD, Context.MODE_PRIVATE)) {
            old.writeTo(out);
        }

        // START with an empty FILENAME brings the service up; c is set before any current file is
        // chosen and must survive the merge.
        send("START", FILENAME, "");
        service().setState("c", CacheState.QUEUED);
        // What a screen does when it connects to the cache.
        service().setCurrentFile(CURRENT);
        // b is QUEUED in the current map and ERROR in OLD; after the merge it is still QUEUED, so
        // the current entry wins.
        service().setState("b", CacheState.QUEUED);
        service().startMergeAndDelete(OLD);
        AppTesting.settle();

        assertEquals(OLD, last("LOADED").getStringExtra(FILENAME));
        assertTrue(service().isAvailable("a"));
        assertEquals(CacheState.QUEUED, service().getItem("b").state);
        assertEquals(CacheState.QUEUED, service().getItem("c").state);
        // The merge deletes OLD and makes a visible through the static map registered under
        // CURRENT.
        assertFalse(AppTesting.app().getFileStreamPath(OLD).exists());
        assertTrue(AudioCacheService.getMap(CURRENT).isAvailable("a"));
    }
}
