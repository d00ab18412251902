// Stand-in for the Sunmi terminal printer SDK (built-in printer and cash drawer), which no registry serves here.
package com.sunmi.printer;

import java.io.ByteArrayOutputStream;

/** The built-in printer: what it is given, receipts and drawer pulses, in order. */
public class SunmiPrinterDevice {
    public static final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public static synchronized void print(byte[] data) {
        received.write(data, 0, data.length);
    }

    /** Pulses the cash drawer wired to the printer. */
    public static void openDrawer() {
        print(new byte[]{0x1B, 'p', 0, 25, (byte) 250});
    }
}
