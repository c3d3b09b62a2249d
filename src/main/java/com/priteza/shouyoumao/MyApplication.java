/*
 * At process start, sets up the shared data, the installed-package list, the image loader and the
 * file downloader, then registers a receiver for package installs, updates and removals. The
 * downloader's task count comes from the user's multi-task preference.
 */
package com.priteza.shouyoumao;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.priteza.shouyoumao.provider.DataProvider;
import com.priteza.shouyoumao.provider.PackageInfoProvider;
import com.priteza.shouyoumao.provider.UserPrefs_;
import com.priteza.shouyoumao.service.PackageChangeReceiver;

import org.wlf.filedownloader.FileDownloadConfiguration;
import org.wlf.filedownloader.FileDownloader;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        DataProvider.init(this);
        PackageInfoProvider.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // The task count is read from the preference at this moment, not on each download.
        FileDownloader.init(getDownloadBuilder(this).build());

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry the package name in a package: URI, so the filter must name
        // that scheme or no broadcast matches it.
        filter.addDataScheme("package");
        registerReceiver(new PackageChangeReceiver(), filter);
    }

    /**
     * The downloader's settings: 3 files at once, or 1 when multi-task is off.
     */
    public static FileDownloadConfiguration.Builder getDownloadBuilder(Context context) {
        boolean multi = new UserPrefs_(context).isDownloadTaskMulti().get();
        return new FileDownloadConfiguration.Builder(context).configDownloadTaskSize(multi ? 3 : 1);
    }
}
