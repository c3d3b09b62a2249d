/*
 * The app's own update info from the welcome call: version code, update notes and the file URL
 * that UpdateService downloads.
 */
package com.priteza.shouyoumao.bean;

public class AppConfig {
    private int versionCode;
    private String updateContent;
    private String downloadUrl;

    public int getVersionCode() {
        return versionCode;
    }

    public String getUpdateContent() {
        return updateContent;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
