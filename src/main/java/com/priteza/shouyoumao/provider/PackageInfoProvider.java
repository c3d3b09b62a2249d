package com.priteza.shouyoumao.provider;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * The installed packages by name, read once at start and again on refresh() (after a package is
 * added, replaced or removed).
 */
public class PackageInfoProvider {
    private static PackageInfoProvider instance;

    private final Context context;
    private volatile Map<String, PackageInfo> packages = new HashMap<>();

    private PackageInfoProvider(Context context) {
        this.context = context;
        refresh();
    }

    public static void init(Context context) {
        instance = new PackageInfoProvider(context.getApplicationContext());
    }

    public static PackageInfoProvider getInstance() {
        return instance;
    }

    /**
     * The installed package's info, or null when it is not installed.
     */
    public PackageInfo get(String packageName) {
        return packageName == null ? null : packages.get(packageName);
    }

    public void refresh() {
        Map<String, PackageInfo> map = new HashMap<>();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0))
            map.put(info.packageName, info);
        packages = map;
    }
}
