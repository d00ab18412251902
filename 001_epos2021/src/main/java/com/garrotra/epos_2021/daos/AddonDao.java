/*
 * Looks up an addon's parent_id by id; null when no row matches.
 */
package com.garrotra.epos_2021.daos;

import androidx.room.Dao;
import androidx.room.Query;

@Dao
public interface AddonDao {
    @Query("SELECT parent_id FROM addons WHERE id = :addonId")
    String viewParentIdById(String addonId);
}
