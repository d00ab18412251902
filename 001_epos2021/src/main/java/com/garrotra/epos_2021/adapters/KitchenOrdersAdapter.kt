/*
 * Lists EPOS orders on the kitchen display. updateItems copies the given list and redraws. Each
 * row gets a title line joined from the order's number, type, place and status, and a text block
 * with one line per item plus its addon and ingredient notes. EposOnlineOrdersAdapter uses the
 * same Holder, so both adapters show rows of the same layout.
 */
package com.garrotra.epos_2021.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.R
import com.garrotra.epos_2021.models.Order

/** The kitchen display's EPOS orders: per order its number, type, table or customer and status, then its items. */
class KitchenOrdersAdapter : RecyclerView.Adapter<KitchenOrdersAdapter.Holder>() {
    /**
     * Typed Any, but each item is cast to Order when bound.
     */
    private val items = ArrayList<Any>()

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        // The !! makes a missing view fail as soon as the row is created rather than later on
        // bind.
        val tvTitle: TextView = view.findViewById(R.id.tvOrderTitle)!!
        val tvItems: TextView = view.findViewById(R.id.tvOrderItems)!!
    }

    /** Shows a copy of orders (Order objects whose order_items carry addonNameTemp and ingredientNameTemp). */
    fun updateItems(orders: ArrayList<Any>) {
        items.clear()
        items.addAll(orders)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_kitchen_order, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val order = items[position] as Order
        // A null or empty table_number shows the customer name; otherwise the place reads like
        // "Table 7".
        val where = if (order.table_number.isNullOrEmpty()) order.customer_name else "Table ${order.table_number}"
        // listOfNotNull drops null parts: an empty display_order_id, id 55, type "Delivery",
        // customer "Ann" and status "Pending" give "#55  Delivery  Ann  Pending".
        holder.tvTitle.text = listOfNotNull(
            "#" + (order.display_order_id.takeUnless { it.isNullOrEmpty() } ?: order.id), order.order_type, where, order.order_status
        ).joinToString("  ")
        // Each item gives a line like "2x Burger", followed by its addon and ingredient text on
        // indented lines. Parts are trimmed of newlines and spaces, blank ones are dropped, and
        // items are separated by a newline. A null order_items list shows nothing.
        holder.tvItems.text = order.order_items.orEmpty().joinToString("\n") { item ->
            listOfNotNull("${item.quantity}x ${item.product_name}", item.addonNameTemp, item.ingredientNameTemp)
                .map { it.trim('\n', ' ') }.filter { it.isNotEmpty() }.joinToString("\n    ")
        }
    }

    override fun getItemCount() = items.size
}
