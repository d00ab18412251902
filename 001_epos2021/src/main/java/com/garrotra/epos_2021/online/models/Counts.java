/*
 * Holds counters of pending orders, bookings, reviews, delayed orders and unread chats.
 */
package com.garrotra.epos_2021.online.models;

public class Counts {
    public int pending_orders, pending_bookings, new_reviews, delay_orders, unread_chat;
}
