/*
 * Shows an audio playlist in a RecyclerView and drives a bound AudioService by starting it with
 * play, pause, stop, next and previous intents. The playlist is either built straight from
 * resource arrays in onCreate or loaded, expanded and saved through Audio421055_PlaylistManager.
 * PlaylistManagerReceiver turns that manager's broadcasts into a new playlist, and
 * syncServicePlaylist reconciles it with the service's list. AudioServiceReceiver mirrors player
 * state into the seek bar, time labels and title, but only while the service holds this activity's
 * playlist. onStart binds the service and registers the receivers, and onStop unbinds and
 * unregisters them. Context menu commands set tracks as system sounds after permission checks,
 * share text, manage the AudioCacheService cache and open a track info dialog filled by background
 * lookups.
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
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for the transport buttons and as both row listeners of
 * PlaylistAdapter; refreshList passes this activity three times when it creates the adapter.
 */
public class Audio421055 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.OnItemClickListener,
    PlaylistAdapter.OnItemContextListener
{
    private static boolean enabled = true;
    /**
     * A value of -1 means the app name resource is not resolved yet; onCreate fills it through
     * AppNameResolver, and both share paths use it to build fallback text.
     */
    int appNameId = -1;

    /**
     * Activity-result code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult recognises the return by this value and then resumes the pending sound
     * request.
     */
    private final static int CMD_CHECK_WRITE_SETTINGS = 50;

    // Menu group code of the pending sound request and the track it applies to.
    private int pendingRequestCode = -1;
    /**
     * Both fields are -1 while nothing is pending. onActivityResult resumes a request only when
     * both differ from -1, so each path that abandons a request must reset the pair.
     */
    private int pendingTrackIndex = -1;
    /**
     * Shared by all instances and created once in the static block; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    static {
        parentChecker = new AndromoActivity.ParentChecker();
    }
    /**
     * Row to start playing once the service is bound, read from the launching intent's
     * AutoPlayTrack extra; -1 means none. Whichever of playbackConnection or refreshList acts
     * first consumes it and resets it to -1, so it plays only once.
     */
    private int autoPlayTrack = -1;

    /**
     * The activity's own list. When onServiceConnected finds that the service holds the same
     * playlist, this field is replaced by the service's instance, so both then share one object
     * and one current index.
     */
    private Playlist playlist;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it when the field is null, and onStop unregisters it and sets it back to null.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Tint for inactive shuffle and repeat icons; applyToolbarColors replaces the initial value
     * with a theme-derived color.
     */
    private int defaultColor = -536870913;
    /**
     * Tint for the transport buttons, title, time labels and active mode icons; applyToolbarColors
     * sets it from the toolbar theme or from the swatch text color.
     */
    private int highlightColor = -536870913;
    /**
     * Background color of the music controls bar, taken from onToolbarSwatchReady when it reports
     * a color other than -1.
     */
    private int swatchColor;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists.
     * Saved and restored with instance state.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resource arrays need expansion; controls reloading in onRestart and
     * saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set when showRefreshAction runs before the menu exists; onCreateOptionsMenu then expands the
     * refresh action late. Saved with instance state so a rotation during expansion keeps the
     * spinner.
     */
    private boolean progressWhenReady;
    /**
     * onCreate always sets this to false; when true, the first track plays after binding or after
     * refreshList, and it is then cleared.
     */
    private boolean autoPlayFirst;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again whenever the menu
     * drops that item.
     */
    private MenuItem refreshMenuItem;

    /**
     * One toast reused by showToast, so repeated mode changes replace the shown text instead of
     * queueing new toasts.
     */
    private Toast toast = null;

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only when the cache service is connected, the name is non-empty and a file exists at
     * the cache path for it; a null or empty name gives false without touching the disk. It is
     * static and takes the activity because CacheSyncTask calls it through its owner field.
     */
    static boolean isCachedFile(Audio421055 activity, String fileName) {
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(activity.audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Set from the binder in playbackConnection and cleared only in onDestroy, so between onStop
     * and onDestroy it can still refer to the last bound service.
     */
    private AudioService audioService;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private boolean retainingInstance;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Texts for the track info dialog, filled by setStreamTrackInfo and restored in onCreate under
     * the TrackInfo keys so the dialog survives recreation; trackInfoScrollY is the scroll offset
     * of that dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Last text given to setTrackTitleText. Several places compare it with the no_track string to
     * decide whether the title may be overwritten, and it is saved as StatusText.
     */
    private String statusText;
    /**
     * Flipped on each blinker run, alternating the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    private AudioCacheService audioCacheService;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Display rotation read in onCreate; stays -1 if no display is available.
     */
    private int rotationIndex = -1;

    /**
     * Negative rows are ignored; any other row goes to playTrackAt, which also makes it the
     * playlist's current index.
     */
    @Override
    public void onItemClick(int row) {
        if (row < 0) return;
        playTrackAt(row);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row as item id and the command as group id, which is how
     * onContextItemSelected decodes it. Nothing is added for an invalid row. When the item itself
     * is null the header falls back to the generic title and there is no track info entry. The
     * ringtone entry appears only on devices with a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int row) {
        if (playlist != null && playlist.isValidIndex(row)) {
            AudioItem item = playlist.getItem(row);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ContextMenuCodes.TRACK_INFO, row, 0,
                    com.valvofen.emhsn.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.valvofen.emhsn.R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (isCellPhone()) {
                    menu.add(ContextMenuCodes.SET_RINGTONE, row, 0,
                        com.valvofen.emhsn.R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(ContextMenuCodes.SET_NOTIFICATION, row, 0,
                    com.valvofen.emhsn.R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ContextMenuCodes.SET_ALARM, row, 0,
                    com.valvofen.emhsn.R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(ContextMenuCodes.SHARE, row, 0,
                    com.valvofen.emhsn.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Feature switches for the context menu commands and the share action. Each one gates both the
     * menu entry and its handler, and shareInActionBar pins the share item in onCreateOptionsMenu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.valvofen.emhsn.R.string.Audio421055_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Group ids for track context menu commands. SET_RINGTONE, SET_NOTIFICATION and SET_ALARM also
     * serve as runtime permission request codes, so onRequestPermissionsResult handles those three
     * here and passes any other code to the superclass.
     */
    private static class ContextMenuCodes {
        final static int SET_RINGTONE = 1;
        final static int SET_NOTIFICATION = 2;
        final static int SET_ALARM = 3;
        final static int SHARE = 4;
        final static int TRACK_INFO = 6;

        final static int PLAY_THIS_TRACK = 11;
        final static int DOWNLOAD_THIS_TRACK = 12;
        final static int UNDOWNLOAD_THIS_TRACK = 13;
        final static int PLAY_THIS_TRACK_NOW = 14;
        final static int CONTINUE_PLAYING = 15;
        final static int PAUSE_PLAYER = 16;
        final static int STOP_PLAYER = 17;
        final static int RESET_TRACK_PROGRESS = 18;
        final static int REMOVE_FROM_CACHE = 19;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Track menu items carry the playlist row as item id and the command as group id (see
        // onCreateItemContextMenu). An item id of -1 is not a row, so it goes to the superclass.
        int row = item.getItemId();
        if (row != -1) {
            switch (item.getGroupId()) {
                // Builds a plain-text ACTION_SEND from describeTrack, or from the app name when
                // that text is empty. A null playlist or item gives a toast instead. The command
                // is reported as handled even when sharing is disabled or fails.
                case ContextMenuCodes.SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(row);
                            if (audioItem != null) {
                                String infoText = describeTrack(audioItem);
                                if (infoText.length() == 0) {
                                    String appName = AppNameResolver.getAppName(this, appNameId);
                                    infoText = getString(com.valvofen.emhsn.R.string.listening_to, appName);
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, infoText);
                            } else {
                                Toast.makeText(this, com.valvofen.emhsn.R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.valvofen.emhsn.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    return true;
                // The item is stored before showDialog because onPrepareDialog reads pendingItem
                // to start the lookup; with the order swapped, the progress dialog would find no
                // item and clear itself.
                case ContextMenuCodes.TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackInfoItem = playlist.getItem(row);
                        if (trackInfoItem != null) {
                            pendingItem = trackInfoItem;
                            showDialog(DIALOG_PROGRESS_BAR);
                        }
                    }
                    return true;
                // Changing system sounds needs write-settings access first. Without it, the user
                // is sent to the settings screen, and onActivityResult re-enters
                // setAsSoundWithPermission, which then checks storage permission. The same flow
                // serves the notification and alarm cases below.
                case ContextMenuCodes.SET_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSystemSettings()) {
                            setAsSoundWithPermission(ContextMenuCodes.SET_RINGTONE, row);
                        } else {
                            requestWriteSettings(ContextMenuCodes.SET_RINGTONE, row);
                        }
                    }
                    return true;
                case ContextMenuCodes.SET_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSystemSettings()) {
                            setAsSoundWithPermission(ContextMenuCodes.SET_NOTIFICATION, row);
                        } else {
                            requestWriteSettings(ContextMenuCodes.SET_NOTIFICATION, row);
                        }
                    }
                    return true;
                case ContextMenuCodes.SET_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSystemSettings()) {
                            setAsSoundWithPermission(ContextMenuCodes.SET_ALARM, row);
                        } else {
                            requestWriteSettings(ContextMenuCodes.SET_ALARM, row);
                        }
                    }
                    return true;
                // Only remote tracks that are not live streams can be downloaded and then played.
                // Anything else consumes the command without action.
                case ContextMenuCodes.PLAY_THIS_TRACK:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(row);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                            // Two different IdGenerator values are used as request codes, so the
                            // load PendingIntent and the autoplay PendingIntent do not match each
                            // other, because PendingIntent matching ignores extras.
                            int requestID = IdGenerator.next();
                            String title = audioItem.title;

                            // The service play request carries the row, player type 0, playlist
                            // id, manager action prefix, optional title and a pending load intent
                            // for the playlist file. The download delivers it once it finishes.
                            Intent playIntent = new Intent("com.valvofen.emhsn.audio.action.PLAY", null,
                                this, AudioService.class);
                            playIntent.putExtra("com.valvofen.emhsn.extra.TRACK_INDEX", row);
                            playIntent.putExtra("com.valvofen.emhsn.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.valvofen.emhsn.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.valvofen.emhsn.extra.PLAYLIST_MANAGER_PREFIX", Audio421055_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.valvofen.emhsn.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio421055_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                            playIntent.putExtra("com.valvofen.emhsn.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // autoPlayIntent is what the cache service will use to start playing when the download
                            // is finished.
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestID, playIntent, 0);

                            // With the cache service connected the download starts directly.
                            // Otherwise a DOWNLOAD intent with AUTOPLAY starts the cache service,
                            // carrying the same autoplay PendingIntent.
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent intent = new Intent("com.valvofen.emhsn.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    intent.putExtra("com.valvofen.emhsn.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.valvofen.emhsn.extra.AUTOPLAY", true);
                                    intent.putExtra("com.valvofen.emhsn.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this,
                                    com.valvofen.emhsn.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                                return true;
                            }
                        } else {
                            return true;
                        }
                    } else {
                        return true;
                    }
                    break;
                // Same rules as playing after download: remote, non-live items only, and no
                // autoplay intent, so the file is only fetched.
                case ContextMenuCodes.DOWNLOAD_THIS_TRACK:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(row);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.valvofen.emhsn.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.valvofen.emhsn.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.valvofen.emhsn.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                // Works for any non-null item, including local ones: a direct call when connected,
                // otherwise a DELETE intent to the cache service.
                case ContextMenuCodes.REMOVE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(row);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.valvofen.emhsn.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.valvofen.emhsn.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                // Cancelling needs the connected cache service. Unlike download or delete there is
                // no intent fallback, so nothing happens before the cache connection exists.
                case ContextMenuCodes.UNDOWNLOAD_THIS_TRACK:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(row);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                // If the row is the service's current track of this playlist, the player is
                // rewound and continued playback turned off, and the stored progress is zeroed
                // when the cache exists. For any other row only the stored cache progress is
                // zeroed, which needs the cache service. The adapter refresh redraws the row's
                // progress.
                case ContextMenuCodes.RESET_TRACK_PROGRESS:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(row)) {
                            audioService.resumePosition = 0;
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(row), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(row), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                // Pausing, like stopping below, applies only when the row is the service's current
                // track in the same playlist. For any other row the command is consumed silently.
                case ContextMenuCodes.PAUSE_PLAYER:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(row)) {
                            audioService.resumePosition = 0;
                            audioService.setContinuePlayback(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                    }
                    return true;
                // Both commands restart the row through playTrackAt; the break then falls through
                // to the shared return true.
                case ContextMenuCodes.PLAY_THIS_TRACK_NOW:
                case ContextMenuCodes.CONTINUE_PLAYING:
                    playTrackAt(row);
                    break;
                case ContextMenuCodes.STOP_PLAYER:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(row)) {
                            audioService.resumePosition = 0;
                            audioService.setContinuePlayback(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }

            getEventName();
            getActivityTitleForAnalytics();

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". With no
     * title the text is the URI alone. For streams the URI is appended after a space. The result
     * is always wrapped in the listening_to format, so a null item yields that format with an
     * empty argument.
     */
    private String describeTrack(AudioItem item) {
        String infoText = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String trackArtist  = item.artist;
                String trackAlbum   = item.album;
                String trackYear    = item.year;

                boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
                boolean haveAlbum  = trackAlbum  != null && trackAlbum.length()  > 0;
                boolean haveYear   = trackYear   != null && trackYear.length()   > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    String info = itemTitle + " (";
                    if (haveArtist) {
                        info += trackArtist;
                        if (haveAlbum) {
                            info += ", " + trackAlbum;
                        }
                        if (haveYear) {
                            info += ", " + trackYear;
                        }
                    } else if (haveAlbum) {
                        info += trackAlbum;
                        if (haveYear) {
                            info += ", " + trackYear;
                        }
                    } else if (haveYear) {
                        info += trackYear;
                    }
                    info += ")";
                    itemTitle = info;
                }

                infoText = itemTitle;

                if (item.isStream()) {
                    if (infoText.length() > 0) {
                        infoText += " ";
                    }
                    infoText += item.uri;
                }


            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    infoText = item.uri;
                }
            }
        }

        return getString(com.valvofen.emhsn.R.string.listening_to, infoText);
    }

    /**
     * The request code and row are stored first because the dialog listeners and
     * onRequestPermissionsResult read them back later. Every path that ends the request resets
     * both fields to -1.
     */
    private void setAsSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Storage write access still has to be requested.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener positiveListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            // showChoiceDialog registers this same listener for the Cancel button,
                            // so every button other than OK lands in the default branch and drops
                            // the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio421055.this,
                                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    };

                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    };

                String msg = getString(com.valvofen.emhsn.R.string.file_save_permission_request);

                showChoiceDialog(msg, positiveListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        } else {
            // Permission already granted: the menu code maps to its RingtoneManager type, an
            // unknown code does nothing, and the request ends here.
            switch (requestCode) {
            case ContextMenuCodes.SET_RINGTONE:
                setAsSound(trackIndex, CMD_SET_RINGTONE);
                break;

            case ContextMenuCodes.SET_NOTIFICATION:
                setAsSound(trackIndex, CMD_SET_NOTIFICATION);
                break;

            case ContextMenuCodes.SET_ALARM:
                setAsSound(trackIndex, CMD_SET_ALARM);
                break;

            default:
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Records the request and asks the user to open the system write-settings screen for this
     * package; the return is handled in onActivityResult under CMD_CHECK_WRITE_SETTINGS, which
     * reads the pending pair back.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String msg = getString(com.valvofen.emhsn.R.string.write_settings_permission_request);
        DialogInterface.OnClickListener positiveListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.valvofen.emhsn"));
                        startActivityForResult(intent, CMD_CHECK_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            };

        showChoiceDialog(msg, positiveListener, cancelListener);
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the which argument; the
     * cancel listener covers the back key or a touch outside the dialog.
     */
    private void showChoiceDialog(String msg,
                                  DialogInterface.OnClickListener positiveListener,
                                  DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this);

        builder.setMessage(msg)
            .setPositiveButton(android.R.string.ok, positiveListener)
            .setNegativeButton(android.R.string.cancel, positiveListener)
            .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen: if writing is now allowed, the stored request restarts at
        // the storage permission check; if not, it is dropped. Every result still reaches the
        // superclass.
        if (requestCode == CMD_CHECK_WRITE_SETTINGS) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes here are the ContextMenuCodes group values handed to requestPermissions, and
     * pendingTrackIndex still holds the chosen row. Any other code belongs to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case ContextMenuCodes.SET_RINGTONE:
            // grantResults can be empty when the request is interrupted, so length is checked
            // first; only one permission is requested, so only index 0 matters.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, CMD_SET_RINGTONE);
            }
            break;
        case ContextMenuCodes.SET_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, CMD_SET_NOTIFICATION);
            }
            break;
        case ContextMenuCodes.SET_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, CMD_SET_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Reset for every request code, including ones passed to the superclass, because any
        // permission answer ends the pending sound request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private boolean canWriteSystemSettings() {
        // Write-settings access is a runtime grant only from API 23; older versions always report
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isCellPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device counts as a phone unless it reports PHONE_TYPE_NONE; a missing TelephonyManager
        // also counts as a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == com.valvofen.emhsn.R.id.play) {
                // Play hands the activity's playlist to the service and starts it at that
                // playlist's current index, or at 0 with no playlist, always from the start of the
                // track.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.valvofen.emhsn.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.valvofen.emhsn.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.valvofen.emhsn.R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == com.valvofen.emhsn.R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == com.valvofen.emhsn.R.id.prev) {
                // When the service holds this playlist, the service moves to the previous track.
                // Otherwise only the selection in the local list moves and the list redraws;
                // without a playlist a toast shows. Next below works the same way.
                if (isServicePlayingThis()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.valvofen.emhsn.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.valvofen.emhsn.R.id.next) {
                if (isServicePlayingThis()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.valvofen.emhsn.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.valvofen.emhsn.R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(com.valvofen.emhsn.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(com.valvofen.emhsn.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.valvofen.emhsn.R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step
                // with its own toast.
                switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(com.valvofen.emhsn.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(com.valvofen.emhsn.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(com.valvofen.emhsn.R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    // Ringtone types passed on to SetRingtoneService.
    private static final int CMD_SET_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    private static final int CMD_SET_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
    private static final int CMD_SET_ALARM = RingtoneManager.TYPE_ALARM;

    /**
     * Bound to the looper of the thread that builds the activity; showTrackInfo and the lookup
     * failure paths post dialog work through it.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause means the scroll position and player state are stored before the
        // activity can be killed in the background.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingInstance is true only while the instance is kept across a configuration change;
        // the next onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void savePlaybackState() {
        // Get the first track completely visible.
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is fully visible, in
            // activity-private preferences; refreshList scrolls back to listIndex. Nothing is
            // stored before the layout manager exists. commit writes synchronously.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. A saved list is reloaded only when it is older
        // than a day.
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            // The manager's stored status chooses the path: EXPANDED re-expands from resources,
            // while SAVED reloads the file only if it is older than a day.
            PlaylistStatus status = Audio421055_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {

                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @SuppressWarnings("ConstantConditions")
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private TextView currentTimeView;
    private SeekBar seekBar;

    private void setTrackTitleText(String statusText) {
        // The text is stored even when the view cannot be found, so refreshControls and
        // onSaveInstanceState still see it. The view is looked up lazily and cached; onStop and
        // playTrackAt drop the cached view so it is found again.
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.valvofen.emhsn.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private void setCurrentTimeText(String time) {
        // The view is found lazily and cached; stopBlinking only works once this lookup has
        // happened.
        if (currentTimeView == null) {
            currentTimeView =
                (TextView) findViewById(com.valvofen.emhsn.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView =
                (TextView) findViewById(com.valvofen.emhsn.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    @SuppressWarnings("ConstantConditions")
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns playlist manager broadcasts into UI and service updates; it is registered only between
     * onStart and onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valvofen.emhsn.Audio421055.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, because it compares the service's list
                // with the old playlist; a service with no list also counts as affected.
                boolean affectPlayback = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list keeps the user's stored repeat and shuffle modes instead of the
                // ones saved with it, then gets the service's current track through
                // syncServicePlaylist before it is shown and saved.
                Playlist loadedPlaylist = Audio421055_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the playlist
                    Audio421055.this.savePlaylist();
                    if (affectPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshControls();

                    // After a reload the paused state is shown again by blinking, since
                    // refreshControls turned blinking off.
                    if (audioService != null) {
                        if (isServicePlayingThis()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.valvofen.emhsn.Audio421055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale saved file leads to a fresh expansion from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.valvofen.emhsn.Audio421055.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except nothing is saved here, since expandPlaylist asked
                // the manager to save after expanding, and the refresh spinner is hidden even when
                // no playlist arrived.
                boolean affectPlayback = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio421055_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (affectPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.valvofen.emhsn.Audio421055.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.valvofen.emhsn.Audio421055.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws if the extra holds an unknown name. Only ERROR_EXPANDING changes
                // anything: it hides the spinner, and the other statuses reach the same break.
                String playlistStatus = intent.getStringExtra("com.valvofen.emhsn.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                    default:
                        break;
                    }
                }
            }
        }
    }

    // Brings the playlist held by the audio service in line with a freshly loaded one.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.isLoggingEnabled();
                // When the service holds a different instance of the same playlist, its current
                // track is carried over. The service index is kept if it still points at the
                // service's current item; otherwise the item is searched in the loaded list, first
                // by item and then by URI. Example: service index 3, but after the reload that
                // track sits at 5, so indexOf gives 5. If the service plays a different playlist,
                // nothing changes.
                if (!serviceList.isIdenticalTo(playlist)) {
                    if (!serviceList.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1
                        || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = loadedPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                // fall back on URI
                                currentIndex = loadedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded list takes the service's player state, and the service then gets the
                // loaded list whenever it had none or matched it.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status, title;

            // Broadcasts are ignored unless the service holds this activity's playlist, so
            // playback of another playlist never touches these controls.
            if (!isServicePlayingThis()) return;

            if ("com.valvofen.emhsn.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.valvofen.emhsn.extra.STATE");
                // valueOf throws if the STATE extra is missing or unknown.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                case Preparing:
                    // Preparing shows the new title, the pause button, steady time text and an
                    // empty seek bar before the first position arrives.
                    if (audioService != null) {
                        title = audioService.getTrackTitle();
                        setTrackTitleText(title);
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Playing:
                    refreshControls();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                case Stopped:
                    // Stopped resets progress and time and clears the title unless it already
                    // shows the no_track text.
                    if (seekBar == null) {
                        seekBar =
                            (SeekBar) findViewById(com.valvofen.emhsn.R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(com.valvofen.emhsn.R.string.no_track))) {
                        setTrackTitleText("");
                    }
                    break;
                default:
                    // ignore
                }
                // Every state change redraws the list so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valvofen.emhsn.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0; the update is skipped when the seek
                    // bar is not known yet.
                    int position = intent.getIntExtra("com.valvofen.emhsn.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.valvofen.emhsn.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                title = intent.getStringExtra("com.valvofen.emhsn.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, a non-empty text is
                // replaced with an empty one unless the title currently reads no_track or is
                // unset.
                if (title == null || title.length() == 0) {
                    title = getString(com.valvofen.emhsn.R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlayerState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(com.valvofen.emhsn.R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                }
                setTrackTitleText(title);
            } else if ("com.valvofen.emhsn.broadcast.TRACK_CHANGED".equals(action)) {
                // ignore
            } else if ("com.valvofen.emhsn.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("com.valvofen.emhsn.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitleText(status);
                }
            }
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder serviceBinder) {
            // Takes the service object from the LocalBinder, then names the current cache file and
            // starts merging the activity-specific cache file into it.
            audioCacheService = (AudioCacheService) ((LocalBinder) serviceBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startMergeAndDelete("Audio421055_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Disconnecting clears the bound flag and infoRequest but keeps the audioCacheService
            // reference.
            cacheBound = false;
            infoRequest = null;
        }
    };

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder)
        {
            // On binding, the controls are redrawn first and blinking resumes if this playlist is
            // paused.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshControls();
            if (audioService != null) {
                if (isServicePlayingThis()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            }

            // Playlist reconciliation: a service with no list or an empty list takes the
            // activity's list; a service holding the same playlist makes the activity adopt the
            // service's instance and hand it to the adapter; a service on a different playlist is
            // left alone.
            if (playlist != null && audioService != null) {
                Playlist currentList = audioService.getPlaylist();
                if (currentList == null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                } else if (currentList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                } else if (playlist.isSamePlaylist(currentList)) {
                    playlist = currentList;
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentList);
                    }
                }

                // A pending autoplay row wins over autoPlayFirst; both are cleared so binding
                // again later does not replay.
                if (Audio421055.this.autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    Audio421055.this.autoPlayTrack = -1;
                    Audio421055.this.autoPlayFirst = false;
                } else if (Audio421055.this.autoPlayFirst) {
                    playTrackAt(0);
                    Audio421055.this.autoPlayFirst = false;
                }
            }

            // Icons are refreshed here because the modes come from preferences and the service may
            // now hold a list.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * The current index is set even when playback cannot start. The item comes from the adapter,
     * so an index the adapter cannot resolve, or a missing service, does nothing more. The cached
     * title view is dropped so the next title update finds the view again. If the service is not
     * bound yet, the same play intent is used to bind it.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(
            trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setContinuePlayback(false);
            Intent intent =
                new Intent(audioService.getPlayAction(), null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.valvofen.emhsn.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent,
                    playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    private void setAsSound(int index, int type) {
        // Setting a system sound requires mounted external storage; otherwise a toast names the
        // sound type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist == null) {
                Toast.makeText(
                    this,
                    com.valvofen.emhsn.R.string.error_no_playlist,
                    Toast.LENGTH_LONG)
                    .show();
                return;
            }

            AudioItem item =
                playlist.isValidIndex(index) ?
                    playlist.getItem(index) :
                    null;

            if (item != null) {
                // Live streams cannot become a sound, and a ringtone needs a phone radio. The
                // request then goes to SetRingtoneService with the item, playlist folder and
                // RingtoneManager type, and its result broadcasts reach SetRingtoneReceiver.
                if (item.source.isLive()) {
                    Toast.makeText(
                        this,
                        getString(com.valvofen.emhsn.R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)),
                        Toast.LENGTH_LONG)
                        .show();
                    return;
                } else {
                    if (!isCellPhone() && type == CMD_SET_RINGTONE) {
                        Toast.makeText(this,
                            com.valvofen.emhsn.R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            } else {
                Toast.makeText(
                    this,
                    com.valvofen.emhsn.R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG)
                    .show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra(
                "com.valvofen.emhsn.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra(
                "com.valvofen.emhsn.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra(
                "com.valvofen.emhsn.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(
                this,
                getString(com.valvofen.emhsn.R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)),
                Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws, and the callers
     * shown pass only the three CMD constants.
     */
    private String getSoundTypeName(int type) {
        String result = null;
        switch(type) {
        case CMD_SET_ALARM:
            result = getString(com.valvofen.emhsn.R.string.alarm_sound);
            break;
        case CMD_SET_RINGTONE:
            result = getString(com.valvofen.emhsn.R.string.ringtone);
            break;
        case CMD_SET_NOTIFICATION:
            result = getString(com.valvofen.emhsn.R.string.notification_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Asks the playlist manager to load the saved file with the given maximum age; the answer
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.valvofen.emhsn.Audio421055.PlaylistManager.action.LOAD", null, this,
            Audio421055_PlaylistManager.class);
        intent.putExtra("com.valvofen.emhsn.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.valvofen.emhsn.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.valvofen.emhsn.Audio421055.PlaylistManager.action.EXPAND", null,
            getApplicationContext(),
            Audio421055_PlaylistManager.class);
        // An initial playlist is published as the manager's current playlist before the EXPAND
        // request starts; it has no resource tracks, but it carries the stored modes and the class
        // name as id.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = MEDIA_FOLDER;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        Playlist initialPlaylist = expander.build();
        Audio421055_PlaylistManager.setCurrentPlaylist(initialPlaylist);
        intent.putExtra("com.valvofen.emhsn.PlaylistManager.extra.FILES_RES_ID", com.valvofen.emhsn.R.array.Audio421055_track_files);
        intent.putExtra("com.valvofen.emhsn.PlaylistManager.extra.TITLES_RES_ID", com.valvofen.emhsn.R.array.Audio421055_track_titles);
        intent.putExtra("com.valvofen.emhsn.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.valvofen.emhsn.R.array.Audio421055_track_descriptions);
        intent.putExtra("com.valvofen.emhsn.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.valvofen.emhsn.R.array.Audio421055_track_types);
        intent.putExtra("com.valvofen.emhsn.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.valvofen.emhsn.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
        showRefreshAction();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.valvofen.emhsn.Audio421055.PlaylistManager.action.SAVE", null, this,
            Audio421055_PlaylistManager.class);
        intent.putExtra("com.valvofen.emhsn.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The intent carries only the file name, so the playlist to save is handed over through
        // setCurrentPlaylist first.
        Audio421055_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * stored by savePlaybackState.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    com.valvofen.emhsn.R.layout.audio_list_row_audio421055));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Pending autoplay starts only when the service is stopped, or paused on a different
            // playlist, so a paused track of this playlist is not interrupted. autoPlayTrack is
            // cleared whether or not it played.
            if (autoPlayTrack >= 0) {
                Playlist currentList = audioService.getPlaylist();
                boolean affectPlayback = playlist.isSamePlaylist(currentList);
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !affectPlayback))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst)  {
                Playlist currentList = audioService.getPlaylist();
                boolean affectPlayback = playlist.isSamePlaylist(currentList);
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !affectPlayback))
                {
                    playTrackAt(0);
                }
            } else {
                // Nothing is pending, and autoPlayFirst is already false.
                return;
            }
            // Reached after either autoplay branch, so autoPlayFirst is spent once the service and
            // playlist are both present.
            autoPlayFirst = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Package-wide preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
        // activity-private preferences used for the scroll position.
        return getSharedPreferences(PACKAGE_NAME + ".AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default; valueOf throws on an unknown stored name. The
     * playlist, then the service, then OFF are used only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode =
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(mode);
        }

        if (result == null) {
        	if (playlist != null)
        		result = playlist.repeatMode;
        	else if (audioService != null)
        		result = audioService.getRepeatMode();
        	else
        		result = Playlist.RepeatMode.OFF;
        }

        return result;
    }

    /**
     * Same scheme as getRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode =
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(mode);
        }

        if (result == null) {
        	if (playlist != null)
        		result = playlist.shuffleMode;
        	else if (audioService != null)
        		result = audioService.getShuffleMode();
        	else
        		result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * serviceBound runs from the connection callback to onStop or disconnection, serviceBinding
     * from the bindService call to onStop; onStart checks both so it never binds twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound = false;
    private AudioCacheControl infoRequest;
    private LocalBroadcastManager broadcastManager;
    private final static String PACKAGE_NAME = "com.valvofen.emhsn";
    /**
     * MEDIA_FOLDER is the asset folder for the built playlists, and PLAYLIST_FILE is the manager's
     * save file for loads, expansions and saves.
     */
    private final static String MEDIA_FOLDER = "Audio421055/playlist_851954_714223_421055";
    private final static String PLAYLIST_FILE  = "Audio421055_playlist.json";

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.valvofen.emhsn.R.array.activity_000_classes);
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Receives SetRingtoneService results while the activity is started; both actions are accepted
     * and ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valvofen.emhsn.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.valvofen.emhsn.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    /**
     * Reconciles cache entries for the playlist's tracks with the files on disk and the player's
     * state, then redraws the list if anything changed. owner must be set before execute, since
     * doInBackground reads it without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio421055 owner;
        /**
         * Override this method to perform a computation on a background thread. The
         * specified parameters are the parameters passed to {@link #execute}
         * by the caller of this task.
         * <p/>
         * This method can call {@link #publishProgress} to publish updates
         * on the UI thread.
         *
         * @param params The parameters of the task.
         * @return A result, defined by the subclass of this task.
         * @see #onPreExecute()
         * @see #onPostExecute
         * @see #publishProgress
         */
        @Override
        protected Object doInBackground(Object[] params) {
            // Nothing happens unless both the playlist and the connected cache service exist; the
            // loops stop early once the task is cancelled.
            boolean changesMade = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean autoSaveCacheItems = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isQueueEnabled();
                if (owner.audioService != null) {
                    boolean playlistIsCurrent =
                        owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist, a placeholder item stands in for
                    // the current one.
                    AudioItem currentAudioItem = playlistIsCurrent
                        ?
                        owner.audioService.getCurrentItem()
                        :
                        AudioItem.empty();
                    int playlistSize = owner.playlist.size();
                    for (int i = 0; !isCancelled() && i < playlistSize; ++i) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            boolean match = audioItem.matches(currentAudioItem);
                            String uri = audioItem.uri;
                            if (owner.audioCacheService.contains(uri)) {
                                CacheItem item = owner.audioCacheService.getItem(uri);
                                // Items marked for offline use whose file is missing, or any such
                                // item while caching is off, are marked not downloaded.
                                if (item.keepOffline) {
                                    boolean cached =
                                        autoSaveCacheItems &&
                                            isCachedFile(owner, item.fileName);
                                    if (!cached) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        changesMade = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached =
                                        autoSaveCacheItems &&
                                            isCachedFile(owner, item.fileName);
                                    if (cached) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changesMade = true;
                                }
                                // Reads the state from the CacheItem fetched before the updates
                                // above.
                                CacheItem.CacheState state = item.state;
                                // With the queue enabled, queued remote non-live tracks start
                                // downloading.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.source.isLive()) {
                                        owner.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING)
                                {
                                    // A cache entry still marked playing or streaming is stopped
                                    // unless it is the service's current track in this playlist.
                                    if (!playlistIsCurrent || !match) {
                                        owner.audioCacheService.setState(
                                            uri, CacheItem.CacheState.STOPPED);
                                        changesMade = true;
                                    }
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playlistIsCurrent) {
                                if (match) {
                                    if (owner.audioService.isPlaying()) {
                                        if (owner.audioService.isStreaming()) {
                                            owner.audioCacheService.setState(
                                                uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            owner.audioCacheService.setState(
                                                uri, CacheItem.CacheState.PLAYING);
                                        }
                                        changesMade = true;
                                    } else if (owner.audioService.isPaused()) {
                                        owner.audioCacheService.setState(
                                            uri, CacheItem.CacheState.PAUSED);
                                        changesMade = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; no playback states are touched.
                    int playlistSize = owner.playlist.size();
                    for (int i = 0; !isCancelled() && i < playlistSize; ++i) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (owner.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.keepOffline) {
                                    boolean cached =
                                        autoSaveCacheItems &&
                                            isCachedFile(owner, cacheItem.fileName);
                                    if (!cached) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        changesMade = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached =
                                        autoSaveCacheItems &&
                                            isCachedFile(owner, cacheItem.fileName);
                                    if (cached) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changesMade = true;
                                }
                            }
                        }
                    }
                }
            }
            return changesMade;
        }

        /**
         * Runs on the UI thread after {@link #cancel(boolean)} is invoked and
         * {@link #doInBackground(Object[])} has finished.
         *
         * @see #cancel(boolean)
         * @see #isCancelled()
         */
        @Override
        protected void onCancelled() {
        }

        /**
         * <p>Runs on the UI thread after {@link #doInBackground}.</p>
         *
         * @param result The result of the operation computed by {@link #doInBackground}.
         * @see #onPreExecute
         * @see #doInBackground
         * @see #onCancelled(Object)
         */
        @Override
        protected void onPostExecute(Object result) {
            // Redraws only when the task was not cancelled and something changed.
            boolean changesMade = ((Boolean)result).booleanValue();
            if (!isCancelled() && changesMade && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A null url is never unseen. While lastBadUrl is null, every non-null url is.
     */
    private boolean isUnseenHtml(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private boolean isServicePlayingThis() {
        // True whenever the service holds the same playlist, whether it is playing, paused or
        // stopped.
        return audioService != null &&
            (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        // Shuffle items leave handled false, so they are also offered to the superclass; repeat
        // items count as handled only when a playlist exists.
        switch (item.getItemId()) {
        case com.valvofen.emhsn.R.id.refresh:
            savePlaybackState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;
        case com.valvofen.emhsn.R.id.goto_current_track:
            Toast.makeText(this, com.valvofen.emhsn.R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case com.valvofen.emhsn.R.id.stop:
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null,
                       this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        case com.valvofen.emhsn.R.id.share:
            intent = null;
            String infoText = "";
            // With a service track, the title is wrapped in listening_to unless it reads no_track,
            // and stream URIs are appended. Without one, the playlist's current item is described.
            // An empty result falls back to the app name.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getTrackTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(com.valvofen.emhsn.R.string.no_track))) {
                    infoText = getString(com.valvofen.emhsn.R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isStream()) {
                    if (infoText.length() > 0) {
                        infoText += " ";
                    }
                    infoText += currentItem.uri;
                }
            } else {
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        infoText = describeTrack(playlist.getCurrentItem());
                    }
                }
            }
            if (infoText.length() == 0) {
                String appName = AppNameResolver.getAppName(this, appNameId);
                infoText = getString(com.valvofen.emhsn.R.string.listening_to, appName);
            }
            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, infoText);
            startActivity(intent);
            handled = true;
            break;
        case com.valvofen.emhsn.R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case com.valvofen.emhsn.R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case com.valvofen.emhsn.R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case com.valvofen.emhsn.R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case com.valvofen.emhsn.R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
        }

        return handled;
    }

    private void applyToolbarColors(int textColor) {
        // A textColor of -1 derives the highlight from the toolbar theme's primary text color,
        // keeping the old value if there is no theme. The default color is the theme's secondary
        // color for that highlight, or the highlight itself.
        if (textColor == -1) {
            int toolbarTheme =
                ThemeUtils.getThemeResId(this, com.valvofen.emhsn.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context context = ThemeUtils.wrapContext(this, toolbarTheme);
                Audio421055.this.highlightColor = ThemeUtils.getPrimaryTextColor(context);
            }
        } else {
            Audio421055.this.highlightColor = textColor;
        }
        this.defaultColor = this.highlightColor;
        int toolbarTheme =
            ThemeUtils.getThemeResId(this, com.valvofen.emhsn.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context context = ThemeUtils.wrapContext(this, toolbarTheme);
            this.defaultColor =
                ThemeUtils.getSecondaryTextColor(context, this.highlightColor);
        }

        ImageView imageView = (ImageView) findViewById(com.valvofen.emhsn.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(com.valvofen.emhsn.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(com.valvofen.emhsn.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }

        textView = (TextView) findViewById(com.valvofen.emhsn.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }

        imageView = (ImageView) findViewById(com.valvofen.emhsn.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(com.valvofen.emhsn.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)
            findViewById(com.valvofen.emhsn.R.id.indicator_shuffle);
        if (imageView != null) {
            // Mode icons start with the default tint; updateShuffleIcon and updateRepeatIcon
            // switch them to the highlight when a mode is active.
            imageView.setColorFilter(this.defaultColor,
                PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)
            findViewById(com.valvofen.emhsn.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultColor,
                PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(com.valvofen.emhsn.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }

    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background color of -1 leaves the controls bar unchanged; the text colors are applied
        // either way.
        if (backgroundColor != -1) {
            this.swatchColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(com.valvofen.emhsn.R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(Audio421055.this.swatchColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Applies the mode to the service and the playlist, redraws the icon and stores REPEAT_MODE,
     * which getRepeatMode reads back. The menu passes null, so it shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageToDisplay) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }


        if (messageToDisplay != null && messageToDisplay.length() > 0) {
            showToast(messageToDisplay);
        }
    }

    /**
     * The activity's list and the service's list are shuffled separately. The service's list is
     * reshuffled only when hasSameOrder says its order differs, or when the activity has no
     * list. The mode is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String messageToDisplay) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Only SHUFFLE reorders; switching to SEQUENTIAL sets just the mode field here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
                else
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (messageToDisplay != null && messageToDisplay.length() > 0) {
            showToast(messageToDisplay);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the highlight; every other mode resets
     * the drawable with the default tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton =
            (ImageButton) findViewById(com.valvofen.emhsn.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(
                    getResources().getDrawable(com.valvofen.emhsn.R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(
                    getResources().getDrawable(com.valvofen.emhsn.R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable, ALL_TRACKS and ONE_TRACK are highlighted, and
     * OFF or anything else uses the plain drawable with the default tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage =
            (ImageView) findViewById(com.valvofen.emhsn.R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeatMode) {
            case OFF:
                repeatImage.setImageDrawable(
                    getResources().getDrawable(com.valvofen.emhsn.R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatImage.setImageDrawable(
                    getResources().getDrawable(com.valvofen.emhsn.R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(
                    ThemeUtils.getColor(this, com.valvofen.emhsn.R.attr.colorPrimary));
                repeatImage.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatImage.setImageDrawable(
                    getResources().getDrawable(com.valvofen.emhsn.R.drawable.ic_repeat_one_black_24dp));
                repeatImage.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatImage.setImageDrawable(
                    getResources().getDrawable(com.valvofen.emhsn.R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(defaultColor,
                    PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Ends a track info lookup, so onSaveInstanceState no longer stores a pending item.
     */
    void clearPendingLookup() {
        pendingTask = null;
        pendingItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Refreshes the options menu. */
    void prepareOptionsMenu() {
        invalidateOptionsMenu();
    }

    /**
     * The pending lookup is cleared at once on the calling thread, and the dialog work is posted
     * to the handler. removeDialog discards the progress dialog so onCreateDialog builds a fresh
     * one, and onPrepareDialog starts a new lookup the next time it opens.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS_BAR);
                    setStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    private void setStreamTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // Empty info is detected by reference against StreamInfo.empty(). With info, the title
        // gets two line breaks and the song title when that is non-empty, and a five-line
        // statistics block is built, starting with online when status is not 0. Artist, album and
        // year are blanked so those sections stay hidden.
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                : item.title;
            shoutcast = new StringBuilder()
                .append(getString(info.status != 0
                    ? com.valvofen.emhsn.R.string.metadata_status_online
                    : com.valvofen.emhsn.R.string.metadata_status_offline)).append(lineSeparator)
                .append(getString(com.valvofen.emhsn.R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                .append(getString(com.valvofen.emhsn.R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(lineSeparator)
                .append(getString(com.valvofen.emhsn.R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(lineSeparator)
                .append(getString(com.valvofen.emhsn.R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        AudioItem item;
        switch (id) {
        case DIALOG_PROGRESS_BAR:
            // Runs each time the progress dialog opens and starts the lookup for pendingItem. Live
            // streams are probed remotely, assets are read through a file descriptor and other
            // tracks are probed by URI; each task is kept in pendingTask so cancelling the dialog
            // can stop it.
            item = pendingItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // Live streams are probed remotely unless the URI equals lastBadUrl. In that
                    // case empty info is shown at once.
                    if (isUnseenHtml(item.uri)) {
                        pendingItem = item;
                        RemoteInfoCallback callback = new RemoteInfoCallback(this, item);
                        RemoteProbeTask probeTask = new RemoteProbeTask(callback);
                        pendingTask = probeTask;
                        probeTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    InfoCallback callback = new InfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        pendingTask = assetTask;
                        try {
                            // Asset paths are relative to the playlist folder: folder "music" and
                            // URI "a.mp3" open "music/a.mp3". A failed open clears the lookup and
                            // posts the failure to the handler.
                            String path = item.uri;
                            String filePath = playlist.folder;
                            if (filePath != null && !"".equals(filePath)) {
                                path = filePath + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new FailedInfoRunnable(this, item));
                            }
                        }
                    } else {
                        ProbeTask probeTask = new ProbeTask(callback);
                        pendingTask = probeTask;
                        probeTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, for example after a restore without one, the handler
                // clears the lookup so the dialog does not wait.
                if (handler != null) {
                    handler.post(new ClearTaskRunnable(this));
                }
            }
            break;

        case DIALOG_TRACK_INFO:
            // Only fills the view when the dialog is meant to be showing and its view was built by
            // onCreateDialog. Each section shows heading, line and text together, or hides all
            // three when its text is empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText =
                    (TextView) trackInfoView.findViewById(com.valvofen.emhsn.R.id.title_text);
                if (titleText != null) {
                    String title =
                        (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(com.valvofen.emhsn.R.string.track_has_no_title);
                    titleText.setText(title);
                }

                View artistHeading =
                    trackInfoView.findViewById(com.valvofen.emhsn.R.id.artist_heading);
                View artistLine =
                    trackInfoView.findViewById(com.valvofen.emhsn.R.id.artist_line);
                TextView artistText =
                    (TextView)trackInfoView.findViewById(com.valvofen.emhsn.R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading =
                    trackInfoView.findViewById(com.valvofen.emhsn.R.id.album_heading);
                View albumLine =
                    trackInfoView.findViewById(com.valvofen.emhsn.R.id.album_line);
                TextView albumText =
                    (TextView)trackInfoView.findViewById(com.valvofen.emhsn.R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading =
                    trackInfoView.findViewById(com.valvofen.emhsn.R.id.year_heading);
                View yearLine =
                    trackInfoView.findViewById(com.valvofen.emhsn.R.id.year_line);
                TextView yearText =
                    (TextView)trackInfoView.findViewById(com.valvofen.emhsn.R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading =
                    trackInfoView.findViewById(com.valvofen.emhsn.R.id.shoutcast_heading);
                View shoutcastLine =
                    trackInfoView.findViewById(com.valvofen.emhsn.R.id.shoutcast_line);
                TextView shoutcastText =
                    (TextView)trackInfoView.findViewById(com.valvofen.emhsn.R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading =
                    trackInfoView.findViewById(com.valvofen.emhsn.R.id.description_heading);
                View descriptionLine =
                    trackInfoView.findViewById(com.valvofen.emhsn.R.id.description_line);
                TextView descriptionText =
                    (TextView)trackInfoView.findViewById(com.valvofen.emhsn.R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description is laid out; an
                        // immediate scroll could be clamped to the old content height.
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(com.valvofen.emhsn.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio items to match the stored modes each time the menu is prepared.
        MenuItem shuffleItem = menu.findItem(com.valvofen.emhsn.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                int checked_shuffle_mode_id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? com.valvofen.emhsn.R.id.shuffle_mode_off
                    : com.valvofen.emhsn.R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = submenu.findItem(checked_shuffle_mode_id);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(com.valvofen.emhsn.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                int checked_repeat_mode_id = com.valvofen.emhsn.R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                case OFF:
                    checked_repeat_mode_id = com.valvofen.emhsn.R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    checked_repeat_mode_id = com.valvofen.emhsn.R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checked_repeat_mode_id = com.valvofen.emhsn.R.id.repeat_mode_all;
                    break;
                }
                MenuItem repeatModeItem = submenu.findItem(checked_repeat_mode_id);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState; OK
            // and cancel both clear showingTrackInfo.
            trackInfoView =
                inflater.inflate(com.valvofen.emhsn.R.layout.audio_track_info, null);
            DialogInterface.OnClickListener okListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
            DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
            builder = new AlertDialog.Builder(this);
            builder
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, okListener)
                .setOnCancelListener(cancelListener);
            dialog = builder.create();
            break;
        case DIALOG_PROGRESS_BAR:
            ProgressDialog progressDialog = new ProgressDialog(this);

            progressDialog.setMessage(
                getString(com.valvofen.emhsn.R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            DialogInterface.OnCancelListener progressCancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup and removes the dialog; with no task
                        // running, the cancel only closes it.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS_BAR);
                        }
                    }
                };
            progressDialog.setOnCancelListener(progressCancelListener);
            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.valvofen.emhsn.R.string.Audio421055_activity_title);

        // The controls stub is inflated once; if inflating gives no view, the stub is hidden.
        ViewStub musicControls =
            (ViewStub) findViewById(com.valvofen.emhsn.R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(com.valvofen.emhsn.R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton =
                (ImageButton) findViewById(com.valvofen.emhsn.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton =
                (ImageButton) findViewById(com.valvofen.emhsn.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button =
            (ImageButton) findViewById(com.valvofen.emhsn.R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button =
            (ImageButton) findViewById(com.valvofen.emhsn.R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button =
            (ImageButton) findViewById(com.valvofen.emhsn.R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button =
            (ImageButton) findViewById(com.valvofen.emhsn.R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler; many methods call getAdapter on it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(com.valvofen.emhsn.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppNameResolver.getAppNameResId(this);
        }

        // With a track-info dialog or a running info lookup to restore, the playlist is loaded
        // with a max age of 0 instead of 24 hours.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            Audio421055.this.showingTrackInfo = restoringTrackInfo;
            // Restores the lookup state: a saved pending item means a lookup was running, which
            // also makes the playlist load with a max age of 0.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem =
                (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            progressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayFirst = false;
        // When the manager is idle, an expandable playlist is loaded from its file, and a fixed
        // one is built from the resource arrays and shown at once.
        if (!Audio421055_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.needsExpansion(this, com.valvofen.emhsn.R.array.Audio421055_track_types, com.valvofen.emhsn.R.array.Audio421055_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = !Audio421055.this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylistIfStale(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = MEDIA_FOLDER;
                expander = expander.fromResources(this,
                    com.valvofen.emhsn.R.array.Audio421055_track_files, com.valvofen.emhsn.R.array.Audio421055_track_titles, com.valvofen.emhsn.R.array.Audio421055_track_descriptions, com.valvofen.emhsn.R.array.Audio421055_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is still loading or expanding, its broadcast will deliver the
            // playlist; on a fresh start the flags are computed here, and during expansion the
            // spinner is shown.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.needsExpansion(this, com.valvofen.emhsn.R.array.Audio421055_track_types, com.valvofen.emhsn.R.array.Audio421055_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio421055_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout linearLayout =
            (LinearLayout) findViewById(com.valvofen.emhsn.R.id.contentAdLayout);
        // Requests the content ad into its layout; onDelayedAdLoad repeats the same call.
        AdManager.loadContentAd(this, linearLayout);

        Display display =
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            rotationIndex = display.getRotation();
        }

        applyToolbarColors(-1);
    }

    @Override
    protected void onStart() {
        // Binds the service with a START intent unless a binding exists or is under way, registers
        // the three receivers with the local broadcast manager, and redraws the controls.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.valvofen.emhsn.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valvofen.emhsn.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valvofen.emhsn.broadcast.STATE_CHANGED");
            filter.addAction("com.valvofen.emhsn.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valvofen.emhsn.broadcast.POSITION_CHANGED");
            filter.addAction("com.valvofen.emhsn.broadcast.TRACK_CHANGED");
            filter.addAction("com.valvofen.emhsn.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valvofen.emhsn.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valvofen.emhsn.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valvofen.emhsn.Audio421055.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valvofen.emhsn.Audio421055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valvofen.emhsn.Audio421055.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valvofen.emhsn.Audio421055.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valvofen.emhsn.Audio421055.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshControls();
    }

    @Override
    protected void onStop() {
        // An expandable playlist is saved unless the manager is already saving or expanding. The
        // cache task is cancelled, the service unbound, the receivers unregistered and the cached
        // views dropped; audioService keeps its last reference.
        super.onStop();
        if (playlistExpandable && !Audio421055_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running track info lookup and drops the service reference before the
        // superclass tears down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match the reads in onCreate. A pending item is saved so the lookup can restart
        // after recreation, and the scroll offset is read from the live view only while the info
        // dialog is showing.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.valvofen.emhsn.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.valvofen.emhsn.R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.valvofen.emhsn.R.menu.audio_list_options_menu, menu);

        MenuItem item = null;
        // The share item is pinned to the action bar or removed. The refresh item is kept only for
        // expandable playlists, and a spinner requested before the menu existed is expanded now.
        if (shareInActionBar) {
            item = menu.findItem(com.valvofen.emhsn.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.valvofen.emhsn.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.valvofen.emhsn.R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.valvofen.emhsn.R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.valvofen.emhsn.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * With the menu item present, its action view is expanded and nothing stays pending; otherwise
     * progressWhenReady is set so onCreateOptionsMenu expands it later.
     */
    private void showRefreshAction() {
        boolean autoStart = true;
        if (refreshMenuItem != null) {
            autoStart = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressWhenReady = autoStart;
    }

    /**
     * Collapses the spinner if the menu item exists, and cancels any deferred request either way.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout linearLayout =
            (LinearLayout) findViewById(com.valvofen.emhsn.R.id.contentAdLayout);
        AdManager.loadContentAd(this, linearLayout);
    }

    private void refreshControls() {
        // The seek bar is looked up again on every call. Without a service on this playlist,
        // everything resets to 0:00 and no_track. Otherwise max and progress come from the
        // service, and -1 for position or duration shows 0:00; the updater starts while the
        // service plays.
        seekBar = (SeekBar) findViewById(com.valvofen.emhsn.R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isServicePlayingThis()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(com.valvofen.emhsn.R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int length = audioService.getDuration();
                    seekBar.setMax(length);
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(com.valvofen.emhsn.R.string.no_track))) {
                        setTrackTitleText(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    length = audioService.getDuration();
                    if (length != -1) {
                        setTotalTimeText(TimeFormat.format(length));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service still holds this
                        // playlist; the label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingThis()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible; pause shows only while playing on this
        // activity's playlist.
        boolean enablePause = playing && isServicePlayingThis();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.valvofen.emhsn.R.id.play);
        }
        if (playButton != null) {
            if (enablePause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.valvofen.emhsn.R.id.pause);
        }
        if (pauseButton != null) {
            if (enablePause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void stopBlinking() {
        // Does nothing until the current-time view has been found.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String msg) {
        // Empty or null messages are ignored; the single toast is created lazily and reused.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Dialog ids for the managed dialogs; showingTrackInfo is saved so the info dialog reappears
     * after recreation.
     */
    final static int DIALOG_PROGRESS_BAR = 3;
    final static int DIALOG_TRACK_INFO = 2;
    boolean showingTrackInfo;
    /**
     * volatile makes writes from any thread visible to the UI thread that reads it in
     * isUnseenHtml; saved under LastBad7Html.
     */
    volatile String lastBadUrl;

    /**
     * The item whose info is being fetched and its running task; both are cleared when the lookup
     * ends or is cancelled.
     */
    AudioItem pendingItem;
    InfoLoadTask pendingTask;
}
