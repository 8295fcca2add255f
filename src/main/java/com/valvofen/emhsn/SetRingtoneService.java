/*
 * Handles one request per intent on the IntentService worker thread. The intent carries the
 * AudioItem, the asset folder for bundled tracks and a RingtoneManager type. The steps run in
 * order: pick the public folder for the type, copy the track there under its uri's last path
 * segment, replace any media store row for that path with a new one flagged for the type, then
 * make the new content uri the type's default. Any IOException or SecurityException along the way
 * turns the answer into ERROR with the exception's message; exactly one local broadcast is sent
 * either way.
 */
package com.valvofen.emhsn;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm: copies its bytes into the
 * shared folder for that kind of sound, registers the copy with the media store and makes it the
 * default of that type. Answers with RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    private static final String AUDIO_ITEM = "com.valvofen.emhsn.SetRingtoneService.AUDIO_ITEM";
    private static final String AUDIO_FOLDER = "com.valvofen.emhsn.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = "com.valvofen.emhsn.SetRingtoneService.RINGTONE_TYPE";
    private static final String RINGTONE_SET = "com.valvofen.emhsn.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.valvofen.emhsn.SetRingtoneService.ERROR";
    private static final String ERROR_MESSAGE = "com.valvofen.emhsn.SetRingtoneService.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type means ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        Intent answer = new Intent(RINGTONE_SET);
        try {
            // Any type other than notification or alarm is stored with the ringtones.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // When the folder cannot be made, the FileOutputStream below throws
            // FileNotFoundException, an IOException, and the answer becomes ERROR.
            dir.mkdirs();
            // A file already copied under the same name is overwritten, for example by two items
            // whose uris both end in "tone.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            File file = new File(dir, name);

            // Bundled tracks are read from assets as folder + "/" + uri; all others are downloaded
            // from their url.
            InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
                out.close();
            }

            // A copy set before is registered once only.
            getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // A null uri means no row was made; the throw below routes that into the same ERROR
            // answer.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("The media store did not register " + file);
            }

            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | SecurityException e) {
            answer = new Intent(ERROR).putExtra(ERROR_MESSAGE, e.getMessage());
        }
        // LocalBroadcastManager only matches a filter that lists every category of the intent, so
        // receivers must add CATEGORY_DEFAULT to theirs.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
