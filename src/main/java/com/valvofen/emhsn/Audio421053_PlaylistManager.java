/*
 * Runs playlist load, expand and save requests in the background and reports each outcome by local
 * broadcast. A LOAD reads a stored playlist file, checks its age and, on success, makes it the
 * shared current playlist. An EXPAND builds a larger playlist from the current one plus
 * string-array resources and may then save it, and a SAVE writes the current playlist to a file.
 * Each step records a PlaylistStatus both in a field and in private SharedPreferences, so static
 * helpers can report progress from another context. A CANCEL request sets a flag and cancels the
 * playlist file or expander that the worker thread is using.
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
 * Requests are queued and handled one at a time on the IntentService worker thread, except CANCEL,
 * which onStartCommand acts on as soon as it arrives.
 */
public class Audio421053_PlaylistManager extends IntentService {

    /**
     * The four action values ending in action.* are requests to this service; the five ending in
     * broadcast.* are the result actions it sends through the LocalBroadcastManager.
     */
    private static final String ACTION_LOAD =
            "com.valvofen.emhsn.Audio421053.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.valvofen.emhsn.Audio421053.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.valvofen.emhsn.Audio421053.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL=
            "com.valvofen.emhsn.Audio421053.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED =
            "com.valvofen.emhsn.Audio421053.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.valvofen.emhsn.Audio421053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.valvofen.emhsn.Audio421053.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.valvofen.emhsn.Audio421053.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
            "com.valvofen.emhsn.Audio421053.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys leave out the Audio421053 segment, so they do not start with
     * getActionPrefix().
     */
    private static final String EXTRA_FILENAME =
            "com.valvofen.emhsn.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "com.valvofen.emhsn.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.valvofen.emhsn.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.valvofen.emhsn.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.valvofen.emhsn.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =
            "com.valvofen.emhsn.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.valvofen.emhsn.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.valvofen.emhsn.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.valvofen.emhsn.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Name of the private SharedPreferences file that holds only the last status, which lets the
     * static status queries work without a service instance.
     */
    private static final String PREFERENCES =
            "com.valvofen.emhsn.Audio421053.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    private LocalBroadcastManager
            localBroadcastManager;

    /**
     * Cuts ACTION_LOAD just before "action.LOAD", giving
     * "com.valvofen.emhsn.Audio421053.PlaylistManager.". Both the request actions and the
     * result broadcasts start with this text.
     */
    public static String getActionPrefix() {
        return ACTION_LOAD.substring(0, ACTION_LOAD.indexOf("action.LOAD"));
    }

    /**
     * Shared by all requests. LOAD and EXPAND replace it on success, while EXPAND and SAVE read
     * it, so a SAVE sent before any successful LOAD finds null.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if ((preferences != null) &&
                (preferences.contains(PREFERENCE_STATUS))) {
            status = PlaylistStatus.valueOf(preferences.
                    getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * Writes the field first, then the preference. commit() writes synchronously, so a getStatus
     * call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences =
                getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor =
                    preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, status.name());
                editor.commit();
            }
        }
    }
    /**
     * Mirrors the last setStatus call. broadcastError and the not-loaded broadcast read it for
     * EXTRA_STATUS, so the status must be set before they run.
     */
    private volatile PlaylistStatus status =
            PlaylistStatus.UNKNOWN;

