/*
 * Room row of one split of an order, linked by _order_id; OrderWithItems loads splits alongside
 * the order's items and payments.
 */
package com.garrotra.epos_2021.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "order_splits")
public class OrderSplit {
    @PrimaryKey(autoGenerate = true)
    public int _id;
    public int _order_id;
    public String id, unique_id, group_name;
    public float paid_amount, total, service_charge;
    public boolean selected;
}
