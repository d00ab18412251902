/*
 * Room row of the addons table, keyed by a non-null string id.
 */
package com.garrotra.epos_2021.models;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "addons")
public class Addon {
    /**
     * Room needs a non-null primary key, hence the default.
     */
    @PrimaryKey
    @NonNull
    public String id = "";
    public String parent_id;
}
