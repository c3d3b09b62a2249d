/*
 * AndroidAnnotations generates UserPrefs_ from this interface, giving each method a typed
 * preference with the default shown. MyApplication reads isDownloadTaskMulti through it.
 */
package com.priteza.shouyoumao.provider;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

/**
 * The switches of the settings screen.
 */
@SharedPref(SharedPref.Scope.UNIQUE)
public interface UserPrefs {
    @DefaultBoolean(false)
    boolean autoRemoveFileWhenInstalled();

    @DefaultBoolean(false)
    boolean isWifiDownloadSelfUpdatePackage();

    @DefaultBoolean(true)
    boolean autoPopUpdateInfo();

    /**
     * On by default, so the downloader runs 3 tasks until the switch is turned off.
     */
    @DefaultBoolean(true)
    boolean isDownloadTaskMulti();

    @DefaultBoolean(true)
    boolean isShowNetworkPicture();
}
