/*
 * Runs a caller's Runnable every 500 ms on the main looper. start posts a tick that reposts itself
 * after each run, and stop removes any pending tick.
 */
package com.valvofen.emhsn;

import android.os.Handler;
import android.os.Looper;

/** Runs a Runnable at a steady beat on the main thread, from start() until stop(). */
public class Blinker {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            action.run();
            // Reposting after the action means the first run comes one full interval after start,
            // and an exception thrown by the action ends the beat.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable action) {
        this.action = action;
    }

    public void start() {
        // A second start keeps a single beat.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
