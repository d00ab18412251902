/*
 * Room row of the call_logs table with a locally generated _id.
 */
package com.garrotra.epos_2021.models;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

@Entity(tableName = "call_logs")
public class CallLogs {
    @PrimaryKey(autoGenerate = true)
    public int _id;
    public String id, customer_id, customer_name, number, device_id, status;
    /**
     * Not a column, so it is not read back from the table.
     */
    @Ignore
    public Customer customer;
}
