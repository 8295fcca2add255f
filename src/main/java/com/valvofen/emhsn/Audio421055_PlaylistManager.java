/*
 * Runs playlist work (loading from a file, expanding with string-array resources, saving to a
 * file) on the single worker thread of an IntentService, one queued intent at a time. Each step
 * records its progress with setStatus, which writes a PlaylistStatus name to shared preferences so
 * the static getStatus helpers can read it from other components, and results go out as local
 * broadcasts. The loaded or expanded playlist is kept in a static field shared by all instances,
 * so expand and save act on whatever an earlier load or expand left there. A cancel intent is
 * intercepted in onStartCommand on the main thread and sets volatile flags the worker checks
 * between steps.
 */
package com.valvofen.emhsn;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists. Progress is kept in
 * shared preferences and reported through local broadcasts.
 */
public class Audio421055_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast action name begins with this prefix, so receivers can match on
     * it; the extras use a separate prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String ACTION_PREFIX = "com.valvofen.emhsn.Audio421055.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String STATUS_BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String STATUS_BROADCAST_ACTION_PLAYLIST_LOADED
            = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String STATUS_BROADCAST_ACTION_PLAYLIST_SAVED
            = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String STATUS_BROADCAST_ACTION_PLAYLIST_NOT_LOADED
            = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String STATUS_BROADCAST_ACTION_PLAYLIST_EXPANDED
            = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_PREFIX = "com.valvofen.emhsn.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Value 0 or below disables the age check in loadPlaylist; when the extra is absent,
     * ONE_DAY_MILLISECS is used instead.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String STATUS_SHARED_PREFS_NAME = "com.valvofen.emhsn.Audio421055.PlaylistManager";
    private static final String STATUS_SHARED_PREFS_KEY_STATUS = "STATUS";
    /**
     * 24*60*60*1000 = 86,400,000, which fits in an int, so the int arithmetic cannot overflow
     * before widening to long.
     */
    private static final long ONE_DAY_MILLISECS = 24 * 60 * 60* 1000;
    /**
     * Static, so it outlives a single service instance and is also read and replaced through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent; volatile makes the write visible, and nothing here resets it to false.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcasts copy its name and onDestroy uses it
     * to leave a save running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in a field rather than a local so onStartCommand and onDestroy can cancel a load or
     * save while the worker is inside it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    public Audio421055_PlaylistManager() {
        super("Audio421055_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file,
     * regardless of its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist skip the staleness check, so any file age is accepted.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio421055_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast sent by the worker has a
        // manager to use.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /**
         *  This checks if the playlist file is busy and  cancel it
         *  unless it is saving
         */
        if(status != PlaylistStatus.SAVING
                && playlistFile != null
                && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }

        /**
         * This checks if the playlist expander is busy, and cancels it if so.
         */
        if(expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Unknown or null actions fall through without any status change or broadcast.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is validated, so isLoadingOrExpanding
                // reports true as soon as handling begins.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        ONE_DAY_MILLISECS);
                // load the file
                if(filename == null || "".equals(filename)) {
                    // A null filename gives an error broadcast with no filename extra, while an
                    // empty one is included as the empty string.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist sets the status itself (STALE, FRESH, NOT_FOUND or ERROR_LOADING)
                // and returns null whenever no playlist was read.
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                // The expander field can still hold one from an earlier expand on this instance,
                // so its cancelled state also aborts a load. A playlist already passed to
                // AudioService by loadPlaylist is discarded here and not made current.
                if(cancelled
                        || (playlistFile != null && playlistFile.isCancelled()
                        || (expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if(loadedPlaylist != null) {
                    if(loadedPlaylist != null) {
                        // if the playlist was loaded ok
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(STATUS_BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is set before the broadcast so receivers calling
                        // getCurrentPlaylist see the loaded playlist.
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // only load intent could send this message
                    Intent broadcastIntent = new Intent();
                    // The status name tells receivers why nothing loaded, e.g. STALE or NOT_FOUND;
                    // when the header read failed without an exception, loadPlaylist leaves it at
                    // LOADING.
                    broadcastIntent.setAction(STATUS_BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // remember current playlist
                Playlist oldPlaylist = currentPlaylist;
                // and new one, if any
                Playlist expandedPlaylist = null;

                // Expansion needs a playlist left by an earlier load or expand, or set through
                // setCurrentPlaylist.
                if(oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is captured now so every later error broadcast can name the playlist
                // being expanded.
                String oldPlaylistId = oldPlaylist.id;

                // An extra left at 0 is not a valid resource id, and Resources.getStringArray
                // throws NotFoundException for it, so callers must supply all four ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a null filename with the flag set still yields
                // true; savePlaylist then rejects it and reports ERROR_SAVING.
                boolean saveAfterExpanding = ! "".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Only a cancel received before this point is seen here; a cancel during building
                // is caught through the expander below.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if(oldPlaylist != null) {
                    Resources resources = getResources();
                    if(resources != null) {
                        // Stored in the field before building so a cancel from onStartCommand can
                        // reach it while addTracks and build run; id and name come through the
                        // constructor and the remaining metadata is copied below.
                        expander = new Playlist.PlaylistExpander(
                                oldPlaylist.id,
                                oldPlaylist.name);
                        if(expander != null) {
                            String[] fileItems = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.category = oldPlaylist.category;
                            expander.author = oldPlaylist.author;
                            expander.description = oldPlaylist.description;
                            expander.version = oldPlaylist.version;
                            expandedPlaylist = expander.addTracks(fileItems, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that arrives while building discards any result, even a non-null one.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }

                if(expandedPlaylist != null) {
                    // AudioService receives the new playlist before currentPlaylist is replaced
                    // and the broadcast is sent.
                    setStatus(PlaylistStatus.EXPANDED);

                    // expansion was successful => update the audio track list in
                    // AudioService

                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if(expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(STATUS_BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // the playlist was expanded ok
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // savePlaylist overwrites the status with SAVING and then SAVED or
                    // ERROR_SAVING, so after a save the stored status is no longer EXPANDED.
                    if(saveAfterExpanding) {
                        // filename should have already been validated
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }

            } else if(ACTION_SAVE.equals(action)) {
                // Saves whatever the static field holds; a null playlist or missing filename ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)) {
                // do nothing here
            }
        }
    }

    /**
     * Writes only when both the playlist and a non-empty filename are present. Every early exit
     * and any IOException from write falls through to the ERROR_SAVING broadcast at the end;
     * success returns early after the SAVED broadcast. Setting playlistFile here lets onDestroy
     * see the save, and it leaves it running because status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null
                && filename != null
                && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if(playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(STATUS_BROADCAST_ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // it failed under any of the circumstances above
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Copies the current status name, so callers must call setStatus first; each call in this
     * class does. Null arguments are left out of the intent rather than sent as null extras.
     */
    private void broadcastError(String filename, String oldPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(STATUS_BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if(oldPlaylistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so a getStatus call made right after from another component
     * already sees the new value; the block runs on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences
                = getSharedPreferences(STATUS_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_SHARED_PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads only the header first to learn the file's timestamp, and reads the full playlist only
     * when the age check passes. Example: with oldAgeMillis 86,400,000 and a timestamp 90,000,000
     * ms old, status becomes STALE and null is returned. A timestamp in the future gives a
     * negative age and is also treated as stale. On cancel or failure the status is left as the
     * caller set it.
     */
    private Playlist loadPlaylist(String filename, long oldAgeMillis) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();
        if(playlistFile != null) {
            try {
                // The time is taken before the header read, so the read's own duration does not
                // count toward the file's age.
                long unixtimeNowMillisecs = System.currentTimeMillis();
                playlistFile.readHeader(this, filename);
                if(playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // an exception was thrown or it was cancelled => clean up and bail out
                    // playlist is already set to null
                } else {
                    long fileAgeMillis = unixtimeNowMillisecs - playlistFile.timestamp;
                    if(oldAgeMillis > 0
                            && (fileAgeMillis < 0 || fileAgeMillis > oldAgeMillis)) {
                        // the file is too old
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = playlistFile.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // load the current playlist in AudioService
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // for this branch to be reachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the running intent. The cancel intent is still queued by super,
     * and onHandleIntent ignores it. stopSelf ends the service, and onDestroy then cancels any
     * busy work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if(playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the status of the playlist file last processed.
     * @return the stored status, or UNKNOWN if none is stored
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // The preferences persist beyond the service's lifetime, so this reports the last status
        // written even after the service has stopped. valueOf accepts the stored string because
        // setStatus only ever stores a constant's name().
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences
                = contextWrapper.getSharedPreferences(STATUS_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if(preferences != null
                && preferences.contains(STATUS_SHARED_PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_SHARED_PREFS_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Whether the playlist is currently being expanded.
     * @param contextWrapper
     * @return true if the stored status is EXPANDING
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status, not the field of a running instance, so it works from any
        // component with a context.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // True while a load or expand intent is between its first setStatus call and its final
        // one.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING also counts because an expand may end by saving through savePlaylist.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
