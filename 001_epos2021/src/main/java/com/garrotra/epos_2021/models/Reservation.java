/*
 * Room row of a reservation, linked to a customer by the local _customer_id.
 */
package com.garrotra.epos_2021.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "reservations")
public class Reservation {
    @PrimaryKey(autoGenerate = true)
    public int _id;
    public int _customer_id;
}
