/*
 * Room row of an ingredient on an order item, joined by _order_item_id; with and without are
 * separate flags.
 */
package com.garrotra.epos_2021.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "order_item_ingredients")
public class OrderItemIngredient {
    @PrimaryKey(autoGenerate = true)
    public int _id;
    public int _order_item_id, quantity;
    public String id, ingredient_name;
    public float price, total;
    public boolean with, without;
}
