package com.garrotra.epos_2021.models;

import java.util.ArrayList;

/** A titled group of orders for the theme4 list. */
public class OrderSection {
    public String title;
    public ArrayList<Order> orders;
    public boolean isOnlineOrder;

    public OrderSection(String title, ArrayList<Order> orders) {
        this.title = title;
        this.orders = orders;
    }
}
