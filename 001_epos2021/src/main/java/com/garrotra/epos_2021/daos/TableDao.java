package com.garrotra.epos_2021.daos;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.garrotra.epos_2021.models.Table;

import java.util.List;

@Dao
public interface TableDao {
    @Query("SELECT * FROM tables WHERE id = :id")
    Table view(String id);

    /** Every table, by number. */
    @Query("SELECT * FROM tables ORDER BY CAST(number AS INTEGER), number")
    List<Table> list();

    /** Also writes back an existing table: the row with the same id is replaced. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(Table table);
}
