/*
 * Probes one track on a background thread: the first uri is handed to a MediaMetadataRetriever,
 * its tags become a TrackMetadata, and the result goes to the listener once the task completes.
 */
package com.valvofen.emhsn;

import android.media.MediaMetadataRetriever;

/**
 * Reads a track's tags from its uri (a remote url or a file path). execute(uri); the listener gets
 * null when nothing could be read.
 */
public class ProbeTask extends InfoLoadTask<String, TrackMetadata> {
    private final MetadataListener listener;

    public ProbeTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0]);
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException when the source can't be read.
            return null;
        } finally {
            // Runs on every path, after a return or a caught failure, so the retriever's native
            // resources are always freed.
            TrackMetadata.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadata(metadata);
    }
}
