/*
 * Runs a playlist player screen: a list of tracks with play, pause, skip, shuffle and repeat
 * controls that drive a bound AudioService. The playlist is either built straight from resource
 * arrays or loaded and expanded by the Audio421054_PlaylistManager service, whose results come
 * back as local broadcasts to PlaylistManagerReceiver. That receiver replaces the shared playlist
 * field and syncs it with the service's own list. onStart binds the service and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so every
 * service-dependent path checks audioService for null. Context menu rows let the user set a track
 * as a ringtone, notification or alarm sound, share it, control caching, or open a track info
 * dialog that is filled by background fetch tasks.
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Serves as the click listener for the player buttons and as both the row click and row
 * context-menu listener for PlaylistAdapter, so the adapter reports taps and long presses back
 * into this activity.
 */
public class Audio421054 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener
{
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether the parent
     * screen can be reached for the "material" style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static final String EVENT_CATEGORY_AUDIO = "Audio";
    /**
     * Request code for the system write-settings screen. It is distinct from codes 1 to 3, which
     * are used both for the storage permission request and for the context menu groups, so
     * onActivityResult can tell this result apart.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; each key must stay the
     * same in both places, or the restored value comes back as null, false or 0.
     */
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_LAST_BAD_URL = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog; it is restored after a rotation by posting a
     * scrollTo once the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the contents of dialog 2. They are filled by setTrackInfo or by
     * the metadata callback and read by onPrepareDialog, which hides any section whose string is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) so onPrepareDialog knows
     * what to fetch, and it is parcelled across recreation so the fetch can be restarted.
     */
    AudioItem pendingInfoItem;
    /**
     * Running fetch task for the info dialog; the progress dialog's cancel listener and onDestroy
     * cancel it through this reference.
     */
    InfoLoadTask pendingInfoTask;
    /**
     * Volatile because the probe error callback writes it and the UI thread reads it; it records
     * the last stream URL whose probe failed.
     */
    volatile String lastBadUrl;
    /**
     * True when the track resources need expansion by the playlist manager; it decides whether
     * onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both the playlist and the service exist. onCreate
     * clears it, and it is consumed in refreshPlaylistView or onServiceConnected.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is wanted before the menu item exists; onCreateOptionsMenu
     * starts the spinner then.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item; it is only set for expandable playlists, and for any other list
     * the item is removed from the menu.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; it is saved so the dialog survives
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * Activity-side playlist. When the service already plays a list with the same identity,
     * onServiceConnected swaps in the service's instance so both share the current index and
     * order.
     */
    private Playlist playlist;
    private AudioCacheControl cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name; -1 means not yet resolved, and onCreate fills it through
     * AppNameResolver.
     */
    int appNameId = -1;
    /**
     * Sound request in flight (1 ringtone, 2 notification, 3 alarm) and its row index, kept across
     * the permission dialogs; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Icon and text tint colors; onCreate and onToolbarSwatchReady overwrite these through
     * applyThemeColors.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected. serviceBindPending marks a bindService call
     * that has not connected yet, so onStart and playTrack do not bind twice, and onStop unbinds
     * in either state.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * Phase of the paused-time blink; each tick shows the label when this flag is true and then
     * flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here from
     * fetch callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row to play on entry, taken from the launching intent's "AutoPlayTrack" extra; -1 means
     * none, and it is reset to -1 once played.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for AudioService. On connect it reconciles the activity's playlist with the
     * service's list and performs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service; get() may yield null, which is why
            // the later steps test audioService before use.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;

            // Redraws the player bar now that the service's state can be read.
            refreshPlayerUi();
            isLoggingEnabled();

            // When reconnecting to a paused track of this list, the time label resumes blinking.
            if ((audioService != null) && isServicePlayingPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused))
                startBlinking();

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // Same list identity: the activity adopts the service's instance, so the index
                    // and shuffle order match what is actually playing, and the adapter is pointed
                    // at it.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(isCachingEnabled());
                        isCachingEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // The service holds no list or an empty one, so it is given this activity's
                    // list and starts at position 0.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(isCachingEnabled());
                }

                isCachingEnabled();

                // A specific auto-play row wins over playing the first track; both requests are
                // cleared so a later reconnect does not replay.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Syncs the shuffle and repeat icons with the stored modes.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService; on disconnect the cache session is dropped along with the
     * bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            // Points the cache service at its working file and merges the file named here into it,
            // deleting the source afterwards.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.startMergeAndDelete("Audio421054_cache.dat");
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheSession = null;
            isCachingEnabled();
        }
    };
    // Toggles the current time label while playback is paused.
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                int visibility = (blinkVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while playing, moving the seek bar and the current-time
     * label; it reschedules itself only while the service reports playing, so the loop ends on
     * pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means none is available, and the label then shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);

                    // Returns early so the trailing call below runs only when there is no seek
                    // bar.
                    return;
                }

                isLoggingEnabled();
            }
        }
    };

    /**
     * Builds the share text for one item, wrapped in the listening_to format string. Example:
     * title "Song", album "Best", year "1999" and no artist gives "Song (Best, 1999)". For a
     * stream the URI is appended after a space, and with no title the URI alone is used.
     */
    private String describeTrack(AudioItem item)
    {
        String name = "";

        if (item != null)
        {
            String title = item.title;

            if ((title != null) && (title.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Parentheses are added only when at least one of album, artist or year is
                // present, and entries are joined with ", " in that order.
                if ((hasAlbum == true) || (hasArtist == true) || (hasYear == true))
                {
                    name = title + " (";

                    if (hasAlbum == true)
                    {
                        name += album;

                        if (hasArtist == true)
                            name += ", " + artist;

                        if (hasYear == true)
                            name += ", " + year;
                    }
                    else if (hasArtist == true)
                    {
                        name += artist;

                        if (hasYear == true)
                            name += ", " + year;
                    }
                    else if (hasYear == true)
                        name += year;

                    name += ")";
                }
                else
                    name = title;

                if (item.isStream() == true)
                {
                    if (name.length() > 0)
                        name += " ";

                    name += item.uri;
                }
            }
            else
            {
                // Without a title the URI is used, and if that is empty too the name stays "".
                String uri = item.uri;

                if ((uri != null) && (uri.length() > 0))
                    name = item.uri;
            }
        }

        return this.getString(R.string.listening_to, name);
    }

    /**
     * Second step of setting a sound: makes sure the storage permission is held, then calls
     * setAsSound. The request code doubles as the sound kind (1 ringtone, 2 notification, 3 alarm)
     * and as the permission request code, so onRequestPermissionsResult can finish the same job.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex)
    {
        // Stored first so that the rationale dialog's listener and the permission result callback
        // both see the request, even after this method has returned.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            // When Android says a rationale should be shown, the user is asked in a dialog first,
            // and the system request is made only if they press OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // Uses the stored pendingRequestCode, so the result arrives under
                                // the same 1 to 3 code.
                                ActivityCompat.requestPermissions(Audio421054.this, permissions, pendingRequestCode);
                                break;
                            }
                            default:
                            {
                                // Negative button or any other choice abandons the request and
                                // clears the pending pair.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;

                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showChoiceDialog(message, listener, cancelListener);
            }
            else
            {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // No rationale needed: the system is asked directly, and
                // onRequestPermissionsResult completes the job.
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }

            // Returns with the pending pair still set; it is cleared by the dialog listeners or by
            // onRequestPermissionsResult.
            return;
        }

        // Permission already held: the request code is mapped to the RingtoneManager type and the
        // sound is set right away.
        switch (requestCode)
        {
            case 1:
            {
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2:
            {
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3:
            {
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }

        // The job is finished or the code was unknown, so nothing stays pending.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing how old the saved
     * copy may be; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilliSecs)
    {
        Intent intent = new Intent("com.valvofen.emhsn.Audio421054.PlaylistManager.action.LOAD", null, this, Audio421054_PlaylistManager.class);
        intent.putExtra("com.valvofen.emhsn.PlaylistManager.extra.FILENAME", "Audio421054_playlist.json");
        intent.putExtra("com.valvofen.emhsn.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

        startService(intent);
    }

    /**
     * Fills the info dialog fields for a stream. Example: item title "Radio" with song title
     * "Tune" gives "Radio", two line breaks, then "Tune". The statistics block lists online or
     * offline status, listeners, peak, max and bitrate, one per line. Artist, album and year are
     * cleared, so those sections are hidden.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info)
    {
        String shoutcastText;

        // The shared instance from StreamInfo.empty() is matched by reference and means no info,
        // so only the item title is shown and the statistics block is left empty.
        if ((info != null) && (info != StreamInfo.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending fetch and posts the dialog swap to the UI thread, because it is called
     * from fetch callbacks. The progress dialog 3 is removed before info dialog 2 is shown, with
     * the scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        pendingInfoTask = null;
        pendingInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the drawable and tints it with the inactive color; SHUFFLE keeps the
     * drawable and tints it active. Any other value resets the drawable, applies the inactive tint
     * and returns.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            int color;

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the shuffle mode to both the activity's list and the service's list, updates the
     * icon, stores the mode under PLAYLIST_MODE for getShuffleMode, and shows the message if there
     * is one.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            // Switching to SHUFFLE reshuffles the activity's list at once; switching to SEQUENTIAL
            // only changes the mode field.
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist;

        // The service's list can be a separate object, so it is updated separately.
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            // Avoid shuffling the same list twice.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIcon(shuffleMode);

        // commit() writes synchronously, so a getShuffleMode call right after this reads the new
        // value.
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Chooses the drawable by mode (repeat-one only for ONE_TRACK) and then tints it; OFF is
     * inactive, ONE_TRACK and ALL_TRACKS are active. An unknown mode resets the drawable with the
     * inactive tint and returns.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null)
        {
            int color;

            switch (repeatMode)
            {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            // Runs last, so for ALL_TRACKS this tint replaces the primary-color filter set in that
            // case.
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and to the activity's list, redraws the icon, stores
     * the mode under REPEAT_MODE, and shows the message if there is one.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; a back-press
     * or outside tap goes to the cancel listener instead.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and the service
     * is playing this activity's list, so playback of another list leaves the play button showing.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isServicePlayingPlaylist();

        // Looked up lazily and cached; the field may be null if the layout lacks the button.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }

            pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean isProgressEnabled()
    {
        return true;
    }

    /**
     * Resolves a cache file name through the bound cache service and checks that the file exists.
     * It is false when the service is not bound or the name is null or empty.
     */
    private boolean isCacheFileAvailable(String filePath)
    {
        return (cacheService != null) && (filePath != null) && (filePath.length() > 0) && new File(cacheService.getCachedFilePath(filePath)).exists();
    }

    // True unless the URL is the one that last failed to return stream info.
    private boolean isNewBadUrl(String url)
    {
        return (url != null) && !url.equals(lastBadUrl);
    }

    private static String formatTime(int position)
    {
        return TimeFormat.format(position);
    }

    /**
     * First step of setting a sound on Android M and later: explains the need and, on OK, opens
     * the system screen where the user lets this app change system settings. The result comes back
     * in onActivityResult under REQUEST_WRITE_SETTINGS_PERMISSION, which resumes the job with the
     * stored pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app directly instead of
                        // the full app list.
                        intent.setData(Uri.parse("package:com.valvofen.emhsn"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    }
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showChoiceDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Without a service or a new list there is nothing to sync.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.isLoggingEnabled();

                // The index search runs only when the service's list is not the very list the
                // activity holds. A list with a different identity is left untouched and the
                // method returns without replacing it.
                if (!servicePlaylist.isIdenticalTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Takes the service's own current index when that row is the item the service
                    // reports as current.
                    int index = servicePlaylist.getCurrentIndex();

                    // Otherwise the playing item is located in the new list, first by item
                    // equality and then by URI. Example: the service plays URI u from old row 3,
                    // and u sits at row 5 of the new list, so index becomes 5.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }

                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Carries the service's player state into the new list, so rows can show playing
                // or paused.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached both when the service had a list and when it had none; the new list replaces
            // it and resume starts from 0.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the one on screen instead of queueing behind it;
     * null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean isLoggingEnabled()
    {
        return false;
    }

    /**
     * A color of -1 means to use the toolbar theme's primary text color, and if that theme cannot
     * be resolved, activeColor keeps its previous value. The inactive tint is the theme's
     * secondary text color derived from activeColor, or activeColor itself when there is no theme.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeId != 0)
            {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapContext(this, themeId));
                activeColor = color;
            }
        }
        else
            activeColor = color;

        inactiveColor = activeColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeId != 0)
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapContext(this, themeId), activeColor);

        // Play, pause, title, times, previous and next take the active color; shuffle and repeat
        // start with the inactive tint until updateModeIcons recolors them.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(activeColor);

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null)
            currentView.setTextColor(activeColor);

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(activeColor);
    }

    /**
     * Final step of setting a sound. It needs mounted external storage, a playlist, a valid row
     * and a track that is not a live stream, and a ringtone additionally needs telephony. When all
     * hold, SetRingtoneService is started with the item, the playlist folder and the
     * RingtoneManager type; each failed check shows its own toast.
     */
    private void setAsSound(int trackIndex, int type)
    {
        String externalStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalStorageState) == true)
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex) == true)
                {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null)
                {
                    if (item.source.isLive() == false)
                    {
                        // A ringtone is refused on a device without telephony, while notification
                        // and alarm sounds are still allowed.
                        if ((hasPhone() == true) || (type != RingtoneManager.TYPE_RINGTONE))
                        {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.valvofen.emhsn.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.valvofen.emhsn.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.valvofen.emhsn.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(setRingtoneIntent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        String message = this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up once and then reuses it; it does nothing if the layout has no total-time
     * view.
     */
    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) super.findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    /**
     * Starts playback of one row. The current index is set first, so the list handed to the
     * service already points at the row. The row must exist in the adapter and the service must be
     * known, otherwise nothing happens.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

        if (((adapter != null) ? adapter.getItem(index) : null) != null && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setContinuePlayback(false);

            // The row is passed as TRACK_INDEX on the service's own play action.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.valvofen.emhsn.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes refreshPlayerUi treat the title as unset and
            // write the new track's title.
            trackTitleView = null;

            // When the service is not bound yet, a bind is started with the same intent;
            // onServiceConnected refreshes the UI later, so the refresh is skipped here.
            if (!serviceBound)
            {
                serviceBindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlayerUi();
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private static boolean isCachingEnabled()
    {
        return false;
    }

    /**
     * Lowercases the category and adds a suffix: "Audio" gives "audio_event".
     */
    private static String getEventName()
    {
        return (EVENT_CATEGORY_AUDIO.toLowerCase() + "_event");
    }

    /**
     * Maps a RingtoneManager type to the name used in messages: alarm, ringtone or notification
     * sound. Any other type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int nameId;

        if (type != RingtoneManager.TYPE_ALARM)
        {
            switch (type)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        else
            nameId = R.string.alarm_sound;

        return getString(nameId);
    }

    /**
     * statusText mirrors the shown title. It is saved across recreation and compared with the
     * no_track string to decide when the title may be replaced or cleared.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. A skeleton list
     * with folder, stored modes and id is published first, then EXPAND runs with saving enabled.
     * The spinner starts here and stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.valvofen.emhsn.Audio421054.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio421054_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio421054/playlist_851954_714223_421054";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // Uses the class name as the list id, the same id the resource-built list gets in
        // onCreate.
        expander.id = getClass().getName();
        Audio421054_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.valvofen.emhsn.PlaylistManager.extra.FILES_RES_ID", R.array.Audio421054_track_files);
        intent.putExtra("com.valvofen.emhsn.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio421054_track_titles);
        intent.putExtra("com.valvofen.emhsn.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio421054_track_descriptions);
        intent.putExtra("com.valvofen.emhsn.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio421054_track_types);
        intent.putExtra("com.valvofen.emhsn.PlaylistManager.extra.FILENAME", "Audio421054_playlist.json");
        intent.putExtra("com.valvofen.emhsn.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Binds the current playlist to the RecyclerView, creating the adapter on first use, restores
     * the saved scroll row, and then carries out a pending auto-play once the service is known.
     */
    private void refreshPlaylistView()
    {
        if (playlistView == null)
            return;

        if (playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio421054));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null)
        {
            // Restores the first fully visible row saved by savePlaybackState, or 0 when none was
            // saved.
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                // Auto-play only starts when the service is stopped, or paused on a different
                // list, so it never interrupts playback or a paused track of this same list.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else
            {
                // No auto-play requested: returns before touching autoPlayFirst.
                if (!autoPlayFirst)
                    return;

                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(0);
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Private preferences file holding the shuffle and repeat modes, separate from the activity's
     * own getPreferences file used for scroll and track state.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.valvofen.emhsn.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, OFF by default. valueOf either returns a constant or throws
     * for an unknown name, so the fallback to the playlist, the service and then OFF is reached
     * only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode repeatMode;

        if (preferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            repeatMode = null;

        if (repeatMode == null)
        {
            if (playlist != null)
                return playlist.repeatMode;

            if (audioService != null)
                return audioService.getRepeatMode();

            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Shuffle counterpart of getRepeatMode, stored under PLAYLIST_MODE with SEQUENTIAL as the
     * default; the same fallback order applies when there are no preferences.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode;

        if (preferences != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        else
            shuffleMode = null;

        if (shuffleMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;

            if (audioService != null)
                return audioService.getShuffleMode();

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Writes the scroll row and, with a playlist, its player state and current index into the
     * activity's private preferences. Nothing is written before the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            // No row is fully visible: the top row is stored instead.
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and a playlist exist and the service's list has the same
     * identity as this one; most player-bar updates depend on this.
     */
    private boolean isServicePlayingPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Android M and later require the user to grant system-settings writes at runtime; earlier
     * versions treat it as granted.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * A missing telephony service counts as having a phone, so only a device reporting
     * PHONE_TYPE_NONE is treated as phoneless.
     */
    private boolean hasPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // If the refresh item is not created yet, the spinner is started once the menu is ready.
    private void startRefreshSpinner()
    {
        boolean pending;

        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
            pending = true;

        startProgressWhenReady = pending;
    }

    /**
     * Zeroes the seek bar, looking it up if needed, and sets the label to 0:00.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    /**
     * Also clears the pending flag, so a later onCreateOptionsMenu does not start the spinner
     * again.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the player bar from the service. The seek bar is looked up again on every call
     * because onStop clears it. When the service plays this list, the bar is enabled and shows
     * duration, position and title, and the progress loop restarts if playing; otherwise the bar
     * is disabled and reset to "no track".
     */
    private void refreshPlayerUi()
    {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (this.seekBar != null)
        {
            if ((audioService != null) && isServicePlayingPlaylist())
            {
                this.seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // The bar's max is the duration, so its progress equals the position in the
                    // same unit.
                    this.seekBar.setMax(audioService.getDuration());

                    // The service title is written only when no title view is cached, no status is
                    // set, or the status is the no_track text, so a now-playing text is not
                    // overwritten.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getTrackTitle());

                    int position = audioService.getPosition();
                    String positionText;

                    if (position != -1)
                    {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();
                    // A duration of -1 shows as 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    // Starts the one-second polling loop; it stops by itself when playback stops.
                    if (audioService.isPlaying())
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    this.seekBar.setProgress(0);
                }

                // Seeks only for user drags and only when the service plays this list; the time
                // label follows the drag in both cases.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isServicePlayingPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // Redraws rows so no row keeps a playing marker.
            RecyclerView.Adapter adapter = playlistView.getAdapter();

            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Publishes the playlist through the manager's static slot before starting SAVE with the same
     * file name used for loading.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.valvofen.emhsn.Audio421054.PlaylistManager.action.SAVE", null, this, Audio421054_PlaylistManager.class);
        intent.putExtra("com.valvofen.emhsn.PlaylistManager.extra.FILENAME", "Audio421054_playlist.json");
        Audio421054_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the paused-time blink when a blinker exists.
     */
    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Stops the blink and forces the label visible, because it may have stopped while hidden;
     * nothing happens before the label is found.
     */
    private void stopBlinking()
    {
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws both mode icons from the stored preferences, not from the playlist fields.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id is the row position, which
     * onContextItemSelected decodes. The ringtone entry appears only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && (playlist.isValidIndex(position) == true))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // With no item at the row, the info entry is left out and a generic header is
                // shown.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ((ringtoneEnabled == true) && (hasPhone() == true))
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled == true)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled == true)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled == true)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio421054_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return EVENT_CATEGORY_AUDIO;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent screens are listed in a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Back from the write-settings screen: if the permission is now granted and a request is
     * pending, the job continues with the storage check. Otherwise the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings() == true)
            {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches player-bar taps by view id. Previous and next go to the service when it plays
     * this list, and otherwise only move this list's selection and redraw. Shuffle toggles; repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();

            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // Play always hands this activity's list to the service first, so playback
                    // switches to this list even if another one was loaded.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays this list's current index, or 0 when there is no playlist.
                    int playIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.valvofen.emhsn.extra.TRACK_INDEX", playIndex);
                    intent.putExtra("com.valvofen.emhsn.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                if (isServicePlayingPlaylist() == true)
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isServicePlayingPlaylist() == true)
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // The toggle reads the stored mode, not the playlist field, so it matches the icon
                // drawn by updateModeIcons.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                else
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
            else if (viewId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles row context actions. The item id is the row and the group id is the action: 6 info,
     * 1 to 3 set a sound, 4 share, 11 download then play, 12 download, 13 cancel a download, 14
     * and 15 play, 16 pause, 17 stop, 18 restart from zero, 19 delete the cached copy. Known
     * groups that fall out of their case still return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int position = menuItem.getItemId();

        // An item id of -1 does not encode a row, so the item goes to the superclass.
        if (position == -1)
            return super.onContextItemSelected(menuItem);

        int groupId = menuItem.getGroupId();

        // Info is handled before the switch and reports handled even without a playlist or item.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(position);

                if (item != null)
                {
                    item.source.isLive();
                    // Stored for onPrepareDialog, which starts the fetch when the progress dialog
                    // 3 is prepared.
                    pendingInfoItem = item;
                    showDialog(3);
                }
            }

            return true;
        }

        switch (groupId)
        {
            case 1:
            {
                if (ringtoneEnabled == true)
                {
                    // Sound requests first need permission to write settings; without it the user
                    // is sent to the system screen and onActivityResult resumes the request.
                    if (canWriteSettings() == true)
                        setSoundWithPermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);

                    return true;
                }
                break;
            }
            case 2:
            {
                if (notificationEnabled == true)
                {
                    if (canWriteSettings() == true)
                        setSoundWithPermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);

                    return true;
                }
                break;
            }
            case 3:
            {
                if (alarmEnabled == true)
                {
                    if (canWriteSettings() == true)
                        setSoundWithPermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);

                    return true;
                }
                break;
            }
            case 4:
            {
                if (shareEnabled == true)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);

                        if (item != null)
                        {
                            String message = describeTrack(item);
                            // Falls back to the listening_to text with the app name when the
                            // description is empty.
                            String shareText = (message.length() == 0) ? this.getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameId)) : message;

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);

                    if ((item != null) && item.isRemote() && !item.source.isLive())
                    {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so
                        // PendingIntents for the same service are not merged with one another.
                        int cacheRequestId = IdGenerator.next();
                        Playlist itemPlaylist = playlist;
                        String itemTitle = item.title;

                        // Built for the cache layer to fire once the download completes: it plays
                        // the row with the playlist id, the manager's action prefix, the title if
                        // any, and a PendingIntent that loads the saved playlist file.
                        Intent playIntent = new Intent("com.valvofen.emhsn.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.valvofen.emhsn.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.valvofen.emhsn.extra.PLAYER_TYPE", 0);

                        if (itemPlaylist != null)
                            playIntent.putExtra("com.valvofen.emhsn.extra.PLAYLIST_ID", itemPlaylist.id);

                        playIntent.putExtra("com.valvofen.emhsn.extra.PLAYLIST_MANAGER_PREFIX", Audio421054_PlaylistManager.getActionPrefix());

                        if ((itemTitle != null) && !itemTitle.isEmpty())
                            playIntent.putExtra("com.valvofen.emhsn.extra.TITLE", itemTitle);

                        Intent loadIntent = Audio421054_PlaylistManager.createLoadIntent(this, "Audio421054_playlist.json");
                        playIntent.putExtra("com.valvofen.emhsn.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playOnCacheIntent = PendingIntent.getService(this, cacheRequestId, playIntent, 0);

                        if (playOnCacheIntent != null)
                        {
                            // With the cache service bound, the download is started directly;
                            // otherwise the same request goes out as a DOWNLOAD intent to
                            // AudioCacheService.
                            if (cacheService != null)
                            {
                                cacheService.startDownload(item.uri, false, true, playOnCacheIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.valvofen.emhsn.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.valvofen.emhsn.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.valvofen.emhsn.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.valvofen.emhsn.extra.AUTOPLAY_INTENT", playOnCacheIntent);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        // No PendingIntent could be created, so a toast is shown and the item is
                        // still reported handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);

                    // Only remote, non-live items are downloaded; any other row falls out to the
                    // final return.
                    if ((item != null) && item.isRemote() && !item.source.isLive())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(item.uri);
                            return true;
                        }

                        Intent downloadIntent = new Intent("com.valvofen.emhsn.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.valvofen.emhsn.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.valvofen.emhsn.extra.AUTOPLAY", false);

                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }
            case 13:
            {
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem item = playlist.getItem(position);

                    if (item != null)
                    {
                        cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            }
            case 14:
            case 15:
            {
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 16:
            {
                // Pause and stop act only when the service is playing this very list and the row
                // is the current track. Otherwise the item falls through and is still reported as handled.
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);

                    return true;
                }
                break;
            }
            case 17:
            {
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);

                    return true;
                }
                break;
            }
            case 18:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean needRefresh = false;

                    // For the row the service is on now, playback seeks to 0 and the cached
                    // progress is reset. For any other row, only the cached progress is reset, and
                    // only when the cache service is bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(position), 0);

                        needRefresh = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        needRefresh = true;
                    }

                    if (needRefresh)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);

                    if (item != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCache(item.uri);
                            return true;
                        }

                        // Without the bound cache service, deletion is requested through a DELETE
                        // intent.
                        Intent deleteIntent = new Intent("com.valvofen.emhsn.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.valvofen.emhsn.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The order below matters: the controls are inflated before their buttons are looked up,
        // and the RecyclerView gets its layout manager before refreshPlaylistView can run.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio421054_activity_title);

        // Inflates the player controls into the stub; if nothing is inflated, the stub is hidden.
        ViewStub musicControls = (ViewStub)this.findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of
            // replacing it. onToolbarSwatchReady looks it up by R.id.music_controls.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null)
                musicControls.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)this.findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)this.findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The RecyclerView must exist in audio_main, because playTrack and the receivers
        // dereference playlistView without a null check.
        playlistView = (RecyclerView)this.findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        playlistView.setLayoutManager(layoutManager);

        if (appNameId == -1)
            appNameId = AppNameResolver.getAppNameResId(this);

        boolean restoringTrackInfo;

        // Restores the dialog and menu state saved by onSaveInstanceState.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;

            lastBadUrl = savedInstanceState.getString(KEY_LAST_BAD_URL);

            // A fetch cut off by recreation counts as restoring track info, so the playlist is
            // loaded without an age limit.
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingInfoItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);

            // The saved title is shown at once, before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent activityIntent = this.getIntent();

        if (activityIntent != null)
        {
            // The launching intent can ask for a row to auto-play once the list and service are
            // ready.
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // If the manager is already loading, the result will arrive by broadcast, so no second
        // load is started.
        if (!Audio421054_PlaylistManager.isLoading(this))
        {
            // Expandable playlists come from the saved file, with a 24 h age limit. Other playlists
            // are built straight from the resource arrays.
            playlistExpandable = Playlist.needsExpansion(this, R.array.Audio421054_track_types, R.array.Audio421054_track_files);
            if (playlistExpandable == true)
            {
                needRefreshAction = true;
                // Reload without a cache age limit while track info is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // This folder must equal the one in expandPlaylist, so both paths read the
                // same assets.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio421054/playlist_851954_714223_421054";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio421054_track_files, R.array.Audio421054_track_titles, R.array.Audio421054_track_descriptions, R.array.Audio421054_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start during a load, the expandable flags are computed again, because
            // nothing was restored.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.needsExpansion(this, R.array.Audio421054_track_types, R.array.Audio421054_track_files);
            }
            // An expansion already running shows the spinner, or queues it until the menu exists.
            if (Audio421054_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // Uses theme defaults until onToolbarSwatchReady supplies toolbar colors.
        applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs. Id 2 is the track info alert, whose content view is kept in
     * trackInfoView for onPrepareDialog to fill. Id 3 is the indeterminate progress shown while
     * info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // OK and cancel both clear the flag, so the dialog is not reopened after
                        // recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3:
            {
                ProgressDialog progDialog = new ProgressDialog(this);

                progDialog.setMessage(this.getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the fetch and removes dialog 3,
                        // so the next showDialog(3) builds a new one and runs onPrepareDialog
                        // again.
                        if (pendingInfoTask != null)
                        {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                };
                progDialog.setOnCancelListener(cancelListener);

                return progDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Forces share into the action bar when shareInMenu is set and removes it otherwise. The
     * refresh item is kept only when needRefreshAction is set, and a deferred spinner request is
     * started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu == true)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction == true)
        {
            // Caching the item lets startRefreshSpinner expand its action view.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady == true)
                startRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any info fetch still running and forgets the pending item as the activity goes
        // away.
        if (pendingInfoTask != null)
        {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles options items. Items whose processingComplete ends false are also passed to the
     * superclass, and its answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean processingComplete;

        switch (menuItem.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processingComplete = true;
                break;
            }
            case R.id.refresh:
            {
                // Saves the scroll and track state before the list is rebuilt by expansion.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                processingComplete = true;
                break;
            }
            // The repeat radio items act only when a playlist exists; otherwise the superclass
            // gets the item.
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processingComplete = true;
                }
                else
                    processingComplete = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    processingComplete = true;
                }
                else
                    processingComplete = false;
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processingComplete = true;
                }
                else
                    processingComplete = false;
                break;
            }
            case R.id.share:
            {
                String songName = "";

                // Prefers the service's current track title, skipping the no_track placeholder,
                // and appends the stream URI for streams.
                if ((audioService != null) && (audioService.hasTrack() == true))
                {
                    String title = audioService.getTrackTitle();

                    if ((title != null) && (title.length() > 0) && (title.equals(this.getString(R.string.no_track)) == false))
                        songName = this.getString(R.string.listening_to, title);

                    AudioItem item = audioService.getCurrentItem();

                    if ((item != null) && (item.isStream() == true))
                    {
                        if (songName.length() > 0)
                            songName += " ";

                        songName += item.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // Without a service track, the playlist's current row is described instead.
                    songName = describeTrack(playlist.getCurrentItem());
                }

                String shareText = (songName.length() == 0) ? this.getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameId)) : songName;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                processingComplete = true;
                break;
            }
            // The shuffle radio items apply the mode without a toast and still pass the item on to
            // the superclass.
            case R.id.shuffle_mode_off:
            {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processingComplete = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processingComplete = false;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processingComplete = true;
                break;
            }
            default:
            {
                processingComplete = false;
                break;
            }
        }

        if (processingComplete == false)
        {
            if (super.onOptionsItemSelected(menuItem) == true)
                return true;

            return false;
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving here keeps the scroll row and current track when the screen goes to the
        // background.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Fills the dialogs each time they are shown. For 2, each section (artist, album, year, stream
     * statistics, description) is shown with its text or hidden when empty. For 3, the fetch for
     * pendingInfoItem starts: a probe for live streams and a tag read for assets or remote files.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if ((showingTrackInfo == true) && (trackInfoView != null))
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    String title = trackInfoTitle;

                    // An empty title is replaced by the track_has_no_title text.
                    if ((title == null) || (title.length() == 0))
                        title = this.getString(R.string.track_has_no_title);

                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);

                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);

                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);

                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);

                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scroll restore applies only when there is a description to scroll
                        // through.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    // Posted so the scroll runs after the dialog's layout pass,
                                    // when the content height is known.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);

                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = pendingInfoItem;

            if (item != null)
            {
                if (item.source.isLive())
                {
                    // A live stream that failed last time is not probed again; its dialog shows
                    // only the item title and description.
                    if (isNewBadUrl(item.uri))
                    {
                        // Stays pending while the probe runs, so a recreation in the meantime
                        // saves it.
                        pendingInfoItem = item;

                        RemoteProbeTask shoutcastTask = new RemoteProbeTask(new RemoteProbeTask.LoadCallback()
                        {
                            @Override
                            public void onStreamInfo(StreamInfo info)
                            {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // Remember the failing stream so it is not probed again.
                                lastBadUrl = item.uri;
                                // On error the dialog still opens, with the empty info.
                                showTrackInfo(item, StreamInfo.empty());
                            }
                        });
                        pendingInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { item.uri });
                        return;
                    }

                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                // Every non-live item goes through the metadata listener, whether it is an asset
                // or a remote file.
                pendingInfoItem = item;

                MetadataListener tagListener = new MetadataListener()
                {
                    @Override
                    public void onMetadata(final TrackMetadata tags)
                    {
                        // Clears the pending fetch at once; the dialog change is posted to the UI
                        // thread.
                        pendingInfoTask = null;
                        pendingInfoItem = null;

                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);

                                // A non-empty tag title wins over the playlist title; a null tags
                                // object leaves album, artist and year null, which hides those
                                // sections.
                                trackInfoTitle = ((tags != null) && (tags.title != null) && (tags.title.length() > 0)) ? tags.title : item.title;
                                trackInfoAlbum = (tags != null) ? tags.album : null;
                                trackInfoArtist = (tags != null) ? tags.artist : null;
                                trackInfoYear = (tags != null) ? tags.year : null;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;

                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };

                // Asset tracks are read from the APK through a file descriptor rather than by URI.
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    pendingInfoTask = assetTask;

                    try
                    {
                        String fileName = item.uri;
                        String folder = playlist.folder;
                        // Asset path is folder plus "/" plus the item's uri, for example folder
                        // "f" and uri "a.mp3" give "f/a.mp3". With a null or empty folder the uri
                        // is used alone.
                        String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                        // openFd throws an IOException when the asset is missing or stored
                        // compressed, which the catch below handles.
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        pendingInfoTask = null;
                        pendingInfoItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    // If the asset cannot be opened, the dialog shows the playlist
                                    // title and description only.
                                    setTrackInfo(item, StreamInfo.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                // Remaining items are probed over their URI.
                ProbeTask remoteTask = new ProbeTask(tagListener);
                pendingInfoTask = remoteTask;
                remoteTask.execute(new String[] { item.uri });
                return;
            }

            // No pending item, for example after a cancel: the progress dialog is just removed.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat radio entries that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem innerMenuItem = menu.findItem(R.id.shuffle_mode);

        if (innerMenuItem != null)
        {
            SubMenu subMenu = innerMenuItem.getSubMenu();

            if (subMenu != null)
            {
                int itemId;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    itemId = R.id.shuffle_mode_off;
                else
                    itemId = R.id.shuffle_mode_on;

                MenuItem menuItem = subMenu.findItem(itemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        innerMenuItem = menu.findItem(R.id.repeat_mode);

        if (innerMenuItem != null)
        {
            SubMenu subMenu = innerMenuItem.getSubMenu();

            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts from OFF, so any mode other than ONE_TRACK or ALL_TRACKS checks the off
                // entry.
                int itemId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }

                MenuItem menuItem = subMenu.findItem(itemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage request made by setSoundWithPermission under code 1, 2 or 3. When
     * granted, the sound is set for the stored row; a denial does nothing. The pending pair is
     * cleared in every case, and other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable lists, reacts to the manager's last status on return: EXPANDED expands again,
     * and SAVED reloads the saved file with a one-day age limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable == true)
        {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio421054_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that the instance is being retained for a configuration change; onPause resets
        // it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, title and menu flags read back in onCreate. The pending info item is
     * parcelled only if set. The scroll offset is read from the live view only while the info
     * dialog shows; otherwise its key is left out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingInfoItem != null)
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingInfoItem);

        savedInstanceState.putString(KEY_LAST_BAD_URL, lastBadUrl);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if ((showingTrackInfo == true) && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the service with a START action unless already bound or binding, registers the three
     * local receivers, and draws the player bar. If the service has not connected yet, the bar
     * shows the idle state until onServiceConnected refreshes it.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindPending)
        {
            // Marked pending before binding, so a quick second onStart or playTrack does not bind
            // again.
            serviceBindPending = true;
            Intent startIntent = new Intent("com.valvofen.emhsn.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.valvofen.emhsn.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.valvofen.emhsn.broadcast.STATE_CHANGED");
            filter.addAction("com.valvofen.emhsn.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valvofen.emhsn.broadcast.POSITION_CHANGED");
            filter.addAction("com.valvofen.emhsn.broadcast.TRACK_CHANGED");
            filter.addAction("com.valvofen.emhsn.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.valvofen.emhsn.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valvofen.emhsn.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.valvofen.emhsn.Audio421054.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valvofen.emhsn.Audio421054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valvofen.emhsn.Audio421054.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valvofen.emhsn.Audio421054.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valvofen.emhsn.Audio421054.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Each receiver is created only when its field is null; onStop unregisters it and clears
        // the field, so starts and stops stay paired.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache sync, and
     * unbinds. An unbind is issued even while a bind is only pending, because bindService has
     * already registered the connection.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio421054_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound == true || serviceBindPending)
        {
            this.unbindService(serviceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing the seek bar ends the progress loop, because progressUpdater reschedules only
        // while it has a bar; refreshPlayerUi looks both views up again on the next start.
        trackTitleView = null;
        seekBar = null;

        this.stopRefreshSpinner();
    }

    /**
     * A background of -1 leaves the controls' background as it is; the text color goes through
     * applyThemeColors, where -1 means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's result and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.valvofen.emhsn.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.valvofen.emhsn.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded list replaces the activity's list,
     * and a missing list triggers an expansion. An error status stops the spinner when it is
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.valvofen.emhsn.Audio421054.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true)
            {
                // Only hand the new list to the service if it has none or already plays this one.
                boolean updateService = true;

                // This is decided before playlist is replaced below, so isSamePlaylist compares the
                // service's list with the old list, not the freshly loaded one.
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
                    updateService = false;

                // The stored modes are read before the swap and written onto the new list, so the
                // user's choices win over those saved in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio421054_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The new list is synced to the service, bound to the view (which may start a
                    // pending auto-play) and reflected in the icons, in that order.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    // After a load, the list is written back to the same file through SAVE.
                    savePlaylist();

                    if (updateService == true)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    isProgressEnabled();
                    refreshPlayerUi();
                    isLoggingEnabled();

                    if ((audioService != null) && isServicePlayingPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused))
                        startBlinking();

                    isCachingEnabled();
                }

                return;
            }

            if ("com.valvofen.emhsn.Audio421054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true)
            {
                // When no list could be loaded, one is built by expansion.
                expandPlaylist();
                return;
            }

            if ("com.valvofen.emhsn.Audio421054.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true)
            {
                // Same flow as a load, except that nothing is saved here, because expansion was
                // started with SAVE_AFTER_EXPANDING, and the spinner is stopped at the end.
                boolean updateService = true;

                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
                    updateService = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio421054_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    isCachingEnabled();
                }

                stopRefreshSpinner();
                return;
            }

            // Handles only ERROR; PLAYLIST_SAVED needs no action. valueOf throws for a status name
            // it does not know.
            if (!"com.valvofen.emhsn.Audio421054.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.valvofen.emhsn.Audio421054.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.valvofen.emhsn.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to a cache broadcast with a call whose result is discarded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCachingEnabled();
        }
    }

    /**
     * Updates the player bar from the service's broadcasts, but only while the service plays this
     * activity's list; broadcasts about other lists are dropped at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isServicePlayingPlaylist() == false)
            {
                return;
            }

            if ("com.valvofen.emhsn.broadcast.STATE_CHANGED".equals(action) == true)
            {
                String stateName = intent.getStringExtra("com.valvofen.emhsn.extra.STATE");
                intent.getIntExtra("com.valvofen.emhsn.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(stateName))
                {
                    // A track is being prepared: shows its title, shows pause, stops the blink and
                    // zeroes the progress.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;
                    // On stop, the progress is reset, play is shown, and any real title is
                    // blanked, while a no_track title stays as it is.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if ((statusText != null) && (statusText.equals(Audio421054.this.getString(R.string.no_track)) == false))
                            setTrackTitle("");

                        break;
                    // refreshPlayerUi restarts the one-second progress loop for the new playing
                    // state.
                    case Playing:
                        isProgressEnabled();
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so their playing markers match.
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }

            if ("com.valvofen.emhsn.broadcast.POSITION_CHANGED".equals(action) == true)
            {
                if (seekBar != null)
                {
                    // Jumps the bar and label to the position sent by the service, 0 if the extra
                    // is missing.
                    int seekPosition = intent.getIntExtra("com.valvofen.emhsn.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                    return;
                }

                isLoggingEnabled();
                return;
            }

            if ("com.valvofen.emhsn.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true)
            {
                isNowPlayingTextEnabled();

                String info = intent.getStringExtra("com.valvofen.emhsn.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows no_track. A real text is blanked when the service
                // is stopped and a real title is already shown.
                if ((info != null) && (info.length() != 0))
                {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        info = "";
                }
                else
                    info = getString(R.string.no_track);

                setTrackTitle(info);
                return;
            }

            // TRACK_CHANGED is skipped here; ERROR shows the service's message as the title when
            // one is given.
            if (!"com.valvofen.emhsn.broadcast.TRACK_CHANGED".equals(action)
                    && "com.valvofen.emhsn.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.valvofen.emhsn.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * doInBackground reads this activity's playlist and services directly, so the field must
         * be set before execute.
         */
        Audio421054 activity;

        /**
         * Walks the playlist and reconciles each cached item's state with the files on disk and
         * with the player. It returns true when any state was changed, so onPostExecute redraws.
         * The loop checks isCancelled on every row, so a cancel in onStop ends it early.
         */
        @Override
        protected final Boolean doInBackground(Void... params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if ((currentPlaylist != null) && (activity.cacheService != null))
            {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean queueEnabled = CachePrefs.isQueueEnabled();

                if (activity.audioService != null)
                {
                    boolean playlistIsService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, serviceItem is AudioItem.empty().
                    // isNowPlaying is only trusted together with playlistIsService, which already
                    // decides the stale-state check and the now-playing branch in that case.
                    AudioItem serviceItem = playlistIsService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int ndx = 0; (ndx < count) && !isCancelled(); ndx++)
                    {
                        AudioItem item = activity.playlist.getItem(ndx);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isNowPlaying = item.matches(serviceItem);

                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // An item kept offline is marked not downloaded when caching is
                                // off or its file is gone.
                                if (cacheItem.keepOffline)
                                {
                                    if (!(cacheEnabled && activity.isCacheFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled && activity.isCacheFileAvailable(cacheItem.fileName))
                                        activity.cacheService.setDownloaded(uri, true);
                                    else
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With queueing on, a queued remote, non-live item starts
                                // downloading.
                                if (queueEnabled && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isRemote() && !item.source.isLive())
                                        activity.cacheService.download(item.uri);
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!playlistIsService || !isNowPlaying))
                                {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The now-playing item gets STREAMING or PLAYING from the service, or
                            // PAUSED. If the service is neither playing nor paused, the item is
                            // skipped.
                            if (playlistIsService && isNowPlaying)
                            {
                                CacheItem.CacheState playState;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        playState = CacheItem.CacheState.STREAMING;
                                    else
                                        playState = CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;

                                    playState = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setState(uri, playState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only file availability is reconciled; player-related
                    // states are left alone.
                    int count = activity.playlist.size();

                    for (int ndx = 0; (ndx < count) && !isCancelled(); ndx++)
                    {
                        AudioItem item = activity.playlist.getItem(ndx);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.keepOffline)
                                {
                                    // Kept offline with its file present and caching on: nothing
                                    // changes for this item.
                                    if (cacheEnabled && activity.isCacheFileAvailable(cacheItem.fileName))
                                        continue;

                                    activity.cacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    // Items not marked DOWNLOADED are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (cacheEnabled && activity.isCacheFileAvailable(cacheItem.fileName))
                                        activity.cacheService.setDownloaded(uri, true);
                                    else
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the rows only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean result)
        {
            if (!isCancelled() && result && (activity.playlistView != null))
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
