// Stand-in for the file-download library, written for this app.
package org.wlf.filedownloader;

import android.content.Context;

import java.io.File;

public class FileDownloadConfiguration {
    final File downloadDir;
    final int taskSize;

    private FileDownloadConfiguration(Builder builder) {
        downloadDir = builder.context.getExternalFilesDir("download");
        taskSize = builder.taskSize;
    }

    public static class Builder {
        private final Context context;
        private int taskSize = 2;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder configDownloadTaskSize(int taskSize) {
            this.taskSize = taskSize;
            return this;
        }

        public FileDownloadConfiguration build() {
            return new FileDownloadConfiguration(this);
        }
    }
}
