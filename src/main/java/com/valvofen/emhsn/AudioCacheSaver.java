/*
 * Persists one registered cache map to disk on the IntentService worker thread and reports the
 * result by a local broadcast that carries only FILENAME. onStartCommand enters the foreground
 * before queuing the request. buildNotification supplies the quiet ongoing notification that both
 * this service and AudioCacheUpdater use.
 */
package com.valvofen.emhsn;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered in AudioCacheService under FILENAME to the app's private file of
 * that name, and answers SAVED, or ERROR when no map is registered or the file can't be written.
 * It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.valvofen.emhsn.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification the saver and the updater show in the foreground, in AudioCacheService's
     * "audio_cache" channel, which is made here too (with the same settings) when they start first.
     */
    static Notification buildNotification(Context context) {
        // Notification channels exist only from Android O. Calling createNotificationChannel again
        // with an existing id makes no second channel, so the notification can be built on every
        // start without a check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // The channel is hidden on the lock screen and has no badge, light or vibration, which
            // keeps the ongoing sync notification out of the way.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(context, "audio_cache")
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground is entered before super queues the intent, so the service is in the
        // foreground while onHandleIntent writes; IntentService stops the service once its queue
        // is empty.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null map means nothing is registered under the name, so no file is written and ERROR
        // is sent.
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "com.valvofen.emhsn.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            // MODE_PRIVATE replaces any existing file of that name. try-with-resources closes the
            // stream, which writeTo itself does not.
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                map.writeTo(out);
                result = "com.valvofen.emhsn.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
