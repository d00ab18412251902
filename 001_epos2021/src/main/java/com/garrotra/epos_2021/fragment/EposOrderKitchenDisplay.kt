package com.garrotra.epos_2021.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.androidnetworking.AndroidNetworking
import com.garrotra.R
import com.garrotra.epos_2021.adapters.EposOnlineOrdersAdapter
import com.garrotra.epos_2021.adapters.KitchenOrdersAdapter
import com.garrotra.epos_2021.base.BaseFragment
import com.garrotra.epos_2021.models.Order
import com.garrotra.epos_2021.network.ApiEndPoints
import com.garrotra.epos_2021.online.models.RestaurantOrderResponse
import com.garrotra.epos_2021.utils.Constants
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Kitchen display. It shows the EPOS orders: fetched from the backend, merged into the database by
 * dbSaverAsync and read back with their items, addons and ingredients. With "Online orders" on it
 * shows the online orders in preparation instead (the kitchen-ready ones with "Completed" on). Pull to
 * refresh fetches again; the paid and completed toggles choose the status sets dbSaverAsync reads.
 * A new order for the kitchen (broadcast Constants.EPOS_NEW_ORDER_FOR_KITCHEN_DEVICE, extra "order_id",
 * the backend's id) is fetched by its id.
 */
class EposOrderKitchenDisplay : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    var showPaidOrders = false
    var showCompletedOrders = false
    var showOnlineOrders = false
    var adapter: KitchenOrdersAdapter? = null
    lateinit var eposOnlineOrdersAdapter: EposOnlineOrdersAdapter
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var tvErrorMessage: TextView
    lateinit var rvItems: RecyclerView
    lateinit var rvOnlineItems: RecyclerView

    /** What dbSaverAsync last read from the database; one run at a time refills it. */
    private val localObjects = ArrayList<Any>()
    private val saverLock = Mutex()

    private val newOrderReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val id = intent.getStringExtra("order_id") ?: return
            AndroidNetworking.get("${ApiEndPoints.orders}/$id").build()
                .getAsObject(Order::class.java, FetchOrdersByIdListener(this@EposOrderKitchenDisplay))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_kitchen_display, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)!!
        tvErrorMessage = view.findViewById(R.id.tvErrorMessage)!!
        rvItems = view.findViewById(R.id.rvItems)!!
        rvOnlineItems = view.findViewById(R.id.rvOnlineItems)!!
        rvItems.layoutManager = LinearLayoutManager(context)
        rvOnlineItems.layoutManager = LinearLayoutManager(context)
        adapter = KitchenOrdersAdapter().also { rvItems.adapter = it }
        eposOnlineOrdersAdapter = EposOnlineOrdersAdapter().also { rvOnlineItems.adapter = it }
        swipeRefreshLayout.setOnRefreshListener(this)
        swipeRefreshLayout.setOnChildScrollUpCallback { _, _ ->
            (if (showOnlineOrders) rvOnlineItems else rvItems).canScrollVertically(-1)
        }
        view.findViewById<CheckBox>(R.id.cbPaid)!!.setOnCheckedChangeListener { _, on -> showPaidOrders = on; onRefresh() }
        view.findViewById<CheckBox>(R.id.cbCompleted)!!.setOnCheckedChangeListener { _, on -> showCompletedOrders = on; onRefresh() }
        view.findViewById<CheckBox>(R.id.cbOnline)!!.setOnCheckedChangeListener { _, on -> showOnlineOrders = on; onRefresh() }
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(newOrderReceiver, IntentFilter(Constants.EPOS_NEW_ORDER_FOR_KITCHEN_DEVICE))
        onRefresh()
    }

    override fun onDestroyView() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(newOrderReceiver)
        super.onDestroyView()
    }

    /** Fetches the online orders or the EPOS orders, as the "Online orders" toggle says. */
    override fun onRefresh() {
        swipeRefreshLayout.isRefreshing = true
        if (showOnlineOrders) {
            rvItems.visibility = View.GONE
            AndroidNetworking.get(ApiEndPoints.online_orders).build()
                .getAsObject(RestaurantOrderResponse::class.java, FetchOnlineCustomerOrdersListener(this))
        } else {
            rvOnlineItems.visibility = View.GONE
            AndroidNetworking.get(ApiEndPoints.orders).build()
                .getAsObjectList(Order::class.java, FetchOnlineOrdersListener(this))
        }
    }

    /** Merges the fetched orders (none when null or empty) into the database, then shows what it holds. */
    fun dbSaverAsync(orders: ArrayList<Order>?) {
        viewLifecycleOwner.lifecycleScope.launch {
            saverLock.withLock {
                com.garrotra.epos_2021.fragment.dbSaverAsync(this@EposOrderKitchenDisplay, orders, localObjects)
            }
            swipeRefreshLayout.isRefreshing = false
        }
    }

    /** "No orders found!" in place of the EPOS list when dbSaverAsync read none. */
    fun checkNoDataVisibility() {
        if (showOnlineOrders) return
        val none = localObjects.isEmpty()
        tvErrorMessage.text = "No orders found!"
        tvErrorMessage.visibility = if (none) View.VISIBLE else View.GONE
        rvItems.visibility = if (none) View.GONE else View.VISIBLE
    }
}
