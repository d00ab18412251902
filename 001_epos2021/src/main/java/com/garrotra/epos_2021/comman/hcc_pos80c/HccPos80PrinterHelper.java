package com.garrotra.epos_2021.comman.hcc_pos80c;

import android.graphics.Bitmap;

import com.garrotra.epos_2021.MyApp;
import com.garrotra.epos_2021.comman.printer.NetworkPrinter;
import com.garrotra.epos_2021.models.Order;
import com.garrotra.epos_2021.models.PrintStructure;
import com.garrotra.epos_2021.models.SiteSetting;
import com.garrotra.epos_2021.storageutils.MyPreferences;

import java.util.ArrayList;
import java.util.HashMap;

/** The HCC-POS80C network printer, reached at its ip on port 9100; the connection stays open until closed. */
public class HccPos80PrinterHelper extends NetworkPrinter {

    public interface PrintCallback {
        /** closed: whether the connection is already closed when the receipt has gone out. */
        void onPrinted(boolean closed);
    }

    private MyApp myApp;

    public void initPrinter(String ip, MyApp myApp) {
        this.myApp = myApp;
        open(ip);
    }

    public void openConnection() {
        open();
    }

    public void closeConnection() {
        close();
    }

    /**
     * The layout is the shared one, with table or order number as the site setting says; the print
     * structures, preferences and extra amount are not read.
     */
    public void printOrderEposFoodHubSequence(Bitmap logo, String title, String ticketHeader, int headerAlignment,
                                              String dateTimeMode, boolean printTotal, Order order,
                                              PrintStructure printStructure, ArrayList listPrintStructure,
                                              String footerA, String footerB, String footerHeading,
                                              HashMap<String, String> settings, boolean isPrepTicket,
                                              MyPreferences myPreferences, float extra, PrintCallback callback) {
        SiteSetting tableOrOrderId = myApp.findSetting("use_table_number_or_order_number");
        send(receipt(title, ticketHeader, headerAlignment, tableOrOrderId != null ? tableOrOrderId.value : null,
                dateTimeMode, order, printTotal, footerA, footerB, footerHeading, settings, isPrepTicket));
        afterSent(callback::onPrinted);
    }
}
