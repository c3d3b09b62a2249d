package com.priteza.shouyoumao.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.priteza.shouyoumao.bean.AppConfig;
import com.priteza.shouyoumao.provider.DataProvider;

import org.wlf.filedownloader.FileDownloader;

/**
 * Starts the download of the update named by the stored config and stops; the downloader goes on
 * by itself.
 */
public class UpdateService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppConfig config = DataProvider.getInstance().getConfig();
        if (config != null)
            FileDownloader.start(config.getDownloadUrl());
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
