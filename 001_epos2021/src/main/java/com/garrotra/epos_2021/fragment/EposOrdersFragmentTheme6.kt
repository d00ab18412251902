/*
 * Shows the theme-6 orders screen and wires its new-order button to start an offline order. The
 * layout is inflated in onCreateView, and onViewCreated then looks the button up, so the click
 * listener is attached only once the view exists.
 */
package com.garrotra.epos_2021.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garrotra.R
import com.garrotra.epos_2021.base.BaseFragment
import com.garrotra.epos_2021.utils.Theme6OrderCreate

class EposOrdersFragmentTheme6 : BaseFragment() {

    private var btnNewOrderTheme6: TextView? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_epos_orders_theme6, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews(view)
    }

    private fun initViews(view: View) {
        btnNewOrderTheme6 = view.findViewById(R.id.btnNewOrderTheme6)


        btnNewOrderTheme6?.setOnClickListener {
            // Each tap builds a new Theme6OrderCreate with the fragment's myApp and host activity;
            // requireActivity throws if the fragment is no longer attached.
            Theme6OrderCreate().createOrderOffline(myApp, requireActivity(), null)
        }
    }

}
