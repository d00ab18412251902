/*
 * A base for home-screen order lists. onViewCreated attaches one OrdersAdapter, and onResume and
 * each toggle change call loadOrders. The manager's callback hands the built list to showOrders,
 * which swaps it in on the UI thread. Subclasses may override the layout manager and the load
 * call.
 */
package com.garrotra.epos_2021.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.R
import com.garrotra.epos_2021.adapters.OrdersAdapter
import com.garrotra.epos_2021.base.BaseFragment
import com.garrotra.epos_2021.socket_manage.OrderSyncInDatabaseManager

/**
 * The all-orders list of the home screen: what UpdateHomePageTask builds (Header rows, each followed by
 * its orders) for the "order_type_id" argument ("0", all types, by default), with paid and completed
 * toggles. The user's permissions decide which types the task lists.
 */
open class OrdersAllFragment : BaseFragment() {
    protected val manager = OrderSyncInDatabaseManager()
    protected var showPaidOrders = false
    protected var showCompletedOrders = false
    /**
     * Created with the fragment, so it outlives a destroyed view and is reattached in
     * onViewCreated.
     */
    private val adapter = OrdersAdapter()
    /**
     * Nullable and read with ?., so a list that arrives while no view exists skips the empty-state
     * text.
     */
    private var tvNoOrders: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_orders_all, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tvNoOrders = view.findViewById(R.id.tvNoOrders)
        val rvOrders = view.requireViewById<RecyclerView>(R.id.rvOrders)
        rvOrders.layoutManager = createLayoutManager()
        rvOrders.adapter = adapter
        // Each toggle reloads at once; the flags live in fields, not in saved state.
        view.requireViewById<CheckBox>(R.id.cbPaidOrders).setOnCheckedChangeListener { _, checked ->
            showPaidOrders = checked
            loadOrders()
        }
        view.requireViewById<CheckBox>(R.id.cbCompletedOrders).setOnCheckedChangeListener { _, checked ->
            showCompletedOrders = checked
            loadOrders()
        }
    }

    override fun onResume() {
        super.onResume()
        loadOrders()
    }

    protected open fun createLayoutManager(): RecyclerView.LayoutManager = LinearLayoutManager(context)

    protected open fun loadOrders() {
        // "0" when there are no arguments or no order_type_id key.
        val orderTypeId = arguments?.getString("order_type_id") ?: "0"
        manager.updateHomePage(showPaidOrders, showCompletedOrders, orderTypeId, myApp, false) { list, _ -> showOrders(list) }
    }

    /** Called on the manager's thread. */
    protected fun showOrders(list: ArrayList<Any>) {
        // activity is null once detached, and then the result is dropped.
        activity?.runOnUiThread {
            adapter.updateItems(list)
            // The empty-state text shows only when the built list has no rows.
            tvNoOrders?.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        }
    }
}
