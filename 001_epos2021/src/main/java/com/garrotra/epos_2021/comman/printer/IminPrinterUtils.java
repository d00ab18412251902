package com.garrotra.epos_2021.comman.printer;

import com.imin.library.IminSDKManager;

/** The built-in printer of iMin terminals (yoke4); prints with printOrderEposNew. */
public class IminPrinterUtils extends EscPosPrinter {

    @Override
    protected void send(byte[] data) {
        IminSDKManager.sendRawData(data);
    }
}
