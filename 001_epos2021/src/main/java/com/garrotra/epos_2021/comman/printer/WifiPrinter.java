/*
 * Adds entry points over NetworkPrinter: connect and disconnect queue opening and closing, and
 * prints and the drawer pulse queue behind them on the shared network thread, so a print right
 * after connect needs no waiting.
 */
package com.garrotra.epos_2021.comman.printer;

import android.graphics.Bitmap;

import com.garrotra.epos_2021.models.Order;
import com.garrotra.epos_2021.storageutils.MyPreferences;

import java.util.HashMap;

/** A Wi-Fi ESC/POS printer (pos-80, kp80) reached at its ip on port 9100. */
public class WifiPrinter extends NetworkPrinter {

    public void connect(String ip) {
        open(ip);
    }

    public void disconnect() {
        close();
    }

    public void openCashDrawer(boolean reprint) {
        send(DRAWER_PULSE);
    }

    public void printOrderEpos(Bitmap logo, String title, String ticketHeader, int headerAlignment, String tableOrOrderId,
                               String dateTimeMode, Order order, boolean printTotal, String footerA, String footerB,
                               String footerHeading, HashMap<String, String> settings, boolean isPrepTicket,
                               boolean reprint, MyPreferences myPreferences) {
        // Logo, reprint and myPreferences are not used; settings supply the payment title.
        send(receipt(title, ticketHeader, headerAlignment, tableOrOrderId, dateTimeMode, order, printTotal,
                footerA, footerB, footerHeading, settings, isPrepTicket));
    }
}
