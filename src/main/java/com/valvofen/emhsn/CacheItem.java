/*
 * Holds the mutable record the cache keeps for one track. Every field is public and set directly
 * by its users, and empty() gives a fresh record in state NONE with no file and position 0.
 */
package com.valvofen.emhsn;

/**
 * One entry of the download cache: its state, whether its file is kept offline, the file's name
 * in the cache folder, and the playback position to resume at.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** True once the file is downloaded and kept in the cache folder. */
    public boolean keepOffline;
    /** The bare name of the file in the cache folder, or null when there is none. */
    public String fileName;
    /** The playback position to resume at. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
