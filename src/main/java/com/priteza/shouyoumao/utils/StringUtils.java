/*
 * Two small text helpers: a compact download-count format and a plain-text clipboard copy.
 */
package com.priteza.shouyoumao.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.util.Locale;

public class StringUtils {
    /**
     * A download count for display: 9876 stays "9876", 123456 gives "12.3万", 234567890 "2.3亿".
     */
    public static String formatDownloads(int count) {
        if (count < 10000)
            return String.valueOf(count);
        // Locale.US keeps a dot as the decimal mark; %.1f rounds, so 99999999 becomes "10000.0万"
        // rather than switching to 亿.
        if (count < 100000000)
            return String.format(Locale.US, "%.1f万", count / 10000f);
        return String.format(Locale.US, "%.1f亿", count / 100000000f);
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is given no label.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    }
}
