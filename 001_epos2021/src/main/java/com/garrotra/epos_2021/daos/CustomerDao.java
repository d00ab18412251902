package com.garrotra.epos_2021.daos;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.garrotra.epos_2021.models.Customer;

import java.util.List;

@Dao
public interface CustomerDao {
    @Query("SELECT * FROM customers WHERE mobile = :mobile LIMIT 1")
    Customer find(String mobile);

    /** By the server id. */
    @Query("SELECT * FROM customers WHERE id = :id LIMIT 1")
    Customer view(String id);

    /** By the local id. */
    @Query("SELECT * FROM customers WHERE _id = :localId")
    Customer view(int localId);

    /** Replaces the row when _id is already stored, so callers can write back an existing customer. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(Customer customer);

    @Update
    void update(Customer customer);

    @Query("DELETE FROM customers WHERE _id = :localId")
    void delete(int localId);

    @Query("DELETE FROM customers WHERE id = :id")
    void delete(String id);

    @Delete
    void delete(Customer customer);

    @Query("SELECT * FROM customers ORDER BY name")
    List<Customer> list();

    /** likePattern is a LIKE pattern such as "%ann%", matched on name or mobile. */
    @Query("SELECT * FROM customers WHERE name LIKE :likePattern OR mobile LIKE :likePattern ORDER BY name")
    List<Customer> list(String likePattern);
}
