package com.garrotra.epos_2021.fragment

/** The all-orders list for the theme5 home. */
class OrdersAllTheme5Fragment : OrdersAllFragment()
