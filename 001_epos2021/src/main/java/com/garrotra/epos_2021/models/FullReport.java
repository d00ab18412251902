/*
 * Gathers the figures of one sales report. Five SalesCategory breakdowns plus the online-order and
 * payment-type summaries are private and reached through getters and setters, while totals, counts
 * and per-type, per-status and per-payment-method lists are public fields read directly. No method
 * computes anything: each getter returns whatever its setter last stored, or null if it was never
 * called. Most totals are held as strings, with only a few as float or int, so callers convert
 * them before doing arithmetic.
 */
package com.garrotra.epos_2021.models;

import java.util.ArrayList;

public class FullReport {

    /**
     * These seven private fields are reached only through the accessors below, and each stays null
     * until its setter is called.
     */
    private SalesCategory all_sales, dinein, waiting, collection, delivery;
    private OnlineOrder online_order;
    private PaymentType payment_type;
    public String total_no_table, total_no_guest, total_gratuity, total_gratuity_change, total_service_charge;
    public String online_reservation_count, online_order_total_business, online_order_calculated_commission;
    public String deleted_order_items, external_payments, card_reader_transactions_value, transaction_value,
            deleted_order_items_amount, orders_total_product;
    /**
     * Float cannot hold most decimal fractions exactly (0.1 is stored approximately), so these
     * amounts may need rounding before display or comparison.
     */
    public float orders_amount_product, total_discount, allocated_voucher_value;
    public int allocated_voucher;
    /**
     * The list fields have no initializer and stay null until assigned, so callers must check them
     * before iterating.
     */
    public ArrayList<ReportOrderPaymentMethod> order_payment_wise, online_order_payment;
    public ArrayList<ReportOrderType> order_type_wise, all_type_wise_payment_method_online_order, online_order_type,
            card_reader_transactions, moto_transactions, payby_link_transactions, android_online_order_count,
            ios_online_order_count, web_online_order_count;
    public ArrayList<ReportOrderStatus> order_status_wise;
    /**
     * The counts are held as strings, unlike allocated_voucher above, which is an int, so they
     * must be parsed before being added or compared numerically.
     */
    public String order_count, online_order_count;

    public SalesCategory getAll_sales() {
        return all_sales;
    }

    public void setAll_sales(SalesCategory all_sales) {
        this.all_sales = all_sales;
    }

    public SalesCategory getDinein() {
        return dinein;
    }

    public void setDinein(SalesCategory dinein) {
        this.dinein = dinein;
    }

    public SalesCategory getWaiting() {
        return waiting;
    }

    public void setWaiting(SalesCategory waiting) {
        this.waiting = waiting;
    }

    public SalesCategory getCollection() {
        return collection;
    }

    public void setCollection(SalesCategory collection) {
        this.collection = collection;
    }

    public SalesCategory getDelivery() {
        return delivery;
    }

    public void setDelivery(SalesCategory delivery) {
        this.delivery = delivery;
    }

    public OnlineOrder getOnline_order() {
        return online_order;
    }

    public void setOnline_order(OnlineOrder online_order) {
        this.online_order = online_order;
    }

    public PaymentType getPayment_type() {
        return payment_type;
    }

    public void setPayment_type(PaymentType payment_type) {
        this.payment_type = payment_type;
    }
}
