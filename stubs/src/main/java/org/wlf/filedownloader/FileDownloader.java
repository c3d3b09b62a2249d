// Stand-in for the file-download library, written for this app: HTTP downloads, status on main thread.
package org.wlf.filedownloader;

import android.os.Handler;
import android.os.Looper;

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
    /**
     * Download records live only in this in-memory map, and init empties it, so none survive a
     * process restart; the library keeps its download records in a database.
     */
    private static final Map<String, DownloadFileInfo> files = new LinkedHashMap<>();
    private static final CopyOnWriteArrayList<OnFileDownloadStatusListener> listeners = new CopyOnWriteArrayList<>();
    private static FileDownloadConfiguration configuration;
    private static ExecutorService pool;

    public static void init(FileDownloadConfiguration config) {
        synchronized (files) {
            for (DownloadFileInfo info : files.values())
                info.task = null;
            files.clear();
        }
        reInit(config);
    }

    public static synchronized void reInit(FileDownloadConfiguration config) {
        if (pool != null)
            pool.shutdown();
        configuration = config;
        pool = Executors.newFixedThreadPool(config.taskSize);
    }

    public static void registerDownloadStatusListener(OnFileDownloadStatusListener listener) {
        listeners.addIfAbsent(listener);
    }

    public static void unregisterDownloadStatusListener(OnFileDownloadStatusListener listener) {
        listeners.remove(listener);
    }

    public static DownloadFileInfo getDownloadFile(String url) {
        synchronized (files) { return files.get(url); }
    }

    public static List<DownloadFileInfo> getDownloadFiles() {
        synchronized (files) { return new ArrayList<>(files.values()); }
    }

    // A completed file that is still there is only reported again.
    public static synchronized void start(String url) {
        Object task = new Object();
        DownloadFileInfo info;
        synchronized (files) {
            info = files.get(url);
            if (info == null) {
                String name = url.substring(url.lastIndexOf('/') + 1);
                info = new DownloadFileInfo(url, name, new File(configuration.downloadDir, name).getAbsolutePath());
                files.put(url, info);
            } else if (info.status == Status.WAITING || info.status == Status.DOWNLOADING) {
                return;
            } else if (info.status == Status.COMPLETED) {
                if (new File(info.filePath).exists()) {
                    post(info, Status.COMPLETED, null);
                    return;
                }
                info.downloadedSize = 0;
            }
            post(info, Status.WAITING, null);
            info.status = Status.WAITING;
            info.task = task;
        }
        DownloadFileInfo file = info;
        pool.execute(() -> download(file, task));
    }

    public static void pause(String url) {
        DownloadFileInfo info = getDownloadFile(url);
        change(info, info.task, Status.PAUSED, null);
    }

    // Sets and reports the status if the task still owns the file (it is waiting or downloading).
    private static boolean change(DownloadFileInfo info, Object task, int status, String reason) {
        synchronized (files) {
            if (task == null || info.task != task)
                return false;
            post(info, status, reason);
            info.status = status;
            if (status != Status.DOWNLOADING)
                info.task = null;
            return true;
        }
    }

    private static void download(DownloadFileInfo info, Object task) {
        // A task started again after a pause waits until the paused one lets go of the file.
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
                // 416: paused after its last byte, nothing is left to ask for.
                if (!(code == 416 && done == info.fileSize) && !transfer(info, task, conn, code, done))
                    return;
                post(info, Status.DOWNLOADING, null);
                change(info, task, Status.COMPLETED, null);
            } catch (Exception e) {
                change(info, task, Status.ERROR, e.toString());
            } finally {
                if (conn != null)
                    conn.disconnect();
            }
        }
    }

    // Appends on 206, restarts on 200; false when paused meanwhile.
    private static boolean transfer(DownloadFileInfo info, Object task, HttpURLConnection conn, int code, long done)
            throws IOException {
        if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL)
            throw new IOException("HTTP " + code);
        boolean append = code == HttpURLConnection.HTTP_PARTIAL;
        info.downloadedSize = append ? done : 0;
        int length = conn.getContentLength();
        info.fileSize = length < 0 ? -1 : info.downloadedSize + length;
        if (!change(info, task, Status.DOWNLOADING, null))
            return false;
        File file = new File(info.filePath);
        file.getParentFile().mkdirs();
        byte[] buffer = new byte[8192];
        long lastTime = System.nanoTime();
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file, append)) {
            for (int n; (n = in.read(buffer)) != -1; ) {
                if (info.task != task)
                    return false;
                out.write(buffer, 0, n);
                info.downloadedSize += n;
                if (System.nanoTime() - lastTime >= 100000000L) {
                    lastTime = System.nanoTime();
                    post(info, Status.DOWNLOADING, null);
                }
            }
        }
        info.fileSize = info.downloadedSize;
        return true;
    }

    private static void post(DownloadFileInfo info, int status, String reason) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // Progress on its way when the file was paused or failed is dropped.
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
