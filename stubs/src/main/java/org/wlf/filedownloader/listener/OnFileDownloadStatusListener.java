// Stand-in for the file-download library, written for this app.
package org.wlf.filedownloader.listener;

import org.wlf.filedownloader.DownloadFileInfo;

public interface OnFileDownloadStatusListener {
    void onFileDownloadStatusWaiting(DownloadFileInfo info);
    void onFileDownloadStatusDownloading(DownloadFileInfo info);
    void onFileDownloadStatusPaused(DownloadFileInfo info);
    void onFileDownloadStatusCompleted(DownloadFileInfo info);
    /**
     * The library passes a fail-reason object here, not a plain string.
     */
    void onFileDownloadStatusFailed(String url, DownloadFileInfo info, String reason);
}
