/*
 * Room row of a preparation location keyed by its non-null string id, with its printer and
 * cash_draw flag.
 */
package com.garrotra.epos_2021.models;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "prep_locations")
public class PrepLocation {
    @PrimaryKey
    @NonNull
    public String id = "";
    public String printer_id, printer_name;
    public boolean cash_draw;
}
