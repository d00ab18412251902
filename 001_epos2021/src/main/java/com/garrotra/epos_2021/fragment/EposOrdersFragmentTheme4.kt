package com.garrotra.epos_2021.fragment

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** The theme4 (and theme5) home list: homePageTheme4Orders' OrderSection rows side by side, each with its orders. */
class EposOrdersFragmentTheme4 : OrdersAllFragment() {

    override fun createLayoutManager(): RecyclerView.LayoutManager = GridLayoutManager(context, 3)

    override fun loadOrders() {
        manager.updateHomePageTheme4(showPaidOrders, showCompletedOrders, myApp, false) { showOrders(it) }
    }
}
