/*
 * Loads a drawable resource and returns its intrinsic size as a two-element array.
 */
package com.priteza.shouyoumao.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public class BitmapUtils {
    /**
     * The drawable's intrinsic {width, height} in pixels.
     */
    public static int[] getDrawableWH(Context context, int resId) {
        // Intrinsic sizes are -1 for drawables with no fixed size, such as a plain colour.
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        return new int[]{drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()};
    }
}
