/*
 * Holds one row of a report breakdown: three text labels, two float amounts and an int count, all
 * as public fields.
 */
package com.garrotra.epos_2021.models;

public class ReportOrderType {
    public String type, value, order_type;
    public float total_amount, total;
    public int count;

}
