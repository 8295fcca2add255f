/*
 * An IntentService that downloads one URI per queued intent to a file path and reports each stage
 * through local broadcasts (DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR). On the
 * worker thread, onHandleIntent reads the request extras and calls downloadFile. That method
 * resolves the target, holds a Wi-Fi lock, and hands the work to ChunkedDownloader with a
 * ProgressReporter that broadcasts progress and carries a cancel flag. On the main thread,
 * onStartCommand handles CANCEL intents at once, matching them against the sourceUri and timestamp
 * the worker recorded. It stops the running download through the shared volatile flags.
 */
package com.valvofen.emhsn;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Written on the main thread by onStartCommand and onDestroy, and read on the worker thread
     * after the download returns; volatile makes the write visible across threads.
     */
    private volatile boolean cancelled;
    /**
     * sourceUri and timestamp identify the download in progress; the worker writes them and
     * onStartCommand reads them to decide whether a CANCEL applies.
     */
    private volatile String sourceUri;
    private volatile long timestamp;
    /**
     * Replaced for each download; cancel paths set its flag so the running download learns of the
     * cancel through onProgress.
     */
    ProgressReporter progressReporter;
    /**
     * Assigned in onCreate, which runs before any command or intent is handled, so every broadcast
     * helper can use it.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success or when an existing file is kept. Returns null for null
     * arguments or after an IOException, once ERROR has been broadcast.
     */
    private File downloadFile(String uri, String file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent intent) {
        if (uri == null || file == null) {
            return null;
        }

        File to = new File(file);
        if (to.isDirectory()) {
            String filename = URLUtil.guessFileName(uri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            to = new File(to, filename);
        }

        // An existing file is returned without a DOWNLOADING broadcast, so the caller reports it
        // as DOWNLOADED.
        if (!overwrite && to.exists()) {
            return to;
        }

        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().
                getSystemService(Context.WIFI_SERVICE)).createWifiLock(
                        WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // With reference counting off, one release undoes the acquire; if acquiring fails,
                // the download goes on without the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String toPath = to.getAbsolutePath();
            broadcastDownloading(uri, toPath, intent);
            // The reporter gets its own copy of the request intent, whose extras it attaches to
            // each PROGRESS broadcast.
            progressReporter = new ProgressReporter(uri, new Intent(intent));
            ChunkedDownloader.download(uri, to, acceptHeader, unacceptableMimeTypes, progressReporter);
            return to;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(uri, e.getMessage(), intent);
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    /**
     * Each broadcast helper copies the request's extras first and then adds its own keys, so
     * receivers can match replies to requests and the service's keys win over same-named extras.
     */
    private void broadcastDownloading(String uri, String path, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.valvofen.emhsn.FileDownloader.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.valvofen.emhsn.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.valvofen.emhsn.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloaded(String uri, String path, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.valvofen.emhsn.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.valvofen.emhsn.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.valvofen.emhsn.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastProgress(String uri, long progress, long total, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.valvofen.emhsn.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.valvofen.emhsn.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.valvofen.emhsn.extra.PROGRESS_BYTES", progress);
        broadcastIntent.putExtra("com.valvofen.emhsn.extra.TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Unlike the other helpers, this one guards against a request without extras, and it sends no
     * target path.
     */
    private void broadcastCancelled(String uri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.valvofen.emhsn.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.valvofen.emhsn.extra.FROM_URI", uri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String uri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.valvofen.emhsn.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.valvofen.emhsn.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.valvofen.emhsn.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Destroying the service flags both the service and the current reporter, so a running
        // download stops at its next progress callback.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL is handled in onStartCommand; here it is only the queued copy.
        if ("com.valvofen.emhsn.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        sourceUri = intent.getStringExtra("com.valvofen.emhsn.extra.FROM_URI");
        // A missing timestamp reads as 0, which matches any cancel request.
        timestamp = intent.getLongExtra("com.valvofen.emhsn.extra.TIMESTAMP", 0);
        String targetPath = intent.getStringExtra("com.valvofen.emhsn.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.valvofen.emhsn.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.valvofen.emhsn.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.valvofen.emhsn.extra.OVERWRITE", true);

        if (sourceUri == null || targetPath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File targetFile = downloadFile(sourceUri, targetPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation is checked first, so a download that finished after a cancel still reports
        // CANCELLED. A null file without a cancel means ERROR was already sent.
        if (cancelled) {
            broadcastCancelled(sourceUri, intent);
        } else if (targetFile != null) {
            broadcastDownloaded(sourceUri, targetFile.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while the worker may be busy, which is why a cancel can
        // take effect mid-download.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.valvofen.emhsn.FileDownloader.action.CANCEL")) {
                String matchUri = intent.getStringExtra("com.valvofen.emhsn.extra.FROM_URI");
                long stamp = intent.getLongExtra("com.valvofen.emhsn.extra.TIMESTAMP", 0);
                // a cancel request stamped before the current download started is ignored
                boolean timestampMatch = stamp == 0 || timestamp == 0 || stamp >= timestamp;
                // A null URI cancels whatever is running; an empty URI matches nothing; otherwise
                // the URI must equal the current download's.
                if (matchUri == null || (matchUri.length() > 0 && matchUri.equals(sourceUri) && timestampMatch)) {
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    broadcastCancelled(sourceUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, CANCEL included, is still queued by the base class; onHandleIntent skips
        // the queued CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    private final class ProgressReporter implements ChunkedDownloader.DownloadListener {
        volatile boolean cancelled;
        private String fromUri;
        private Intent intent;
        private long totalBytes;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // The buffer is 5% of the total with a 2 MiB floor: 100 MiB gives 5 MiB, while 10 MiB
            // or an unset total of 0 gives 2 MiB.
            return Math.max((int) (this.totalBytes * 0.05d), 2097152);
        }

        @Override
        public final boolean onProgress(long progress) {
            if (!this.cancelled) {
                FileDownloader.this.broadcastProgress(this.fromUri, progress, this.totalBytes, this.intent);
            }
            // Once cancelled, no more PROGRESS is sent and true is returned to tell the downloader
            // to stop.
            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long total) {
            // The total feeds later progress broadcasts and the buffer size.
            this.totalBytes = total;
        }
    }
}
