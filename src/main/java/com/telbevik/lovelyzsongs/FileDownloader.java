package com.telbevik.lovelyzsongs;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files over HTTP, one at a time on a worker thread, in the order they were asked for.
 * A request (an intent with no action) carries FROM_URI, TO_PATH, ACCEPT_HEADER,
 * UNACCEPTABLE_MIME_TYPES, AUTOPLAY and OVERWRITE. The file is written to TO_PATH's temporary path
 * and renamed to TO_PATH once complete; an existing TO_PATH is kept unless OVERWRITE is set.
 * Each request broadcasts DOWNLOADING{FROM_URI, TO_PATH} when it starts, then DOWNLOADED{FROM_URI,
 * TO_PATH, AUTOPLAY}, CANCELLED{FROM_URI} or ERROR{FROM_URI, ERROR_MESSAGE}. The CANCEL action
 * with FROM_URI cancels every request for that uri; with none under way it answers CANCELLED at
 * once. The service stops itself when no request is left.
 */
public class FileDownloader extends Service {
    private static final String ACTION_CANCEL = "com.telbevik.lovelyzsongs.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.telbevik.lovelyzsongs.FileDownloader.broadcast.";
    private static final String EXTRA = "com.telbevik.lovelyzsongs.extra.";
    private static final int TIMEOUT_MS = 15000;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Requests not finished yet. Guarded by itself: the main thread adds and cancels, the worker
     * removes.
     */
    private final List<Download> downloads = new ArrayList<>();
    private int lastStartId;

    /**
     * The path a download to toPath is written to until it is complete.
     */
    static String getTempPath(String toPath) {
        return toPath + ".part";
    }

    private final class Download implements Runnable {
        final String fromUri;
        final String toPath;
        final String acceptHeader;
        final ArrayList<String> unacceptableMimeTypes;
        final boolean autoplay;
        final boolean overwrite;
        volatile boolean cancelled;

        Download(Intent intent) {
            fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            toPath = intent.getStringExtra(EXTRA + "TO_PATH");
            acceptHeader = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
            overwrite = intent.getBooleanExtra(EXTRA + "OVERWRITE", false);
        }

        @Override
        public void run() {
            try {
                download(this);
            } finally {
                synchronized (downloads) {
                    downloads.remove(this);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopWhenIdle();
                    }
                });
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancel(intent.getStringExtra(EXTRA + "FROM_URI"));
            stopWhenIdle();
        } else {
            Download download = new Download(intent);
            synchronized (downloads) {
                downloads.add(download);
            }
            worker.execute(download);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Requests still queued are answered CANCELLED by the worker.
     */
    @Override
    public void onDestroy() {
        synchronized (downloads) {
            for (Download download : downloads)
                download.cancelled = true;
        }
        worker.shutdown();
        super.onDestroy();
    }

    private void cancel(String fromUri) {
        boolean found = false;
        synchronized (downloads) {
            for (Download download : downloads) {
                if (download.fromUri != null && download.fromUri.equals(fromUri)) {
                    download.cancelled = true;
                    found = true;
                }
            }
        }
        if (!found)
            broadcastCancelled(fromUri);
    }

    /**
     * Main thread only, so no start request can arrive between the check and stopSelf.
     */
    private void stopWhenIdle() {
        synchronized (downloads) {
            if (downloads.isEmpty())
                stopSelf(lastStartId);
        }
    }

    /**
     * Worker thread.
     */
    private void download(Download download) {
        if (download.cancelled) {
            broadcastCancelled(download.fromUri);
            return;
        }
        Intent downloading = newBroadcast("DOWNLOADING", download.fromUri);
        downloading.putExtra(EXTRA + "TO_PATH", download.toPath);
        sendBroadcast(downloading);

        File toFile = new File(download.toPath);
        if (!download.overwrite && toFile.exists()) {
            broadcastDownloaded(download);
            return;
        }
        File tempFile = new File(getTempPath(download.toPath));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(download.fromUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (null != download.acceptHeader)
                connection.setRequestProperty("Accept", download.acceptHeader);
            int responseCode = connection.getResponseCode();
            if (responseCode / 100 != 2)
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            String mimeType = getMimeType(connection.getContentType());
            if (null != mimeType && null != download.unacceptableMimeTypes) {
                for (String unacceptable : download.unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable))
                        throw new IOException("Unacceptable MIME type " + mimeType);
                }
            }

            File folder = toFile.getParentFile();
            if (null != folder)
                folder.mkdirs();
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(tempFile);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while (!download.cancelled && (count = in.read(buffer)) != -1)
                        out.write(buffer, 0, count);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            if (download.cancelled) {
                tempFile.delete();
                broadcastCancelled(download.fromUri);
                return;
            }
            if (toFile.exists())
                toFile.delete();
            if (!tempFile.renameTo(toFile))
                throw new IOException("Cannot rename " + tempFile + " to " + toFile);
            broadcastDownloaded(download);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            tempFile.delete();
            if (download.cancelled) {
                broadcastCancelled(download.fromUri);
                return;
            }
            Intent error = newBroadcast("ERROR", download.fromUri);
            error.putExtra(EXTRA + "ERROR_MESSAGE", null != e.getMessage() ? e.getMessage() : e.toString());
            sendBroadcast(error);
        } finally {
            if (null != connection)
                connection.disconnect();
        }
    }

    /**
     * The type of a Content-Type header without its parameters, in lower case; null for none.
     */
    private static String getMimeType(String contentType) {
        if (null == contentType)
            return null;
        int end = contentType.indexOf(';');
        return (end >= 0 ? contentType.substring(0, end) : contentType).trim().toLowerCase(Locale.ROOT);
    }

    private Intent newBroadcast(String name, String fromUri) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", fromUri);
        return intent;
    }

    private void broadcastDownloaded(Download download) {
        Intent downloaded = newBroadcast("DOWNLOADED", download.fromUri);
        downloaded.putExtra(EXTRA + "TO_PATH", download.toPath);
        downloaded.putExtra(EXTRA + "AUTOPLAY", download.autoplay);
        sendBroadcast(downloaded);
    }

    private void broadcastCancelled(String fromUri) {
        sendBroadcast(newBroadcast("CANCELLED", fromUri));
    }
}
