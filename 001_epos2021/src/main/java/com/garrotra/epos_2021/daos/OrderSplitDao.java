package com.garrotra.epos_2021.daos;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.garrotra.epos_2021.models.OrderSplit;

import java.util.List;

@Dao
public interface OrderSplitDao {
    @Query("SELECT * FROM order_splits WHERE unique_id = :uniqueId LIMIT 1")
    OrderSplit viewByUniqueId(String uniqueId);

    /** By the server id. */
    @Query("SELECT * FROM order_splits WHERE id = :id LIMIT 1")
    OrderSplit view(String id);

    /** By the local id. */
    @Query("SELECT * FROM order_splits WHERE _id = :localId")
    OrderSplit view(int localId);

    @Insert
    long insert(OrderSplit orderSplit);

    @Update
    void update(OrderSplit orderSplit);

    /** Drops the order's splits whose unique_id is not listed (all of them for an empty list). */
    @Query("DELETE FROM order_splits WHERE _order_id = :orderId AND unique_id NOT IN (:uniqueIds)")
    void deleteOtherUniquesButNotThis(int orderId, List<String> uniqueIds);
}
