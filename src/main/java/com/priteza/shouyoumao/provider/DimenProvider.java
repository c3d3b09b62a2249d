/*
 * A single shared instance that reads the screen size from the system display metrics on each
 * call.
 */
package com.priteza.shouyoumao.provider;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class DimenProvider {
    private static final DimenProvider instance = new DimenProvider();

    public static DimenProvider getInstance() {
        return instance;
    }

    /**
     * The screen's {width, height} in pixels.
     */
    public int[] getScreenSize() {
        // System resources give the display's metrics without needing a Context.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}
