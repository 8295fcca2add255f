/*
 * Checks setting a track as ringtone, notification sound or alarm through each row's context menu.
 * A SQLite-backed MediaStoreStandIn is registered under the media store authority in place of the
 * device's store. device mounts external storage, grants storage and write-settings access, and
 * collects SetRingtoneService's RINGTONE_SET and ERROR replies into answers; single tests then
 * take one of these away. assertSet follows the default sound's URI to its media row, checks the
 * row's flags and MIME type, and compares the copied file in its public folder with the source
 * bytes.
 */
package com.valvofen.emhsn;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import contenthost.ContentServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SetRingtoneService: a track set as ringtone, notification sound or alarm from the row menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * SetRingtoneService's action and extra names all start with this prefix.
     */
    private static final String SERVICE = "com.valvofen.emhsn.SetRingtoneService.";
    /**
     * Replies from SetRingtoneService in the order heard.
     */
    private final List<Intent> answers = new ArrayList<>();
    private MediaStoreStandIn media;

    @Before
    public void device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered under MediaStore.AUTHORITY, so inserts and queries on MediaStore.Audio.Media
        // URIs, from the app and from media(), reach this provider.
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        shadowOf(AppTesting.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Writing system settings is allowed by default; one test turns it off first.
        writeSettings(true);
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(AppTesting.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);
    }

    @After
    public void closeMediaStore() {
        // Closes the in-memory database so the next test's store starts empty.
        media.db.close();
    }

    @Test
    public void bundledTrackBecomesTheRingtoneOnce() throws Exception {
        Activity screen = AppTesting.launch(Audio421053.class).get();
        // Row 0 of Audio421053 is morning_tone.wav from the assets, and the ringtone must hold
        // exactly its bytes.
        choose(screen, 0, R.string.audio_context_menu_ringtone);
        byte[] track = read(AppTesting.app().getAssets().open("Audio421053/playlist_851954_714223_421053/morning_tone.wav"));
        File copy = assertSet(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, Environment.DIRECTORY_RINGTONES, track);
        assertEquals(SERVICE + "RINGTONE_SET", answers.get(0).getAction());

        // Set again: the copy stays registered once.
        choose(screen, 0, R.string.audio_context_menu_ringtone);
        assertSet(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, Environment.DIRECTORY_RINGTONES, track);
        // Setting it a second time leaves one media row for the copy's path, not two.
        try (Cursor rows = media(MediaStore.MediaColumns.DATA + "=?", copy.getAbsolutePath())) {
            assertEquals(1, rows.getCount());
        }
    }

    @Test
    public void remoteFileBecomesTheAlarm() throws Exception {
        ContentServer.start();
        Activity screen = AppTesting.launch(Audio421054.class).get();
        // Row 1 of Audio421054 is the remote sunset.wav; setting the alarm leaves the ringtone
        // unset.
        choose(screen, 1, R.string.audio_context_menu_alarm_sound);
        byte[] track = read(new URL(ContentServer.url("/files/sunset.wav")).openStream());
        assertSet(RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, Environment.DIRECTORY_ALARMS, track);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void writeSettingsScreenFirstThenTheRequestFinishes() throws Exception {
        writeSettings(false);
        Activity screen = AppTesting.launch(Audio421053.class).get();
        choose(screen, 0, R.string.audio_context_menu_ringtone);
        // Without write-settings access nothing is set yet, and a dialog asks first.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppTesting.settle();
        // Accepting opens the system's manage-write-settings screen for this package, started for
        // a result.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.intent.getDataString());

        writeSettings(true);
        // Once access is allowed, an OK result lets the pending request finish and set the
        // ringtone.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        AppTesting.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void storagePermissionRefusedSetsNothingGrantedSets() throws Exception {
        shadowOf(AppTesting.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage access is denied first and then granted, each time on a new screen; only the
        // granted round sets the alarm, so one answer is heard in all.
        for (int answer : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            Activity screen = AppTesting.launch(Audio421053.class).get();
            choose(screen, 0, R.string.audio_context_menu_alarm_sound);
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
            // The answer is delivered straight to the screen, as the system would after its
            // permission dialog.
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {answer});
            AppTesting.settle();
        }
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(AppTesting.app(), RingtoneManager.TYPE_ALARM));
        assertEquals(1, answers.size());
    }

    @Test
    public void liveStreamIsRefused() throws Exception {
        ContentServer.start();
        Activity screen = AppTesting.launch(Audio421055.class).get();
        choose(screen, 0, R.string.audio_context_menu_notification_sound);
        // A live stream is refused: a toast names the sound kind and nothing reaches the
        // notifications folder.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS).list().length);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void withoutAPhoneOnlyOtherSoundsAreOffered() throws Exception {
        TelephonyManager phone = (TelephonyManager) AppTesting.app().getSystemService(Context.TELEPHONY_SERVICE);
        // With no phone, the ringtone entry is left out of row 0's menu on all three screens,
        // while notification sound stays.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContentServer.start();
        for (Class<? extends Activity> type : Arrays.asList(Audio421053.class, Audio421054.class, Audio421055.class)) {
            Activity screen = AppTesting.launch(type).get();
            assertNull(type.getSimpleName(), entry(screen, 0, R.string.audio_context_menu_ringtone));
            assertNotNull(type.getSimpleName(), entry(screen, 0, R.string.audio_context_menu_notification_sound));
        }
        Activity screen = AppTesting.launch(Audio421053.class).get();
        // Row 2 of Audio421053, night_tone.wav, still becomes the notification sound.
        choose(screen, 2, R.string.audio_context_menu_notification_sound);
        byte[] track = read(AppTesting.app().getAssets().open("Audio421053/playlist_851954_714223_421053/night_tone.wav"));
        assertSet(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION,
                Environment.DIRECTORY_NOTIFICATIONS, track);
    }

    @Test
    public void failedCopyAnswersErrorAndSetsNothing() throws Exception {
        // A folder in the way of the copy.
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "morning_tone.wav").mkdirs();
        Activity screen = AppTesting.launch(Audio421053.class).get();
        // The blocked copy yields an ERROR reply with a message, and no default ringtone is set.
        choose(screen, 0, R.string.audio_context_menu_ringtone);
        assertEquals(SERVICE + "ERROR", answers.get(0).getAction());
        assertNotNull(answers.get(0).getStringExtra(SERVICE + "ERROR_MESSAGE"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    /** The default sound of the type is a media store row of that kind, in its folder, holding the track. */
    private static File assertSet(int type, String kind, String folder, byte[] track) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(AppTesting.app(), type);
        assertNotNull(uri);
        assertTrue(uri.toString(), uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        try (Cursor row = media(MediaStore.MediaColumns._ID + "=?", String.valueOf(ContentUris.parseId(uri)))) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(kind)));
            // A sound set this way is flagged as its kind and not as music.
            assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC)));
            assertTrue(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)).startsWith("audio/"));
            File copy = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
            // The copy sits directly in the public folder for its kind and holds exactly the
            // track's bytes.
            assertEquals(Environment.getExternalStoragePublicDirectory(folder), copy.getParentFile());
            assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
            return copy;
        }
    }

    /**
     * Queries the external audio table with a single argument; callers close the cursor.
     */
    private static Cursor media(String where, String arg) {
        return AppTesting.app().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, where,
                new String[] {arg}, null);
    }

    /** Opens the row's context menu as a long press does, chooses the entry and lets the host run. */
    private static void choose(Activity screen, int row, int title) throws Exception {
        // onContextItemSelected must return true, showing the screen handled the entry.
        MenuItem item = entry(screen, row, title);
        assertNotNull(item);
        assertTrue(screen.onContextItemSelected(item));
        AppTesting.settle();
    }

    private static MenuItem entry(Activity screen, int row, int title) {
        // Builds the row's context menu as a long press would, by asking the row view to fill a
        // ContextMenuBuilder, and returns the entry whose title matches the string resource, or
        // null.
        RecyclerView list = screen.findViewById(R.id.recycler);
        AppTesting.rows(list);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (screen.getString(title).equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Sets the write-settings app op for this uid and package to allowed or errored, which is what
     * the app sees as write-settings access.
     */
    private static void writeSettings(boolean allowed) {
        AppOpsManager ops = (AppOpsManager) AppTesting.app().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), AppTesting.app().getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Reads the whole stream and closes it, whichever stream is passed.
     */
    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    /** A plain stand-in for the device's media store: its audio rows in a database, as MediaProvider keeps them. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Opened in onCreate and closed after each test.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) gives an in-memory database, and the columns use the media store's own
            // names, such as _data and is_ringtone.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, mime_type TEXT,"
                    + " is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER, is_music INTEGER)");
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the new row id appended to the given URI, the form ContentUris.parseId reads
            // back in assertSet; a failing insert throws instead.
            return ContentUris.withAppendedId(uri, db.insertOrThrow("audio", null, values));
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            // Every call ignores the URI and works on the single audio table.
            return db.delete("audio", where, args);
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            return db.query("audio", columns, where, args, null, null, order);
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return db.update("audio", values, where, args);
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is reported for any URI.
            return null;
        }
    }
}
