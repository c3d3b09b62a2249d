/*
 * An app as Gson fills it from the API. It is Serializable so it can travel as an intent extra, as
 * ActAppDetail receives it. Only the server name and open time have setters; they are filled from
 * a GameOpenTime.
 */
package com.priteza.shouyoumao.bean;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

public class App implements Serializable {
    private int id;
    private String name;
    private String shortDesc;
    private String desc;
    private String picUrl;
    private String fileUrl;
    /**
     * Size in bytes; getFileSizeStr turns it into text.
     */
    private long fileSize;
    private int downloads;
    private int searchs;
    private String packageName;
    private int versionCode;
    private String versionName;
    private Date created;
    // Set from a GameOpenTime before a row shows it; the server does not send them with the app.
    private String serverName;
    private Date openTime;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public String getDesc() {
        return desc;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public int getDownloads() {
        return downloads;
    }

    public int getSearchs() {
        return searchs;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public Date getCreated() {
        return created;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public Date getOpenTime() {
        return openTime;
    }

    public void setOpenTime(Date openTime) {
        this.openTime = openTime;
    }

    /**
     * The file size for display, e.g. 12582912 bytes gives "12.0M".
     */
    public String getFileSizeStr() {
        // Below 1048576 bytes the size is shown in K, e.g. 512000 bytes gives "500.0K".
        if (fileSize < 1024 * 1024)
            return String.format(Locale.US, "%.1fK", fileSize / 1024f);
        // Float division keeps one decimal, e.g. 1572864 bytes gives "1.5M".
        return String.format(Locale.US, "%.1fM", fileSize / 1024f / 1024f);
    }
}
