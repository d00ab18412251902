/*
 * Declares the Room data-access interface for the voucher table, and Room generates its
 * implementation. Inserts replace a conflicting row. Deletes match on `_id`. Lookups match on `id`
 * or `code`. Range queries compare `id` or `createdAt` against the two string bounds.
 */
package com.garrotra.epos_2021.daos;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.garrotra.epos_2021.models.Voucher;

import java.util.List;

@Dao
public interface VoucherDao {

    /**
     * Returns the row id of the inserted row. With REPLACE, a row that clashes on a unique key is
     * removed and the new one is written in its place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(Voucher voucher);

    @Query("DELETE FROM voucher WHERE _id = :voucherId")
    void delete(int voucherId);


    @Query("SELECT * FROM voucher WHERE id LIKE :id")
    Voucher view(int id);

    @Query("SELECT * FROM voucher WHERE code LIKE :code")
    Voucher view(String code);

    /**
     * Without `%` or `_` in the argument, LIKE matches the whole code. In SQLite that match
     * ignores ASCII case. LIMIT 1 keeps only the first match, and Room returns null when nothing
     * matches.
     */
    @Query("SELECT * FROM voucher WHERE code LIKE :code LIMIT 1")
    Voucher find(String code);

    @Query("SELECT * FROM voucher ")
    List<Voucher> list();

    /**
     * Returns only active vouchers, and BETWEEN includes both bounds.
     */
    @Query("SELECT * FROM voucher WHERE active = 1 AND  id BETWEEN :from AND :to")
    List<Voucher> list(String from,String to);

    @Query("SELECT * FROM voucher WHERE createdAt BETWEEN :from AND :to")
    List<Voucher> listWithDate(String from,String to);


    /**
     * Each voucher in the list is inserted under the same REPLACE rule as insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertMultiple(List<Voucher> list);
    @Query("DELETE FROM voucher WHERE _id = :id")
    void deleteById(int id);
    @Query("DELETE FROM voucher")
    void deleteAll();
    @Delete
    void deleteMultiple(List<Voucher> vouchers);

    @Query("DELETE FROM voucher WHERE _id NOT IN (:ids)")
    void deleteButNotThisIds(List<String> ids);

    @Query("SELECT * FROM voucher WHERE id = :id LIMIT 1")
    Voucher getVoucher(String id);

    @Update
    void update(Voucher voucher);
}
