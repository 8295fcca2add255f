/*
 * Runs on the IntentService worker thread, one request at a time. It turns a saved cache file back
 * into an AudioCacheMap and announces the outcome by local broadcast, so screens can then fetch
 * the map from AudioCacheService.
 */
package com.valvofen.emhsn;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private cache file FILENAME into a new map and registers it in AudioCacheService
 * under that name before answering LOADED; FILE_NOT_FOUND when there is no such file, ERROR when
 * it can't be read. The answer echoes the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.valvofen.emhsn.extra.FILENAME");
        String result;
        // getFileStreamPath resolves the name inside the app's private files folder, which is
        // where openFileInput reads, so the existence check and the read look at the same file.
        if (!getFileStreamPath(filename).exists()) {
            result = "com.valvofen.emhsn.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try (InputStream in = openFileInput(filename)) {
                // The map is registered before the LOADED broadcast goes out, so a receiver that
                // asks AudioCacheService for it finds it.
                AudioCacheService.registerMap(filename, AudioCacheMap.readFrom(in));
                result = "com.valvofen.emhsn.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "com.valvofen.emhsn.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
