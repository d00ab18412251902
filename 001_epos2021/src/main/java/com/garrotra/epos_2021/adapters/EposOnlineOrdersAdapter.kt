/*
 * Shows online orders on the kitchen display, reusing KitchenOrdersAdapter's Holder and row
 * layout. notifyDataChange copies the given list and redraws every row, and each row shows the
 * order number with the customer name and whether the kitchen has marked it ready.
 */
package com.garrotra.epos_2021.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.R
import com.garrotra.epos_2021.online.models.OrderDetail

/** The kitchen display's online orders: number and customer, and whether the kitchen has them ready. */
class EposOnlineOrdersAdapter : RecyclerView.Adapter<KitchenOrdersAdapter.Holder>() {
    private val items = ArrayList<OrderDetail>()

    /**
     * Copies the orders, so later changes to the caller's list show only on the next call.
     */
    fun notifyDataChange(orders: ArrayList<OrderDetail>) {
        items.clear()
        items.addAll(orders)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        KitchenOrdersAdapter.Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_kitchen_order, parent, false))

    override fun onBindViewHolder(holder: KitchenOrdersAdapter.Holder, position: Int) {
        val order = items[position]
        // A null customer name becomes empty, so order 12 without a name gives "#12  ".
        holder.tvTitle.text = "#${order.order_number}  ${order.customer_name.orEmpty()}"
        holder.tvItems.text = if (order.is_kitchen_ready) "Kitchen ready" else "In preparation"
    }

    override fun getItemCount() = items.size
}
