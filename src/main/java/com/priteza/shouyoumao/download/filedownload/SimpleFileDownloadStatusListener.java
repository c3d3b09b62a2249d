/*
 * Adapts the downloader's status callbacks to a single abstract method. For each callback it wraps
 * the reported file and the matching Status constant in a DownloadStatusInfo, so a subclass
 * handles all states in onStatusChange.
 */
package com.priteza.shouyoumao.download.filedownload;

import org.wlf.filedownloader.DownloadFileInfo;
import org.wlf.filedownloader.base.Status;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener;

/**
 * Turns every callback of the downloader into one onStatusChange.
 */
public abstract class SimpleFileDownloadStatusListener implements OnFileDownloadStatusListener {

    public abstract void onStatusChange(DownloadStatusInfo info);

    @Override
    public void onFileDownloadStatusWaiting(DownloadFileInfo info) {
        onStatusChange(new DownloadStatusInfo(info, Status.WAITING));
    }

    @Override
    public void onFileDownloadStatusDownloading(DownloadFileInfo info) {
        onStatusChange(new DownloadStatusInfo(info, Status.DOWNLOADING));
    }

    @Override
    public void onFileDownloadStatusPaused(DownloadFileInfo info) {
        onStatusChange(new DownloadStatusInfo(info, Status.PAUSED));
    }

    @Override
    public void onFileDownloadStatusCompleted(DownloadFileInfo info) {
        onStatusChange(new DownloadStatusInfo(info, Status.COMPLETED));
    }

    @Override
    public void onFileDownloadStatusFailed(String url, DownloadFileInfo info, String reason) {
        // The URL and the failure reason are not passed on; listeners see only the ERROR status
        // and the file info.
        onStatusChange(new DownloadStatusInfo(info, Status.ERROR));
    }
}
