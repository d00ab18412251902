/*
 * Both public methods call show and differ only in duration; show runs the toast at once when
 * already on the main thread and otherwise posts it to the main looper.
 */
package com.garrotra.epos_2021.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Toasts shown on the main thread, whichever thread asks. */
public class ToastUtils {
    public static void makeToast(Context context, String message) {
        show(context, message, Toast.LENGTH_SHORT);
    }

    public static void makeLongToast(Context context, String message) {
        show(context, message, Toast.LENGTH_LONG);
    }

    private static void show(Context context, String message, int duration) {
        Runnable show = () -> Toast.makeText(context, message, duration).show();
        // Posting is needed off the main thread because Toast needs a thread with a Looper, which
        // background threads usually lack.
        if (Looper.myLooper() == Looper.getMainLooper()) show.run();
        else new Handler(Looper.getMainLooper()).post(show);
    }
}
