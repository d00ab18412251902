package com.garrotra.epos_2021.models;

/** A table status ("Vacant", "Order Taken", ...) as found by MyApp.findStatus. */
public class TableStatus {
    public String id, status;
}
