/*
 * Fixed answers for the two cache switches: both methods return true, so code that checks them
 * takes the enabled path.
 */
package com.valvofen.emhsn;

/**
 * The cache settings. The app has no settings screen for them: the cache is on, and queued
 * downloads are restarted.
 */
public final class CachePrefs {

    private CachePrefs() {
    }

    /** True: AudioCacheService keeps downloaded files. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** True: downloads left QUEUED are started again. */
    public static boolean isQueueEnabled() {
        return true;
    }
}
