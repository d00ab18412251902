/*
 * Renders the home screen's mixed order list. updateItems replaces the items, getItemViewType maps
 * each item's class to its layout id, and onCreateViewHolder inflates that id. Header rows show a
 * title and Order rows are filled by bindOrder. OrderSection rows inflate one order row per order
 * into their own LinearLayout and bind each with the same bindOrder. The holders keep no view
 * references, so views are looked up with requireViewById on every bind.
 */
package com.garrotra.epos_2021.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.R
import com.garrotra.epos_2021.MyApp
import com.garrotra.epos_2021.comman.Validators
import com.garrotra.epos_2021.models.Header
import com.garrotra.epos_2021.models.Order
import com.garrotra.epos_2021.models.OrderSection

/** Rows of the home order lists: Header titles, orders, and OrderSection groups that list their own orders. */
class OrdersAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val items = ArrayList<Any>()

    fun updateItems(list: ArrayList<Any>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    /**
     * The layout resource id doubles as the view type, so a holder is recycled only for items of
     * the same kind; items other than Header and OrderSection use the order layout.
     */
    override fun getItemViewType(position: Int) = when (items[position]) {
        is Header -> R.layout.item_order_header
        is OrderSection -> R.layout.item_order_section
        else -> R.layout.item_order
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        when (val item = items[position]) {
            is Header -> view.requireViewById<TextView>(R.id.tvHeader).text = item.title
            is OrderSection -> {
                view.requireViewById<TextView>(R.id.tvSectionTitle).text = item.title
                val llSectionOrders = view.requireViewById<LinearLayout>(R.id.llSectionOrders)
                // A recycled section row still holds the rows of its last section, so they are
                // removed before the current orders are added.
                llSectionOrders.removeAllViews()
                for (order in item.orders) {
                    // Inflated with the section's layout as parent for its layout params but not
                    // attached, then added explicitly.
                    val row = LayoutInflater.from(view.context).inflate(R.layout.item_order, llSectionOrders, false)
                    bindOrder(row, order)
                    llSectionOrders.addView(row)
                }
            }
            is Order -> bindOrder(view, item)
        }
    }

    private fun bindOrder(view: View, order: Order) {
        // A null or empty display_order_id falls back to the local _id, so _id 17 shows "#17".
        view.requireViewById<TextView>(R.id.tvOrderNumber).text =
            "#" + if (Validators.isNullOrEmpty(order.display_order_id)) order._id.toString() else order.display_order_id
        // The table comes first, then the linked customer's name, then customer_name: an order
        // with table "4" shows "Table 4" even when it has a customer.
        view.requireViewById<TextView>(R.id.tvOrderName).text = when {
            !Validators.isNullOrEmpty(order.table_number) -> "Table " + order.table_number
            order.customer != null -> order.customer.name
            else -> order.customer_name
        }
        // Status ids "5" and "10" show green and any other id shows orange; MyApp.deleteOrder sets
        // "10" on orders deleted on another till.
        val completed = order.order_status_id == "5" || order.order_status_id == "10"
        val tvOrderStatus = view.requireViewById<TextView>(R.id.tvOrderStatus)
        tvOrderStatus.text = order.order_status
        tvOrderStatus.setTextColor(ContextCompat.getColor(view.context,
            if (completed) android.R.color.holo_green_dark else android.R.color.holo_orange_dark))
        // With MyApp's symbol and two-decimal format, a total of 12.5 shows "£12.50".
        view.requireViewById<TextView>(R.id.tvOrderTotal).text = MyApp.currencySymbol + MyApp.df.format(order.total)
    }
}
