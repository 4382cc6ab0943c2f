/*
 * Shows short or long toasts by posting them to the main looper, so callers on any thread can use
 * these methods.
 */
package com.dravoro.mobilesdk.utilities;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {
    public static void showLongToast(final Context context, final String text) {
        ToastUtils.showToastMessage(context, text, Toast.LENGTH_LONG);
    }

    public static void showToast(final Context context, final String text) {
        ToastUtils.showToastMessage(context, text, Toast.LENGTH_SHORT);
    }

    /**
     * Posting defers the toast until the main thread runs it, and the context is held until then.
     */
    private static void showToastMessage(final Context context, final String text, final int duration) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, duration).show();
            }
        });
    }
}
