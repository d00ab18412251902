/*
 * A printer by IP; MyPreferences.getDefaultPrinter, unforced, returns it only when
 * isPrinterConnected is set.
 */
package com.garrotra.epos_2021.models;

public class Printer {
    public String id, ip, printer_model_name;
    public boolean isPrinterConnected;
}
