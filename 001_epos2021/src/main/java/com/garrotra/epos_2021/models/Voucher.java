package com.garrotra.epos_2021.models;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/** id is the server's numeric id, so VoucherDao.view(int) looks it up by id. */
@Entity(tableName = "voucher")
public class Voucher {
    @PrimaryKey(autoGenerate = true)
    public int _id;
    public int _customer_id, id;
    public String code, createdAt;
    public boolean active, isDeleted;
    @Ignore
    public Customer customer;
}
