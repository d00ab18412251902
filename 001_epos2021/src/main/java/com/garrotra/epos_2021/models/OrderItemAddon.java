/*
 * Room row of an addon on an order item, joined to the item by _order_item_id against
 * OrderItem._id.
 */
package com.garrotra.epos_2021.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "order_item_addons")
public class OrderItemAddon {
    @PrimaryKey(autoGenerate = true)
    public int _id;
    public int _order_item_id, quantity;
    public String id, addon_id, addon_name;
    public float price, total;
}
