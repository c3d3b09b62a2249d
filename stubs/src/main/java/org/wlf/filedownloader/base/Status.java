// Stand-in for the file-download library, written for this app.
package org.wlf.filedownloader.base;

public final class Status {
    public static final int WAITING = 1, DOWNLOADING = 2, PAUSED = 3, COMPLETED = 4, ERROR = 5;
}
