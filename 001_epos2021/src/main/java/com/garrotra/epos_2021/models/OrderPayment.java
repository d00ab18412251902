/*
 * Room row of a payment, linked to its order by the local _order_id, which OrderWithItems joins
 * on.
 */
package com.garrotra.epos_2021.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "order_payments")
public class OrderPayment {
    @PrimaryKey(autoGenerate = true)
    public int _id;
    public int _order_id, _order_split_id;
    public String id, txn_id, order_split_id;
}
