/*
 * Shows one audio playlist as a scrolling list with a bottom player bar, and drives playback
 * through a bound AudioService while keeping the list, seek bar, time labels, title and play/pause
 * buttons in step with it. The playlist is built straight from resource arrays, or, when
 * Playlist.needsExpansion says so, it is loaded, expanded and saved by the
 * Audio421053_PlaylistManager service, which answers through local broadcasts handled in
 * PlaylistManagerReceiver. onStart binds the player service and registers three local receivers,
 * and onStop unbinds the service, unregisters the receivers and clears the cached seek bar and
 * title views. Shuffle and repeat choices are kept in shared preferences and pushed into both the
 * activity's playlist and the service's copy. Setting a track as a sound goes through a
 * write-settings step and a storage permission step, and both steps keep the request in
 * pendingPermissionCode and pendingTrackPosition until it completes or is dropped.
 */
package com.valvofen.emhsn;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the player buttons and as the item click and context menu
 * listener for PlaylistAdapter; refreshAdapter passes this activity in all three roles when it
 * creates the adapter.
 */
public class Audio421053 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener {

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the "material" parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean enabled = true;

    // Shared Preferences
    private static String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Both keys live in the "com.valvofen.emhsn.AudioActivity" preferences and store enum
     * names. Shuffle is stored under "PLAYLIST_MODE", and renaming either key loses the user's
     * saved choice.
     */
    private static String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Builds the event name by lowercasing the type and adding a suffix, so "Audio" gives "audio"
     * and the result is "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stays -1 until onCreate resolves it through AppNameResolver.getAppNameResId; the share
     * actions pass it to AppNameResolver.getAppName for the fallback "listening to" text.
     */
    int appNameId = -1;
    /**
     * Holds the pending sound action: 1 ringtone, 2 notification sound, 3 alarm sound, and -1 for
     * none. The same numbers are the context menu group ids and the runtime permission request
     * codes, which is how onRequestPermissionsResult knows which sound type to set.
     */
    private int pendingPermissionCode = -1;
    /**
     * The playlist position of the track chosen for a sound. It is passed to setAsSound. -1 means
     * none.
     */
    private int pendingTrackPosition = -1;

    /**
     * Starting value only; applyToolbarColors overwrites it at the end of onCreate and again from
     * onToolbarSwatchReady, and the play, pause, next, previous, title and time views are tinted
     * with it.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while they are off; applyToolbarColors starts it
     * equal to accentColor and then derives it from the toolbar theme's secondary text color when
     * that theme exists.
     */
    private int inactiveColor = -536870913;

    /**
     * Created on first use by showToast and then reused, so each new shuffle or repeat message
     * replaces the text of the same toast instead of building a new one.
     */
    private Toast toast = null;

    /**
     * Created when the activity object is built, so it posts onto the main thread; the track info
     * callbacks use it to remove and show dialogs from there.
     */
    private final Handler handler = new Handler();

    /**
     * Assigned in onCreate from R.id.recycler; several handlers call recyclerView.getAdapter()
     * without a null check, so they rely on onCreate having run with a layout that contains the
     * list.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The three receivers are registered with this manager in onStart and unregistered in onStop,
     * so service and playlist broadcasts reach the activity only while it is started.
     */
    private LocalBroadcastManager localBroadcastManager;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Set in onServiceConnected and set to null only in onDestroy; onServiceDisconnected clears
     * serviceBound but leaves this reference in place.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true when the connection arrives; serviceBinding is set before each
     * bindService call and stays true until onStop. onStart binds only when both are false, and
     * onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each flag gates both the matching context menu entry in onCreateItemContextMenu and the
     * action in onContextItemSelected; the ringtone entry also needs hasTelephony.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationSoundAllowed = true;
    private boolean alarmSoundAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    /**
     * Registered in onStart and cleared in onStop like the other receivers; a null value tells
     * onStart to register a new one.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshAnimation runs before the refresh menu item exists; onCreateOptionsMenu
     * then starts the animation once the item is found. Saved and restored through the instance
     * state bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. onCreate sets it
     * when the playlist needs expansion.
     */
    private boolean needsRefresh;
    /**
     * True when the resource playlist has files that need expanding; it makes onRestart reload the
     * managed playlist and onStop save it.
     */
    private boolean playlistExpandable;

