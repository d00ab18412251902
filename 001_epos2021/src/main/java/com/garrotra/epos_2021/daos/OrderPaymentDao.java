/*
 * Room access to order payments: look one up by server id or by transaction id, insert, update,
 * and prune an order's payments to a kept id set.
 */
package com.garrotra.epos_2021.daos;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.garrotra.epos_2021.models.OrderPayment;

import java.util.List;

@Dao
public interface OrderPaymentDao {
    @Query("SELECT * FROM order_payments WHERE id = :id LIMIT 1")
    OrderPayment view(String id);

    /**
     * Null when no payment has this transaction id; if several share it, LIMIT 1 returns any one
     * of them.
     */
    @Query("SELECT * FROM order_payments WHERE txn_id = :txnId LIMIT 1")
    OrderPayment viewByTransactionId(String txnId);

    @Insert
    long insert(OrderPayment orderPayment);

    @Update
    void update(OrderPayment orderPayment);

    /** Drops the order's payments whose id is not listed. */
    @Query("DELETE FROM order_payments WHERE _order_id = :orderId AND id NOT IN (:ids)")
    void deleteOtherIdsButNotThis(int orderId, List<String> ids);
}
