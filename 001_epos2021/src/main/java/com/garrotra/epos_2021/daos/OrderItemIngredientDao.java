/*
 * Room access to order item ingredients: fetch one by server id, insert, update, list an item's
 * ingredients by the item's local id, and deleteAll.
 */
package com.garrotra.epos_2021.daos;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.garrotra.epos_2021.models.OrderItemIngredient;

import java.util.List;

@Dao
public interface OrderItemIngredientDao {
    @Query("SELECT * FROM order_item_ingredients WHERE id = :id LIMIT 1")
    OrderItemIngredient view(String id);

    @Insert
    long insert(OrderItemIngredient ingredient);

    @Update
    void update(OrderItemIngredient ingredient);

    /**
     * Clears every ingredient of one item at once, with no kept set, unlike the addon prune.
     */
    @Query("DELETE FROM order_item_ingredients WHERE _order_item_id = :orderItemId")
    void deleteAll(int orderItemId);

    @Query("SELECT * FROM order_item_ingredients WHERE _order_item_id = :orderItemId")
    List<OrderItemIngredient> list(int orderItemId);
}
