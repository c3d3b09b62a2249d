package com.priteza.shouyoumao.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.priteza.shouyoumao.R;
import com.priteza.shouyoumao.bean.App;
import com.priteza.shouyoumao.download.filedownload.DownloadStatusInfo;
import com.priteza.shouyoumao.provider.PackageInfoProvider;

import org.wlf.filedownloader.DownloadFileInfo;
import org.wlf.filedownloader.FileDownloader;
import org.wlf.filedownloader.base.Status;

import java.io.File;

/**
 * The round download button of an app: shows what a tap will do (open, update, download, pause
 * at NN%, continue, install, retry) in a colour per state, and does it.
 */
public class CircleDownloadView extends TextView {
    private static final int OPEN = 0, UPDATE = 1, DOWNLOAD = 2, PROGRESS = 3, PAUSED = 4, INSTALL = 5, RETRY = 6;

    private final GradientDrawable background = new GradientDrawable();
    private App app;

    public CircleDownloadView(Context context) {
        this(context, null);
    }

    public CircleDownloadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        background.setShape(GradientDrawable.OVAL);
        setBackground(background);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        setTextColor(ContextCompat.getColor(context, R.color.white));
        setOnClickListener(v -> onTap());
    }

    /**
     * Shows the app's state. With no status the downloader is asked for the app's file.
     */
    public void setApp(App app, DownloadStatusInfo status) {
        this.app = app;
        DownloadFileInfo info;
        int downloadStatus;
        if (status != null && status.info != null) {
            info = status.info;
            downloadStatus = status.status;
        } else {
            info = FileDownloader.getDownloadFile(app.getFileUrl());
            downloadStatus = info == null ? 0 : info.getStatus();
        }
        switch (stateOf(app, info, downloadStatus)) {
            case OPEN:
                show("打开", R.color.download_open);
                break;
            case UPDATE:
                show("更新", R.color.download_update);
                break;
            case PROGRESS:
                show(percent(info) + "%", R.color.download_progress);
                break;
            case PAUSED:
                show("继续", R.color.download_paused);
                break;
            case INSTALL:
                show("安装", R.color.download_install);
                break;
            case RETRY:
                show("重试", R.color.download_error);
                break;
            default:
                show("下载", R.color.download_start);
        }
    }

    /**
     * How much of the file has come, 0 to 100; 0 while its size is unknown.
     */
    public static long percent(DownloadFileInfo info) {
        long total = info.getFileSizeLong();
        return total > 0 ? info.getDownloadedSizeLong() * 100 / total : 0;
    }

    private void show(String text, int colorRes) {
        setText(text);
        background.setColor(ContextCompat.getColor(getContext(), colorRes));
    }

    /**
     * An installed app of the same or a newer version can only be opened; otherwise the download
     * decides, and with none an installed older version offers the update.
     */
    private static int stateOf(App app, DownloadFileInfo info, int downloadStatus) {
        PackageInfo installed = PackageInfoProvider.getInstance().get(app.getPackageName());
        if (installed != null && installed.versionCode >= app.getVersionCode())
            return OPEN;
        if (info != null) {
            switch (downloadStatus) {
                case Status.WAITING:
                case Status.DOWNLOADING:
                    return PROGRESS;
                case Status.PAUSED:
                    return PAUSED;
                case Status.COMPLETED:
                    // A downloaded file that has been deleted is downloaded again.
                    if (new File(info.getFilePath()).exists())
                        return INSTALL;
                    break;
                case Status.ERROR:
                    return RETRY;
            }
        }
        return installed != null ? UPDATE : DOWNLOAD;
    }

    /**
     * Acts on the app's current state, which may have moved on since the text was set.
     */
    private void onTap() {
        if (app == null)
            return;
        String url = app.getFileUrl();
        DownloadFileInfo info = FileDownloader.getDownloadFile(url);
        switch (stateOf(app, info, info == null ? 0 : info.getStatus())) {
            case OPEN:
                Intent launch = getContext().getPackageManager().getLaunchIntentForPackage(app.getPackageName());
                if (launch != null)
                    getContext().startActivity(launch);
                break;
            case PROGRESS:
                FileDownloader.pause(url);
                break;
            case INSTALL:
                install(new File(info.getFilePath()));
                break;
            default:
                FileDownloader.start(url);
        }
        setApp(app, null);
    }

    private void install(File file) {
        Context context = getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file),
                "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
