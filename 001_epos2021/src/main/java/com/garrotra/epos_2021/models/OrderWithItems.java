package com.garrotra.epos_2021.models;

import androidx.room.Embedded;
import androidx.room.Relation;

import java.util.List;

/** An order with its items (each with addons and ingredients), payments and splits. */
public class OrderWithItems {
    @Embedded
    public Order order;
    @Relation(parentColumn = "_id", entityColumn = "_order_id", entity = OrderItem.class)
    public List<OrderItemWithAddons> orderItems;
    @Relation(parentColumn = "_id", entityColumn = "_order_id")
    public List<OrderPayment> orderPayments;
    @Relation(parentColumn = "_id", entityColumn = "_order_id")
    public List<OrderSplit> orderSplits;
}
