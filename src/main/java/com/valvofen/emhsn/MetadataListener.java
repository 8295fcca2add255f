/*
 * One implementation, InfoCallback, fills the track info dialog from these tags.
 */
package com.valvofen.emhsn;

/**
 * Receives the tags a track lookup read, on the main thread. The argument is null when no tags
 * could be read.
 */
public interface MetadataListener {
    void onMetadata(TrackMetadata metadata);
}
