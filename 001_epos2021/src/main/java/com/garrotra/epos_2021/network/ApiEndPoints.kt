package com.garrotra.epos_2021.network

import com.garrotra.epos_2021.MyApp

/**
 * The backend's endpoints, built from the selected business's api_call_url in the logged-in admin
 * (MyPreferences): no host is written in code. Callers read them as values
 * (`ApiEndPoints.online_payment_links`); a Kotlin object's property with a getter reads like that and
 * is built at each read, so a new sign-in or business is followed without anyone refreshing a field.
 */
object ApiEndPoints {
    private val base: String
        get() = MyApp.getInstance().myPreferences.loggedInAdmin?.selected_business?.api_call_url
            .orEmpty().trimEnd('/') + "/"

    val online_payment_links get() = base + "online_payment_links"

    /** The EPOS orders; one order is `orders/{id}`. */
    val orders get() = base + "orders"

    /** The online (web) orders, as accepted_orders and completed_orders. */
    val online_orders get() = base + "online_orders"

    // Real-time sync (MyApp's syncs on connect, OrderRepository's upload)
    val tables get() = base + "tables"
    val vouchers get() = base + "vouchers"
    val pending_count get() = base + "pending_count"
    val upload_order get() = base + "upload_order"
}
