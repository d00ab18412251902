/*
 * Binds each Table to an item_table row whose root view is cast straight to TextView on bind, so
 * that layout's root must be a TextView; the holder keeps no fields and the list is only read by
 * position.
 */
package com.garrotra.epos_2021.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.R
import com.garrotra.epos_2021.models.Table

/** The dine-in tables: number and status, vacant tables green and the others orange. */
class TablesAdapter(private val tables: List<Table>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = tables.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_table, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val table = tables[position]
        val tvTable = holder.itemView as TextView
        // A null status leaves the second line empty instead of printing the text null.
        tvTable.text = table.number + "\n" + (table.status ?: "")
        // The "vacant" match ignores letter case, and a null status counts as vacant too, so both
        // get the green background.
        tvTable.setBackgroundResource(
            if ("Vacant".equals(table.status, true) || table.status == null) android.R.color.holo_green_light
            else android.R.color.holo_orange_light)
    }
}
