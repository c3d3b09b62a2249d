// Stand-in for the file-download library, written for this app: one file's state.
package org.wlf.filedownloader;

public class DownloadFileInfo {
    final String url, fileName, filePath;
    volatile long fileSize = -1, downloadedSize;
    volatile int status;
    // The task allowed to write the file; clearing it stops that task.
    volatile Object task;

    DownloadFileInfo(String url, String fileName, String filePath) {
        this.url = url;
        this.fileName = fileName;
        this.filePath = filePath;
    }

    public String getUrl() { return url; }

    public String getFileName() { return fileName; }

    public String getFilePath() { return filePath; }

    public long getFileSizeLong() { return fileSize; }

    public long getDownloadedSizeLong() { return downloadedSize; }

    public int getStatus() { return status; }
}
