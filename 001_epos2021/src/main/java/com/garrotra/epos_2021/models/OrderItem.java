/*
 * Room row of one order line, linked to its order by the local _order_id.
 */
package com.garrotra.epos_2021.models;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.ArrayList;

/** Item of an order. total is price x quantity plus the addon and ingredient totals. */
@Entity(tableName = "order_items")
public class OrderItem {
    @PrimaryKey(autoGenerate = true)
    public int _id;
    /**
     * _order_id and _order_split_id are local row ids; OrderWithItems joins items to orders on
     * _order_id.
     */
    public int _order_id, _order_split_id, quantity;
    public String order_split_id, item_unique_id, product_id, product_name, special_instruction,
            preparation_location_id, block_id, block_name, addonNameTemp, ingredientNameTemp;
    public float price, instruction_price, total;
    public boolean is_kitchen_ready, is_delete, sent_to_kitchen;
    /**
     * These lists are not columns; OrderItemWithAddons loads the matching rows from their own
     * tables.
     */
    @Ignore
    public ArrayList<OrderItemAddon> order_item_addons;
    @Ignore
    public ArrayList<OrderItemIngredient> order_item_ingredients;
}
