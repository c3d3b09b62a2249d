// Stand-in for the file-download library, written for this app: where files go and how many
// download at once.
package org.wlf.filedownloader;

import android.content.Context;

import java.io.File;

public class FileDownloadConfiguration {
    final File downloadDir;
    final int taskSize;

    private FileDownloadConfiguration(Context context, int taskSize) {
        File dir = context.getExternalFilesDir("download");
        downloadDir = dir != null ? dir : new File(context.getFilesDir(), "download");
        this.taskSize = taskSize;
    }

    public static class Builder {
        private final Context context;
        private int taskSize = 2;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder configDownloadTaskSize(int taskSize) {
            this.taskSize = Math.max(1, Math.min(taskSize, 10));
            return this;
        }

        public FileDownloadConfiguration build() {
            return new FileDownloadConfiguration(context, taskSize);
        }
    }
}
