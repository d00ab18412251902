package com.garrotra.epos_2021.models;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** Product row; its block is what ProductDao.getBlockName returns. */
@Entity(tableName = "products")
public class Product {
    @PrimaryKey
    @NonNull
    public String id = "";
    public String block_id, block_name;
}
