/*
 * Room queries on order_items. Every list query is scoped to one order by its local _order_id and
 * skips rows whose is_delete is not 0. IFNULL(product_id, '') puts a NULL and an empty product_id
 * on the misc side. The print queries come in pairs for misc and product items, one for the whole
 * order and one for a single split.
 */
package com.garrotra.epos_2021.daos;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.garrotra.epos_2021.models.OrderItem;

import java.util.List;

/**
 * Misc items have no product_id, product items have one. The prep location queries read the item's
 * preparation_location_id; their Kitchen forms leave out items already sent to the kitchen.
 */
@Dao
public interface OrderItemDao {
    /**
     * Null when no row carries this unique id.
     */
    @Query("SELECT * FROM order_items WHERE item_unique_id = :itemUniqueId LIMIT 1")
    OrderItem viewByUniqueId(String itemUniqueId);

    /**
     * Returns the new row's SQLite rowid.
     */
    @Insert
    long insert(OrderItem orderItem);

    /**
     * Matches the row by the entity's primary key and writes every column.
     */
    @Update
    void update(OrderItem orderItem);

    /** Sets total to price x quantity plus the given addon and ingredient totals. */
    @Query("UPDATE order_items SET total = price * quantity + :addonsTotal + :ingredientsTotal WHERE _id = :itemId")
    void updateOrderItemTotal(int itemId, float addonsTotal, float ingredientsTotal);

    /**
     * Example: with preparation_location_id "3", an item with product_id NULL and is_delete 0
     * matches, while one with product_id "p1" falls to orderItemProductForPrepLocations instead. A
     * null prepLocationId matches nothing, since = with NULL is never true.
     */
    @Query("SELECT * FROM order_items WHERE _order_id = :orderId AND is_delete = 0 AND IFNULL(product_id, '') = ''"
            + " AND preparation_location_id = :prepLocationId")
    List<OrderItem> orderItemsForPrepLocations(int orderId, String prepLocationId);

    @Query("SELECT * FROM order_items WHERE _order_id = :orderId AND is_delete = 0 AND IFNULL(product_id, '') != ''"
            + " AND preparation_location_id = :prepLocationId")
    List<OrderItem> orderItemProductForPrepLocations(int orderId, String prepLocationId);

    @Query("SELECT * FROM order_items WHERE _order_id = :orderId AND is_delete = 0 AND IFNULL(product_id, '') = ''"
            + " AND preparation_location_id = :prepLocationId AND sent_to_kitchen = 0")
    List<OrderItem> orderItemsForPrepLocationsKitchen(int orderId, String prepLocationId);

    @Query("SELECT * FROM order_items WHERE _order_id = :orderId AND is_delete = 0 AND IFNULL(product_id, '') != ''"
            + " AND preparation_location_id = :prepLocationId AND sent_to_kitchen = 0")
    List<OrderItem> orderItemProductForPrepLocationsKitchen(int orderId, String prepLocationId);

    /**
     * Whole-order form with no split filter, so items of every split are included.
     */
    @Query("SELECT * FROM order_items WHERE _order_id = :orderId AND is_delete = 0 AND IFNULL(product_id, '') = ''")
    List<OrderItem> orderItemsMiscForPrint(int orderId);

    /** Items of one split, by the split's local id. */
    @Query("SELECT * FROM order_items WHERE _order_id = :orderId AND is_delete = 0 AND IFNULL(product_id, '') = ''"
            + " AND _order_split_id = :splitId")
    List<OrderItem> orderItemsMiscForPrint(int orderId, int splitId);

    @Query("SELECT * FROM order_items WHERE _order_id = :orderId AND is_delete = 0 AND IFNULL(product_id, '') != ''")
    List<OrderItem> orderItemProductForPrint(int orderId);

    @Query("SELECT * FROM order_items WHERE _order_id = :orderId AND is_delete = 0 AND IFNULL(product_id, '') != ''"
            + " AND _order_split_id = :splitId")
    List<OrderItem> orderItemProductForPrint(int orderId, int splitId);
}
