/*
 * Gives podcast playback settings; the player type ignores the context and is always STREAM.
 */
package com.valvofen.emhsn;

import android.content.Context;

/** Podcast settings. */
public class PodcastPreferences {

    /** The app has no player setting: tracks are streamed. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
