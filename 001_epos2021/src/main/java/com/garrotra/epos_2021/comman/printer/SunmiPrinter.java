package com.garrotra.epos_2021.comman.printer;

import com.sunmi.printer.SunmiPrinterDevice;

/** The built-in printer of Sunmi terminals (t2); prints with printOrderEposNew. */
public class SunmiPrinter extends EscPosPrinter {

    @Override
    protected void send(byte[] data) {
        SunmiPrinterDevice.print(data);
    }

    public void openCashDrawer() {
        SunmiPrinterDevice.openDrawer();
    }
}
