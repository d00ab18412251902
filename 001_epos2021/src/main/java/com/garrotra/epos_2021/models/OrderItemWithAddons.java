/*
 * Room query result that embeds one order item and loads the addon and ingredient rows whose
 * _order_item_id equals that item's _id.
 */
package com.garrotra.epos_2021.models;

import androidx.room.Embedded;
import androidx.room.Relation;

import java.util.List;

public class OrderItemWithAddons {
    @Embedded
    public OrderItem orderItem;
    @Relation(parentColumn = "_id", entityColumn = "_order_item_id")
    public List<OrderItemAddon> orderItemAddons;
    @Relation(parentColumn = "_id", entityColumn = "_order_item_id")
    public List<OrderItemIngredient> orderItemIngredients;
}
