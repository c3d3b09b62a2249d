// Stand-in for the file-download library, written for this app: downloads URLs over HTTP into the
// configured folder, at most task-size files at once, keeps each file's info in memory and tells
// the registered listeners every status change on the main thread.
package org.wlf.filedownloader;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.wlf.filedownloader.base.Log;
import org.wlf.filedownloader.base.Status;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FileDownloader {
    private static final Map<String, DownloadFileInfo> files = new LinkedHashMap<>();
    private static final List<OnFileDownloadStatusListener> listeners = new CopyOnWriteArrayList<>();
    private static volatile FileDownloadConfiguration configuration;
    private static volatile ExecutorService pool;

    /** Starts afresh, as at process start: earlier tasks stop and the file list is emptied. */
    public static void init(FileDownloadConfiguration config) {
        synchronized (files) {
            for (DownloadFileInfo info : files.values())
                info.task = null;
            files.clear();
        }
        reInit(config);
    }

    /** Keeps the files; tasks already queued run on the old pool, later ones on one of the new size. */
    public static synchronized void reInit(FileDownloadConfiguration config) {
        if (pool != null)
            pool.shutdown();
        configuration = config;
        pool = Executors.newFixedThreadPool(config.taskSize);
    }

    public static void registerDownloadStatusListener(OnFileDownloadStatusListener listener) {
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public static void unregisterDownloadStatusListener(OnFileDownloadStatusListener listener) {
        listeners.remove(listener);
    }

    public static DownloadFileInfo getDownloadFile(String url) {
        synchronized (files) { return url == null ? null : files.get(url); }
    }

    public static List<DownloadFileInfo> getDownloadFiles() {
        synchronized (files) { return new ArrayList<>(files.values()); }
    }

    /** Queues a new, paused or failed URL; a completed one whose file is still there is reported again. */
    public static synchronized void start(String url) {
        if (url == null || configuration == null)
            return;
        Object task = new Object();
        DownloadFileInfo info;
        synchronized (files) {
            info = files.get(url);
            if (info == null) {
                String name = Uri.parse(url).getLastPathSegment();
                name = name == null || name.isEmpty() ? "file" : name;
                for (DownloadFileInfo other : files.values())
                    if (other.fileName.equals(name))
                        name = Integer.toHexString(url.hashCode()) + "_" + name;
                info = new DownloadFileInfo(url, name, new File(configuration.downloadDir, name).getAbsolutePath());
                files.put(url, info);
            } else if (info.status == Status.WAITING || info.status == Status.DOWNLOADING) {
                return;
            } else if (info.status == Status.COMPLETED && new File(info.filePath).exists()) {
                post(info, Status.COMPLETED, null);
                return;
            } else if (info.status == Status.COMPLETED) {
                info.downloadedSize = 0;
            }
            post(info, Status.WAITING, null);
            info.status = Status.WAITING;
            info.task = task;
        }
        DownloadFileInfo file = info;
        pool.execute(() -> download(file, task));
    }

    /** The running transfer stops at its next chunk, a queued one before it begins. */
    public static void pause(String url) {
        DownloadFileInfo info = getDownloadFile(url);
        if (info != null)
            change(info, info.task, Status.PAUSED, null, Status.WAITING, Status.DOWNLOADING);
    }

    /**
     * Sets and reports the status if the task still owns the file and its status is one of
     * {@code from}. The report is queued first, so whoever sees the new status can idle the main
     * looper to receive it.
     */
    private static boolean change(DownloadFileInfo info, Object task, int status, String reason, int... from) {
        synchronized (files) {
            boolean ok = false;
            for (int f : from)
                ok |= info.status == f;
            if (!ok || task == null || info.task != task)
                return false;
            post(info, status, reason);
            info.status = status;
            if (status != Status.DOWNLOADING)
                info.task = null;
            return true;
        }
    }

    private static void download(DownloadFileInfo info, Object task) {
        // A task started again after a pause waits here until the paused one has let go of the file.
        synchronized (info) {
            if (info.task != task)
                return;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(info.url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                long done = info.downloadedSize;
                if (done > 0)
                    conn.setRequestProperty("Range", "bytes=" + done + "-");
                int code = conn.getResponseCode();
                // A file paused after its last byte has nothing left to ask for.
                if (!(code == 416 && done > 0 && done == info.fileSize) && !transfer(info, task, conn, code, done))
                    return;
                info.fileSize = info.downloadedSize;
                post(info, Status.DOWNLOADING, null);
                change(info, task, Status.COMPLETED, null, Status.WAITING, Status.DOWNLOADING);
            } catch (Exception e) {
                Log.d("FileDownloader", "failed " + info.url + ": " + e);
                change(info, task, Status.ERROR, e.toString(), Status.WAITING, Status.DOWNLOADING);
            } finally {
                if (conn != null)
                    conn.disconnect();
            }
        }
    }

    /** Appends on 206, restarts on 200; false when the file was paused meanwhile. */
    private static boolean transfer(DownloadFileInfo info, Object task, HttpURLConnection conn, int code, long done)
            throws IOException {
        if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL)
            throw new IOException("HTTP " + code);
        boolean append = code == HttpURLConnection.HTTP_PARTIAL;
        String length = conn.getHeaderField("Content-Length");
        info.downloadedSize = append ? done : 0;
        info.fileSize = length == null ? -1 : info.downloadedSize + Long.parseLong(length.trim());
        if (!change(info, task, Status.DOWNLOADING, null, Status.WAITING))
            return false;
        File file = new File(info.filePath);
        if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs())
            throw new IOException("cannot create " + file.getParent());
        byte[] buffer = new byte[8192];
        long lastTime = System.nanoTime(), lastSize = info.downloadedSize;
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file, append)) {
            for (int n; (n = in.read(buffer)) != -1; ) {
                if (info.task != task)
                    return false;
                out.write(buffer, 0, n);
                info.downloadedSize += n;
                if (System.nanoTime() - lastTime >= 100000000L || info.downloadedSize - lastSize >= 65536) {
                    lastTime = System.nanoTime();
                    lastSize = info.downloadedSize;
                    post(info, Status.DOWNLOADING, null);
                }
            }
        }
        return true;
    }

    private static void post(DownloadFileInfo info, int status, String reason) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // Progress that was on its way when the file was paused or failed is not shown.
            if (status == Status.DOWNLOADING && (info.status == Status.PAUSED || info.status == Status.ERROR))
                return;
            for (OnFileDownloadStatusListener l : listeners) {
                if (status == Status.WAITING) l.onFileDownloadStatusWaiting(info);
                else if (status == Status.DOWNLOADING) l.onFileDownloadStatusDownloading(info);
                else if (status == Status.PAUSED) l.onFileDownloadStatusPaused(info);
                else if (status == Status.COMPLETED) l.onFileDownloadStatusCompleted(info);
                else l.onFileDownloadStatusFailed(info.url, info, reason);
            }
        });
    }
}
