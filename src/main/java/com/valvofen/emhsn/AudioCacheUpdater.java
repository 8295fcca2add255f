/*
 * Updates a cache file other than the current one to record a finished download. It runs on the
 * IntentService worker thread, in the foreground, with the saver's notification. A map registered
 * in memory is changed in place, so its listener hears the changes; otherwise the file is read,
 * changed and rewritten.
 */
package com.valvofen.emhsn;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.valvofen.emhsn.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is not the current
 * one: in the map registered under that name, else in the one read from the app's private file,
 * and writes the file back. It answers SAVED, or ERROR when the file can't be read or written,
 * echoing the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). It is started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.valvofen.emhsn.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.valvofen.emhsn.extra.KEY");
        String path = intent.getStringExtra("com.valvofen.emhsn.extra.PATH");
        String result = "com.valvofen.emhsn.AudioCacheUpdater.broadcast.ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                // A missing file makes openFileInput throw FileNotFoundException, which ends in
                // the ERROR broadcast.
                try (InputStream in = openFileInput(filename)) {
                    map = AudioCacheMap.readFrom(in);
                }
            }
            // Only the bare file name is stored, because getFilePath joins it with the cache
            // folder.
            map.setStorageName(key, new File(path).getName());
            // The order is name, then flag, then state. Each setter reports to a registered map's
            // listener, so by the last report, the DOWNLOADED one, the entry is complete.
            map.setDownloaded(key, true);
            map.setState(key, CacheState.DOWNLOADED);
            // The file is rewritten even when the map was registered, so the change persists on
            // disk.
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                map.writeTo(out);
            }
            result = "com.valvofen.emhsn.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
