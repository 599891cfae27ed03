/*
 * Static helpers that read and write the system primary clip. Each call looks up ClipboardManager
 * again from the given Context. getText relies on hasText to guard against an empty clipboard, and
 * setText catches clipboard-service exceptions and logs them as warnings.
 */
package com.jalnolia.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;

public final class ClipboardHelper {

    private static final String LOG_TAG = "a";

    /**
     * A private constructor keeps this static-only class from being instantiated.
     */
    private ClipboardHelper() {
    }

    public static CharSequence getText(Context context) {
        ClipboardManager clipboardManager = getClipboardManager(context);
        ClipData clipData = clipboardManager.getPrimaryClip();
        // Returns null when there is no clip or the clip has no items. Otherwise the first item is
        // coerced to text, whatever kind of content it holds.
        return hasText(context) ? clipData.getItemAt(0).coerceToText(context) : null;
    }


    public static void setText(CharSequence text, Context context) {
        if (text == null) {
            return;
        }
        // Clipboard calls can throw these exceptions at runtime, so they are logged as a warning
        // instead of reaching the caller.
        try {
            ClipboardManager clipboardManager = getClipboardManager(context);
            ClipData clipData = ClipData.newPlainText(null, text);
            clipboardManager.setPrimaryClip(clipData);
        } catch (NullPointerException | IllegalStateException | SecurityException ise) {
            Log.w(LOG_TAG, "Clipboard bug", ise);
        }
    }

    public static boolean hasText(Context context) {
        ClipboardManager clipboardManager = getClipboardManager(context);
        ClipData clipData = clipboardManager.getPrimaryClip();
        // Any item counts here, not only plain text, because getText coerces the item to text
        // anyway.
        return clipData != null && clipData.getItemCount() > 0;
    }

    private static ClipboardManager getClipboardManager(Context context) {
        return (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

}
