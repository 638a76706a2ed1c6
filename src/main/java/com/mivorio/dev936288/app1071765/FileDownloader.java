package com.mivorio.dev936288.app1071765;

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

/**
 * {@link IntentService} that downloads a file and reports its state through local broadcasts.
 */
public class FileDownloader extends IntentService {
    /**
     * An input extra String specifying the URL of the file to be downloaded.
     */
    static final String EXTRA_FROM_URI = "com.mivorio.dev936288.app1071765.extra.FROM_URI";
    /**
     * An optional input extra long specifying a timestamp.
     * A cancel request older than the running download is ignored.
     */
    static final String EXTRA_TIMESTAMP = "com.mivorio.dev936288.app1071765.extra.TIMESTAMP";
    /**
     * An input extra String specifying a directory or file name where the downloaded file will be saved.
     * Requires EXTRA_FROM_URI.
     */
    static final String EXTRA_TO_PATH = "com.mivorio.dev936288.app1071765.extra.TO_PATH";
    /**
     * An optional input String extra containing content mime type to request from server.
     */
    static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev936288.app1071765.extra.ACCEPT_HEADER";
    /**
     * An optional input String list extra indicating which mime types will not be accepted
     */
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev936288.app1071765.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * An optional input boolean that indicates whether an existing file identified by EXTRA_TO_PATH
     * should be overwritten. Defaults to true.
     */
    static final String EXTRA_OVERWRITE = "com.mivorio.dev936288.app1071765.extra.OVERWRITE";
    /**
     * A String specifying the Content URL string that was downloaded.
     */
    static final String BROADCAST_EXTRA_FROM_URI = EXTRA_FROM_URI;
    /**
     * A String indicating where the downloaded file was saved.
     */
    private static final String BROADCAST_EXTRA_TO_PATH = EXTRA_TO_PATH;
    /**
     * A long indicating how many bytes have been downloaded
     */
    static final String BROADCAST_EXTRA_PROGRESS_BYTES = "com.mivorio.dev936288.app1071765.extra.PROGRESS_BYTES";
    /**
     * A long indicating the size in bytes of the file being downloaded
     */
    static final String BROADCAST_EXTRA_TOTAL_BYTES = "com.mivorio.dev936288.app1071765.extra.TOTAL_BYTES";
    /**
     * A String specifying an error message in case the download fails.
     */
    private static final String BROADCAST_EXTRA_ERROR_MESSAGE = "com.mivorio.dev936288.app1071765.extra.ERROR_MESSAGE";
    /**
     * Broadcast sent when the download has started
     */
    static final String BROADCAST_DOWNLOADING = "com.mivorio.dev936288.app1071765.FileDownloader.broadcast.DOWNLOADING";
    /**
     * Progress broadcast sent while the file is being downloaded
     */
    static final String BROADCAST_PROGRESS = "com.mivorio.dev936288.app1071765.FileDownloader.broadcast.PROGRESS";
    /**
     * Broadcast sent when the download has been completed successfully
     */
    static final String BROADCAST_DOWNLOADED = "com.mivorio.dev936288.app1071765.FileDownloader.broadcast.DOWNLOADED";
    /**
     * Broadcast sent when the download has been cancelled
     */
    static final String BROADCAST_CANCELLED = "com.mivorio.dev936288.app1071765.FileDownloader.broadcast.CANCELLED";
    /**
     * Broadcast sent when the download has failed
     */
    static final String BROADCAST_ERROR = "com.mivorio.dev936288.app1071765.FileDownloader.broadcast.ERROR";
    /**
     * Action that cancels a running download.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev936288.app1071765.FileDownloader.action.CANCEL";

    /**
     * Written on the worker thread in onHandleIntent and read on the main thread in
     * onStartCommand, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;

    LocalBroadcastManager broadcastManager;
    ProgressCallback progressListener;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Makes a running download stop at its next progress callback instead of continuing after
        // the service is destroyed.
        cancelled = true;
        if(progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread, so a cancel is seen at once, while onHandleIntent receives queued
     * intents one at a time only after the running download ends.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A zero timestamp on either side means any cancel applies. Otherwise a cancel
                // older than the running download is ignored: with a download stamped 1000, a
                // cancel stamped 999 is ignored and one stamped 1000 cancels.
                boolean timeIsRelevant = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A cancel without a URI stops whatever is running; an empty URI never matches.
                if (uri == null || (uri.length() > 0 && uri.equals(this.fromUri) && timeIsRelevant)) {
                    cancelled = true;
                    if(progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Only the running download stops; queued ones still follow.
                    broadcastCancelled(fromUri, intent);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onStartCommand has handled a cancel; it reaches the queue only through super.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // A cancel of the download before this one does not carry over.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // Both the source URL and the target path are required; without them nothing is
        // downloaded.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before the file, because a cancelled download still returns its target file.
            // A null file means an error was already broadcast.
            if(cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if(file != null) {
                broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
            }
        }
    }

    private File downloadFile(String source,
                              String toPath,
                              String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite,
                              Intent requestIntent) {
        if(source == null || toPath == null) {
            return null;
        }
        // The target may be a directory, in which case the file name is guessed from the URL, or a
        // file path used as given.
        File target = new File(toPath);
        if(target.isDirectory()) {
            String name = URLUtil.guessFileName(source, null, null);
            if(name == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            target = new File(target, name);
        }
        // With overwrite off, an existing file is returned without any network access and is then
        // reported as downloaded.
        if(!overwrite && target.exists()) {
            return target;
        }
        String path = null;
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException w) {
                    w.printStackTrace();
                }
            }
            path = target.getAbsolutePath();
            broadcastDownloading(source, path, requestIntent);
            // Assigned before the download starts so a cancel arriving on the main thread can flag
            // it. It gets its own copy of the request intent.
            progressListener = new ProgressCallback(source, new Intent(requestIntent));
            DownloadUtils.downloadFile(source, target, acceptHeader, unacceptableMimeTypes, progressListener);
            return target;
        } catch(IOException x) {
            x.printStackTrace();
            broadcastError(source, x.getMessage(), requestIntent);
        } finally {
            // Checked because acquire may have failed, leaving nothing to release.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(requestIntent != null) {
            // Request extras go in first so the keys set afterwards replace them; the from-URI key
            // is the same one the request uses.
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(BROADCAST_EXTRA_FROM_URI, fromUri);
        intent.putExtra(BROADCAST_EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(BROADCAST_EXTRA_FROM_URI, fromUri);
        intent.putExtra(BROADCAST_EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(BROADCAST_EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(BROADCAST_EXTRA_FROM_URI, fromUri);
        intent.putExtra(BROADCAST_EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Turns byte counts into progress broadcasts and carries the cancel flag that each progress
     * call returns.
     */
    final class ProgressCallback implements DownloadUtils.ProgressListener {
        private String fromUri;
        private Intent requestIntent;
        boolean cancelled;
        private long totalBytes;

        ProgressCallback(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        // Number of bytes between progress reports: 5% of the total, at least 2 MB
        @Override
        public final int getProgressInterval() {
            // For 100 MB this gives 5 MB; for 10 MB, or a total still at 0, the 2 MB floor
            // applies.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        // Returns true when the download should stop
        @Override
        public final boolean onProgress(long progress) {
            // Once cancelled, no further progress is broadcast.
            if(!cancelled) {
                broadcastProgress(fromUri, progress, totalBytes, requestIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    private void broadcastProgress(String fromUri, long progress, long totalBytes, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(BROADCAST_EXTRA_FROM_URI, fromUri);
        intent.putExtra(BROADCAST_EXTRA_PROGRESS_BYTES, progress);
        intent.putExtra(BROADCAST_EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
}
