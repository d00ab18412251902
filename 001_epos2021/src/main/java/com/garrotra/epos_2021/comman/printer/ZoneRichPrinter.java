package com.garrotra.epos_2021.comman.printer;

/** The ZoneRich "88 h" network printer, reached at its ip on port 9100; prints with printOrderEposNew. */
public class ZoneRichPrinter extends NetworkPrinter {

    public void connectPrinter(String ip) {
        open(ip);
    }

    public void openCashDrawer() {
        send(DRAWER_PULSE);
    }
}
