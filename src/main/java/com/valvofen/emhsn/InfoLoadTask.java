package com.valvofen.emhsn;

import android.os.AsyncTask;

/**
 * The common base of the track info lookups, so a screen can keep any of them in one field and
 * cancel it. Callbacks run on the main thread, and not at all once the task is cancelled.
 */
public abstract class InfoLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
