/*
 * Stateless static helpers: a spinner dialog, keyboard hiding, a snackbar, date formatting in the
 * device locale and time zone, a paid or part-paid check and a blocking sleep. Each date call
 * builds its own SimpleDateFormat, so no formatter is shared between threads.
 */
package com.garrotra.epos_2021.comman;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonFunctions {

    public static AlertDialog customProgressDialog(Context context) {
        return customProgressDialog(context, null);
    }

    /** A non-cancelable spinner dialog with an optional message; the caller shows and dismisses it. */
    public static AlertDialog customProgressDialog(Context context, String message) {
        LinearLayout layout = new LinearLayout(context);
        layout.setPadding(48, 48, 48, 48);
        layout.addView(new ProgressBar(context));
        if (message != null) {
            TextView text = new TextView(context);
            text.setText(message);
            text.setPadding(32, 0, 0, 0);
            layout.addView(text);
        }
        // With cancelable false, back presses and outside taps do not close it; only dismiss()
        // does.
        return new AlertDialog.Builder(context).setView(layout).setCancelable(false).create();
    }

    public static void hideKeyboard(Activity activity, EditText editText) {
        // Only a null activity is skipped; editText is still read for its window token.
        if (activity == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static void showSnackBar(Activity activity, View view, String message) {
        // activity is not used; view alone decides where the snackbar attaches.
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    public static String formatMiliToDesireFormat(long millis, String pattern) {
        return convertMsToDesiredFormat(millis, pattern);
    }

    public static String convertMsToDesiredFormat(long millis, String pattern) {
        // pattern takes SimpleDateFormat letters; e.g. "HH:mm" with 90,000,000 ms (25 hours) gives
        // 01:00 when the default zone is UTC.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /** Re-formats value from inPattern to outPattern; an unparsable value comes back as it is. */
    public static String formatUnknownDateTime(String value, String inPattern, String outPattern) {
        try {
            Date date = new SimpleDateFormat(inPattern, Locale.getDefault()).parse(value);
            return new SimpleDateFormat(outPattern, Locale.getDefault()).format(date);
        } catch (ParseException | NullPointerException e) {
            // A null value or pattern throws NullPointerException inside the try, so such input
            // also comes back unchanged, null included.
            return value;
        }
    }

    /** -1 when nothing is paid, 0 when part is paid, 1 when the total is paid (to the penny). */
    public static int orderPaymentStatus(float total, float totalPaid) {
        if (totalPaid <= 0f) return -1;
        // Comparing whole pence ignores float noise: total 10 with 9.999 paid rounds to 1000
        // against 1000, so 1; 9.99 paid gives 999 < 1000, so 0. Paying more than the total also
        // gives 1.
        return Math.round(totalPaid * 100) < Math.round(total * 100) ? 0 : 1;
    }

    public static void functionThatDelay(int millis) {
        try {
            // Blocks the calling thread; an interrupt ends the wait early and the flag is set
            // again so callers can still see it.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
