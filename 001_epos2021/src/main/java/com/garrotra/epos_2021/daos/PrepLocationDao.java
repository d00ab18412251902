/*
 * Reads every preparation location row, unfiltered and in no set order.
 */
package com.garrotra.epos_2021.daos;

import androidx.room.Dao;
import androidx.room.Query;

import com.garrotra.epos_2021.models.PrepLocation;

import java.util.List;

@Dao
public interface PrepLocationDao {
    @Query("SELECT * FROM prep_locations")
    List<PrepLocation> list();
}
