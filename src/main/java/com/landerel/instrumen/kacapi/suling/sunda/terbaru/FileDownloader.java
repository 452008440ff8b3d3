/*
 * Runs in the background as an IntentService that downloads a URL to a file and reports each stage
 * through local broadcasts. A download intent carries the source URI, the target path and options.
 * onHandleIntent runs it on the worker thread through downloadFile and DownloadEngine, and the
 * broadcasts report downloading, progress, downloaded, cancelled or error. A CANCEL intent is
 * examined in onStartCommand on the main thread, before it is queued. A matching cancel sets the
 * volatile flags read by the worker and the progress callback. Each broadcast copies the extras of
 * the request that caused it, so receivers can match events to their request.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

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
     * Set on the main thread and read on the worker thread after the download returns.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each download so that cancel handling can flag the one in progress.
     */
    ProgressCallback progressCallback;
    /**
     * Holds the URI of the download most recently started, which a cancel request must match.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts are delivered only inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flagging both makes a running download stop at its next progress report.
        cancelled = true;
        if (progressCallback != null) {
            progressCallback.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent, because the worker thread is busy with
            // the current download and would reach a queued cancel only after it finished.
            if (action != null && action.equals("com.landerel.instrumen.kacapi.suling.sunda.terbaru.FileDownloader.action.CANCEL")) {
                final String fromUri = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FROM_URI");
                final long timestamp = intent.getLongExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.TIMESTAMP", 0);
                // Ignore cancel requests that are older than the current download
                boolean timestampOk = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A cancel without a URI always cancels. An empty URI never does. Otherwise the
                // URI must equal the current one, e.g. with current timestamp 100, a cancel
                // stamped 90 is ignored while 0 or 120 is accepted.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk)) {
                    cancelled = true;
                    if (progressCallback != null) {
                        progressCallback.cancelled = true;
                    }
                    // Reports the current download's URI, not the one named in the cancel intent.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The cancel intent is still queued, so onHandleIntent must skip it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests were handled in onStartCommand; queued behind a download they are no
        // download themselves.
        if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Stored in fields, not locals, so that onStartCommand can compare later cancel requests
        // against them.
        fromUri = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing file is replaced unless the caller asks otherwise.
        boolean overwrite = intent.getBooleanExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.OVERWRITE", true);
        if (fromUri != null && toPath != null) {
            File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation is reported even when downloadFile returned a file.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (downloadedFile != null) {
                broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
            }
        } else {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File result = null;
        if (fromUri != null && toPath != null) {
            File destinationFile = new File(toPath);
            // For a directory target, the file name is guessed from the URL.
            if (destinationFile.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                destinationFile = new File(destinationFile, fileName);
            }
            // Without overwrite, an existing file is returned untouched and then reported as
            // downloaded.
            if (overwrite || !destinationFile.exists()) {
                // Keeps Wi-Fi fully on while the transfer runs.
                WifiManager.WifiLock lock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (lock != null) {
                        // Not reference counted, so a single release frees the lock however many
                        // times it was acquired.
                        lock.setReferenceCounted(false);
                        try {
                            lock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    broadcastDownloading(fromUri, destinationFile.getAbsolutePath(), intent);
                    // Assigned before the transfer starts, so a cancel arriving mid-download can
                    // flag this callback.
                    progressCallback = new ProgressCallback(fromUri, new Intent(intent));
                    DownloadEngine.download(fromUri, destinationFile, acceptHeader, unacceptableMimeTypes, progressCallback);
                    // Reached only when DownloadEngine.download returns without an IOException.
                    result = destinationFile;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    broadcastError(fromUri, ioe.getMessage(), intent);
                } finally {
                    // Checking isHeld covers the case where acquire failed.
                    if (lock != null && lock.isHeld()) {
                        lock.release();
                    }
                }
            } else {
                result = destinationFile;
            }
        }
        return result;
    }

    /**
     * Feeds the total size from DownloadEngine into the buffer size and progress broadcasts, and
     * signals a stop through its return value.
     */
    final class ProgressCallback implements DownloadEngine.DownloadCallback {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        /**
         * Set from the main thread by a cancel or by onDestroy.
         */
        volatile boolean cancelled;

        ProgressCallback(String fromUri, Intent intent) {
            super();
            this.fromUri = fromUri;
            this.originalIntent = intent;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        // 5% of the total size, but at least 2 MiB
        @Override
        public int getBufferSize() {
            // With 100 MiB total this gives 5 MiB. With 10 MiB or an unset total of 0, it gives 2
            // MiB. A double above Integer.MAX_VALUE narrows to Integer.MAX_VALUE.
            return (int) Math.max(totalBytes * 0.05, 2 * 1024 * 1024);
        }

        @Override
        public boolean onProgress(long progressBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            // Returning true tells the engine to stop, and no progress is broadcast once
            // cancelled.
            return cancelled;
        }
    }


    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            // The original extras are copied first, so the explicit extras below replace any
            // entries with the same keys.
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.PROGRESS_BYTES", progressBytes);
        broadcastIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent intent) {
        Intent broadcastIntent = new Intent();
        // Sent just before the transfer starts, with the resolved target path, which can differ
        // from the requested directory.
        broadcastIntent.setAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.FileDownloader.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
        Intent broadcastIntent = new Intent();
        // Carries the absolute path of the file now on disk.
        broadcastIntent.setAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        // Carries only the URI besides the copied extras.
        broadcastIntent.setAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        // The message may be null when the IOException had none.
        broadcastIntent.setAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
