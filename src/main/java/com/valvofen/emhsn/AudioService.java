/*
 * Owns the MediaPlayer and the current playlist, drives playback from start commands and reports
 * every change by local broadcast. A PLAY either acts on the held list or, for another playlist
 * id, waits for the owning manager's PLAYLIST_LOADED broadcast, fires the manager's load
 * PendingIntent and plays once the matching list arrives. Managers also call the static
 * onPlaylistLoaded and onPlaylistExpanded from their workers; those lists are handed to the main
 * thread and replace the held list when they contain the playing track. Bound screens read state
 * and position, and change repeat mode, directly.
 */
package com.valvofen.emhsn;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the screens' playlists on a MediaPlayer. The screens bind it (action START), start it
 * with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions, and follow it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from play until onPrepared. Stopped is both the starting state and the state
     * after stop, errors and the end of a list.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.valvofen.emhsn.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.valvofen.emhsn.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.valvofen.emhsn.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.valvofen.emhsn.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.valvofen.emhsn.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.valvofen.emhsn.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.valvofen.emhsn.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.valvofen.emhsn.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.valvofen.emhsn.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.valvofen.emhsn.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.valvofen.emhsn.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.valvofen.emhsn.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.valvofen.emhsn.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.valvofen.emhsn.extra.ERROR_MESSAGE";
    /** The playlist id a manager puts on its PLAYLIST_LOADED broadcast. */
    private static final String EXTRA_LOADED_PLAYLIST_ID = "com.valvofen.emhsn.PlaylistManager.extra.PLAYLIST_ID";

    private static final String STATE_CHANGED = "com.valvofen.emhsn.broadcast.STATE_CHANGED";
    private static final String TRACK_CHANGED = "com.valvofen.emhsn.broadcast.TRACK_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED = "com.valvofen.emhsn.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED = "com.valvofen.emhsn.broadcast.POSITION_CHANGED";
    private static final String ERROR = "com.valvofen.emhsn.broadcast.ERROR";

    /** The running service, told by the playlist managers of loaded and expanded lists. */
    private static AudioService instance;
    /** The last list a manager loaded; a PLAY waiting for its list takes it from here. */
    private static volatile Playlist loadedPlaylist;

    /**
     * The track to play once the list a PLAY waits for is loaded. The screens clear it, with
     * setContinuePlayback(false), whenever they hand over a list themselves.
     */
    public int resumePosition;
    private boolean continuePlayback;
    /**
     * This is the id the current loadReceiver waits for; it is null when no load is pending.
     */
    private String pendingPlaylistId;
    private BroadcastReceiver loadReceiver;

    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    /**
     * It is echoed on every STATE_CHANGED, and a PLAY without PLAYER_TYPE keeps the last value.
     */
    private int playerType;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        // instance is cleared only if it still points here, so an instance set by a later onCreate
        // is not lost.
        if (instance == this) {
            instance = null;
        }
        if (loadReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(loadReceiver);
        }
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart with a null intent, or an unknown action, falls through and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause acts only while Playing; a track that is still Preparing is left to start.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
            // stop resets the player first, so STATE_CHANGED Stopped goes out before the service
            // ends.
            stopSelf();
        } else if (ACTION_NEXT.equals(action)) {
            // When next or previous returns false, the current track keeps playing.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // With NOT_STICKY, if the process is killed, the service isn't recreated until a new
        // command arrives.
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX (the current or first track for -1), or resumes it when it is the paused
     * track. With a PLAYLIST_ID the service doesn't hold, the list is loaded first.
     */
    private void onPlay(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAYLIST_ID that the held list doesn't have means the list must be fetched first.
        // Without an id, the held list is used as it is.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            loadAndPlay(intent, playlistId, index);
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // For example, with a valid current index of 3, a PLAY with -1 picks 3; with an
            // invalid current index it picks 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // The same track is left alone while Preparing or Playing and is resumed while Paused. Any
        // other case restarts playback from scratch.
        if (state != PlayerState.Stopped && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        play(index);
    }

    /** Sends the manager's load intent and plays the track when that manager has loaded the list. */
    private void loadAndPlay(Intent intent, String playlistId, int index) {
        // These three fields carry the request to the receiver below. A second loadAndPlay
        // overwrites them, so only the latest request plays.
        pendingPlaylistId = playlistId;
        resumePosition = index;
        continuePlayback = true;
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // The earlier receiver is dropped so that an older pending load can't start playback
        // later.
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
        }
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent loaded) {
                Playlist list = loadedPlaylist;
                // Both the broadcast's id and loadedPlaylist's id must be the requested one. A
                // broadcast for another list, or a stale loadedPlaylist, is ignored and the
                // receiver keeps waiting.
                if (list == null || !pendingPlaylistId.equals(loaded.getStringExtra(EXTRA_LOADED_PLAYLIST_ID))
                        || !pendingPlaylistId.equals(list.id)) {
                    return;
                }
                LocalBroadcastManager.getInstance(AudioService.this).unregisterReceiver(this);
                loadReceiver = null;
                pendingPlaylistId = null;
                setPlaylist(list);
                // A screen may have cleared continuePlayback in the meantime; in that case the
                // list is taken without playing.
                if (continuePlayback) {
                    continuePlayback = false;
                    play(resumePosition);
                }
                resumePosition = 0;
            }
        };
        // Each manager has its own prefix, so only broadcasts from the manager named in the
        // request reach this receiver.
        IntentFilter filter = new IntentFilter(
                intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX) + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load intent is sent, so a fast answer can't be
        // missed.
        broadcastManager.registerReceiver(loadReceiver, filter);
        try {
            ((PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT)).send();
        } catch (PendingIntent.CanceledException e) {
            fail("Unable to load the playlist");
        }
    }

    private void play(int index) {
        // An index with no item leaves the state and the player untouched.
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            // reset returns a reused player to the idle state, which setDataSource requires.
            player.reset();
        }
        // Each new track sends its broadcasts in this order: TRACK_CHANGED, STATE_CHANGED
        // Preparing, then the title as NOW_PLAYING_TEXT.
        send(new Intent(TRACK_CHANGED));
        setState(PlayerState.Preparing);
        send(new Intent(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, item.title));
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the playlist's folder in the assets. For example,
                // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player no longer needs the descriptor once setDataSource returns, so it is
                // closed here.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once; onPrepared then starts playback, or onError reports
            // the failure.
            player.prepareAsync();
        } catch (IOException e) {
            fail("Unable to play " + item.title);
        }
    }

    private void stop() {
        if (player != null) {
            player.reset();
        }
        setState(PlayerState.Stopped);
    }

    private void fail(String message) {
        stop();
        send(new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlayerState.Playing);
    }

    /** The playlist's next, by repeat and shuffle mode, decides what follows. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // When next returns false, the list is over by its own rules and playback stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETION)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Unable to play " + currentItem.title);
        // Returning true marks the error as handled, so onCompletion is not called afterwards.
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the state too, so a list that is adopted or handed back keeps
            // it.
            playlist.playerState = newState;
        }
        send(new Intent(STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void send(Intent intent) {
        // Every category on an intent must be in a filter for it to match, so receivers of these
        // broadcasts must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** A manager loaded a list; a list the service plays is replaced by it. */
    public static void onPlaylistLoaded(Playlist loaded) {
        // loadedPlaylist is set synchronously on the manager's thread, while adoption is posted to
        // the main thread.
        loadedPlaylist = loaded;
        offer(loaded);
    }

    /** A manager expanded a list; a list the service plays is replaced by it. */
    public static void onPlaylistExpanded(Playlist expanded) {
        offer(expanded);
    }

    /** The managers call from their worker thread; the service takes the list on the main thread. */
    private static void offer(final Playlist list) {
        // Posting to the main looper runs adopt on the same thread where play, stop and the
        // receivers change these fields.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.adopt(list);
                }
            }
        });
    }

    /** Takes another copy of the list it plays, if the playing track is in it. */
    private void adopt(Playlist list) {
        // Nothing happens for null, for the list already held, for a different playlist by
        // isSamePlaylist, or when no track has been played yet.
        if (list == null || list == playlist || !list.isSamePlaylist(playlist) || currentItem == null) {
            return;
        }
        // A full match is tried first, then the uri alone, so a track whose title changed in the
        // new copy is still found.
        int index = list.indexOf(currentItem);
        if (index == -1) {
            index = list.indexOfUri(currentItem.uri);
        }
        // When the track isn't in the new copy, the old list is kept.
        if (list.isValidIndex(index)) {
            list.setCurrentIndex(index);
            list.playerState = state;
            playlist = list;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setContinuePlayback(boolean continuePlayback) {
        this.continuePlayback = continuePlayback;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** The track plays from the network, not from the app's assets. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /** A prepared track, playing or paused. */
    public boolean hasTrack() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /** Milliseconds, -1 without a track. */
    public int getPosition() {
        // Only a prepared player is asked, so Preparing and Stopped report -1.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, -1 without a track. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public String getTrackTitle() {
        return currentItem != null ? currentItem.title : null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            // The broadcast carries the requested position, not where the player lands.
            send(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Modes are stored on the playlist, so without one they fall back to OFF and SEQUENTIAL,
        // and setRepeatMode is dropped.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
