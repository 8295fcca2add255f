/*
 * Holds the title, artist, album and year tags of one track. read builds it from a
 * MediaMetadataRetriever that already has a source, and release frees that retriever afterwards,
 * as ProbeTask does in its finally block.
 */
package com.valvofen.emhsn;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Tags read from a track. A tag the file does not have is null.
 */
public class TrackMetadata {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    TrackMetadata(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** Reads the tags of the retriever's source; null when it has none of them. */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        // A source with no tags at all counts as nothing read, so callers such as ProbeTask get
        // null instead of an all-null object.
        if (metadata.title == null && metadata.artist == null && metadata.album == null && metadata.year == null) {
            return null;
        }
        return metadata;
    }

    /**
     * Frees the retriever. release() rather than close(): close() only exists from API 29, and
     * release() only declares IOException from then on.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // A failing release is only logged, so the caller's result is kept.
            e.printStackTrace();
        }
    }
}
