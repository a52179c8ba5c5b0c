/*
 * Downloads a URL to a file on the IntentService worker thread and reports each stage through
 * local broadcasts. onHandleIntent reads the request extras. downloadFile resolves the target
 * file, holds a Wi-Fi lock, opens the HTTP connection and hands writing to HttpUtils with a
 * DownloadProgressListener. onHandleIntent then reports the result as downloaded or cancelled, and
 * failures are reported as errors. Cancel requests arrive in onStartCommand on the main thread,
 * are matched against the fromUri and timestamp of the current download, and set the shared
 * cancelled flags that the listener returns on each progress report.
 */
package com.mivorio.dev335074.app381999;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.mivorio.dev335074.app381999.FileDownloader.action.CANCEL";

    public static final String BROADCAST_ERROR = "com.mivorio.dev335074.app381999.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev335074.app381999.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev335074.app381999.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev335074.app381999.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev335074.app381999.FileDownloader.broadcast.CANCELLED";

    public static final String EXTRA_FROM_URI = "com.mivorio.dev335074.app381999.extra.FROM_URI";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev335074.app381999.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev335074.app381999.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev335074.app381999.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev335074.app381999.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev335074.app381999.extra.TOTAL_BYTES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev335074.app381999.extra.OVERWRITE";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev335074.app381999.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev335074.app381999.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * These fields, progressListener and the listener's cancel flag are volatile because
     * onStartCommand and onDestroy on the main thread share them with onHandleIntent on the worker
     * thread.
     */
    private volatile boolean cancelled;
    /**
     * Identifies the download now running, so onStartCommand can tell whether a cancel request is
     * aimed at it.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set in onCreate and used by every broadcast helper, so all reports stay within the app's
     * process.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    volatile DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A download still running sees this through the listener, whose next onProgress returns
        // true.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand; queued here it is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra an existing file is overwritten.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if ((fromUri != null) && (toPath != null)) {
            // Returns null after an IOException, which was already reported as an error, so no
            // downloaded broadcast follows.
            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else {
                if (file != null) {
                    broadcastDownloaded(fromUri, file, intent);
                }
            }
        } else {
            // fromUri may itself be null here, and the error broadcast then carries a null URI.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File file = null;

        if ((fromUri != null) && (toPath != null)) {
            file = new File(toPath);
            // When toPath names a directory, the file name is guessed from the URL and the file
            // goes inside it.
            if (file.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, filename);
            }

            // The existing file is returned untouched, and onHandleIntent then reports it as
            // downloaded without any network access.
            if (!overwrite && file.exists()) {
                return file;
            }

            WifiManager.WifiLock wifiLock = null;
            try {
                final WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                if (wifiLock != null) {
                    // Not reference counted, so the single release in the finally block frees the
                    // lock however often it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // An unsupported acquire is only logged, and the download goes ahead
                        // without the lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                String absolutePath = file.getAbsolutePath();
                broadcastDownloading(fromUri, absolutePath, intent);

                // The listener gets its own copy of the request intent for its progress
                // broadcasts. The field is published so onStartCommand and onDestroy can flag it.
                progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
                // The local copy keeps this download on its own listener even if the field is
                // reassigned.
                DownloadProgressListener listener = progressListener;
                if (fromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    // The content type is checked before any bytes are written, so a rejected type
                    // leaves the target file as it was.
                    if (unacceptableMimeTypes != null && HttpUtils.hasContentType(connection, unacceptableMimeTypes)) {
                        connection.disconnect();
                        // FileNotFoundException is an IOException, so the catch below turns this
                        // into an error broadcast and a null result.
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpUtils.downloadToFile(connection, file, listener);
                }
                return file;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), intent);
                file = null;
            } finally {
                // Runs on every exit path, including the early return and thrown exceptions, so
                // the lock is not left held.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return file;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((action != null) && action.equals(ACTION_CANCEL)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // A cancel request older than the current download is ignored.
                boolean timestampsOk = true;
                // Either timestamp being zero skips the comparison. For example, with a current
                // download stamped 200, a cancel stamped 150 is ignored, while one stamped 200 or
                // 0 may cancel.
                if ((timestamp != 0) && (this.timestamp != 0)) {
                    timestampsOk = timestamp >= this.timestamp;
                }
                // A cancel with no URI stops whatever is running. An empty URI matches nothing.
                // Otherwise the URI must equal the current download's URI and the timestamp test
                // must pass.
                if ((uri == null) || ((uri.length() > 0) && uri.equals(this.fromUri) && timestampsOk)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // The broadcast names the current download's URI, not the one in the request,
                    // which may be null.
                    broadcastCancelled(this.fromUri, intent);

                    stopSelf();
                }
            }
        }

        // The cancel intent is still queued by the superclass, which is why onHandleIntent returns
        // early on ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastError(String fromUri, String message, Intent originatingIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originatingIntent != null) {
            // The originating extras, if any, are copied first, so the keys set below override any
            // copies. The other broadcast helpers follow the same order.
            intent.putExtras(originatingIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);

        broadcastManager.sendBroadcast(intent);
    }


    private void broadcastCancelled(String fromUri, Intent originatingIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originatingIntent != null) {
            // A cancel may come with no extras at all.
            intent.putExtras(originatingIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent originatingIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originatingIntent != null) {
            // Copies the request's extras bundle before the keys below overwrite FROM_URI and
            // TO_PATH.
            intent.putExtras(originatingIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, File file, Intent originatingIntent) {
        // Reports the absolute path, which includes the guessed file name when the request named a
        // directory.
        String toPath = file.getAbsolutePath();

        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originatingIntent != null) {
            intent.putExtras(originatingIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handed to HttpUtils.downloadToFile for one download. It receives the total size, decides how
     * often progress is reported, and reports cancellation through the value onProgress returns.
     */
    final class DownloadProgressListener implements HttpUtils.ProgressListener {
        private String fromUri;
        private Intent sourceIntent;
        volatile boolean cancelled;
        private long totalBytes;

        DownloadProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final boolean onProgress(long currentBytes) {
            // Once cancelled, no more progress broadcasts are sent, and the returned true tells
            // HttpUtils the download was cancelled.
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, currentBytes, totalBytes, sourceIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called the total stays 0, so progress broadcasts carry 0 and the
            // interval falls back to the minimum.
            this.totalBytes = totalBytes;
        }

        // Bytes between progress reports: 5% of the total, but at least 2 MiB.
        @Override
        public final int getProgressInterval() {
            // For 100 MiB, 5% is 5,242,880 bytes, which beats the 2 MiB floor. For 10 MiB, 5% is
            // 524,288, so 2,097,152 is used.
            double fivePercent = totalBytes;
            fivePercent *= .05;
            return Math.max((int) fivePercent, 2 * 1024 * 1024);
        }
    }

    /**
     * Sent from the worker thread through the listener. TOTAL_BYTES is 0 if the total was never
     * set.
     */
    private void broadcastProgress(String fromUri, long currentProgress, long totalSize, Intent originatingIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originatingIntent != null) {
            intent.putExtras(originatingIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, currentProgress);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalSize);

        broadcastManager.sendBroadcast(intent);
    }
}
