package com.garrotra.epos_2021.daos;

import androidx.room.Dao;
import androidx.room.Query;

import com.garrotra.epos_2021.models.Block;

@Dao
public interface ProductDao {
    /** The block of the product, or null. */
    @Query("SELECT block_id AS id, block_name AS name FROM products WHERE id = :productId AND block_id IS NOT NULL")
    Block getBlockName(String productId);
}
