package com.garrotra.epos_2021.models;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** Keyed by the server id, so writing a table back through insert replaces its row. */
@Entity(tableName = "tables")
public class Table {
    @PrimaryKey
    @NonNull
    public String id = "";
    public String number, status, table_status_id, updater_id, last_order_id, last_order_created_at;
    public int _last_order_id;
    public float last_order_total;
    public boolean locked;
}
