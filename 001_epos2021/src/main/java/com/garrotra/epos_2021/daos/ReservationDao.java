/*
 * Counts reservations stored against one customer's local id; zero when there are none.
 */
package com.garrotra.epos_2021.daos;

import androidx.room.Dao;
import androidx.room.Query;

@Dao
public interface ReservationDao {
    @Query("SELECT COUNT(*) FROM reservations WHERE _customer_id = :customerId")
    int customersTotalReservation(int customerId);
}