    /**
     * These fields are written on the main thread by onStartCommand and onDestroy and read on the
     * worker thread, so they are volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
	
    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
	
    /**
     * EXPANDING counts as saving as well, since an expand request with EXTRA_SAVE_AFTER_EXPANDING
     * ends in savePlaylist.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
               (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Sets the maximum age to 0, which turns off the staleness check in loadPlaylist, so any
     * readable file loads however old it is.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio421053_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio421053_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio421053_PlaylistManager");
    }
	
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here, before any intent reaches onHandleIntent, which sends every result
        // through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While SAVING, playlistFile holds the file being written, so it is not marked cancelled. The
     * expander is cancelled in every state.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // If an extra is missing, the defaults apply: 24*60*60*1000 = 86,400,000 ms, one
                // day. Intents from buildLoadIntent carry 0 instead.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long expirationTimeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24*60L*60L*1000L);
                Playlist playlist;
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, expirationTimeMillisecs);
                    // Any of three cancel sources wins over a loaded playlist, so a playlist that
                    // was read before a cancel arrived is dropped and is not made current.
                    if (cancelled ||
                            ((playlistFile != null) && playlistFile.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast, so a receiver that
                            // calls getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    } else {                        
                        // EXTRA_STATUS here is STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING
                        // when the playlist file reported failure without throwing.
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    // Resources.getStringArray throws Resources.NotFoundException for an id it
                    // cannot find.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. If the flag is set,
                    // savePlaylist then reports ERROR_SAVING instead of writing.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename)) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point skips building entirely and returns
                    // without touching currentPlaylist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander is kept in a field so onStartCommand or onDestroy
                                // can cancel it while addTracks and build run on this thread.
                                expander = new Playlist.PlaylistExpander(playlist.id,
                                        playlist.name);
                                if (expander != null) {
                                    String[] filenames =
                                            resources.getStringArray(filesResId);
                                    String[] titles =
                                            resources.getStringArray(titlesResId);
                                    String[] descriptions =
                                            resources.getStringArray(descriptionsResId);
                                    String[] trackTypes =
                                            resources.getStringArray(trackTypesResId);
                                    // The expanded playlist keeps the original playlist's id, name
                                    // and metadata, and only its tracks come from the resource
                                    // arrays.
                                    expander.author = playlist.author;
                                    expander.artwork = playlist.artwork;
                                    expander.description = playlist.description;
                                    expander.category = playlist.category;
                                    expandedPlaylist = expander.addTracks(
                                            filenames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation is checked before the build result, so a cancelled expander
                    // reports CANCELLED_EXPANDING even if build returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist before the broadcast
                        // goes out and before any save begins.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after EXPANDED is broadcast, so listeners see EXPANDED,
                        // then SAVING and SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If there is no current playlist or no filename, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL acts here, on the thread that calls onStartCommand, because onHandleIntent would
        // only see it after the running request finishes.
        if ((intent != null) &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The intent is still passed to super below, so it also reaches onHandleIntent, where
            // it does nothing.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename,
                                  long expirationTimeMillisecs) {
        Playlist playlist = null;
        // Stored in the field so a cancel can mark it CANCELLED while readHeader or readPlaylist
        // is running.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            PlaylistStatus errorStatus = null;
            try {
                // The time is taken before reading. For example, now = 10,000 and timestamp =
                // 4,000 give delta = 6,000, which is STALE when the maximum age is 5,000.
                long now = System.currentTimeMillis();
                playlistFile.readHeader(this, filename);
                // On this early return the status stays LOADING and null goes back to
                // onHandleIntent.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    return playlist;
                }
                long delta = now - playlistFile.timestamp;
                if ((expirationTimeMillisecs > 0) &&
                        ((delta < 0) || (delta > expirationTimeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = playlistFile.readPlaylist(this);
                // FRESH is stored before AudioService is told, so the status is already set when
                // AudioService.onPlaylistLoaded is called.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errorStatus != null) {
                setStatus(errorStatus);
            }

        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename reports ERROR_SAVING with no write. A new
     * PlaylistFile takes the playlistFile field, so a cancel during the save reaches it.
     */
    private void savePlaylist(Playlist playlist,
                                        String filename) {
        // Both bad input and a failed write end in the same ERROR_SAVING path below.
        boolean error = false;
        if ((playlist == null) ||
                (filename == null || ("".equals(filename)))) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.write(this, filename);
                    // SAVED and the saved broadcast happen only if write returns without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The broadcast's EXTRA_STATUS comes from the status field, so callers set the error or cancel
     * status first. A null filename or playlist id is left out of the extras rather than sent as
     * null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

}
