/*
 * Extracts a bundled audio file's metadata in InfoLoadTask's background step and hands it to a
 * MetadataListener. Only the first descriptor passed is read, and the result may be null.
 */
package com.valvofen.emhsn;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track's tags. execute(assetFileDescriptor), which the task closes; the listener
 * gets null when nothing could be read.
 */
public class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor, TrackMetadata> {
    private final MetadataListener listener;

    public AssetInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Assets share one package file, so the offset and length select this track's slice of
            // it.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException when the source can't be read.
            return null;
        } finally {
            // This runs after both success and failure, so the retriever and the descriptor are
            // released even when reading throws.
            TrackMetadata.release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadata(metadata);
    }
}
