/*
 * Shows one shared progress dialog plus simple Ok-only info and error dialogs, building each on
 * the main thread. Progress state lives in static fields: progress holds the dialog being shown,
 * and pendingShow holds a show posted from another thread that has not run yet.
 * startProgressDialog does nothing while either is set, and stopProgressDialog dismisses the
 * dialog and clears both, which also cancels a posted show. Pressing Ok on an info or error dialog
 * also stops the progress dialog before the callback runs.
 */
package com.dravoro.apiomniapps.common.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dravoro.mobilesdk.utilities.CCUtils;

public class DialogUtils {
    private static ProgressDialog progress;
    /**
     * Volatile because a background thread writes it while the main thread reads it when the
     * posted runnable runs.
     */
    private static volatile Runnable pendingShow;
    /**
     * Theme resource passed to each new ProgressDialog; stays 0 until setProgressDialogStyle is
     * called.
     */
    private static int progressDialogStyle;

    public interface IDialogUtilsCallback {
        void onYes();
        void onNo();
    }

    public static void setProgressDialogStyle(int progressDialogStyle) {
        DialogUtils.progressDialogStyle = progressDialogStyle;
    }

    private static ProgressDialog getProgressDialog(Context context) {
        ProgressDialog progress = new ProgressDialog(context, progressDialogStyle);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable by back press or outside touch, so only stopProgressDialog removes it.
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        return progress;
    }

    public static void startProgressDialog(final Context context, final int resource) {
        if (context == null) {
            return;
        }

        final String msg = CCUtils.getStringValue(context, resource);
        startProgressDialog(context, msg);
    }

    public static void startProgressDialog(final Context context, final String msg) {
        if (context == null) {
            return;
        }

        // Without an Activity the request is logged and nothing is shown.
        if (!(context instanceof Activity)) {
            Log.e("DialogUtils", "Non activity context passed.");
        } else {
            // A second start while a dialog is showing or queued is ignored, so its message is
            // never shown.
            if (progress == null && pendingShow == null) {
                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                    progress = getProgressDialog(context);
                    progress.setMessage(msg);

                    try {
                        progress.show();
                    } catch (Exception ignored) {

                    }
                } else {
                    // Off the main thread the dialog is built inside a runnable posted to the main
                    // looper.
                    pendingShow = new Runnable() {
                        @Override
                        public void run() {
                            // Skips the show if pendingShow no longer refers to this runnable; for
                            // example, start then stop from a worker thread before the main loop
                            // runs leaves pendingShow null, so nothing appears.
                            if (pendingShow != this) {
                                return;
                            }
                            pendingShow = null;
                            progress = getProgressDialog(context);
                            progress.setMessage(msg);

                            try {
                                progress.show();
                            } catch (Exception ignored) {
                            }
                        }
                    };
                    new Handler(Looper.getMainLooper()).post(pendingShow);
                }
            }
        }
    }

    public static void stopProgressDialog() {
        try {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
        } catch (Exception ex) {
        } finally {
            // Reset in finally so the next start works even if dismiss throws.
            progress = null;
            pendingShow = null;
        }
    }

    public static void showInfoDialog(final Context context, final String title, final String msg) {
        showInfoDialog(context, title, msg, null);
    }

    public static void showInfoDialog(final Context context, final String title, final String msg, final IDialogUtilsCallback callback) {
        if (context == null) {
            return;
        }

        // Dialogs are built on the main thread, so calls from other threads are posted to the main
        // looper.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            doShowInfoDialog(context, title, msg, callback);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    doShowInfoDialog(context, title, msg, callback);
                }
            });
        }
    }

    private static void doShowInfoDialog(final Context context, final String title, final String msg, final IDialogUtilsCallback callback) {
        // setup the alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(msg);

        // add a button
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            // Only this Ok button exists, so onNo is never called from these dialogs; closing the
            // dialog by back press skips this listener and its callback.
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                DialogUtils.stopProgressDialog();

                if (callback != null) {
                    callback.onYes();
                }
            }
        });

        // create and show the alert dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void showErrorDialog(final Context context, final String title, final String msg, final boolean quitOnPositive, final IDialogUtilsCallback callback) {
        if (context == null) {
            return;
        }

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            doShowErrorDialog(context, title, msg, quitOnPositive, callback);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    doShowErrorDialog(context, title, msg, quitOnPositive, callback);
                }
            });
        }
    }

    private static void doShowErrorDialog(final Context context, final String title, final String msg, final boolean quitOnPositive, final IDialogUtilsCallback callback) {
        // setup the alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("ERROR: " + title);
        builder.setMessage(msg);

        // add a button
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                DialogUtils.stopProgressDialog();

                if (callback != null) {
                    callback.onYes();
                }

                // Exit happens after the callback, so onYes still runs before the process ends.
                if (quitOnPositive) {
                    System.exit(0);
                }
            }
        });

        // create and show the alert dialog
        final AlertDialog dialog = builder.create();
        dialog.show();
    }
}
