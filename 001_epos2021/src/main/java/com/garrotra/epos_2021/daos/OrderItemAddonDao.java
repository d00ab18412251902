/*
 * Room access to order item addons: fetch one by server id, insert or update a row, list an item's
 * addons by the item's local id, and prune. Rows with a NULL id survive the NOT IN prune, because
 * SQL compares NULL as unknown, so deleteIdWithNullValue clears those separately.
 */
package com.garrotra.epos_2021.daos;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.garrotra.epos_2021.models.OrderItemAddon;

import java.util.List;

@Dao
public interface OrderItemAddonDao {
    @Query("SELECT * FROM order_item_addons WHERE id = :id LIMIT 1")
    OrderItemAddon view(String id);

    @Insert
    long insert(OrderItemAddon addon);

    @Update
    void update(OrderItemAddon addon);

    /** Drops the item's addons whose id is not listed. */
    @Query("DELETE FROM order_item_addons WHERE _order_item_id = :orderItemId AND id NOT IN (:ids)")
    void deleteOtherIdsButNotThis(int orderItemId, List<String> ids);

    /** Drops the item's addons that have no server id. */
    @Query("DELETE FROM order_item_addons WHERE _order_item_id = :orderItemId AND id IS NULL")
    void deleteIdWithNullValue(int orderItemId);

    @Query("SELECT * FROM order_item_addons WHERE _order_item_id = :orderItemId")
    List<OrderItemAddon> list(int orderItemId);
}
