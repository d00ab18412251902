/*
 * Online orders, split into accepted and completed lists of OrderDetail.
 */
package com.garrotra.epos_2021.online.models;

import java.util.ArrayList;

public class RestaurantOrderResponse {
    public ArrayList<OrderDetail> accepted_orders, completed_orders;
}
