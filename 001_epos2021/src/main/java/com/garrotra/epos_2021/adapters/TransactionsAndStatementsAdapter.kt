/*
 * Shows PaymentLink rows in item_payment_link views; every item is cast to PaymentLink on bind
 * whatever isPaymentLink says, so the list must hold only those. The activity, when not null,
 * supplies the inflater's context, else the parent's does.
 */
package com.garrotra.epos_2021.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.R
import com.garrotra.epos_2021.MyApp
import com.garrotra.epos_2021.models.PaymentLink

/**
 * Rows of payment links (amount and link); a tap hands the row's position and link to onClick.
 * isPaymentLink: the rows are payment links (the one use here).
 */
class TransactionsAndStatementsAdapter(
    private val isPaymentLink: Boolean,
    private val activity: FragmentActivity?,
    private val items: ArrayList<Any>,
    private val onClick: (position: Int, item: Any) -> Unit
) : RecyclerView.Adapter<TransactionsAndStatementsAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The !! throws when the holder is created if the layout lacks this id, rather than later
         * on bind.
         */
        val tvAmount: TextView = view.findViewById(R.id.tvAmount)!!
        val tvLink: TextView = view.findViewById(R.id.tvLink)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(activity ?: parent.context).inflate(R.layout.item_payment_link, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val link = items[position] as PaymentLink
        holder.tvAmount.text = "${MyApp.currencySymbol}${link.amount}"
        holder.tvLink.text = link.link
        // The position is read at tap time through bindingAdapterPosition, not captured at bind,
        // so the callback gets the row's current index and item after the list shifts.
        holder.itemView.setOnClickListener { onClick(holder.bindingAdapterPosition, items[holder.bindingAdapterPosition]) }
    }

    override fun getItemCount() = items.size
}
