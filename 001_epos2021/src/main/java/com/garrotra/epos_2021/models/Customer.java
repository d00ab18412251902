package com.garrotra.epos_2021.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;

/** Local customer row; _id is local, id the server's. Serializable because it travels in an Intent. */
@Entity(tableName = "customers")
public class Customer implements Serializable {
    @PrimaryKey(autoGenerate = true)
    public int _id;
    public String id, name, mobile;
}
