/*
 * Room queries on the orders table, with one subquery on customers and one sum over order_items.
 * Rows are found by the local _id, the shared unique_id, the shown display_order_id, the table, or
 * the is_uploaded_on_server flag. Date filters compare the first 10 characters of created_at, so
 * they work only when it starts with yyyy-MM-dd. Room expands each status list into an IN list; an
 * empty list matches no row.
 */
package com.garrotra.epos_2021.daos;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import com.garrotra.epos_2021.models.Order;
import com.garrotra.epos_2021.models.OrderWithItems;

import java.util.List;

/**
 * Dates are "yyyy-MM-dd" and match the date part of created_at. Every list comes newest first.
 * isArchived picks archived (true) or live (false) orders.
 */
@Dao
public interface OrderDao {
    /**
     * Returns the new row's id.
     */
    @Insert
    long insert(Order order);

    @Update
    void update(Order order);

    @Delete
    void delete(Order order);

    /**
     * Counts by the local customer _id, over every status and archive state.
     */
    @Query("SELECT COUNT(*) FROM orders WHERE _customer_id = :customerId")
    int customersTotalOrder(int customerId);

    /**
     * Unique ids with no stored order simply do not appear in the result.
     */
    @Query("SELECT * FROM orders WHERE unique_id IN (:uniqueIds)")
    List<Order> listWithOnlineIdsWithUniqueId(List<String> uniqueIds);

    /**
     * First match by unique_id, null when none.
     */
    @Query("SELECT * FROM orders WHERE unique_id = :uniqueId LIMIT 1")
    Order viewByUniqueId(String uniqueId);

    /**
     * No date, type or archive filter here, unlike the other history lists.
     */
    @Query("SELECT * FROM orders WHERE order_status_id IN (:statusIds) ORDER BY _id DESC")
    List<Order> historyList(List<String> statusIds);

    /** Text search over order number, customer name, table number and comment. */
    @Query("SELECT * FROM orders WHERE substr(created_at, 1, 10) BETWEEN :from AND :to AND order_status_id IN (:statusIds)"
            + " AND is_archived = :isArchived AND (display_order_id LIKE :likeQuery OR customer_name LIKE :likeQuery"
            + " OR table_number LIKE :likeQuery OR comment LIKE :likeQuery) ORDER BY _id DESC")
    List<Order> historyList(String from, String to, List<String> statusIds, String likeQuery, boolean isArchived);

    /**
     * Excludes order_type_id '3', which its pair keeps alone; rows whose order_type_id is null
     * match neither, since = and != against NULL are never true.
     */
    @Query("SELECT * FROM orders WHERE substr(created_at, 1, 10) BETWEEN :from AND :to AND order_status_id IN (:statusIds)"
            + " AND is_archived = :isArchived AND order_type_id != '3' ORDER BY _id DESC")
    List<Order> historyListWithoutDelivery(String from, String to, List<String> statusIds, boolean isArchived);

    @Query("SELECT * FROM orders WHERE substr(created_at, 1, 10) BETWEEN :from AND :to AND order_status_id IN (:statusIds)"
            + " AND is_archived = :isArchived AND order_type_id = '3' ORDER BY _id DESC")
    List<Order> historyListWithDelivery(String from, String to, List<String> statusIds, boolean isArchived);

    /** query is a table id or number. */
    @Query("SELECT * FROM orders WHERE substr(created_at, 1, 10) BETWEEN :from AND :to AND order_status_id IN (:statusIds)"
            + " AND is_archived = :isArchived AND (table_id = :query OR table_number = :query) ORDER BY _id DESC")
    List<Order> historyListFilterTableWise(String from, String to, List<String> statusIds, String query, boolean isArchived);

    /** Number search: the order number or the customer's mobile matches the LIKE pattern. */
    @Query("SELECT * FROM orders WHERE substr(created_at, 1, 10) BETWEEN :from AND :to AND order_status_id IN (:statusIds)"
            + " AND is_archived = :isArchived AND (display_order_id LIKE :query"
            + " OR _customer_id IN (SELECT _id FROM customers WHERE mobile LIKE :query)) ORDER BY _id DESC")
    List<Order> historyListCustomer(String from, String to, List<String> statusIds, String query, boolean isArchived);

    /** Orders of the type in statuses, plus those in completedStatuses created on currentDate. */
    @Query("SELECT * FROM orders WHERE order_type_id = :orderTypeId AND is_archived = :isArchived AND (order_status_id IN (:statuses)"
            + " OR (order_status_id IN (:completedStatuses) AND substr(created_at, 1, 10) = :currentDate)) ORDER BY _id DESC")
    List<Order> allPendingOrders(String orderTypeId, String currentDate, List<String> statuses, List<String> completedStatuses, boolean isArchived);

    /**
     * The same SQL as inprogress: only the statuses, without the completed-on-a-day branch of the
     * overload above.
     */
    @Query("SELECT * FROM orders WHERE order_type_id = :orderTypeId AND is_archived = :isArchived AND order_status_id IN (:statuses) ORDER BY _id DESC")
    List<Order> allPendingOrders(String orderTypeId, List<String> statuses, boolean isArchived);

    @Query("SELECT * FROM orders WHERE order_type_id = :orderTypeId AND is_archived = :isArchived AND order_status_id IN (:statuses) ORDER BY _id DESC")
    List<Order> inprogress(String orderTypeId, List<String> statuses, boolean isArchived);

    /**
     * Matches only the given day by comparing date strings, so created_at must use the same
     * yyyy-MM-dd form.
     */
    @Query("SELECT * FROM orders WHERE order_type_id = :orderTypeId AND is_archived = :isArchived AND order_status_id IN (:statuses)"
            + " AND substr(created_at, 1, 10) = :date ORDER BY _id DESC")
    List<Order> completed(String orderTypeId, String date, List<String> statuses, boolean isArchived);

    /**
     * The transaction makes the order row and the related rows Room loads for OrderWithItems one
     * consistent read; null when no order has that _id.
     */
    @Transaction
    @Query("SELECT * FROM orders WHERE _id = :localId")
    OrderWithItems orderWithItems(int localId);

    /** Orders not yet on the server. */
    @Query("SELECT * FROM orders WHERE is_uploaded_on_server = 0")
    List<Order> getUnSyncedOrders();

    /**
     * The two newest by local _id, whatever their date, status or archive state.
     */
    @Query("SELECT * FROM orders WHERE table_id = :tableId ORDER BY _id DESC LIMIT 2")
    List<Order> findLast2OrderOfTable(String tableId);

    /** How many orders have not reached the server. */
    @Query("SELECT COUNT(*) FROM orders WHERE is_uploaded_on_server = 0")
    int failedOrder();

    /**
     * Updates every row with that unique_id; an unknown id changes nothing.
     */
    @Query("UPDATE orders SET is_uploaded_on_server = 1 WHERE unique_id = :uniqueId")
    void updateIsUploadedOnServer(String uniqueId);

    /** Sum of the order's item totals, deleted items left out. */
    @Query("SELECT COALESCE(SUM(total), 0) FROM order_items WHERE _order_id = :localId AND is_delete = 0")
    float getItemSubTotal(int localId);
}
