/*
 * Declares the listener through which cache status changes reach the screens; AudioCacheMap calls
 * it after state and download changes.
 */
package com.valvofen.emhsn;

/**
 * The download cache as the screens hold it. AudioCacheService implements it.
 */
public interface AudioCacheControl {

    /** Told of every state change of a cache entry, keyed by the entry's uri. */
    interface StatusListener {
        void onStatusChanged(String file, CacheItem.CacheState status);
    }
}
