/*
 * Plain holder of one new online order notification, with its booking and auto-accept flags.
 */
package com.garrotra.epos_2021.models;

public class NewOnlineOrderNotification {
    public String id, title, message, order_number, order_type, payment_status, booking_amount,
            booking_id, preparation_time, order_description;
    public boolean booking_create, auto_accept;

    public String getId() {
        return id;
    }
}
