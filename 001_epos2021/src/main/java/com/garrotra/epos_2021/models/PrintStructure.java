/*
 * Groups one PrintStyle per receipt element as public fields with no methods, covering order and
 * online-order headers, items and their details, totals, payments and footers. Every field starts
 * null, so printing code must either fill each one or skip any element whose style is unset.
 */
package com.garrotra.epos_2021.models;

public class PrintStructure {
    /**
     * The online_ fields form a separate set beside plain ones like title, subtotal and footer, so
     * an element that appears on both kinds of receipt has two fields to set.
     */
    public PrintStyle title, items, header_order_type, logo, header_customer_name,
            order_date, receipt_time,order_time, order_no, subtotal, discount, delivery_charge,
            grand_total, table_no, serve_by, items_header, order_comment, customer_detail,
            online_order_no, online_title, online_order_date, online_order_status,
            online_payment_status, online_payment_method, online_order_type,
            online_site, online_receipt_time, online_requested_for, online_customer_details,
            online_delivery_address, online_items, online_sub_total,
            online_delivery_charge, online_service_charge, online_driver_tip,
            online_grand_total, online_offer, online_failed_reason, online_footer,
            online_delivery_instruction, online_restaurant_address, online_comment, online_loyalty,
            items_subaddon, items_ingredients, items_instruction, footer, footer_order_type, footer_order_number,
    payment_status, payment_detail_header, payment_detail, gratuity, charity, no_of_diners, service_charge, footer_table_number;
}
