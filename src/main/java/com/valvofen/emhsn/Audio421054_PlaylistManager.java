package com.valvofen.emhsn;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio421054_PlaylistManager extends IntentService {

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The PlaylistFile used when loading and saving playlists
	 */
	private volatile Playlist.PlaylistFile playlistFile;

	/**
	 * The PlaylistExpander used when expanding playlists
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * True if the current work is to be cancelled
	 */
	private volatile boolean cancelled;

	/**
	 * The LocalBroadcastManager instance
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * The Playlist currently being manipulated
	 */
	private static Playlist currentPlaylist = null;

	public Audio421054_PlaylistManager() {
		super("Audio421054_PlaylistManager");
	}
	
	
	/**
	 * Get the prefix used when defining action strings
	 */
	public static String getActionPrefix() {
		// Only action and broadcast strings start with this prefix; extra keys use
		// "com.valvofen.emhsn.PlaylistManager.extra." instead.
		return "com.valvofen.emhsn.Audio421054.PlaylistManager.";
	}

	
	/**
	 * Return the current PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.valvofen.emhsn.Audio421054.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
			    String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			    // The stored name must match a PlaylistStatus constant; renaming a constant makes
			    // valueOf throw IllegalArgumentException for an older stored value.
			    status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}


	/**
	 * Set the currentPlaylist static variable
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio421054_PlaylistManager.currentPlaylist = playlist;
	}

	
	/**
	 * Get the currentPlaylist static variable
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as both loading and saving, so isLoading and isSaving are both true
		// during an expansion.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	
	/**
	 * Create a suitable Intent for loading the a Playlist
	 */
	static Intent createLoadIntent(Context context, String loadFilename) {
		Intent intent = new Intent("com.valvofen.emhsn.Audio421054.PlaylistManager.action.LOAD", null, context, Audio421054_PlaylistManager.class);
		intent.putExtra("com.valvofen.emhsn.PlaylistManager.extra.FILENAME", loadFilename);
		// A max age of 0 means the file is never treated as stale. Without this extra,
		// onHandleIntent uses one day.
		intent.putExtra("com.valvofen.emhsn.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Create a broadcast manager so that we can communicate with other activities and fragments
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	

	@Override
	public void onDestroy() {
		
		// While saving, an in-progress file is left running so the write is not cut off. The
		// expander below is cancelled in every state.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}
	
	
	/**
	 * This method is invoked for each call to {@link android.content.Context#startService(Intent)}.
	 *
	 * Parse the action string and perform the desired action
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread, one intent at a time, after onStartCommand has
		// queued it.
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.valvofen.emhsn.Audio421054.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String loadFilename = intent.getStringExtra("com.valvofen.emhsn.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("com.valvofen.emhsn.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				// A null or empty filename never reaches loadPlaylist and reports ERROR_LOADING.
				if ((loadFilename != null) && !"".equals(loadFilename)) {
					Playlist playlist = loadPlaylist(loadFilename, maxAge);
					// Cancellation is checked after the load returns and wins over a loaded
					// playlist, which is then dropped.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(loadFilename, null);
					} else {
						// This is null when the file is stale, missing or unreadable, or the
						// header read failed. The status set in loadPlaylist tells receivers which
						// case it was; after a failed header it is still LOADING.
						if (playlist != null) {
							broadcastPlaylistLoaded(loadFilename, playlist);
						} else {
							broadcastPlaylistNotLoaded(loadFilename);
							
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(loadFilename, null);
				}

			} else if ("com.valvofen.emhsn.Audio421054.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot of the static field, so the expansion works on one playlist even if
				// currentPlaylist is replaced meanwhile.
				final Playlist originalPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				
				if (originalPlaylist != null) {
					final String originalPlaylistId = originalPlaylist.id;
					// All four ids must be supplied. The default 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra("com.valvofen.emhsn.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.valvofen.emhsn.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.valvofen.emhsn.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.valvofen.emhsn.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveFilename = intent.getStringExtra("com.valvofen.emhsn.PlaylistManager.extra.FILENAME");
					// Only an empty filename disables saving here. A null filename with the flag
					// set reaches savePlaylist, which reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(saveFilename)) ? false : intent.getBooleanExtra("com.valvofen.emhsn.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						return;
					} else if (originalPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								expander.description = originalPlaylist.description;
								expander.author = originalPlaylist.author;
								expander.category = originalPlaylist.category;
								expander.artwork = originalPlaylist.artwork;
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					} 

					// A cancelled expander wins over a playlist it already produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist before receivers hear that
						// it was expanded.
						AudioService.onPlaylistExpanded(newPlaylist);
						broadcastPlaylistExpanded(originalPlaylistId, newPlaylist);

						// The save runs after the EXPANDED broadcast, so the status moves
						// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.valvofen.emhsn.Audio421054.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String saveFilename = intent.getStringExtra("com.valvofen.emhsn.PlaylistManager.extra.FILENAME");

				// A null currentPlaylist or filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, saveFilename);

			} else if ("com.valvofen.emhsn.Audio421054.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	
	/**
	 * Ensure that our field that says we were cancelled is set correctly before the superclass' code is run.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread before the intent is queued, so a cancel reaches running work at
		// once instead of waiting behind it. The CANCEL intent is still queued below and ignored
		// by onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if ((action != null) && "com.valvofen.emhsn.Audio421054.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing in this class clears the flag, so it stays set for the rest of this
				// service instance.
				cancelled = true;
				
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/***************************
	 *      
	 *  Begin private methods.
	 *   
	 ***************************/

	
	/**
	 * Load an existing playlist from the given file. If it is fresh enough,
	 * return it, otherwise return null.
	 *
	 *@param loadFilename The name of the file to try to read from
	 *@param maxAge The maximum age of a playlist for it to be considered fresh. If {@code maxAge} is <= 0, then it will not be considered stale, no matter how old it is.
	 */
	private Playlist loadPlaylist(String loadFilename, long maxAge) {
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The age is measured from the start of the call, before the header is read.
				final long now = System.currentTimeMillis();
				
				playlistFile.readHeader(this, loadFilename);

				// readHeader can mark the file cancelled or failed without throwing. Then neither
				// FRESH nor STALE is set and null is returned.
				if ((playlistFile != null) && !playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					final long diff = now - playlistFile.timestamp;
					
					// If the file is too old, don't bother reading it
					if ((maxAge <= 0) || ((diff >= 0) && (diff <= maxAge))) {

						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				// This must come before the IOException catch, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}


	/**
	 * Save the given playlist to the file with the given name
	 *
	 *@param playlistToSave The Playlist to save
	 *@param saveFilename The name of the file to write to
	 */
	private void savePlaylist(Playlist playlistToSave, String saveFilename) {
		// A null playlist or a null or empty filename skips the write and falls through to
		// ERROR_SAVING.
		if ((playlistToSave != null) && (saveFilename != null) && !"".equals(saveFilename)) {
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistFile(playlistToSave);
			if (playlistFile == null) return;
			try {
				playlistFile.write(this, saveFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(saveFilename);
				// Returning here skips the error reporting below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(saveFilename, null);
	}


	private void setStatus(PlaylistStatus status) {
		// The broadcast methods read this field, so set the status before broadcasting.
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.valvofen.emhsn.Audio421054.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
			    editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// status as soon as this returns.
				editor.commit();
			}
		}
	}
	

	/**
	 * Broadcast an error, including the status and optionally the filename and the Playlist ID
	 *
	 *@param filename The name of the file that was being read or written
	 *@param playlistId The ID of the Playlist that was being expanded
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.valvofen.emhsn.Audio421054.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valvofen.emhsn.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.valvofen.emhsn.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.valvofen.emhsn.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcaster.sendBroadcast(intent);
	}


	/**
	 * Broadcast a Playlist that has been successfully loaded and deserialised, including the filename
	 *
	 *@param loadFilename The filename of the file such that the given Playlist was read from it
	 */
	private void broadcastPlaylistLoaded(String loadFilename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.valvofen.emhsn.Audio421054.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The intent carries only the id, so currentPlaylist is set before sending; receivers
			// get the playlist through getCurrentPlaylist.
			currentPlaylist = playlist;
			intent.putExtra("com.valvofen.emhsn.PlaylistManager.extra.FILENAME", loadFilename);
			intent.putExtra("com.valvofen.emhsn.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}


	
	/**
	 * Broadcast a Playlist that has been successfully expanded, including its ID
	 *
	 *@param oldPlaylistId The ID of the Playlist that was expanded
	 */
	private void broadcastPlaylistExpanded(String oldPlaylistId, Playlist newPlaylist) {
		if (newPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction("com.valvofen.emhsn.Audio421054.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// This replaces the playlist that was expanded; receivers get the new one through
			// getCurrentPlaylist.
			currentPlaylist = newPlaylist;
			intent.putExtra("com.valvofen.emhsn.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
			broadcaster.sendBroadcast(intent);
		}
	}


	/**
	 * Broadcast that a Playlist could not be loaded, including the status and the filename
	 *
	 *@param loadFilename The filename of the file that was to be read from but could not be
	 */
	private void broadcastPlaylistNotLoaded(String loadFilename) {
		Intent intent = new Intent();
		intent.setAction("com.valvofen.emhsn.Audio421054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valvofen.emhsn.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.valvofen.emhsn.PlaylistManager.extra.FILENAME", loadFilename);
		broadcaster.sendBroadcast(intent);
	}
	
	
	/**
	 * Broadcast a Playlist that has been successfully saved, including the filename
	 *
	 *@param saveFilename The filename to which the Playlist was saved
	 */
	private void broadcastPlaylistSaved(String saveFilename) {
		Intent intent = new Intent();
		intent.setAction("com.valvofen.emhsn.Audio421054.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valvofen.emhsn.PlaylistManager.extra.FILENAME", saveFilename);
		broadcaster.sendBroadcast(intent);
	}

}