    private Playlist playlist;
    /**
     * Requests playback of track 0 once the service and playlist are ready; onCreate sets it to
     * false, and onServiceConnected and refreshAdapter reset it after use.
     */
    private boolean autoPlayFirst;
    /**
     * Read from the "AutoPlayTrack" launch extra, with -1 meaning none. The first of
     * onServiceConnected or refreshAdapter that can act on it plays the track and resets it, so
     * the request runs at most once.
     */
    private int autoPlayTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;
    /**
     * Polls the service once a second while it plays, moving the seek bar and the current time
     * label; refreshPlayerUi starts the loop and each run re-posts itself.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // onStop sets seekBar to null, so the next scheduled run ends here without re-posting
            // and the polling loop stops.
            if (audioService == null || seekBar == null) {
                return;
            }

            // A position of -1 shows as "0:00"; any other value is formatted with
            // TimeFormat.format and also set on the seek bar.
            int progress = audioService.getPosition();
            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormat.format(progress));
            } else {
                seekBar.setProgress(progress);
                setCurrentTime("0:00");
            }

            // Fire this event again as long as we're playing
            if (audioService.isPlaying()) {
                // Re-posts on the seek bar's own queue only while the service reports playing, so
                // pausing or stopping ends the loop after one more run.
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Handles the bind made in onStart or playTrackAt: it stores the service, refreshes the player
     * bar, reconciles playlists and runs any pending autoplay request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast assumes the service returns a LocalBinder; the service instance is read
            // from the binder's serviceReference.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, so the bar first reflects whatever
            // the service is already playing.
            refreshPlayerUi();

            // The player might be paused - if so, start the blinking
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles the two playlists: if the service already holds this playlist, the
            // activity adopts the service's object so both share one current index and state; if
            // the service has none or an empty one, it is given the activity's playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopt the service's copy of the playlist
                        playlist = servicePlaylist;
                        // Every path in this class that hands a playlist to the service or adopts
                        // its copy also sets resumePosition to 0, and most also turn
                        // continue-playback off.
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service has no playlist yet - give it ours
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                }

                // The launch index wins over autoPlayFirst. For example, "AutoPlayTrack" = 2 plays
                // track 2 and clears both requests, so a later reconnect does not start playback
                // again.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);

                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);

                    autoPlayFirst = false;
                }
            }

            // Reads both modes back from preferences and retints the indicators now that the
            // service can be asked too.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps pointing at the old service, and
            // serviceBinding stays true, so onStart does not rebind before onStop runs.
            serviceBound = false;
        }
    };

    /**
     * Set when cacheConnection connects; cacheServiceBound tracks the connection the same way
     * serviceBound does for the player.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    /**
     * Reconciles cache states with the files on disk and with what the player service is doing,
     * off the main thread. doInBackground returns a Boolean that is true when any state was
     * changed, and onPostExecute then redraws the list; the activity field has to be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio421053 activity;

        @Override
        protected final Object doInBackground(final Object[] args) {
            Playlist localPlaylist = activity.playlist;
            boolean changed = false;

            // With no playlist or no cache service bound the task does nothing and reports no
            // change.
            if (localPlaylist != null && activity.cacheService != null) {
                boolean isCacheEnabled = CachePrefs.isCacheEnabled();
                boolean dequeueEnabled = CachePrefs.isQueueEnabled();

                if (activity.audioService != null) {
                    // Only the service's current item, and only when the service plays this same
                    // playlist, can be marked as playing; otherwise an empty placeholder item is
                    // used for the match.
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem playItem = isPlayingPlaylist
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on each track, so the cancel from onStop stops
                    // it between tracks.
                    for (int position = 0; position < trackCount && !isCancelled(); position++) {
                        AudioItem track = activity.playlist.getItem(position);
                        if (track != null) {
                            String trackUri = track.uri;
                            boolean isPlayingItem = track.matches(playItem);

                            if (activity.cacheService.contains(trackUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(trackUri);
                                // Offline tracks are only ever reset here, marked as not
                                // downloaded when caching is off or the cached file is gone; a
                                // present file leaves their entry untouched.
                                if (cacheItem.keepOffline) {
                                    boolean trackCached = isCacheEnabled && activity.cacheFileExists(cacheItem.fileName);

                                    if (!trackCached) {
                                        // Reset the status
                                        activity.cacheService.setDownloaded(trackUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Verify the actual file exists
                                    boolean trackCached = isCacheEnabled && activity.cacheFileExists(cacheItem.fileName);

                                    // A DOWNLOADED entry is confirmed when its file exists and
                                    // dropped to NONE when it doesn't; either way changed becomes
                                    // true, so such an entry always causes one list refresh.
                                    if (trackCached) {
                                        activity.cacheService.setDownloaded(trackUri, true);
                                    } else {
                                        // Reset the status
                                        activity.cacheService.setState(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state is read from the cacheItem object fetched before the
                                // setDownloaded or setState calls above.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads resume only when the queue preference is on,
                                // and only for remote tracks whose source isn't live.
                                if (dequeueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Resume downloading
                                    if (track.isRemote() && !track.source.isLive()) {
                                        activity.cacheService.download(track.uri);
                                    }
                                } else if (
                                    // As long as it isn't the actual playing item, reset the status
                                    (cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && !(
                                        isPlayingPlaylist
                                        && isPlayingItem
                                    )
                                ) {
                                        activity.cacheService.setState(trackUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                }
                            }

                            // Do this afterwards so that it supersedes the STOPPED status set directly above
                            if (isPlayingPlaylist && isPlayingItem) {
                                // The playing track ends as STREAMING or PLAYING while the service
                                // plays, or PAUSED while it is paused; in any other player state
                                // its entry is left as set above.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(trackUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(trackUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(trackUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                                // Any other play state we just ignore
                            }
                        }
                    }
                } else {
                    // We don't know what's actually playing
                    int trackCount = activity.playlist.size();
                    // Without a player service this branch makes only the file checks; play states
                    // are left alone because nothing says which track is playing.
                    for (int position = 0; position < trackCount && !isCancelled(); position++) {
                        AudioItem track = activity.playlist.getItem(position);
                        if (track != null) {
                            String trackUri = track.uri;

                            if (activity.cacheService.contains(trackUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(trackUri);
                                if (cacheItem.keepOffline) {
                                    boolean trackCached = isCacheEnabled && activity.cacheFileExists(cacheItem.fileName);
                                    if (!trackCached) {
                                        // Reset the status
                                        activity.cacheService.setDownloaded(trackUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Verify the actual file exists
                                    boolean trackCached = isCacheEnabled && activity.cacheFileExists(cacheItem.fileName);
                                    if (trackCached) {
                                        activity.cacheService.setDownloaded(trackUri, true);
                                    } else {
                                        // Reset the status
                                        activity.cacheService.setState(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            // else all done, since there's no cache item for this track
                        }
                    }
                }
            } // else no playlist yet - do nothing

            // Autoboxed to Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task never touches the list, even if it already changed cache states.
            if (!isCancelled() && changed.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        // Refresh the adapter so it displays the new cache status
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
    private CacheSyncTask cacheSyncTask;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            // The cache service is taken from the binder the same way as the player service in
            // playerConnection.
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // We always use the same cache file
            cacheService.setCurrentFile("audio_cache.dat");

            // The shared cache file is set first, then the file named after this activity is
            // passed to startMergeAndDelete.
            cacheService.startMergeAndDelete("Audio421053_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheServiceBound = false;
            // Drops the pending cache control along with the connection.
            pendingTask = null;
        }
    };
    private AudioCacheControl pendingTask;

    /**
     * These fields hold what track info dialog 2 shows. onSaveInstanceState stores them and
     * onCreate restores them, so an open dialog shows the same text and scroll position after the
     * activity is recreated.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    private View trackInfoView;
    /**
     * True while dialog 2 is up; showTrackInfo sets it and the dialog's OK button and cancel clear
     * it.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. A non-null value means dialog 3 is up or about to be
     * prepared; it is saved as a parcelable, so after recreation onCreate treats the fetch as
     * still running.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch; it is cancelled when dialog 3 is cancelled and in onDestroy, and cleared
     * by showTrackInfo.
     */
    InfoLoadTask trackInfoTask;
    /**
     * Remembers one stream URI whose probe failed, written from the probe's error callback;
     * isNewHtml compares against it so that URI isn't probed again. Only the last failure is kept.
     */
    volatile String lastBadHtml;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Flips on each blinker tick; the view is shown when the flag is true and hidden when it is
     * false, then the flag is inverted.
     */
    private boolean blinkVisible = false;
    // Blinks the current time view
    private Blinker blinker = new Blinker(
        new Runnable() {
            @Override
            public final void run() {
                if(currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );
    /**
     * The last text passed to setTrackTitle. It is saved across recreation, and several checks
     * compare it with the no_track string to decide whether the title may be replaced or cleared.
     */
    private String statusText;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * The display rotation read in onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * The swatch background color from onToolbarSwatchReady, also applied to the music controls
     * layout there.
     */
    private int toolbarColor;

    /** Handles the player control buttons. */
    @Override
    public void onClick(View view) {
        // Each button below talks to the service through startService intents built from the
        // service's own action names and class.
        if(view == null)
            return;
        //
        switch(view.getId()) {

            // Play does nothing until the service is connected.
            case R.id.play:
                if(audioService == null)
                    break;

                // The service might not have a current playlist yet - set it just in case
                audioService.setPlaylist(playlist);
                // resumePosition is set to 0 before the intent starts, as with every playlist
                // hand-over in this class.
                audioService.resumePosition = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The service is told which track to play: the playlist's current index, or 0 when
                // there is no playlist. PLAYER_TYPE is always 0 here.
                playIntent.putExtra("com.valvofen.emhsn.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.valvofen.emhsn.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            break;

            case R.id.pause:
                if(audioService == null)
                    break;
                //
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            break;

            case R.id.stop:
                if(audioService == null)
                    break;
                //
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            break;

            case R.id.next:
                // If the service plays this playlist, the service advances. Otherwise only the
                // local playlist cursor moves and the list is redrawn, and no sound starts.
                if(isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if(playlist != null) {
                    // MANUAL is passed as the reason for this advance.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            break;

            case R.id.prev:
                if(this.isPlayingThisPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            break;

            case R.id.indicator_shuffle:
                // A two-way toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL, each with its own toast text.
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            break;

            case R.id.indicator_repeat:
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; each step stores
                // the new mode and shows a toast.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();

                switch(repeatMode) {

                    case OFF:
                        // Set repeat current song mode
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;

                    case ONE_TRACK:
                        // Set repeat all mode
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;

                    case ALL_TRACKS:
                        // Set repeat off mode
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;

                    default:
                    break;
                }
            break;
        }
    }

    /**
     * Negative positions from the adapter, such as RecyclerView.NO_POSITION (-1), are ignored; any
     * other position becomes the current track and starts playing.
     */
    @Override
    public void onItemClick(int position) {
        if(position < 0)
            return; // Sanity check
        // Make this track the current track, then start playback
        this.playTrackAt(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry carries the track position as its item id and the action as its group id,
        // which onContextItemSelected reads back. Nothing is added for an invalid position.
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry is added only for a non-null item; a null item gets the
                // generic header and still gets the sound and share entries.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone radio, since setAsSound rejects ringtones
            // on devices without one.
            if(ringtoneAllowed) {
                if(this.hasTelephony())
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the track position and the group id carries the action. Groups 1 to 4
     * and 6 match onCreateItemContextMenu, and 11 to 19 are handled here as well.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track position, so -1 means the entry didn't come from the track
        // menu and goes to super.
        int position = item.getItemId();
        if(position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch(groupId) {

            // Stores the track and opens progress dialog 3; onPrepareDialog then starts the fetch
            // that ends in showTrackInfo.
            case 6:
                // Track info
                if(playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if(track != null) {
                        track.source.isLive();
                        pendingTrackInfoItem = track;
                        showDialog(3);
                    }
                }
                return true;

            // Groups 1 to 3 first need write-settings access. Below Android M canWriteSettings is
            // always true, so the request goes straight to the storage permission step; otherwise
            // a dialog sends the user to system settings, and onActivityResult resumes the
            // request.
            case 1:
                if(ringtoneAllowed) {
                    if(canWriteSettings()) {
                        setAsSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;

            case 2:
                if(notificationSoundAllowed) {
                    if(canWriteSettings()) {
                        setAsSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;

            case 3:
                if(alarmSoundAllowed) {
                    if(canWriteSettings()) {
                        setAsSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;

            case 4:
                if(shareAllowed) {
                    // Stays null when there is no playlist or no item at the position, and then
                    // nothing is shared after the toast.
                    Intent sharingIntent = null;
                    if(playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if(track != null) {
                            String nowPlayingText = buildNowPlayingText(track);
                            // buildNowPlayingText wraps the item's text in the listening_to
                            // string; only an empty result falls back to the app name.
                            String sharingText = nowPlayingText.length() == 0
                                ? getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameId))
                                : nowPlayingText;
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, sharingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                return true;

            case 11:
                // Download the track and play it when ready
                if(playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if(track != null && track.isRemote() && !track.source.isLive()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next().
                        // With flags 0, getService returns an existing matching PendingIntent and
                        // keeps that one's old extras, so a reused code could autoplay a track
                        // from an earlier request.
                        int requestCode = IdGenerator.next();
                        // Builds a play request for this exact track and playlist; it is wrapped
                        // in a PendingIntent and runs only when the download completes.
                        Playlist currentPlaylist = this.playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.valvofen.emhsn.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.valvofen.emhsn.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.valvofen.emhsn.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null) {
                            playIntent.putExtra("com.valvofen.emhsn.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        // The manager prefix and the load PendingIntent below carry what is needed
                        // to load this playlist file again along with the play request.
                        playIntent.putExtra("com.valvofen.emhsn.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio421053_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.valvofen.emhsn.extra.TITLE", title);
                        }
                        // The load intent is wrapped with its own fresh request code from
                        // IdGenerator.next(), for the same reason as the autoplay intent.
                        Intent loadIntent = Audio421053_PlaylistManager.buildLoadIntent(this, "Audio421053_playlist.json");
                        playIntent.putExtra("com.valvofen.emhsn.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same data goes
                        // out as a DOWNLOAD intent with AUTOPLAY true and the autoplay
                        // PendingIntent.
                        if(cacheService != null) {
                            cacheService.startDownload(track.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.valvofen.emhsn.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.valvofen.emhsn.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.valvofen.emhsn.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.valvofen.emhsn.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case 12:
                // Download the track
                if(playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if(track != null && track.isRemote() && !track.source.isLive()) {
                        // Only remote, non-live tracks can be downloaded; the fallback intent sets
                        // AUTOPLAY to false, so the file is only cached.
                        if(cacheService != null) {
                            cacheService.download(track.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.valvofen.emhsn.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.valvofen.emhsn.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("com.valvofen.emhsn.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;

            case 13:
                // Cancelling needs a bound cache service; there is no intent fallback for it.
                if(playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if(track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                return true;

            // Both groups play the track at the position, the same way as a plain item click.
            case 14:
            case 15:
                playTrackAt(position);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause the current track
                if(audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // Acts only when the position is the current track of the playlist the service
                    // holds; any other track leaves playback untouched.
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;

            case 17:
                // Stop the current track
                if(audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;

            case 18:
                // Reset the position of the track
                if(audioService != null && playlist != null) {
                    boolean reset = false;
                    // For the track the service holds now, the player seeks to 0 and the saved
                    // progress is cleared; for any other track only the cache's saved progress is
                    // cleared.
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);
                        if(cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        reset = true;
                    } else if(cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        reset = true;
                    }
                    // The list is redrawn only when something was reset, so the row's progress
                    // display updates.
                    if(reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case 19:
                // Delete the downloaded file
                if(playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if(track != null) {
                        // Deletion goes to the bound cache service when there is one, and
                        // otherwise to the cache service through a DELETE intent.
                        if(cacheService != null) {
                            cacheService.deleteCache(track.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.valvofen.emhsn.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.valvofen.emhsn.extra.FROM_URI", track.uri);
                        startService(deleteIntent);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio421053_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Looks up, through the shared checker, whether the "material" parent screen can be
        // reached.
        return parentChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission. The result code isn't used;
        // canWriteSettings re-checks the permission, and if it was granted the stored request
        // resumes and may then ask for storage access.
        switch(requestCode) {
            case 50:
                if(canWriteSettings()) {
                    if(pendingPermissionCode != -1 && pendingTrackPosition != -1) {
                        setAsSoundWithPermission(pendingPermissionCode, pendingTrackPosition);
                    }
                } else {
                    // When the user came back without granting access, the pending request is
                    // dropped.
                    pendingPermissionCode = -1;
                    pendingTrackPosition = -1;
                }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched before anything else, since onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        //
        setToolbarTitle(R.string.Audio421053_activity_title);
        //
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub before the buttons are looked up, because
        // the buttons live in that layout.
        if(controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id from its own layout file instead of
            // taking one from the stub.
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if(inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }
        //
        if(this.playButton == null) {
            // Any button missing from the layout is just skipped, because each listener is set
            // only after a null check.
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        //
        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        //
        ImageButton prev = (ImageButton)this.findViewById(R.id.prev);
        if(prev != null)
            prev.setOnClickListener(this);
        //
        ImageButton next = (ImageButton)this.findViewById(R.id.next);
        if(next != null)
            next.setOnClickListener(this);
        //
        ImageButton shuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffle != null)
            shuffle.setOnClickListener(this);
        //
        ImageButton repeat = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeat != null)
            repeat.setOnClickListener(this);
        //
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Called without a null check, so the audio_main layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a retained value other than -1 is kept.
        if(appNameId == -1) {
            appNameId = AppNameResolver.getAppNameResId(this);
        }

        boolean gettingTrackInfo;
        // Restores the track info and toolbar state written in onSaveInstanceState; the keys must
        // match there exactly.
        if(savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            // "LastBad7Html" is the key onSaveInstanceState writes.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved item means a track info fetch was running, so gettingTrackInfo becomes true
            // and onPrepareDialog can restart the fetch for dialog 3.
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }

            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            // The scroll position defaults to 0 when the dialog wasn't open at save time.
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Get the state of the player UI
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown at once; a null one leaves the title for
            // refreshPlayerUi to fill.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent launchIntent = this.getIntent();
        if(launchIntent != null) {
            // -1 means the launch intent asked for no particular track.
            this.autoPlayTrackIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;

        // While the manager is loading, a PLAYLIST_LOADED broadcast will deliver the playlist, so
        // a new request is made only when it isn't.
        if(
            !Audio421053_PlaylistManager.isLoading(this)
        ) {
            // This will return TRUE only if we actually have files to expand
            this.playlistExpandable = Playlist.needsExpansion(
                this,
                R.array.Audio421053_track_types,
                R.array.Audio421053_track_files
            );

            // needsRefresh is set, so the refresh menu item is kept for an expandable playlist.
            if(this.playlistExpandable) {
                this.needsRefresh = true;
                // The maximum age is one day. 0 is passed while a track info dialog is being
                // restored.
                this.loadPlaylistWithMaxAge(
                    !this.showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L
                );
            } else {
                // Just use the strings that came from the resource array
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // The asset folder for the resource playlist; onPrepareDialog and setAsSound use
                // playlist.folder to build asset paths.
                playlistExpander.folder = "Audio421053/playlist_851954_714223_421053";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(
                    this,
                    R.array.Audio421053_track_files,
                    R.array.Audio421053_track_titles,
                    R.array.Audio421053_track_descriptions,
                    R.array.Audio421053_track_types
                );
                // Modes come from preferences, so a freshly built playlist keeps the user's
                // shuffle and repeat choices.
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                // Uses the same folder, load mode and class-name id as loadExpandedPlaylist, so a
                // playlist from either path carries the same identity fields.
                resourceExpander.id = this.getClass().getName();
                playlist = resourceExpander.build();

                // The playlist already exists here, so the adapter can be set up at once.
                this.refreshAdapter();
            }
        } else {
            // Flags are recomputed only on a fresh start; after recreation the saved values
            // restored above are kept.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.needsExpansion(this, R.array.Audio421053_track_types, R.array.Audio421053_track_files);
                this.needsRefresh = this.playlistExpandable;
            }

            // If we're expanding the playlist, show the progress icon
            if(Audio421053_PlaylistManager.isExpanding(this)) {
                // Starts the animation now, or defers it to onCreateOptionsMenu when the menu item
                // doesn't exist yet.
                this.startRefreshAnimation();
            }
        }

        // allow setting media stream type
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        //
        LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad loads the content ad into the same layout again.
        AdManager.loadContentAd(this, contentAdLayout);

        // Stores the display rotation; displayRotation stays -1 when getDefaultDisplay returns
        // null.
        WindowManager windowManager = (WindowManager)this.getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies a text color.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the fetched track info and dialog 3 is the progress spinner while it is
        // fetched; any other id goes to super.
        switch(id) {
            case 2:
                // The inflated view is kept, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // The content is not filled here; onPrepareDialog fills it each time the dialog is
                // shown, from the track info fields.
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(this.trackInfoView)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which) {
                            // OK and cancel both clear the flag, so onSaveInstanceState doesn't
                            // save the dialog as still open.
                            Audio421053.this.showingTrackInfo = false;
                        }
                    }
                )
                .setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialog) {
                            Audio421053.this.showingTrackInfo = false;
                        }
                    }
                );

                return builder.create();

            case 3:
                // Indeterminate, since the probe tasks don't report progress.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the fetch and drops the pending item, then removes the dialog
                // so the next show builds a new one; a cancel with no task running changes
                // nothing.
                dialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialog) {
                            // If it was active, cancel it
                            if(Audio421053.this.trackInfoTask != null) {
                                Audio421053.this.trackInfoTask.cancel(true);
                                Audio421053.this.trackInfoTask = null;
                                Audio421053.this.pendingTrackInfoItem = null;
                                Audio421053.this.removeDialog(3);
                            }
                        }
                    }
                );

                return dialog;

            default:
            break;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on, the share item is pinned as an action with the share icon; otherwise
        // it is removed from the menu.
        if(this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists; a deferred startRefreshAnimation
        // request runs here once the item exists.
        if(this.needsRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if(this.startProgressWhenReady)
                startRefreshAnimation();
        } else {
            // Not used - remove it
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch stops a late result from posting dialogs to a destroyed activity.
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        // The service reference is dropped here; the bind itself was already released in onStop.
        this.pendingTrackInfoItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave this false are passed on to super.onOptionsItemSelected as well.
        boolean handled = true;

        switch(item.getItemId()) {

            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

            case R.id.refresh:
                // Refresh the playlist
                this.savePlaybackState();
                // The list position and playback state are saved before the playlist is expanded
                // again.
                this.loadExpandedPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            break;

            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle choices are applied here and the item is also passed to super, because
                // handled is set to false.
                handled = false;
            break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
            break;

            case R.id.repeat_mode_off:
                // Repeat choices count as handled only when a playlist exists; otherwise the item
                // goes to super and the mode is left unchanged.
                if(playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
            break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
            break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
            break;

            case R.id.share: {
                // Text comes from the service's track first, then from the activity's current
                // playlist item, and finally from the app name.
                String sharingText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getTrackTitle();
                    if (
                        nowPlaying != null &&
                        nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))
                    ) {
                        // The no_track placeholder title is never shared.
                        sharingText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    // Streams add their URI. For example, a stream titled "Radio" gives the
                    // listening_to text for "Radio" followed by a space and the stream's URI.
                    if (currentItem != null && currentItem.isStream()) {
                        if (sharingText.length() > 0) {
                            sharingText += " ";
                        }
                        sharingText += currentItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    // If we have a playlist, use the current track
                    sharingText = this.buildNowPlayingText(playlist.getCurrentItem());
                }
                // With nothing to say about a track, the app name is shared instead.
                if (sharingText.length() == 0) {
                    sharingText = getString(
                        R.string.listening_to,
                        AppNameResolver.getAppName(this, appNameId)
                    );
                }

                // Share the current track or the name of the app if no current track exists
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, sharingText);
                startActivity(sharingIntent);
            } break;

            case R.id.stop:
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
            break;

            default:
                handled = false;
            break;
        }

        if(!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause so refreshAdapter can restore the list position later.
        this.savePlaybackState();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it again.
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled only while showingTrackInfo is true and its view exists; the dialog
        // keeps its old content otherwise.
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleTextView != null) {
                    // An empty or null title shows the track_has_no_title text instead of a blank
                    // line.
                    titleTextView.setText(
                        this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle : this.getString(R.string.track_has_no_title)
                    );
                }

                // Handle artist ONLY if necessary
                View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                // Each optional section below has a heading, a separator and a text view, and all
                // three are shown or hidden together depending on whether the field is non-empty.
                View artistSeparatorView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);

                if(this.trackArtist != null && this.trackArtist.length() > 0) {
                    if(artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if(artistSeparatorView != null) {
                        artistSeparatorView.setVisibility(View.VISIBLE);
                    }
                    if(artistTextView != null) {
                        artistTextView.setText(this.trackArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if(artistSeparatorView != null) {
                        artistSeparatorView.setVisibility(View.GONE);
                    }
                    if(artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Handle album ONLY if necessary
                View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumSeparatorView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);

                if(this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if(albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if(albumSeparatorView != null) {
                        albumSeparatorView.setVisibility(View.VISIBLE);
                    }
                    if(albumTextView != null) {
                        albumTextView.setText(this.trackAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if(albumSeparatorView != null) {
                        albumSeparatorView.setVisibility(View.GONE);
                    }
                    if(albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // Handle Year ONLY if necessary
                View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearSeparatorView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);

                if(this.trackYear != null && this.trackYear.length() > 0) {
                    if(yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if(yearSeparatorView != null) {
                        yearSeparatorView.setVisibility(View.VISIBLE);
                    }
                    if(yearTextView != null) {
                        yearTextView.setText(this.trackYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if(yearSeparatorView != null) {
                        yearSeparatorView.setVisibility(View.GONE);
                    }
                    if(yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // Handle shoutcast info ONLY if necessary
                View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastSeparatorView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);

                if(this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if(shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastSeparatorView != null) {
                        shoutcastSeparatorView.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if(shoutcastSeparatorView != null) {
                        shoutcastSeparatorView.setVisibility(View.GONE);
                    }
                    if(shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // Handle description ONLY if necessary
                View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionSeparatorView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);

                if(this.trackDescription != null && this.trackDescription.length() > 0) {
                    if(descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if(descriptionSeparatorView != null) {
                        descriptionSeparatorView.setVisibility(View.VISIBLE);
                    }
                    if(descriptionTextView != null) {
                        descriptionTextView.setText(this.trackDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll position is restored only when there is a description, since
                        // only then is the text likely long enough to scroll.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posted, so the scroll runs after the dialog has laid out the new
                            // text; scrolling at once could be clamped to the old content height.
                            scrollView.post(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio421053.this.trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                } else {
                    if(descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if(descriptionSeparatorView != null) {
                        descriptionSeparatorView.setVisibility(View.GONE);
                    }
                    if(descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }

            return;
        } else if(id == 3) {
            // Copied into a final local so the callbacks below keep this item even though the
            // field is cleared when the fetch ends.
            final AudioItem trackInfoItem = this.pendingTrackInfoItem;
            if(trackInfoItem != null) {
                // Live streams are probed for stream metadata; other items go through the tag
                // readers further down.
                if(trackInfoItem.source.isLive()) { // If it's a stream
                    // If the HTML for this URL didn't fail on load, try to load it
                    if(!isNewHtml(trackInfoItem.uri)) {
                        // A URI whose probe failed last time skips the probe and shows the item's
                        // own info right away.
                        this.showTrackInfo(trackInfoItem, StreamInfo.empty());
                    } else {
                        this.pendingTrackInfoItem = trackInfoItem;

                        // The probe reports either stream info or an error; both end in
                        // showTrackInfo, so the progress dialog always gives way to dialog 2.
                        RemoteProbeTask task = new RemoteProbeTask(
                            new RemoteProbeTask.LoadCallback() {
                                @Override
                                public void onStreamInfo(final StreamInfo metaData) {
                                    Audio421053.this.showTrackInfo(trackInfoItem, metaData);
                                }
                                @Override
                                public void onError(final String url, final int code) {
                                    // Remember the failing URL so it isn't probed again
                                    Audio421053.this.lastBadHtml = trackInfoItem.uri;
                                    Audio421053.this.showTrackInfo(trackInfoItem, StreamInfo.empty());
                                }
                            }
                        );
                        // Stored so cancelling dialog 3 or destroying the activity can stop it.
                        Audio421053.this.trackInfoTask = task;

                        task.execute(trackInfoItem.uri);
                    }
                    return;
                }

                this.pendingTrackInfoItem = trackInfoItem;

                // Whatever tags are read, showTrackInfo gets StreamInfo.empty(), so the dialog
                // shows the item's own title and description.
                MetadataListener infoCallbacks = new MetadataListener() {
                    @Override
                    public void onMetadata(final TrackMetadata tags) {
                        Audio421053.this.showTrackInfo(trackInfoItem, StreamInfo.empty());
                    }
                };

                // Assets are read through a file descriptor; every other item is probed by its
                // URI.
                if(trackInfoItem.isAsset()) {
                    // Local asset
                    AssetInfoTask assetTask = new AssetInfoTask(infoCallbacks);
                    // The task is stored before execute so cancellation can reach it.
                    Audio421053.this.trackInfoTask = assetTask;

                    try {
                        String trackUriStr = trackInfoItem.uri;
                        String folder = playlist.folder;
                        // For example, folder "a/b" and uri "x.mp3" give "a/b/x.mp3"; a null or
                        // empty folder leaves the uri alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + trackUriStr : trackUriStr;

                        // openFd throws IOException when the asset can't be opened as a
                        // descriptor, which leads to the catch below.
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                    } catch(IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            // On failure the progress dialog is replaced with dialog 2 showing
                            // only the title, posted so it runs after the dialog is prepared.
                            this.handler.post(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio421053.this.removeDialog(3);

                                        Audio421053.this.trackTitle = trackInfoItem.title;
                                        Audio421053.this.trackInfoScrollY = 0;

                                        Audio421053.this.showingTrackInfo = true;
                                        Audio421053.this.showDialog(2);
                                    }
                                }
                            );
                        }
                    }
                    return;
                }

                // Everything else is an ordinary clip
                ProbeTask task = new ProbeTask(infoCallbacks);
                // The ordinary probe works from the URI, while the asset task above needs a file
                // descriptor.
                Audio421053.this.trackInfoTask = task;

                task.execute(trackInfoItem.uri);
                return;
            }

            // With no pending item, such as a restore without a saved item, there is nothing to
            // fetch, so the progress dialog is removed after the current prepare pass.
            if(this.handler != null) {
                this.handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            Audio421053.this.removeDialog(3);
                        }
                    }
                );
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Get the subgroup so we can check the selected value
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        // Marks the current mode's item as checked in each submenu, reading the modes from
        // preferences so the menu matches the indicators.
        if(shuffleModeItem != null) {
            SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
            if(shuffleModeSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();

                // SEQUENTIAL checks shuffle_mode_off; every other mode checks shuffle_mode_on.
                int activeItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;
                MenuItem activeItem = shuffleModeSubmenu.findItem(activeItemId);
                if(activeItem != null) {
                    activeItem.setChecked(true);
                }
            }
        }
        // Get the subgroup so we can check the selected value
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if(repeatModeItem != null) {
            SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
            if(repeatModeSubmenu != null) {
                // Get current value
                Playlist.RepeatMode repeatMode = this.getRepeatMode();

                // Defaults to the off item, so any mode other than ONE_TRACK or ALL_TRACKS shows
                // repeat as off.
                int activeItemId = R.id.repeat_mode_off;
                switch(repeatMode) {

                    case ONE_TRACK:
                        activeItemId = R.id.repeat_mode_single;
                    break;

                    case ALL_TRACKS:
                        activeItemId = R.id.repeat_mode_all;
                    break;

                    default:
                    break;
                }

                MenuItem activeItem = repeatModeSubmenu.findItem(activeItemId);
                if(activeItem != null) {
                    activeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes match pendingPermissionCode values 1 to 3. Each one completes the stored
     * request with the track position kept in pendingTrackPosition.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound types used as request codes. A grant sets that sound for
        // pendingTrackPosition; a denial does nothing more.
        switch(requestCode) {
            case 1:
                // An empty grantResults array counts as a denial.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
            break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending request is cleared after every result, including codes passed to super, so a
        // request is never retried on its own.
        this.pendingPermissionCode = -1;
        this.pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only playlists that come from the manager are reloaded on restart; a resource playlist
        // is already complete.
        if(this.playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus playlistStatus = Audio421053_PlaylistManager.getStatus(this);
            // An EXPANDED playlist is expanded again right away. A SAVED one is loaded with a
            // one-day limit, and if it is too old the manager answers PLAYLIST_NOT_LOADED and the
            // receiver then expands it.
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                // We can load it immediately
                this.loadExpandedPlaylist();
            } else if(playlistStatus == PlaylistStatus.SAVED) {
                // The playlist was saved - verify that it didn't expire
                this.loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only an ongoing fetch saves its item; onCreate sets gettingTrackInfo when the item comes
        // back.
        if(this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read only while dialog 2 is showing; otherwise no
        // TrackInfoScrollY is written and onCreate restores 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            // Get the scroll position
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);

        // These three flags let onCreate restore the refresh item state without asking the
        // playlist manager again.
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from the podcast preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start; the START action names no track, so binding alone doesn't begin
        // playback, and BIND_AUTO_CREATE creates the service if needed.
        if(!serviceBound && !serviceBinding) {
            // Bind to the service with no track specified
            this.serviceBinding = true;
            Intent playIntent = new Intent("com.valvofen.emhsn.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.valvofen.emhsn.extra.PLAYER_TYPE", 0);
            this.bindService(playIntent, this.playerConnection, BIND_AUTO_CREATE);
        }

        //
        if(this.audioServiceReceiver == null) {
            // One receiver covers state, now-playing text, position, track and error broadcasts
            // from the player service.
            IntentFilter intentFilter = new IntentFilter("com.valvofen.emhsn.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.valvofen.emhsn.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.valvofen.emhsn.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.valvofen.emhsn.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.valvofen.emhsn.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        //
        if(this.ringtoneReceiver == null) {
            // Receives the result broadcasts of SetRingtoneService, which setAsSound starts.
            IntentFilter intentFilter = new IntentFilter("com.valvofen.emhsn.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.valvofen.emhsn.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if(this.playlistReceiver == null) {
            // Covers every result the playlist manager can broadcast for this playlist, including
            // the ERROR action.
            IntentFilter intentFilter = new IntentFilter("com.valvofen.emhsn.Audio421053.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.valvofen.emhsn.Audio421053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.valvofen.emhsn.Audio421053.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.valvofen.emhsn.Audio421053.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.valvofen.emhsn.Audio421053.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // May update UI
        this.refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when it comes from the manager and no save is already
        // running.
        if(
            this.playlistExpandable && !Audio421053_PlaylistManager.isSaving(this)
        ) {
            // Post the intent that saves the playlist to the filesystem and forget about it
            this.savePlaylist();
        }

        // Cancelling stops the cache sync between tracks and keeps onPostExecute from touching the
        // list.
        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A pending bind is unbound too, so the next start binds again.
        if(this.serviceBound || this.serviceBinding) {
            // Checking serviceBinding as well unbinds a bind that was requested but hasn't
            // connected yet.
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if(this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if(this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Clearing seekBar ends the progressUpdater loop, and clearing trackTitleView makes the
        // next refresh look the views up again.
        this.trackTitleView = null;
        this.seekBar = null;

        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means the swatch had no background color, so the music controls keep their current
        // background.
        if(backgroundColor != -1) {
            this.toolbarColor = backgroundColor;

            // Looked up as a LinearLayout by the music_controls id.
            LinearLayout audioControls = (LinearLayout)findViewById(R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(this.toolbarColor);
            }
        }
        // else don't change it

        // Always call this to compute colors in the bottom section
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service plays the playlist this activity
            // shows.
            String intentAction = intent.getAction();

            boolean forThisPlaylist = Audio421053.this.isPlayingThisPlaylist();
            if(!forThisPlaylist) {
                // Don't do anything until the playlist we're displaying is the current playlist
                return;
            }

            if("com.valvofen.emhsn.broadcast.STATE_CHANGED".equals(intentAction)) {
                // The media player state has changed, find out what the new state is
                String playerStateStr = intent.getStringExtra("com.valvofen.emhsn.extra.STATE");
                intent.getIntExtra("com.valvofen.emhsn.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the exact name of a PlayerState; valueOf throws for null
                // or any other string.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateStr);
                switch (playerState) {
                    // Preparing shows the new title, the pause button and "0:00", and clears any
                    // blink left from a pause.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        // Every state except Paused stops the blinking and shows the time.
                        stopBlink();

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // Looked up again because onStop may have cleared it.
                        if(seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        stopBlink();

                        // Only clear the title if it isn't the "no track" message
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlayerUi reads the new duration and position and starts the
                    // once-a-second progress loop.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blinking current time; the
                        // other states stop it.
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Need to update the adapter so it displays the new play state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the list so each row can show the new play state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valvofen.emhsn.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // The position uses the same units as getPosition and the seek bar max,
                    // which is the duration.
                    int progress = intent.getIntExtra("com.valvofen.emhsn.extra.SEEK_POSITION", 0);
                    // Set on the seek bar and label directly, without calling the service.
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }
            } else if("com.valvofen.emhsn.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // An empty text becomes the no_track message. While the player is stopped, any
                // other text clears the title unless the no_track message is already shown.
                String newText = intent.getStringExtra("com.valvofen.emhsn.extra.NOW_PLAYING_TEXT");
                if(newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if(
                    audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                } // else just show what we were given

                // Shown through setTrackTitle, which also stores it as statusText.
                setTrackTitle(newText);
            } else if("com.valvofen.emhsn.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // Nothing to do
            } else if("com.valvofen.emhsn.broadcast.ERROR".equals(intentAction)) {
                // A null error message leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.valvofen.emhsn.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both adopt the manager's current playlist, restore the user's
            // modes and sync the service; only LOADED also saves.
            String intentAction = intent.getAction();

            if("com.valvofen.emhsn.Audio421053.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // The service gets the new playlist if it has none or already plays this one
                boolean resetService = !(audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                // Ensure that the playlist doesn't wipe out the current user's choices
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The playlist comes from the manager's static current playlist; the broadcast
                // itself doesn't carry it.
                Playlist loadedPlaylist = Audio421053_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // We have a NEW playlist, so we ALWAYS have to restore the repeat and shuffle mode!
                    playlist.repeatMode = repeatMode;
                    // resetService was computed against the previous playlist: it is true when the
                    // service exists and either has no playlist or holds the same one. For
                    // example, a service on another playlist gives false, so its playback isn't
                    // replaced.
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist carries the service's current track over into the new
                    // playlist before the adapter shows it.
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    // Reset the shuffle and repeat mode icons
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist to the filesystem
                    savePlaylist();

                    // When resetService is true, audioService is non-null, so it can be called
                    // here.
                    if(resetService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // The player bar and a paused blink are refreshed for the new playlist object.
                    refreshPlayerUi();

                    if(audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlayerState.Paused) {
                        if(blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if("com.valvofen.emhsn.Audio421053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // Go expand the playlist
                Audio421053.this.loadExpandedPlaylist();
            } else if("com.valvofen.emhsn.Audio421053.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // The service gets the new playlist if it has none or already plays this one
                boolean resetService = !(audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                // Ensure that the playlist doesn't wipe out the current user's choices
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Handled like a loaded playlist, but savePlaylist isn't called here; the expand
                // request from loadExpandedPlaylist carries SAVE_AFTER_EXPANDING.
                Playlist expandedPlaylist = Audio421053_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    // We have a NEW playlist, so we ALWAYS have to restore the repeat and shuffle mode!
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    // Reset the shuffle and repeat mode icons
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The same service hand-over as in the LOADED case, using the resetService
                    // value computed above.
                    if(resetService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The refresh animation stops after expansion even when the manager returned no
                // playlist.
                stopRefreshAnimation();
            } else if(!"com.valvofen.emhsn.Audio421053.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
                && "com.valvofen.emhsn.Audio421053.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // Only the ERROR action reaches this branch; a PLAYLIST_SAVED broadcast gets no
                // handling.
                String statusStr = intent.getStringExtra("com.valvofen.emhsn.PlaylistManager.extra.STATUS");
                if(statusStr != null) {
                    // valueOf throws if the STATUS extra isn't a PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusStr);
                    switch(playlistStatus) {
                        // Only an expansion error stops the animation; save and load errors are
                        // ignored.
                        case ERROR_EXPANDING:
                            Audio421053.this.stopRefreshAnimation();
                        break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            // Ignore it
                        break;

                        default: break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if(!"com.valvofen.emhsn.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.valvofen.emhsn.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /** Stops the blinking and makes the current time visible. */
    private void stopBlink() {
        // When either the blinker or the view is null, nothing changes.
        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean cacheFileExists(String fileName) {
        // False when no cache service is bound or the file name is null or empty; otherwise true
        // only if a file exists at the path the service returns for that name.
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    /** Makes the given playlist the service's playlist while keeping the current track. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded playlist to the service while keeping the track the service is on.
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // When the service's playlist differs from the activity's, it must still be the
                // same playlist; otherwise the method returns without handing anything over.
                if(!servicePlaylist.isIdenticalTo(playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when it still points at the item the service
                    // reports as current. Otherwise that item is looked up in the new playlist,
                    // first as an item and then by URI; for example, if the service says index 3
                    // but the playing item sits at 5 in the new list, 5 is used.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if(currentTrackIndex == -1 ||
                        !AudioItem.areSame(
                            servicePlaylist.getItem(currentTrackIndex),
                            audioService.getCurrentItem()
                        )
                    ) {
                        // The user might have changed the current track before the expanded playlist got back
                        AudioItem newTrackMaybe = audioService.getCurrentItem();

                        if(newTrackMaybe != null) {
                            // Make the same track current in the new playlist
                            currentTrackIndex = newPlaylist.indexOf(newTrackMaybe);
                            if(currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(newTrackMaybe.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's own current index.
                    if(newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // Copies the player state into the new playlist so savePlaybackState records it
                // later.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached as well when the service has no playlist, in which case the new one is
            // handed over with no index carried across.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private String buildNowPlayingText(AudioItem item) {
        // The text is passed through the listening_to string at the end, so the result isn't empty
        // even for a null item.
        String nowPlayingText = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // For example, title "Intro" with artist "Band" and album "Live" gives "Intro
                // (Band, Live)"; title "Intro" with only a year gives "Intro (year)"; a title with
                // no artist, album or year stays "Intro".
                if(hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title + " (";

                    if (hasArtist) {
                        nowPlayingText += artist;

                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            nowPlayingText += album;

                            if (hasYear) {
                                nowPlayingText += ", " + year;
                            }
                        } else if (hasYear) {
                            nowPlayingText += year;
                        }
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }

                if(item.isStream()) {
                    // Add the URI to the end
                    if(nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                // Without a title, the item's URI is used when it isn't empty; otherwise the
                // listening_to text gets an empty argument.
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * The track position comes from onContextItemSelected and onActivityResult. It is stored
     * first so that the permission callbacks can finish the same request later.
     */
    private void setAsSoundWithPermission(int permissionCode, int trackPosition) {
        // Record the pending operation type and track, in case we need to ask
        // first and get called back again
        this.pendingPermissionCode = permissionCode;
        // Storing the request before any prompt lets the confirm dialog and
        // onRequestPermissionsResult finish or drop the same request.
        this.pendingTrackPosition = trackPosition;

        // Verify permission before calling, in case it was removed
        if(ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // See if we need to show the explanation
            if(ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                // The rationale dialog shows first; OK asks for the permission and Cancel or
                // dismissal drops the request.
                String message = getString(R.string.file_save_permission_request);

                this.showConfirmDialog(message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The same listener handles both buttons; only the positive one asks
                            // for the permission, and its request code is the stored sound type,
                            // which onRequestPermissionsResult switches on.
                            switch (which) {

                                case DialogInterface.BUTTON_POSITIVE: {
                                    // Request the permission by its code.
                                    // The callback will get it and complete the request
                                    ActivityCompat.requestPermissions(
                                        Audio421053.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode
                                    );
                                }
                                break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    // User cancelled
                                    pendingPermissionCode = -1;
                                    pendingTrackPosition = -1;
                                }
                                break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            // User canceled without making a decision
                            pendingPermissionCode = -1;
                            pendingTrackPosition = -1;
                        }
                    }
                );
                // The request stays pending until the dialog or the permission callback ends it.
                return;
            }
            // No explanation needed, just request the permission
            // The callback will get it and complete the request
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                permissionCode
            );
            // Nothing is set yet; onRequestPermissionsResult sets the sound if access is granted.
            return;
        }

        // We have permission, so proceed with the operation
        switch(permissionCode) {
            // Maps the stored codes onto RingtoneManager types; any other code sets nothing.
            case 1: this.setAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE); break;
            case 2: this.setAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: this.setAsSound(trackPosition, RingtoneManager.TYPE_ALARM); break;
            default: break;
        }

        // Cleared after the sound is requested, so a later permission callback can't repeat it.
        this.pendingPermissionCode = -1;
        this.pendingTrackPosition = -1;
    }

    private void loadPlaylistWithMaxAge(long maxAge) {
        // Launch the playlist manager service to load (& then rebroadcast) the playlist
        Intent playlistIntent = new Intent(
            "com.valvofen.emhsn.Audio421053.PlaylistManager.action.LOAD", null,
            this,
            Audio421053_PlaylistManager.class
        );
        // The load request uses the same file name as savePlaylist and loadExpandedPlaylist.
        playlistIntent.putExtra("com.valvofen.emhsn.PlaylistManager.extra.FILENAME", "Audio421053_playlist.json");
        // 0 is passed while a track info dialog is being restored and one day otherwise; the
        // result comes back through PlaylistManagerReceiver.
        playlistIntent.putExtra("com.valvofen.emhsn.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(playlistIntent);
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo metaData) {
        // Task is complete
        this.trackInfoTask = null;
        // The fetch counts as finished here, so onSaveInstanceState no longer saves the item and
        // cancel has nothing to stop.
        this.pendingTrackInfoItem = null;

        // Can be called from task callbacks, so all dialog and field work is posted onto the main
        // thread.
        if(Audio421053.this.handler != null) {
            Audio421053.this.handler.post(
                new Runnable() {
                    @Override
                    public final void run() {
                        Audio421053.this.removeDialog(3);

                        // StreamInfo.empty() is compared by reference; that value or null means
                        // there is no stream data to show.
                        if(metaData != null && metaData != StreamInfo.empty()) {
                            String lineSeparator = System.getProperty("line.separator");

                            // For example, item "Radio" and song "Tune" give "Radio", a blank
                            // line, then "Tune"; an empty song title leaves just "Radio".
                            Audio421053.this.trackTitle = metaData.getSongTitle().length() > 0
                                ? item.title + lineSeparator + lineSeparator + metaData.getSongTitle()
                                : item.title;

                            // Builds five lines: online or offline from status (non-zero means
                            // online), current and unique listeners, peak, maximum and bitrate.
                            Audio421053.this.trackShoutcast = Audio421053.this.getString(metaData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator + Audio421053.this.getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners)
                                + lineSeparator + Audio421053.this.getString(R.string.metadata_peak_listeners, metaData.peakListeners)
                                + lineSeparator + Audio421053.this.getString(R.string.metadata_max_listeners, metaData.maxListeners)
                                + lineSeparator + Audio421053.this.getString(R.string.metadata_bitrate, metaData.bitrate);
                        } else {
                            Audio421053.this.trackTitle = item.title;
                            Audio421053.this.trackShoutcast = "";
                        }
                        // Artist, album and year are always cleared, so dialog 2 hides those
                        // sections; the description comes from the item.
                        Audio421053.this.trackArtist = "";
                        Audio421053.this.trackAlbum = "";
                        Audio421053.this.trackYear = "";
                        Audio421053.this.trackDescription = item.description;
                        Audio421053.this.trackInfoScrollY = 0;
                        Audio421053.this.showingTrackInfo = true;

                        Audio421053.this.showDialog(2);

                        Audio421053.this.isNewHtml(item.uri);
                    }
                }
            );
        }
    }

    /** Sets up the shuffle indicator, based on the given shuffle mode. */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL and any unknown mode show the plain shuffle icon in the inactive tint;
        // SHUFFLE keeps the current drawable and only turns it to the accent color.
        ImageButton shuffleIndicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicatorView != null) {
            switch(shuffleMode) {

                case SEQUENTIAL:
                    shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

                case SHUFFLE:
                    shuffleIndicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

                default:
                    shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedbackMessage) {
        // The local playlist is reshuffled on each switch to SHUFFLE, so turning shuffle off and
        // on again gives a new order.
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        // The service's copy is shuffled only when its order differs from the activity's playlist,
        // or when the activity has no playlist.
        Playlist servicePlaylist = this.audioService != null
            ? this.audioService.getPlaylist() : null;

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE
                && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(shuffleMode);

        // Stored in the shared audio preferences, where getShuffleMode reads it back.
        SharedPreferences settings = this.getPrefs();
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
                // commit writes synchronously, so getShuffleMode returns the new mode right away.
                editor.commit();
            }
        }

        // Menu choices pass null and show no toast; the indicator button passes a message.
        if(feedbackMessage != null && feedbackMessage.length() > 0) {
            this.showToast(feedbackMessage);
        }
    }

    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            // The toast is created empty and gets its text below.
            if(toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void applyToolbarColors(int textColor) {
        // -1 means no swatch text color, so the toolbar theme's primary text color is used when
        // that theme exists; otherwise the previous accent stays.
        if(textColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapContext(this, toolbarThemeId));
            }
        } else {
            this.accentColor = textColor;
        }

        // When there is no toolbar theme, the indicators get the same color as the accent.
        this.inactiveColor = this.accentColor;

        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(toolbarThemeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapContext(this, toolbarThemeId), this.accentColor);
        }

        // Play, pause, next and previous icons and the title and time texts get the accent color;
        // the shuffle and repeat indicators get the inactive tint below.
        ImageView playImageView = (ImageView)this.findViewById(R.id.play);
        if(playImageView != null) {
            playImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView)this.findViewById(R.id.pause);
        if(pauseImageView != null) {
            pauseImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView)this.findViewById(R.id.track_title);
        if(titleTextView != null) {
            titleTextView.setTextColor(this.accentColor);
        }

        TextView currentTimeTextView = (TextView)this.findViewById(R.id.time_current);
        if(currentTimeTextView != null) {
            currentTimeTextView.setTextColor(this.accentColor);
        }

        ImageView prevImageView = (ImageView)this.findViewById(R.id.prev);
        if(prevImageView != null) {
            prevImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = (ImageView)this.findViewById(R.id.next);
        if(nextImageView != null) {
            nextImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // These start in the inactive tint; updateShuffleIndicator and updateRepeatIndicator
        // switch them to the accent when a mode is on.
        ImageView shuffleImageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(shuffleImageView != null) {
            shuffleImageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatImageView != null) {
            repeatImageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView)this.findViewById(R.id.time_total);
        if(totalTimeTextView != null) {
            totalTimeTextView.setTextColor(this.accentColor);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedbackMessage) {
        // The service gets the mode first and the local playlist second, so both use the same
        // repeat behavior.
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        // ensure the playlist behaves like the service
        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        // Set the repeat indicator
        this.updateRepeatIndicator(repeatMode);

        // Stored in the shared audio preferences like the shuffle mode, and committed
        // synchronously.
        SharedPreferences settings = this.getPrefs();
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if(feedbackMessage != null && feedbackMessage.length() > 0) {
            this.showToast(feedbackMessage);
        }
    }

    /**
     * The file is copied by SetRingtoneService, which reports back by broadcast.
     */
    private void setAsSound(int trackPosition, int ringtoneType) {
        // Make sure we can see to read the asset
        String state = Environment.getExternalStorageState();

        // Mounted external storage is required for every sound type; otherwise a toast names the
        // sound type.
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            if(this.playlist != null) {
                // An invalid position gives a null item and the could-not-get-item toast.
                AudioItem item = this.playlist.isValidIndex(trackPosition) ? this.playlist.getItem(trackPosition) : null;
                if(item != null) {
                    // Live streams can't be set as a sound
                    if(item.source.isLive()) {
                        // Live streams are refused with a toast that names the sound type.
                        String soundTypeName = this.getSoundTypeName(ringtoneType);

                        String toastMessage = this.getString(R.string.unable_to_set_live_stream, soundTypeName);
                        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A ringtone can't be set on a device without a phone radio; notification and
                    // alarm sounds are still allowed.
                    boolean missingPhone = !hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE;
                    if(missingPhone) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Run a service that copies the file and sets it as the sound
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    // The item, asset folder and sound type go to the service; the result comes
                    // back as a broadcast to SetRingtoneReceiver.
                    ringtoneIntent.putExtra("com.valvofen.emhsn.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.valvofen.emhsn.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.valvofen.emhsn.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(ringtoneIntent);

                    // Feedback is via broadcast receiver
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundTypeName = this.getSoundTypeName(ringtoneType);
            String toastMessage = this.getString(R.string.unable_to_set_no_external_storage, soundTypeName);
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
        }
    }

    /** Updates the repeat icon. */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Only ONE_TRACK uses the repeat-one icon; OFF and unknown modes use the inactive tint,
        // and ONE_TRACK and ALL_TRACKS the accent.
        ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatIndicatorView != null) {
            switch(repeatMode) {

                case OFF:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

                case ONE_TRACK:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

                case ALL_TRACKS:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatIndicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

                default:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons, so callers tell them apart by the which argument;
        // dismissing calls the cancel listener instead.
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener);

        builder.create().show();
    }

    private void updatePlayPauseButtons(boolean show) {
        // Pause shows only when asked to and the service plays this playlist; in every other case
        // the play button shows.
        boolean isPlaying = show && isPlayingThisPlaylist();

        // The buttons are looked up lazily, in case onCreate didn't find them.
        if(this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if(this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if(this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for null, or for the one URI whose probe last failed.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    private void requestWriteSettingsPermission(int permissionCode, int trackPosition) {
        // The request is stored before the dialog opens, so onActivityResult can resume it after
        // the settings screen.
        this.pendingPermissionCode = permissionCode;
        this.pendingTrackPosition = trackPosition;

        // We need permission
        final String message = this.getString(R.string.write_settings_permission_request);

        // OK opens the system write-settings screen; Cancel or dismissal drops the pending
        // request.
        this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
            switch (which) {

                case DialogInterface.BUTTON_POSITIVE: {
                    // Start the Settings activity for the WRITE SETTINGS permission
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI opens the settings page for this app only.
                    intent.setData(Uri.parse("package:com.valvofen.emhsn"));

                    // Request code 50 is the one onActivityResult handles.
                    startActivityForResult(intent, 50);
                } break;

                case DialogInterface.BUTTON_NEGATIVE: // User cancelled
                default: {
                    Audio421053.this.pendingPermissionCode = -1;
                    Audio421053.this.pendingTrackPosition = -1;
                } break;
            }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                // User canceled without making a decision
                Audio421053.this.pendingPermissionCode = -1;
                Audio421053.this.pendingTrackPosition = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        // Before Android M the permission is granted at install time, so true is returned.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private String getSoundTypeName(int ringtoneType) {
        int soundTypeNameResId;

        // Only alarm, notification and ringtone types have names; any other type throws
        // IllegalArgumentException.
        switch(ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                soundTypeNameResId = R.string.alarm_sound;
            break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeNameResId = R.string.notification_sound;
            break;

            case RingtoneManager.TYPE_RINGTONE:
                soundTypeNameResId = R.string.ringtone;
            break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return this.getString(soundTypeNameResId);
    }

    private boolean hasTelephony() {
        boolean hasTelephony = true;

        // Without a TelephonyManager the device is assumed to have a phone; otherwise a phone type
        // of PHONE_TYPE_NONE means no phone.
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        if(telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    private void setTotalTime(String formattedTotalTime) {
        // The view is found once and then reused; a layout without it makes this a no-op.
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if(this.totalTimeView != null) {
            this.totalTimeView.setText(formattedTotalTime);
        }
    }

    private void playTrackAt(int position) {
        // The playlist's current index moves even when the service isn't connected, so the list
        // still shows the chosen track.
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The item comes from the adapter; a null adapter or item means nothing is sent to the
        // service.
        AudioItem nowPlayingItem = adapter != null ? adapter.getItem(position) : null;

        if(nowPlayingItem != null && this.audioService != null) {
            // Tell the service to start the selected media item
            this.audioService.setPlaylist(this.playlist);
            // The service gets the whole playlist first, so the TRACK_INDEX extra refers to this
            // playlist.
            this.audioService.resumePosition = 0;
            this.audioService.setContinuePlayback(false);

            // Playback starts through startService, so it keeps going after the activity unbinds.
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.valvofen.emhsn.extra.TRACK_INDEX", position);
            this.startService(playIntent);

            // Cleared so the next refresh looks up the title view again and updates the title.
            this.trackTitleView = null;

            // An unbound activity binds with the same intent so later UI updates can reach the
            // service; a bound one refreshes the bar at once.
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlayerUi();
            }
        }
    }

    private void setCurrentTime(String formattedCurrentTime) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if(this.currentTimeView != null) {
            this.currentTimeView.setText(formattedCurrentTime);
        }
    }

    /**
     * Every activity that uses this file name shares it, unlike getPreferences(MODE_PRIVATE) in
     * savePlaybackState, which is per activity.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.valvofen.emhsn.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored name decides the mode, with OFF when nothing is stored; valueOf throws if the
        // stored string isn't a RepeatMode name.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = this.getPrefs();
        if(preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                preferences.getString(
                    REPEAT_MODE_KEY,
                    Playlist.RepeatMode.OFF.name()
                )
            );
        }

        // The playlist and then the service are asked only when no mode came from preferences,
        // which happens only when getPrefs returns null.
        if(repeatMode == null) {
            if(this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else {
                if(this.audioService != null) {
                    repeatMode = this.audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Works like getRepeatMode, with SEQUENTIAL as the default name.
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = this.getPrefs();
        if(preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                preferences.getString(
                    SHUFFLE_MODE_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name()
                )
            );
        }

        // Used only without preferences: playlist first, then the service, then SEQUENTIAL.
        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else {
                if(this.audioService != null) {
                    shuffleMode = this.audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    private void savePlaybackState() {
        // Nothing is saved before onCreate has set up the layout manager.
        if(this.layoutManager != null) {
            // For example, a list scrolled to the middle saves its first fully visible row; when
            // no row is fully visible, NO_POSITION is stored as 0.
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            // These are this activity's own preferences, apart from the shared ones used for the
            // modes; refreshAdapter reads listIndex back.
            SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
            if(settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);

                    if(this.playlist != null) {
                        // The player state and current index are saved only when a playlist
                        // exists; the list position is saved either way.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // False when the service or playlist is missing, or when the service holds a different
        // playlist.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private void startRefreshAnimation() {
        // With the menu item present the animation starts now; otherwise it is deferred to
        // onCreateOptionsMenu.
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);

            // Clearing the flag stops onCreateOptionsMenu from starting the animation a second
            // time.
            this.startProgressWhenReady = false;
        } else {
            // indicate the progress icon needs to be set when the menu is created
            this.startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // The flag is cleared even without a menu item, so a deferred start is cancelled too.
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    private void refreshPlayerUi() {
        // Looked up again on each call, because onStop clears the field.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            // The bar is live only while the service plays this playlist; otherwise the else
            // branch resets it to the no-track state.
            if(this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                // Get the current duration
                if(this.audioService.hasTrack()) {
                    // The seek bar max is the duration, so progress values from getPosition map
                    // straight onto it.
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title is replaced only when no title view is cached, no status is
                    // stored, or the status is the no_track message; broadcast text such as an
                    // error stays.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getTrackTitle());
                    }

                    // -1 shows as position 0 and "0:00".
                    int progress = this.audioService.getPosition();
                    String formattedTime;
                    if(progress != -1) {
                        this.seekBar.setProgress(progress);

                        formattedTime = TimeFormat.format(progress);
                    } else {
                        this.seekBar.setProgress(0);

                        formattedTime = "0:00";
                    }
                    this.setCurrentTime(formattedTime);

                    int totalTime = this.audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total.
                    this.setTotalTime(totalTime != -1 ? TimeFormat.format(totalTime) : "0:00");

                    // Fire this event again as long as we're playing
                    if(this.audioService.isPlaying()) {
                        // Starts the once-a-second loop; progressUpdater keeps itself going while
                        // playback lasts.
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only changes made by the user seek; updates from the code set the bar without
                // firing a seek.
                this.seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // We only care about changes made by the user
                            if(fromUser && audioService != null) {
                                // The service seeks only while it plays this playlist; the time
                                // label follows the user's drag either way.
                                if(isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }
                );

                // Passing isPlaying hides pause when the service is paused or stopped.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // Disabling the bar stops the user from seeking a track this playlist isn't
                // playing.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);

                this.updatePlayPauseButtons(false);

                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");

                // Shows the no_track text, which the now-playing and refresh checks treat as
                // replaceable.
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();

                // Need to update the adapter so it displays the new play state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTrackTitle(String newTrackTitle) {
        // Stored even when the view can't be found, so onSaveInstanceState still saves it.
        this.statusText = newTrackTitle;

        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if(this.trackTitleView != null) {
            this.trackTitleView.setText(newTrackTitle);
        }
    }

    private void savePlaylist() {
        // Launch the playlist manager service to save the playlist
        Intent playlistIntent = new Intent("com.valvofen.emhsn.Audio421053.PlaylistManager.action.SAVE", null, this, Audio421053_PlaylistManager.class);
        // The same file name is used for loading, expanding and saving, so all three work on one
        // stored playlist.
        playlistIntent.putExtra("com.valvofen.emhsn.PlaylistManager.extra.FILENAME", "Audio421053_playlist.json");
        // The playlist isn't put in the intent; it is handed over through the manager's static
        // current playlist before the SAVE request starts.
        Audio421053_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(playlistIntent);
    }

    private void loadExpandedPlaylist() {
        // Launch the playlist manager service to expand (& then rebroadcast) the playlist
        Intent playlistIntent = new Intent(
            "com.valvofen.emhsn.Audio421053.PlaylistManager.action.EXPAND",
            null,
            this.getApplicationContext(),
            Audio421053_PlaylistManager.class
        );
        // An empty playlist with the same folder, load mode, modes and id as the resource playlist
        // in onCreate; the manager fills it from the resource arrays passed below.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Audio421053/playlist_851954_714223_421053";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.id = this.getClass().getName();

        Audio421053_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        // Resource ids are passed instead of the strings, so the manager reads the arrays itself.
        playlistIntent.putExtra("com.valvofen.emhsn.PlaylistManager.extra.FILES_RES_ID", R.array.Audio421053_track_files);
        playlistIntent.putExtra("com.valvofen.emhsn.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio421053_track_titles);
        playlistIntent.putExtra("com.valvofen.emhsn.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio421053_track_descriptions);
        playlistIntent.putExtra("com.valvofen.emhsn.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio421053_track_types);

        playlistIntent.putExtra("com.valvofen.emhsn.PlaylistManager.extra.FILENAME", "Audio421053_playlist.json");
        // This extra carries the save request for after expansion; the EXPANDED handler doesn't
        // call savePlaylist itself.
        playlistIntent.putExtra("com.valvofen.emhsn.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(playlistIntent);
        // The animation runs until the receiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status.
        this.startRefreshAnimation();
    }

    private void refreshAdapter() {
        // Does nothing before onCreate has found the list.
        if(this.recyclerView == null)
            return;
        //
        if(this.recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as context and as both
            // listeners; later calls only swap its playlist.
            this.recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    this.playlist,
                    R.layout.audio_list_row_audio421053
                )
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        //
        // Restore the previous position
        SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
        if(settings != null) {
            // Scrolls back to the row savePlaybackState stored, or to 0 when none was saved.
            int scrolledPosition = settings.getInt("listIndex", 0);

            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(scrolledPosition);
            }
        }

        // Autoplay needs both a playlist and a connected service; otherwise the requests wait for
        // onServiceConnected.
        if(
            this.playlist != null && this.audioService != null
        ) {
            // The launch index wins over autoPlayFirst, as in onServiceConnected.
            if(this.autoPlayTrackIndex >= 0) {
                boolean serviceIsSameAsPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                // Launch the track if the service is stopped, or paused on another playlist
                if(this.audioService.isStopped() || this.audioService.isPaused() && !serviceIsSameAsPlaylist) {
                    // Playback starts only when the service is stopped, or paused on another
                    // playlist. For example, a service paused on this same playlist keeps its
                    // pause, and the request is still used up below.
                    this.playTrackAt(this.autoPlayTrackIndex);
                }

                // The index is cleared even when nothing played, so the request runs at most once.
                this.autoPlayTrackIndex = -1;
            } else if(this.autoPlayFirst) {
                boolean serviceIsSameAsPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                // Launch the track if the service is stopped, or paused on another playlist
                if(this.audioService.isStopped() || this.audioService.isPaused() && !serviceIsSameAsPlaylist) {
                    this.playTrackAt(0);
                }
            } else {
                // With no pending request the method returns here.
                return;
            }

            // Reached after either request has been handled, so autoPlayFirst can't fire later.
            this.autoPlayFirst = false;
        }
    }
}
