/*
 * Room database over the listed entity classes, one table each, at schema version 1 with no schema
 * export; Room generates the subclass, and each abstract getter returns the generated DAO working
 * on this database. Changing an entity's columns needs a new version and a migration, else Room
 * fails when opening an older file.
 */
package com.garrotra.epos_2021.daos;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.garrotra.epos_2021.models.Addon;
import com.garrotra.epos_2021.models.CallLogs;
import com.garrotra.epos_2021.models.Customer;
import com.garrotra.epos_2021.models.Order;
import com.garrotra.epos_2021.models.OrderItem;
import com.garrotra.epos_2021.models.OrderItemAddon;
import com.garrotra.epos_2021.models.OrderItemIngredient;
import com.garrotra.epos_2021.models.OrderPayment;
import com.garrotra.epos_2021.models.OrderSplit;
import com.garrotra.epos_2021.models.PrepLocation;
import com.garrotra.epos_2021.models.Product;
import com.garrotra.epos_2021.models.Reservation;
import com.garrotra.epos_2021.models.Table;
import com.garrotra.epos_2021.models.Voucher;

/**
 * A DAO query naming a table not backed by one of these entities fails at compile time.
 */
@Database(entities = {Order.class, Customer.class, OrderItem.class, OrderItemAddon.class, OrderItemIngredient.class,
        OrderSplit.class, OrderPayment.class, CallLogs.class, Voucher.class, Table.class, PrepLocation.class,
        Product.class, Addon.class, Reservation.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    public abstract CustomerDao customerDao();

    public abstract OrderDao orderDao();

    public abstract ReservationDao reservationDao();

    public abstract OrderSplitDao orderSplitDao();

    public abstract OrderPaymentDao orderPaymentDao();

    public abstract OrderItemDao orderItemDao();

    public abstract OrderItemAddonDao orderItemAddonDao();

    public abstract OrderItemIngredientDao orderItemIngredientDao();

    public abstract ProductDao productDao();

    public abstract AddonDao addonDao();

    public abstract CalllogDao calllogDao();

    public abstract VoucherDao voucherDao();

    public abstract TableDao tableDao();

    public abstract PrepLocationDao prepLocationDao();
}
