package com.garrotra.epos_2021.daos;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.garrotra.epos_2021.models.CallLogs;

@Dao
public interface CalllogDao {
    @Query("SELECT * FROM call_logs WHERE number = :number LIMIT 1")
    CallLogs selectByNumber(String number);

    @Insert
    long insert(CallLogs callLogs);

    @Update
    void updateRow(CallLogs callLogs);

    /** Callers keep the result as the row's _id, so this returns that rather than a row count. */
    default int update(CallLogs callLogs) {
        updateRow(callLogs);
        return callLogs._id;
    }
}
