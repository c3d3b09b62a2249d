package com.priteza.shouyoumao.download.filedownload;

import org.wlf.filedownloader.DownloadFileInfo;

/**
 * One status change of a download: the file and the status it was reported with (a constant of
 * org.wlf.filedownloader.base.Status).
 */
public class DownloadStatusInfo {
    public DownloadFileInfo info;
    public int status;

    public DownloadStatusInfo(DownloadFileInfo info, int status) {
        this.info = info;
        this.status = status;
    }
}
