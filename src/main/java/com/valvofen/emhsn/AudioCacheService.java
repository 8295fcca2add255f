/*
 * Keeps a cache of downloaded audio files as a map of entries for each cache file, and runs
 * downloads, saves and loads of that map through separate services, reporting results as local
 * broadcasts. Commands arrive through onStartCommand or the public AudioCacheControl methods. Each
 * one starts FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater and returns at
 * once. The four inner receivers registered in onCreate then take those services' broadcasts,
 * update cacheMap and send the matching AudioCache broadcast. The static caches table hands maps
 * to and from the saver and loader by file name, so a map is registered before a save starts and
 * is looked up when a load reports back. While downloads run, the service stays in the foreground
 * with a progress notification; when the last one ends it saves the map if it changed and leaves
 * the foreground.
 */
package com.valvofen.emhsn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.valvofen.emhsn.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl
  {
  /**
   * Used both to register the four receivers and to send every AudioCache broadcast. It is set in
   * onCreate, so nothing here can broadcast before that.
   */
  LocalBroadcastManager broadcastManager;
  /**
   * Shared by all instances and reached by name through registerMap and getMap. It is created on
   * the first registration, so getMap returns null until then. A ConcurrentHashMap rejects null
   * keys and values, and registerMap filters out both.
   */
  private static Map<String, AudioCacheMap> caches;
  /**
   * Name of the cache file whose map is cacheMap; empty until setCurrentFile first runs. It is the
   * default name for SAVE_CACHE and LOAD_CACHE, and it is tagged on download intents so their
   * results can be matched to it.
   */
  private String currentFilename = "";
  private AudioCacheControl.StatusListener statusListener;
  /**
   * Start time of the last save whose SAVED broadcast arrived; hasChanged compares it with
   * lastChangeTime.
   */
  private long lastCacheTime;
  /**
   * Start time of the save in flight; it is copied into lastCacheTime only when that save reports
   * SAVED.
   */
  private long saveStartTime;
  /**
   * Time of the last status change, load or merge; see hasChanged.
   */
  private long lastChangeTime;
  private NotificationManager notificationManager;
  /**
   * Built once and reused, so every progress update changes the same notification.
   */
  private NotificationCompat.Builder notificationBuilder;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * File name of the save in flight, or empty. While it is set, a second save of the same file is
   * refused until SAVED, CANCELLED or ERROR arrives for it.
   */
  private String pendingSaveFile;
  /**
   * File name of the load in flight, or empty. startLoader skips a repeat request for it, and
   * results of plain loads for any other name are ignored.
   */
  private String loadingFilename;
  /**
   * Load to start once the save in flight ends; it is cleared as soon as that load starts.
   */
  private String queuedFilename = "";
  /**
   * Source URIs of downloads that have not yet reached a final result. The set is dropped to null
   * when it empties, so checks go through isPending.
   */
  private Set<String> pendingDownloads;
  /**
   * Number of downloads holding the foreground notification; see where startDownload raises it.
   */
  private int activeDownloads;

  /**
   * Stores map under path, or removes the entry when map is null; an empty path does nothing. A
   * save registers its map here first so the saver can find it by name.
   */
  public static void registerMap(String path, AudioCacheMap map)
    {
    if (path == null || path.length() <= 0) return;
    if (caches == null) caches = new ConcurrentHashMap<>();
    if (caches != null)
      {
      if (map != null)
        caches.put(path, map);
      else
        caches.remove(path);
      }
    }

  /**
   * Null for an empty path, or when nothing has been registered yet.
   */
  public static AudioCacheMap getMap(String path)
    {
    if (path == null || path.length() <= 0 || caches == null) return null;
    return caches.get(path);
    }

  /**
   * Given to each map this service creates or adopts. It turns a delete result reported by the map
   * into DELETED, or into an error naming the target path.
   */
  private AudioCacheMap.DeleteCallback deleteListener = (fromUri, toPath, succeeded) ->
      {
      if (succeeded)
        {
        broadcastDeleted(fromUri, toPath);
        }
      else
        {
        broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
      };

  /**
   * Map of the current cache file. The initializer runs at construction, before onCreate, but
   * statusCallback is attached only in onCreate or switchCache. onDestroy sets it to null, which
   * is why the methods below check it for null.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

  /**
   * Attached to the current map. Each state change stamps lastChangeTime so hasChanged sees edits
   * not yet saved, then sends STATUS_CHANGE with the state's enum name and the file.
   */
  private AudioCacheControl.StatusListener statusCallback = (file, status) ->
      {
      lastChangeTime = System.currentTimeMillis();
      Intent intent = new Intent();
      intent.setAction("com.valvofen.emhsn.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.valvofen.emhsn.extra.STATUS", status.name());
      intent.putExtra("com.valvofen.emhsn.extra.FILE", file);
      broadcastManager.sendBroadcast(intent);
      if (statusListener != null) statusListener.onStatusChanged(file, status);
      };

  @Override
  public void onCreate()
    {
    // The receivers and the notification channel are set up here, because onStartCommand and
    // binding only happen after onCreate.
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
    // Static directory under the app's files directory, which getCachedFilePath joins stored names
    // with; every instance shares it.
    AudioCacheMap.directory = new File(getFilesDir(), "cache").getAbsolutePath();
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Channels exist only from API 26. The id "audio_cache" must match the one buildNotification
    // uses.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
      NotificationChannel channel = new NotificationChannel("audio_cache",
          getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      // Low importance, hidden on the lock screen, with no badge, lights or vibration, so frequent
      // progress updates stay quiet.
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
      }

    // A missing map or the shared AudioCacheMap.EMPTY is replaced, so statusCallback goes onto a
    // map owned by this service.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
      cacheMap = new AudioCacheMap(deleteListener);
    cacheMap.statusListener = statusCallback;
    // Each receiver is created and registered once per instance; onDestroy unregisters it and sets
    // it to null.
    if (downloaderReceiver == null)
      {
      IntentFilter filter = new IntentFilter("com.valvofen.emhsn.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.valvofen.emhsn.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.valvofen.emhsn.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.valvofen.emhsn.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.valvofen.emhsn.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    if (saverReceiver == null)
      {
      IntentFilter filter = new IntentFilter("com.valvofen.emhsn.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.valvofen.emhsn.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.valvofen.emhsn.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null)
        {
        broadcastManager.registerReceiver(saverReceiver, filter);
        // Set only when the receiver is registered, so no save counts as in flight at start.
        pendingSaveFile = "";
        }
      }
    if (loaderReceiver == null)
      {
      IntentFilter filter = new IntentFilter("com.valvofen.emhsn.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.valvofen.emhsn.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.valvofen.emhsn.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.valvofen.emhsn.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null)
        {
        broadcastManager.registerReceiver(loaderReceiver, filter);
        // Likewise no load counts as in flight at start.
        loadingFilename = "";
        }
      }
    if (updaterReceiver == null)
      {
      IntentFilter filter = new IntentFilter("com.valvofen.emhsn.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.valvofen.emhsn.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.valvofen.emhsn.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null)
        {
        broadcastManager.registerReceiver(updaterReceiver, filter);
        }
      }
    }

  @Override
  public void onLowMemory()
    {
    super.onLowMemory();
    }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
    {
    String action = intent.getAction();
    if (action.equals("com.valvofen.emhsn.AudioCache.action.START"))
      {
      }
    else if (action.equals("com.valvofen.emhsn.AudioCache.action.SAVE_CACHE"))
      {
      String filename = intent.getStringExtra("com.valvofen.emhsn.extra.FILENAME");
      // A missing or empty FILENAME falls back to the current file. If both are empty, startSaver
      // returns without saving.
      if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
        {
        filename = currentFilename;
        }
      // With ONLY_IF_CHANGED, the save is skipped when nothing has changed since the last save
      // that reported SAVED.
      if (intent.getBooleanExtra("com.valvofen.emhsn.extra.ONLY_IF_CHANGED", false))
        {
        if (hasChanged()) saveCache(filename);
        }
      else
        {
        saveCache(filename);
        }
      }
    else if (action.equals("com.valvofen.emhsn.AudioCache.action.LOAD_CACHE"))
      {
      String filename = intent.getStringExtra("com.valvofen.emhsn.extra.FILENAME");
      if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
        {
        filename = currentFilename;
        }
      // startLoader ignores an empty name or one that is already loading.
      startLoader(filename);
      }
    else if (action.equals("com.valvofen.emhsn.AudioCache.action.SET_ITEM"))
      {

      }
    else if (action.equals("com.valvofen.emhsn.AudioCache.action.DOWNLOAD"))
      {
      // The boolean result is dropped here; callers learn the outcome from ALREADY_IN_CACHE or
      // from the download broadcasts.
      startDownload(intent.getStringExtra("com.valvofen.emhsn.extra.FROM_URI"),
          intent.getBooleanExtra("com.valvofen.emhsn.extra.OVERWRITE", false),
          intent.getBooleanExtra("com.valvofen.emhsn.extra.AUTOPLAY", false),
          intent.getParcelableExtra("com.valvofen.emhsn.extra.AUTOPLAY_INTENT"));
      }
    else if (action.equals("com.valvofen.emhsn.AudioCache.action.DELETE"))
      {
      deleteCache(intent.getStringExtra("com.valvofen.emhsn.extra.FROM_URI"));
      }
    return START_NOT_STICKY;
    }

  @Override
  public void onDestroy()
    {
    // Receivers go first, so results of work still running no longer reach this instance.
    if (downloaderReceiver != null)
      {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
      }
    if (saverReceiver != null)
      {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      pendingSaveFile = "";
      }
    if (loaderReceiver != null)
      {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
      }
    if (updaterReceiver != null)
      {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
      }

    // startSaver registers the map in the static caches, so the saver can still reach it after
    // this instance is gone. Its SAVED broadcast is not received here, because the saver receiver
    // was removed above.
    saveIfChanged();
    if (cacheMap != null)
      {
      // The callbacks are detached so maps left in caches stop calling into this destroyed
      // service.
      cacheMap.statusListener = null;
      cacheMap.deleteCallback = null;
      }
    if (caches != null)
      {
      // So are those of the maps of earlier files, which switchCache attached.
      for (AudioCacheMap map : caches.values())
        {
        map.statusListener = null;
        map.deleteCallback = null;
        }
      }
    // From here on, each method that guards on cacheMap does nothing.
    cacheMap = null;

    super.onDestroy();
    }

  @Override
  public void onTaskRemoved(Intent rootIntent)
    {
    super.onTaskRemoved(rootIntent);
    }

  @Override
  public IBinder onBind(Intent intent)
    {
    // Each bind gets a new LocalBinder that wraps this service.
    return new LocalBinder<>(this);
    }

  @Override
  public boolean onUnbind(Intent intent)
    {
    // Returning true asks the system to call onRebind when clients bind again.
    return true;
    }

  /**
   * Saves the current map under currentFilename only when hasChanged is true. startSaver still
   * skips an empty name or a save of that name already in flight.
   */
  private void saveIfChanged()
    {
    if (hasChanged())
      {
      startSaver(currentFilename, cacheMap);
      }
    }

  private boolean hasChanged()
    {
    // This is true after any status change not yet covered by a received save. Example: a change
    // at 1000 with the last save started at 900 gives true. A SAVED broadcast for a save started
    // at 1200 makes it false until the next change.
    return lastChangeTime > lastCacheTime;
    }

  /**
   * Creates the shared builder on first use for the "audio_cache" channel. It is ongoing and
   * alerts only once. Callers set text and progress on this same builder, so a value they do not
   * set carries over from the previous build.
   */
  private NotificationCompat.Builder buildNotification()
    {
    if (notificationBuilder == null)
      {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
      }
    return notificationBuilder;
    }

  /**
   * Registers the map under the name before starting AudioCacheSaver, which finds it by that name.
   * It skips a null map, an empty name, or a name whose save is already in flight. Example: two
   * saves of a.cache in a row start one saver; the second call returns until the first save's
   * result clears pendingSaveFile.
   */
  private void startSaver(String filename, AudioCacheMap cache)
    {
    if (filename == null || filename.length() <= 0 || cache == null || filename.equals(pendingSaveFile)) return;
    Intent intent = new Intent(this, AudioCacheSaver.class);
    registerMap(filename, cache);
    intent.putExtra("com.valvofen.emhsn.extra.FILENAME", filename);
    pendingSaveFile = filename;
    // Recorded so that SAVED can mark every change up to this moment as saved.
    saveStartTime = System.currentTimeMillis();
    ContextCompat.startForegroundService(this, intent);
    }

  private void saveCache(String filename)
    {
    startSaver(filename, cacheMap);
    }

  /**
   * Records in private preferences, under "notfound_" plus the name, that a cache file was missing
   * or has been merged, so startMergeAndDelete skips it from then on.
   */
  private static void markNotFound(Context context, String filename)
    {
    if (filename == null || filename.length() <= 0) return;
    SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
    if (prefs == null) return;
    SharedPreferences.Editor editor = prefs.edit();
    if (editor != null)
      {
      editor.putBoolean("notfound_" + filename, true);
      editor.apply();
      }
    }

  /**
   * Starts AudioCacheLoader for the file unless the name is empty or that file is already loading;
   * the result arrives at AudioCacheLoaderReceiver.
   */
  void startLoader(String filename)
    {
    if (filename == null || filename.length() <= 0) return;
    if (filename.equals(loadingFilename)) return;
    Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("com.valvofen.emhsn.extra.FILENAME", filename);
    loadingFilename = filename;
    startService(intent);
    // A queued load of the same file is cleared so the saver receiver does not start it a second
    // time.
    if (filename.equals(queuedFilename)) queuedFilename = "";
    }

  /**
   * With no map registered under path, the current map (with clear set) or else an empty one is
   * registered at once and a load is started.
   * LOADED for that path then calls back here with clear set. With clear set and a different map
   * found, the entries of the outgoing map are merged into it before it becomes current.
   * currentFilename is set last.
   */
  private void switchCache(String path, boolean clear)
    {
    AudioCacheMap cache = getMap(path);
    if (cache == null)
      {
      // Without clear, or with no current map, a fresh map is made. With clear, the current map
      // itself is registered under path and keeps its entries while the load runs.
      if (!clear || cacheMap == null) cacheMap = new AudioCacheMap(deleteListener);
      cacheMap.statusListener = statusCallback;
      registerMap(path, cacheMap);
      startLoader(path);
      }
    else
      {
      // An adopted map gets this service's callbacks, because it may come from the loader or from
      // an earlier instance.
      cache.deleteCallback = deleteListener;
      cache.statusListener = statusCallback;
      if (clear && cacheMap != null && cache != cacheMap)
        {
        cache.mergeFrom(cacheMap);
        }
      cacheMap = cache;
      }
    currentFilename = path;
    }

  void broadcastLoaded(String filename)
    {
    Intent intent = new Intent();
    intent.setAction("com.valvofen.emhsn.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.valvofen.emhsn.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
    }

  /**
   * Error with no message; FILE is empty, so receivers cannot tell which file failed.
   */
  void broadcastError()
    {
    Intent intent = new Intent();
    intent.setAction("com.valvofen.emhsn.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.valvofen.emhsn.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
    }

  void broadcastErrorFor(String file, String message)
    {
    Intent intent = new Intent();
    intent.setAction("com.valvofen.emhsn.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.valvofen.emhsn.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.valvofen.emhsn.extra.FILE", file);
    broadcastManager.sendBroadcast(intent);
    }

  void broadcastCancelled(String filename)
    {
    Intent intent = new Intent();
    intent.setAction("com.valvofen.emhsn.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.valvofen.emhsn.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
    }

  /**
   * Switches the current cache file. Example: going from empty to a.cache keeps the entries made
   * so far (clear set) and loads a.cache into them. Going from a.cache to b.cache saves a.cache's
   * map first, then gives b.cache its registered map, or a fresh one, with clear unset. When
   * cacheMap is null, only the last switch runs.
   */
  public void setCurrentFile(String filename)
    {
    if (filename.length() <= 0) return;
    if (cacheMap != null)
      {
      if (filename.equals(currentFilename)) return;
      if (currentFilename == null || currentFilename.length() <= 0)
        {
        switchCache(filename, true);
        return;
        }
      // Registered first, so the saver started next finds this map under the outgoing name.
      registerMap(currentFilename, cacheMap);
      saveCache(currentFilename);
      }
    switchCache(filename, false);
    }

  private void addPending(String path)
    {
    // The set is created on demand. ArraySet keeps one copy of each path, so a path added here and
    // again on DOWNLOADING is stored once.
    if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
    pendingDownloads.add(path);
    }

  boolean isPending(String path)
    {
    // False for a null path or when no download is pending.
    return pendingDownloads != null && path != null && pendingDownloads.contains(path);
    }

  /**
   * Returns true when the download is already pending, already on disk, or has just been started.
   * Returns false when there is no map, the path is empty, or the cache is disabled. Example: a
   * second call for a URI still downloading returns true at once, with no second count and no
   * second downloader start.
   */
  public boolean startDownload(String path, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
    if (isPending(path)) return true;

    if (cacheMap != null && path != null && path.length() > 0)
      {
      // Without overwrite, an entry marked available is reused only if its file is still on disk;
      // otherwise it is downloaded again.
      if (!overwrite && cacheMap.isAvailable(path))
        {
        String toPath = cacheMap.getFilePath(path);
        if (new File(toPath).exists())
          {
          /* file already downloaded and available on the device. */
          cacheMap.setState(path, CacheState.READY);
          Intent broadcast = new Intent();
          broadcast.setAction("com.valvofen.emhsn.AudioCache.broadcast.ALREADY_IN_CACHE");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.valvofen.emhsn.extra.FROM_URI", path);
          broadcast.putExtra("com.valvofen.emhsn.extra.TO_PATH", toPath);
          broadcastManager.sendBroadcast(broadcast);
          return true;
          }
        }
      // A disabled cache blocks new downloads, but not reuse of a file that is already on disk.
      if (!CachePrefs.isCacheEnabled())
        {
        return false;
        }

      // The entry is queued and given a storage name before the downloader starts, because TO_PATH
      // below is built from that name.
      cacheMap.setState(path, CacheState.QUEUED);
      // Makes sure the cache directory exists for the downloader to write into.
      new File(cacheMap.getDirectory()).mkdirs();
      String storageName = cacheMap.createStorageName(path);
      cacheMap.setStorageName(path, storageName);
      Intent downloadIntent = new Intent(this, FileDownloader.class);
      downloadIntent.putExtra("com.valvofen.emhsn.extra.FROM_URI", path);
      downloadIntent.putExtra("com.valvofen.emhsn.extra.TO_PATH", cacheMap.getFilePath(path));
      downloadIntent.putExtra("com.valvofen.emhsn.extra.ACCEPT_HEADER", "audio/*");
      downloadIntent.putExtra("com.valvofen.emhsn.extra.AUTOPLAY", autoplay);
      // Tags the download with the current file, so FileDownloaderReceiver can tell results that
      // arrive after a switch from results for the current file.
      downloadIntent.putExtra("com.valvofen.emhsn.extra.AUDIO_CACHE_FILENAME", currentFilename);
      downloadIntent.putExtra("com.valvofen.emhsn.extra.TIMESTAMP", System.currentTimeMillis());
      if (autoplayIntent != null) downloadIntent.putExtra("com.valvofen.emhsn.extra.AUTOPLAY_INTENT", autoplayIntent);
      // The downloader is always told not to overwrite. The overwrite argument only decides
      // whether the on-disk check above is skipped.
      downloadIntent.putExtra("com.valvofen.emhsn.extra.OVERWRITE", false);

      /* html responses are treated as unacceptable. */
      ArrayList<String> unacceptedTypes = new ArrayList<>();
      unacceptedTypes.add("text/html");
      downloadIntent.putStringArrayListExtra("com.valvofen.emhsn.extra.UNACCEPTABLE_MIME_TYPES", unacceptedTypes);
      /* start service in foreground so it runs until the downloader
       * finishes downloading all pending files. */
      android.app.Notification notification = buildNotification()
          .setContentText("")
          .build();
      // Every queued download raises this count. The count falls only in the finished, cancelled
      // and error handlers. Example: two started downloads give 2. The first result gives 1 and
      // keeps the notification. The second gives 0, saves and leaves the foreground.
      activeDownloads++;
      // Each start reuses one notification id, so all downloads share a single foreground
      // notification.
      startForeground(R.id.audio_download_notification, notification);
      startService(downloadIntent);
      // Added last, so that later calls and the downloader's results see the path as pending.
      addPending(path);
      return true;
      }
    else return false;
    }

  public boolean download(String path)
    {
    // Download with no overwrite and no autoplay.
    return startDownload(path, false, false, null);
    }

  /**
   * Only entries that are queued or downloading can be cancelled. Their count is released when the
   * downloader's CANCELLED broadcast reaches FileDownloaderReceiver. The request carries the
   * current file, as a start does.
   */
  public void cancelDownload(String path)
    {
    if (null == cacheMap || null == path || path.length() <= 0) return;
    CacheState status = cacheMap.getState(path);
    if (status != CacheState.QUEUED && status != CacheState.DOWNLOADING) return;
    Intent intent = new Intent("com.valvofen.emhsn.FileDownloader.action.CANCEL", null,
        getApplicationContext(), FileDownloader.class);
    intent.putExtra("com.valvofen.emhsn.extra.FROM_URI", path);
    intent.putExtra("com.valvofen.emhsn.extra.TIMESTAMP", System.currentTimeMillis());
    intent.putExtra("com.valvofen.emhsn.extra.AUDIO_CACHE_FILENAME", currentFilename);
    startService(intent);
    }

  void broadcastDownloaded(String src, String dst)
    {
    Intent intent = new Intent();
    intent.setAction("com.valvofen.emhsn.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.valvofen.emhsn.extra.FROM_URI", src);
    intent.putExtra("com.valvofen.emhsn.extra.TO_PATH", dst);
    broadcastManager.sendBroadcast(intent);
    }

  void broadcastDeleted(String src, String dst)
    {
    Intent intent = new Intent();
    intent.setAction("com.valvofen.emhsn.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.valvofen.emhsn.extra.FROM_URI", src);
    intent.putExtra("com.valvofen.emhsn.extra.TO_PATH", dst);
    broadcastManager.sendBroadcast(intent);
    }

  /**
   * These queries delegate to the current map. With no map after onDestroy they return false, an
   * empty string or CacheItem.empty().
   */
  public boolean contains(String path)
    {
    return null != cacheMap ? cacheMap.contains(path) : false;
    }

  public boolean isAvailable(String path)
    {
    return null != cacheMap ? cacheMap.isAvailable(path) : false;
    }

  public void setProgress(String file, int progress)
    {
    if (null != cacheMap)
      {
      cacheMap.setProgress(file, progress);
      }
    }

  public void setState(String file, CacheState state)
    {
    if (null != cacheMap)
      {
      cacheMap.setState(file, state);
      }
    }

  public void setDownloaded(String file, boolean downloaded)
    {
    if (null != cacheMap)
      {
      cacheMap.setDownloaded(file, downloaded);
      }
    }

  /**
   * Loads the given cache file to merge it into the current cache and delete it,
   * unless it was marked as not found or is the current cache file.
   */
  public void startMergeAndDelete(String path)
    {
    // The load carries MERGE_AND_DELETE, so its result is handled by the merge branch of
    // AudioCacheLoaderReceiver. loadingFilename is not set here, so a merge load can run next to a
    // plain load.
    if (path.length() > 0)
      {
      boolean notFound = false;
      if (path.length() > 0)
        {
        SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null)
          {
          notFound = prefs.getBoolean("notfound_" + path, false);
          }
        }
      if (!notFound && !path.equals(currentFilename))
        {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.valvofen.emhsn.extra.FILENAME", path);
        intent.putExtra("com.valvofen.emhsn.extra.MERGE_AND_DELETE", true);
        startService(intent);
        }
      }
    }

  /**
   * Returns false only when there is no map, the path is empty, the cache is disabled or the entry
   * is not available. Otherwise it returns true, even before the background delete finishes. An
   * empty stored path counts as done and leaves the entry unchanged.
   */
  public boolean deleteCache(String path)
    {
    if (null == cacheMap || null == path || path.length() <= 0
        || !CachePrefs.isCacheEnabled() || !cacheMap.isAvailable(path)) return false;
    String toPath = cacheMap.getFilePath(path);
    if (toPath == null || toPath.length() <= 0) return true;
    if (new File(toPath).exists())
      {
      // Captured so the result updates the map that owned the file, even if cacheMap is switched
      // before the task finishes.
      AudioCacheMap map = cacheMap;
      new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
        {
        @Override
        public void onResult(boolean succeeded)
          {
          if (succeeded)
            {
            map.setDownloaded(path, false);
            map.setState(path, CacheState.READY);
            broadcastDeleted(path, toPath);
            }
          else
            {
            broadcastErrorFor(path, getString(R.string.unable_to_delete_file, toPath));
            }
          }
        }).execute(toPath);
      return true;
      }
    else
      {
      // A file that is already gone only resets the entry to not downloaded; no DELETED broadcast
      // is sent in this case.
      cacheMap.setDownloaded(path, false);
      cacheMap.setState(path, CacheItem.CacheState.READY);
      return true;
      }
    }

  public CacheItem getItem(String path)
    {
    return null != cacheMap ? cacheMap.getItem(path) : CacheItem.empty();
    }

  public String getFilePath(String path)
    {
    return null != cacheMap ? cacheMap.getFilePath(path) : "";
    }

  /**
   * The cache directory joined with a stored file name (CacheItem.fileName).
   */
  public String getCachedFilePath(String fileName)
    {
    return new File(AudioCacheMap.directory, fileName).getAbsolutePath();
    }

  /**
   * Turns downloader broadcasts into cache states and AudioCache broadcasts. A result belongs to
   * this service when its AUDIO_CACHE_FILENAME is the current file, or when the current map has an
   * entry for the URI. Each final result for an active download lowers activeDownloads.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
    {
    @Override
    public void onReceive(Context context, Intent intent)
      {
      String action = intent.getAction();
      String file = intent.getStringExtra("com.valvofen.emhsn.extra.AUDIO_CACHE_FILENAME");
      // True when the download was started while the same cache file was current.
      boolean current = file != null && file.equals(currentFilename);
      if ("com.valvofen.emhsn.FileDownloader.broadcast.DOWNLOADING".equals(action))
        {
        String path = intent.getStringExtra("com.valvofen.emhsn.extra.FROM_URI");
        if (path != null && path.length() > 0 && (current || cacheMap.contains(path)))
          {
          String toPath = intent.getStringExtra("com.valvofen.emhsn.extra.TO_PATH");
          cacheMap.setState(path, CacheState.DOWNLOADING);
          // Marks the path pending, so its final result counts as active even when startDownload
          // here did not add it.
          addPending(path);

          Intent broadcast = new Intent();
          broadcast.setAction("com.valvofen.emhsn.AudioCache.broadcast.DOWNLOADING");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.valvofen.emhsn.extra.FROM_URI", path);
          broadcast.putExtra("com.valvofen.emhsn.extra.TO_PATH", toPath);
          broadcastManager.sendBroadcast(broadcast);
          }
        }
      if ("com.valvofen.emhsn.FileDownloader.broadcast.DOWNLOADED".equals(action))
        {
        String path = intent.getStringExtra("com.valvofen.emhsn.extra.FROM_URI");
        if (path != null && path.length() > 0)
          {
          // The map updates run only for a known entry. The updater step below runs for any
          // download tagged with another file, known or not.
          if (current || cacheMap.contains(path))
            {
            String toPath = intent.getStringExtra("com.valvofen.emhsn.extra.TO_PATH");
            cacheMap.setDownloaded(path, true);
            cacheMap.setState(path, CacheState.DOWNLOADED);
            // Autoplay fires only after the entry is marked downloaded; a cancelled PendingIntent
            // is ignored.
            if (intent.getBooleanExtra("com.valvofen.emhsn.extra.AUTOPLAY", false))
              {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.valvofen.emhsn.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null)
                {
                try
                  {
                  autoplayIntent.send();
                  }
                catch (PendingIntent.CanceledException e)
                  {
                  }
                }
              }
            // Read before the path leaves the pending set, since afterward isPending would be
            // false and the count would never be released.
            boolean wasActive = current || isPending(path);

            if (pendingDownloads != null)
              {
              pendingDownloads.remove(path);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
              }

            broadcastDownloaded(path, toPath);

            if (wasActive)
              {
              activeDownloads--;
              if (activeDownloads <= 0)
                {
                activeDownloads = 0;
                // Once no download is active, the updated entries are saved and the notification
                // is removed.
                saveIfChanged();
                stopForeground(true);
                }
              }
            }
          // A download tagged with another cache file is recorded in that file by
          // AudioCacheUpdater. The updater gets all of the downloader's extras plus the file, key
          // and stored path. Its result arrives at AudioCacheUpdaterReceiver.
          if (!current)
            {
            String toPath = intent.getStringExtra("com.valvofen.emhsn.extra.TO_PATH");
            if (file != null && !file.isEmpty() && path != null && !path.isEmpty() && toPath != null && !toPath.isEmpty())
              {
              Intent updaterIntent = new Intent("com.valvofen.emhsn.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                  AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null)
                updaterIntent.putExtras(intent.getExtras());
              updaterIntent.putExtra("com.valvofen.emhsn.extra.AUDIO_CACHE_FILENAME", file);
              updaterIntent.putExtra("com.valvofen.emhsn.extra.KEY", path);
              updaterIntent.putExtra("com.valvofen.emhsn.extra.PATH", toPath);
              ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
              }
            }
          }
        }
      else if ("com.valvofen.emhsn.FileDownloader.broadcast.PROGRESS".equals(action))
        {
        String path = intent.getStringExtra("com.valvofen.emhsn.extra.FROM_URI");
        if (path != null && path.length() > 0)
          {
          if (current || cacheMap.contains(path))
            {
            // Both counts default to 0 when missing, and are cast to int for the progress bar.
            long progress = intent.getLongExtra("com.valvofen.emhsn.extra.PROGRESS_BYTES", 0);
            long total = intent.getLongExtra("com.valvofen.emhsn.extra.TOTAL_BYTES", 0);
            String toPath = intent.getStringExtra("com.valvofen.emhsn.extra.TO_PATH");
            if (toPath == null) toPath = "";
            else
              {
              // Only the name after the last slash, or after the last backslash when there is no
              // slash, is shown. Example: "/x/cache/track.mp3" shows "track.mp3".
              int i = toPath.lastIndexOf('/');
              if (i < 0) i = toPath.lastIndexOf('\\');
              if (i >= 0) toPath = toPath.substring(i + 1);
              }
            android.app.Notification notification = buildNotification()
                .setContentText(toPath)
                .setProgress((int) total, (int) progress, false)
                .build();
            // Uses the same id as startForeground, so the foreground notification is updated in
            // place.
            notificationManager.notify(R.id.audio_download_notification, notification);
            }
          }
        }
      else if ("com.valvofen.emhsn.FileDownloader.broadcast.CANCELLED".equals(action))
        {
        String path = intent.getStringExtra("com.valvofen.emhsn.extra.FROM_URI");
        if (path != null && path.length() > 0)
          {
          if (current || cacheMap.contains(path))
            {
            // Only the state changes here; no AudioCache broadcast is sent from this branch.
            cacheMap.setState(path, CacheState.CANCELLED);
            boolean wasActive = current || isPending(path);

            if (wasActive)
              {
              if (pendingDownloads != null)
                {
                pendingDownloads.remove(path);
                if (pendingDownloads.isEmpty())
                  pendingDownloads = null;
                }

              activeDownloads--;
              if (activeDownloads <= 0)
                {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
                }
              }
            }
          }
        }
      else if ("com.valvofen.emhsn.FileDownloader.broadcast.ERROR".equals(action))
        {
        String path = intent.getStringExtra("com.valvofen.emhsn.extra.FROM_URI");
        if (path != null && path.length() > 0)
          {
          if (current || cacheMap.contains(path))
            {
            // A message, when present, goes out with the URI. Otherwise the generic error with an
            // empty FILE is sent.
            cacheMap.setState(path, CacheState.ERROR);
            String error = intent.getStringExtra("com.valvofen.emhsn.extra.ERROR_MESSAGE");
            if (error != null && error.length() > 0) broadcastErrorFor(path, error);
            else broadcastError();
            boolean wasActive = current || isPending(path);
            if (wasActive)
              {
              if (pendingDownloads != null)
                {
                pendingDownloads.remove(path);
                if (pendingDownloads.isEmpty())
                  pendingDownloads = null;
                }

              activeDownloads--;
              if (activeDownloads <= 0)
                {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
                }
              }
            }
          }
        }
      }
    }

  /**
   * Handles the end of a save. Each outcome counts only for the file in pendingSaveFile. All three
   * outcomes clear it and then start a queued load, so a queued load waits for the save to end.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
    @Override
    public void onReceive(Context context, Intent intent)
      {
      String action = intent.getAction();
      if ("com.valvofen.emhsn.AudioCacheSaver.broadcast.SAVED".equals(action))
        {
        String file = intent.getStringExtra("com.valvofen.emhsn.extra.FILENAME");
        // Results for any other file are ignored. lastCacheTime is set to the time the save
        // started, so hasChanged stays true for a change made while it was in flight.
        if (file != null && file.equals(pendingSaveFile))
          {
          lastCacheTime = saveStartTime;

          Intent broadcast = new Intent();
          broadcast.setAction("com.valvofen.emhsn.AudioCache.broadcast.SAVED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.valvofen.emhsn.extra.FILENAME", file);
          broadcastManager.sendBroadcast(broadcast);

          // Cleared so the same file can be saved again.
          pendingSaveFile = "";
          if (queuedFilename != null && queuedFilename.length() > 0)
            {
            startLoader(queuedFilename);
            queuedFilename = "";
            }
          }
        }
      else if ("com.valvofen.emhsn.AudioCacheSaver.broadcast.CANCELLED".equals(action))
        {
        String file = intent.getStringExtra("com.valvofen.emhsn.extra.FILENAME");
        if (file != null && file.equals(pendingSaveFile))
          {
          // Unlike SAVED, this leaves lastCacheTime unchanged, so hasChanged still reports the
          // changes and a later save writes them again.
          broadcastCancelled(file);
          pendingSaveFile = "";
          if (queuedFilename != null && queuedFilename.length() > 0)
            {
            startLoader(queuedFilename);
            queuedFilename = "";
            }
          }
        }
      else if ("com.valvofen.emhsn.AudioCacheSaver.broadcast.ERROR".equals(action))
        {
        String file = intent.getStringExtra("com.valvofen.emhsn.extra.FILENAME");
        if (file != null && file.equals(pendingSaveFile))
          {
          // As with CANCELLED, the changes stay marked as unsaved.
          broadcastError();
          pendingSaveFile = "";
          if (queuedFilename != null && queuedFilename.length() > 0)
            {
            startLoader(queuedFilename);
            queuedFilename = "";
            }
          }
        }
      }
    }

  /**
   * Handles loads started by startLoader and by startMergeAndDelete; MERGE_AND_DELETE tells the
   * two apart.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
    @Override
    public void onReceive(Context context, Intent intent)
      {
      String action = intent.getAction();
      if ("com.valvofen.emhsn.AudioCacheLoader.broadcast.LOADED".equals(action))
        {
        String path = intent.getStringExtra("com.valvofen.emhsn.extra.FILENAME");
        if (path != null && path.length() > 0)
          {
          boolean merge = intent.getBooleanExtra("com.valvofen.emhsn.extra.MERGE_AND_DELETE", false);
          // The map loaded under the old name is looked up in caches. It takes in the current
          // map's entries and becomes current, registered under the current name. The old cache
          // file is then deleted, marked not found and removed from caches.
          if (merge)
            {
            if (path.length() > 0 && !path.equals(currentFilename))
              {
              AudioCacheMap cache = getMap(path);
              if (cache != null)
                {
                if (cache != null)
                  {
                  cache.deleteCallback = deleteListener;
                  cache.statusListener = statusCallback;
                  if (cache != cacheMap && cacheMap != null)
                    {
                    cache.mergeFrom(cacheMap);
                    }
                  cacheMap = cache;
                  // Registered under the current file name, so the next save writes the merged
                  // entries there.
                  registerMap(currentFilename, cacheMap);
                  }
                // getFileStreamPath resolves the name inside the app's files directory; nothing is
                // done with the delete result.
                File oldFile = getFileStreamPath(path);
                String oldPath = oldFile.getAbsolutePath();
                if (oldFile.exists())
                  {
                  new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
                    {
                    @Override
                    public void onResult(boolean succeeded)
                      {
                      }
                    }).execute(oldPath);
                  }
                // Marked so startMergeAndDelete never loads this name again.
                markNotFound(AudioCacheService.this, path);
                if (path.length() > 0 && caches != null)
                  {
                  // Removed so the old name no longer refers to the merged map.
                  caches.remove(path);
                  }

                // Stamped so hasChanged is true and the merged map gets saved.
                lastChangeTime = System.currentTimeMillis();
                broadcastLoaded(path);
                }
              }
            }
          else if (path.equals(currentFilename))
            {
            // With clear set, switchCache adopts the loaded map from caches and merges in the
            // entries added while the load ran.
            switchCache(path, true);
            if (path.equals(queuedFilename)) queuedFilename = "";

            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(path);
            // Cleared so the same file can be loaded again.
            loadingFilename = "";
            }
          }
        }
      else if ("com.valvofen.emhsn.AudioCacheLoader.broadcast.CANCELLED".equals(action))
        {
        String path = intent.getStringExtra("com.valvofen.emhsn.extra.FILENAME");
        // Only the load in flight is reported; results for other names are ignored.
        if (path != null && path.equals(loadingFilename))
          {
          broadcastCancelled(path);
          loadingFilename = "";
          }
        }
      else if ("com.valvofen.emhsn.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
        {
        String path = intent.getStringExtra("com.valvofen.emhsn.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.valvofen.emhsn.extra.MERGE_AND_DELETE", false);
        // For a merge load, a missing file is only recorded, so startMergeAndDelete skips it
        // later; no error is broadcast.
        if (merge)
          {
          markNotFound(AudioCacheService.this, path);
          }
        else if (path != null && path.equals(loadingFilename))
          {
          broadcastError();
          loadingFilename = "";
          }
        }
      else if ("com.valvofen.emhsn.AudioCacheLoader.broadcast.ERROR".equals(action))
        {
        String path = intent.getStringExtra("com.valvofen.emhsn.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.valvofen.emhsn.extra.MERGE_AND_DELETE", false);
        // Errors of merge loads are not reported, and an error for any name other than the load in
        // flight is ignored.
        if (!merge && path != null && path.equals(loadingFilename))
          {
          broadcastError();
          loadingFilename = "";
          }
        }
      }
    }

  /**
   * Handles results of AudioCacheUpdater, which is started when a download finishes for a cache
   * file that is not current. KEY holds the source URI and PATH holds the stored path.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
    @Override
    public void onReceive(Context context, Intent intent)
      {
      String action = intent.getAction();
      if ("com.valvofen.emhsn.AudioCacheUpdater.broadcast.SAVED".equals(action))
        {
        String path = intent.getStringExtra("com.valvofen.emhsn.extra.KEY");
        if (path != null && path.length() > 0)
          {
          String toPath = intent.getStringExtra("com.valvofen.emhsn.extra.PATH");
          if (intent.getBooleanExtra("com.valvofen.emhsn.extra.AUTOPLAY", false))
            {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.valvofen.emhsn.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null)
              {
              try
                {
                autoplayIntent.send();
                }
              catch (PendingIntent.CanceledException e)
                {
                }
              }
            }
          // A download still pending here releases its count, as in FileDownloaderReceiver.
          // Example: if the current map also held the URI, the downloader receiver already removed
          // it from pending and lowered the count, so only DOWNLOADED is sent again.
          if (isPending(path))
            {
            if (pendingDownloads != null)
              {
              pendingDownloads.remove(path);
              if (pendingDownloads.isEmpty())
                {
                pendingDownloads = null;
                }
              }

            broadcastDownloaded(path, toPath);

            activeDownloads--;
            if (activeDownloads <= 0)
              {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
              }
            }
          else
            {
            broadcastDownloaded(path, toPath);
            }
          }
        }
      else if ("com.valvofen.emhsn.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
        {
        String path = intent.getStringExtra("com.valvofen.emhsn.extra.KEY");
        if (path != null && path.length() > 0)
          {
          // Only the pending path and the count are released; nothing is broadcast.
          if (isPending(path))
            {
            if (pendingDownloads != null)
              {
              pendingDownloads.remove(path);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
              }

            activeDownloads--;
            if (activeDownloads <= 0)
              {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
              }
            }
          }
        }
      else if ("com.valvofen.emhsn.AudioCacheUpdater.broadcast.ERROR".equals(action))
        {
        String path = intent.getStringExtra("com.valvofen.emhsn.extra.KEY");
        if (path != null && path.length() > 0)
          {
          // Same as CANCELLED: the pending path and the count are released, and no error is
          // broadcast.
          if (isPending(path))
            {
            if (pendingDownloads != null)
              {
              pendingDownloads.remove(path);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
              }

            activeDownloads--;
            if (activeDownloads <= 0)
              {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
              }
            }
          }
        }
      }
    }
  }
