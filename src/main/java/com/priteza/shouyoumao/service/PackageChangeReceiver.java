package com.priteza.shouyoumao.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.priteza.shouyoumao.event.PackageChangeEvent;
import com.priteza.shouyoumao.provider.PackageInfoProvider;

import de.greenrobot.event.EventBus;

/**
 * Registered by MyApplication for packages added, replaced and removed: reloads the installed
 * packages, then tells the screens which package changed.
 */
public class PackageChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PackageInfoProvider.getInstance().refresh();
        String packageName = intent.getData() == null ? null : intent.getData().getSchemeSpecificPart();
        EventBus.getDefault().post(new PackageChangeEvent(packageName));
    }
}
