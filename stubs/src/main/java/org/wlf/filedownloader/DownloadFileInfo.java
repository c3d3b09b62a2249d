// Stand-in for the file-download library, written for this app: what is known of one file, held
// in memory and updated by the downloader while the file transfers.
package org.wlf.filedownloader;

public class DownloadFileInfo {
    final String url, fileName, filePath;
    volatile long fileSize = -1, downloadedSize;
    volatile int status;
    /** The task allowed to write the file; a pause clears it, which stops that task. */
    volatile Object task;

    DownloadFileInfo(String url, String fileName, String filePath) {
        this.url = url;
        this.fileName = fileName;
        this.filePath = filePath;
    }

    public String getUrl() { return url; }

    public String getFileName() { return fileName; }

    public String getFilePath() { return filePath; }

    /** The total size in bytes, -1 while unknown. */
    public long getFileSizeLong() { return fileSize; }

    public long getDownloadedSizeLong() { return downloadedSize; }

    /** One of {@link org.wlf.filedownloader.base.Status}'s constants. */
    public int getStatus() { return status; }
}
