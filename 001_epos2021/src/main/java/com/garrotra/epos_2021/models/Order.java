package com.garrotra.epos_2021.models;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.ArrayList;
import java.util.Objects;

@Entity(tableName = "orders")
public class Order {
    /**
     * With autoGenerate, Room treats an _id of 0 as unset and assigns the next row id on insert.
     * The id field below is a separate string identifier.
     */
    @PrimaryKey(autoGenerate = true)
    public int _id;
    public int _customer_id;
    public String id;
    public String comment;
    public String created_at;
    public String updated_at;
    public String customer_id;
    public String customer_name;
    public String delivery_date;
    public String device_id;
    public String split_type;
    public int split_count;
    public String order_action_id;
    public String order_status;
    public String order_status_id;
    public String order_type;
    public String order_type_id;
    public String preparation_location_id;
    public String table_id;
    public String table_number;
    /**
     * Money amounts are float, which cannot hold most decimal fractions exactly (0.1 is stored
     * approximately), so totals built from them may need rounding when shown or compared.
     */
    public float sub_total;
    public float gratuity;
    public float service_charge;
    public float delivery_charge;
    public float discount;
    public float tax;
    public float total;
    public float total_paid;
    public String updater_id;
    public String no_guest;
    public boolean is_archived, selected, expanded, is_table_swap;
    public int print_id;
    @Ignore
    public Customer customer;
    @Ignore
    public ArrayList<Product> product_items;
    @Ignore
    public ArrayList<OrderItem> order_items;
    @Ignore
    public ArrayList<OrderSplit> order_splits;
    @Ignore
    public ArrayList<OrderPayment> order_payments;
    /**
     * Starts false for a new order. Since it is not ignored, Room stores it as a column and its
     * value survives a reload.
     */
    public boolean is_uploaded_on_server = false;
    public String unique_id = "";
    @Ignore
    public Table table;
    public String socket_type = "";

    /**
     * delivery_collection_time_slot and display_order_id start as empty strings, while the three
     * _type fields start as null.
     */
    public String delivery_collection_time_slot = "", display_order_id = "",
            service_charge_type, discount_type, gratuity_type;

    public boolean is_delivery_collection_ask = false;

    /**
     * Compares only the exact class and _id, so an instance of a subclass never equals an Order,
     * and totals, items and status play no part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        Order order = (Order) o;

        return _id == order._id;
    }

    /**
     * Hashes the same single field that equals compares, keeping the two consistent so that
     * hash-based collections find an order by _id alone.
     */
    @Override
    public int hashCode() {
        return Objects.hash(_id);
    }

    /**
     * Builds a one-line text dump. It calls toString on the customer and on each nested list, so
     * the output grows with the number of items. Fields such as table, socket_type, reject_reason,
     * timeOfServe and deliveryMileage are not included.
     */
    @Override
    public String toString() {
        return "Order{" +
                "_id=" + _id +
                ", _customer_id=" + _customer_id +
                ", id='" + id + '\'' +
                ", comment='" + comment + '\'' +
                ", created_at='" + created_at + '\'' +
                ", updated_at='" + updated_at + '\'' +
                ", customer_id='" + customer_id + '\'' +
                ", customer_name='" + customer_name + '\'' +
                ", delivery_date='" + delivery_date + '\'' +
                ", device_id='" + device_id + '\'' +
                ", split_type='" + split_type + '\'' +
                ", split_count=" + split_count +
                ", order_action_id='" + order_action_id + '\'' +
                ", order_status='" + order_status + '\'' +
                ", order_status_id='" + order_status_id + '\'' +
                ", order_type='" + order_type + '\'' +
                ", order_type_id='" + order_type_id + '\'' +
                ", preparation_location_id='" + preparation_location_id + '\'' +
                ", table_id='" + table_id + '\'' +
                ", table_number='" + table_number + '\'' +
                ", sub_total=" + sub_total +
                ", gratuity=" + gratuity +
                ", service_charge=" + service_charge +
                ", delivery_charge=" + delivery_charge +
                ", discount=" + discount +
                ", tax=" + tax +
                ", total=" + total +
                ", total_paid=" + total_paid +
                ", updater_id='" + updater_id + '\'' +
                ", no_guest='" + no_guest + '\'' +
                ", is_archived=" + is_archived +
                ", print_id=" + print_id +
                ", selected=" + selected +
                ", expanded=" + expanded +
                ", customer=" + customer +
                ", product_items=" + product_items +
                ", order_items=" + order_items +
                ", order_splits=" + order_splits +
                ", order_payments=" + order_payments +
                ", is_uploaded_on_server=" + is_uploaded_on_server +
                ", unique_id='" + unique_id + '\'' +
                ", due_amount='" + due_amount + '\'' +
                ", percentage_service_charge='" + percentage_service_charge + '\'' +
                ", percentage_discount='" + percentage_discount + '\'' +
                ", service_charge_type='" + service_charge_type + '\'' +
                ", discount_type='" + discount_type + '\'' +
                ", gratuity_type='" + gratuity_type + '\'' +
                ", percentage_gratuity='" + percentage_gratuity + '\'' +
                '}';
    }

    public float due_amount, percentage_gratuity, percentage_discount, percentage_service_charge;

    public String reject_reason;



    /**
     * Starts false and is stored as a column, so a value set on an order is kept when it is saved
     * and reloaded.
     */
    public boolean is_auto_service_charge_remove = false;

    /**
     * Both are plain strings stored as columns, and each is null until assigned.
     */
    public String timeOfServe, deliveryMileage;

}
