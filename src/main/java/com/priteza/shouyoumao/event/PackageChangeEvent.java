package com.priteza.shouyoumao.event;

/**
 * Posted on the EventBus when a package is added, replaced or removed.
 */
public class PackageChangeEvent {
    public final String packageName;

    public PackageChangeEvent(String packageName) {
        this.packageName = packageName;
    }
}
