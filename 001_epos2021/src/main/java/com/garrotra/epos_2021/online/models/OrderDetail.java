/*
 * One online order's number, customer name and kitchen-ready flag.
 */
package com.garrotra.epos_2021.online.models;

public class OrderDetail {
    public String order_number, customer_name;
    public boolean is_kitchen_ready;
}
