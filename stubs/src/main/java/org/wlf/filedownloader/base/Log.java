// Stand-in for the file-download library, written for this app.
package org.wlf.filedownloader.base;

public final class Log {
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
